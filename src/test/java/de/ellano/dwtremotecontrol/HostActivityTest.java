/*
 * Drives the host screen. Its password pane must be passed before host and port can be edited.
 * Valid input is saved and closes the screen. Wrong input shows an error pane that gives way to
 * the previous pane after a delay.
 */
package de.ellano.dwtremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest
{
	static void enter(HostActivity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void hostAndPortAreStored()
	{
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.ll_HostPasswort).isShown());
		assertFalse(activity.findViewById(R.id.ll_Host).isShown());

		/* no password set yet: the empty one opens */
		activity.findViewById(R.id.bt_HostPasswortOk).performClick();
		assertTrue(activity.findViewById(R.id.ll_Host).isShown());
		// 4000 is the default port SettingsStore loads when none is stored.
		assertEquals("4000", ((EditText) activity.findViewById(R.id.tx_Port)).getText().toString());
		enter(activity, R.id.tx_Host, "waage.local");
		enter(activity, R.id.tx_Port, "5000");
		activity.findViewById(R.id.bt_HostOk).performClick();
		assertTrue(activity.isFinishing());

		// A fresh load checks that the values were committed, not just held by the activity.
		assertEquals("waage.local", TestTerminal.stored().getHost());
		assertEquals(5000, TestTerminal.stored().getPort());
	}

	@Test
	public void wrongPasswordAndBadPortShowErrors()
	{
		SettingsStore settings = TestTerminal.stored();
		settings.setAppPassword("Geheim123");
		settings.savePasswd();
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

		// The field is empty while the stored password is 'Geheim123', so this entry is refused.
		activity.findViewById(R.id.bt_HostPasswortOk).performClick();
		assertTrue(activity.findViewById(R.id.ll_HostPasswortError).isShown());
		// 5 s covers the delay after which the error pane gives way to the password input.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(activity.findViewById(R.id.ll_HostPasswort).isShown());

		enter(activity, R.id.tx_HostPasswort, "Geheim123");
		activity.findViewById(R.id.bt_HostPasswortOk).performClick();
		enter(activity, R.id.tx_Host, "waage.local");
		// 0, 65535 and a non-number are each refused, while 5000 is accepted later. Each pass
		// waits for the host pane to come back before the next try.
		for(String port : new String[] { "0", "65535", "x" })
		{
			enter(activity, R.id.tx_Port, port);
			activity.findViewById(R.id.bt_HostOk).performClick();
			assertTrue(port, activity.findViewById(R.id.ll_HostError).isShown());
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertTrue(activity.findViewById(R.id.ll_Host).isShown());
		}
		// An empty host is refused even with a valid port, and the screen stays open.
		enter(activity, R.id.tx_Host, "");
		enter(activity, R.id.tx_Port, "5000");
		activity.findViewById(R.id.bt_HostOk).performClick();
		assertTrue(activity.findViewById(R.id.ll_HostError).isShown());
		assertFalse(activity.isFinishing());
	}
}
