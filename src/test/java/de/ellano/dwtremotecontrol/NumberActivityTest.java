package de.ellano.dwtremotecontrol;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberActivityTest
{
	@Test
	public void startShowsNumberInput()
	{
		NumberActivity activity = Robolectric.buildActivity(NumberActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.tb_NumberInput).isShown());
	}
}
