/*
 * Checks the info screen: it shows the app name with its version, closes itself after its timer,
 * and closes from the back menu item.
 */
package de.ellano.dwtremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void showsVersionAndClosesAfterTwoMinutes()
	{
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("DWT Remote Control 1.0.1", ((TextView) activity.findViewById(R.id.tx_App)).getText().toString());
		// 119 s plus 1 s pins the self-closing timer to exactly 120 s: not finished at 119,
		// finished at 120.
		ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuBackCloses()
	{
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// clickMenuItem drives the activity's menu handler without showing a menu.
		shadowOf(activity).clickMenuItem(R.id.menu_back);
		assertTrue(activity.isFinishing());
	}
}
