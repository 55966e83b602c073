/*
 * Drives the configuration screen end to end. Settings saved there change what NumberActivity
 * shows and sends to a TestTerminal. A wrong password shows the error pane until the delay brings
 * the password input back.
 */
package de.ellano.dwtremotecontrol;

import static de.ellano.dwtremotecontrol.TestTerminal.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KonfigActivityTest
{
	@Test
	public void carModeAndCodeChangeWhatIsSent() throws Exception
	{
		TestTerminal terminal = new TestTerminal().configure(0, "");
		// configure has already committed port and car mode, which onCreate loads into the store
		// behind the radio buttons.
		KonfigActivity konfig = Robolectric.buildActivity(KonfigActivity.class).setup().get();
		// No password is stored, so the empty field opens the configuration pane.
		konfig.findViewById(R.id.bt_KonfigPasswortOk).performClick();
		assertTrue(konfig.findViewById(R.id.ll_Konfig).isShown());
		konfig.findViewById(R.id.rb_CarMode1).performClick();
		((EditText) konfig.findViewById(R.id.tx_CarCodeEdit)).setText("AB12");
		((CheckBox) konfig.findViewById(R.id.cb_WriteHistory)).setChecked(false);
		konfig.findViewById(R.id.bt_KonfigOk).performClick();
		assertTrue(konfig.isFinishing());

		NumberActivity activity = NumberActivityTest.start();
		assertEquals("(AB12)", ((TextView) activity.findViewById(R.id.tx_CarCode)).getText().toString());
		NumberActivityTest.press(activity, R.id.Zahl_5, R.id.bt_OK);
		// Car mode 1 appends the car code after the digits: '5' + 'AB12' + '\r'.
		assertEquals("5AB12\r", terminal.orders.poll(5, TimeUnit.SECONDS));
		// Waiting for the toast lets the send finish, so an empty history means none was written.
		waitFor(50, () -> ShadowToast.getTextOfLatestToast() != null);

		/* history switched off */
		assertTrue(TestTerminal.stored().getHistory().isEmpty());
	}

	@Test
	public void wrongPasswordShowsError()
	{
		SettingsStore settings = TestTerminal.stored();
		settings.setAppPassword("Geheim123");
		settings.savePasswd();
		KonfigActivity konfig = Robolectric.buildActivity(KonfigActivity.class).setup().get();

		((EditText) konfig.findViewById(R.id.tx_KonfigPasswort)).setText("falsch");
		konfig.findViewById(R.id.bt_KonfigPasswortOk).performClick();
		assertTrue(konfig.findViewById(R.id.ll_Error).isShown());
		// The error pane is posted away after 3 s, so 5 s of looper time is enough.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(konfig.findViewById(R.id.ll_Passwort).isShown());
	}
}
