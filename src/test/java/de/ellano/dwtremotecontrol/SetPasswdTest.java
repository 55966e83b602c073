/*
 * Drives the password change screen. It takes the old password (or the master password), a new one
 * and its repeat. It then shows either an OK pane, which stores the new password and closes, or an
 * error pane with a message. Both panes are left through bt_PasswdOk. After 120 s the error pane
 * returns to input by itself, and the OK pane stores and closes by itself.
 */
package de.ellano.dwtremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetPasswdTest
{
	static void enter(SetPasswd activity, String alt, String neu, String check)
	{
		((EditText) activity.findViewById(R.id.tx_PasswdAlt)).setText(alt);
		((EditText) activity.findViewById(R.id.tx_PasswdNeu)).setText(neu);
		((EditText) activity.findViewById(R.id.tx_PasswdCheck)).setText(check);
		// Fills all three fields and submits with the OK button.
		activity.findViewById(R.id.bt_PasswdOK).performClick();
	}

	/**
	 * Must be called while the error pane shows. It returns the message and dismisses the pane
	 * through bt_PasswdOk, which brings the input pane back.
	 */
	static String error(SetPasswd activity)
	{
		assertTrue(activity.findViewById(R.id.ll_PasswdError).isShown());
		String text = ((TextView) activity.findViewById(R.id.tx_PasswdError)).getText().toString();
		activity.bt_PasswdOk(null);
		assertTrue(activity.findViewById(R.id.ll_PasswdNeu).isShown());
		return text;
	}

	@Test
	public void changedPasswordIsStored()
	{
		ActivityController<SetPasswd> controller = Robolectric.buildActivity(SetPasswd.class).setup();
		SetPasswd activity = controller.get();
		// No password is stored yet, so an empty old password is accepted.
		enter(activity, "", "Geheim123", "Geheim123");
		assertTrue(activity.findViewById(R.id.ll_PasswdOk).isShown());
		activity.bt_PasswdOk(null);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		// A fresh load shows that the new password was committed and that the empty one no longer
		// matches.
		assertTrue(TestTerminal.stored().checkPassword("Geheim123"));
		assertFalse(TestTerminal.stored().checkPassword(""));
	}

	@Test
	public void refusals()
	{
		SetPasswd activity = Robolectric.buildActivity(SetPasswd.class).setup().get();
		String wrongOld = activity.getString(R.string.tx_txt7_err_Passwort);
		String tooShort = activity.getString(R.string.tx_txt1_err_Passwort);
		String notEqual = activity.getString(R.string.tx_txt2_err_Passwort);

		enter(activity, "falsch", "Geheim123", "Geheim123");
		// A wrong old password gives its message without the two leading newlines the other
		// messages carry.
		assertEquals(wrongOld, error(activity));

		/* the master password opens too */
		enter(activity, activity.getString(R.string.MasterPasswort), "kurz1", "kurz1");
		// 'kurz1' has five characters and is refused as too short.
		assertEquals("\n\n" + tooShort, error(activity));

		// The refusals stored nothing, so the empty old password still opens.
		enter(activity, "", "Geheim123", "Geheim124");
		assertEquals("\n\n" + notEqual, error(activity));

		// Equal repeats containing a '-' are still refused, with the same message as unequal ones.
		enter(activity, "", "Geheim-123", "Geheim-123");
		assertEquals("\n\n" + notEqual, error(activity));

		/* two minutes after an error the input comes back by itself */
		enter(activity, "falsch", "Geheim123", "Geheim123");
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertTrue(activity.findViewById(R.id.ll_PasswdNeu).isShown());
	}

	@Test
	public void enterInRepeatFieldSubmitsAndTimeoutStores()
	{
		SetPasswd activity = Robolectric.buildActivity(SetPasswd.class).setup().get();
		((EditText) activity.findViewById(R.id.tx_PasswdNeu)).setText("Geheim123");
		EditText check = (EditText) activity.findViewById(R.id.tx_PasswdCheck);
		check.setText("Geheim123");
		check.requestFocus();
		// Releasing Enter while the repeat field has focus submits the same way as the OK button.
		activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(activity.findViewById(R.id.ll_PasswdOk).isShown());

		/* two minutes on the OK pane: stored and closed */
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		// Read from the activity's own store after the timed save.
		assertTrue(activity.passwordStore.checkPassword("Geheim123"));
	}

	@Test
	public void menuOpensScreens()
	{
		SetPasswd activity = Robolectric.buildActivity(SetPasswd.class).setup().get();
		// This menu is checked without menu_info; its back item closes the screen.
		NumberActivityTest.assertMenuOpens(activity, new int[] { R.id.menu_passwd, R.id.menu_host, R.id.menu_konfig, R.id.menu_history },
				SetPasswd.class, HostActivity.class, KonfigActivity.class, HistoryActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_back);
		assertTrue(activity.isFinishing());
	}
}
