/*
 * Exercises the main number screen against a TestTerminal on the loopback interface. Keypad digits
 * go to the order port with the car code and '\r', and the remote display is polled and parsed.
 * Function keys are answered with OK or '??'. The first start notice, the unlock code and the menu
 * are also checked. The static helpers start the screen, click buttons in order and read texts and
 * colours; other test classes reuse start, press and assertMenuOpens.
 */
package de.ellano.dwtremotecontrol;

import static de.ellano.dwtremotecontrol.TestTerminal.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NumberActivityTest
{
	/**
	 * Separates the fields of a display answer in car mode 2, as the WWP test builds it.
	 */
	static final String FS = String.valueOf((char) 0x1C);

	static NumberActivity start()
	{
		// setup runs create, start and resume, so the screen is visible and, as the display tests
		// show, polls the terminal without further input.
		return Robolectric.buildActivity(NumberActivity.class).setup().get();
	}

	static void press(NumberActivity activity, int... ids)
	{
		for(int id : ids)
			activity.findViewById(id).performClick();
	}

	static String text(NumberActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int colour(NumberActivity activity, int id)
	{
		// Works only while the background is a plain ColorDrawable; any other drawable fails the
		// cast.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	static void assertMenuOpens(Activity activity, int[] items, Class<?>... screens)
	{
		for(int i = 0; i < items.length; i++)
		{
			shadowOf(activity).clickMenuItem(items[i]);
			// items and screens are parallel arrays. getNextStartedActivity takes intents off a
			// queue, so each click must start exactly the screen at the same index, in order.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void startShowsNumberInput()
	{
		NumberActivity activity = start();
		assertTrue(activity.findViewById(R.id.tb_NumberInput).isShown());
		assertFalse(activity.findViewById(R.id.ll_NetworkError).isShown());
	}

	@Test
	public void sendsOrderToTerminal() throws Exception
	{
		TestTerminal terminal = new TestTerminal().configure(0, "");
		NumberActivity activity = start();

		// Backspace drops the '3', so '12' is sent with only the carriage return in car mode 0.
		press(activity, R.id.Zahl_1, R.id.Zahl_2, R.id.Zahl_3, R.id.bt_BS, R.id.bt_OK);
		waitFor(50, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("12\r", terminal.orders.poll(5, TimeUnit.SECONDS));
		assertEquals(activity.getString(R.string.Number_Send), ShadowToast.getTextOfLatestToast());
		assertEquals("12", TestTerminal.stored().getHistory().get(0).code);

		/* after sending, the next digit starts a new number; at most 10 digits */
		press(activity, R.id.Zahl_4, R.id.Zahl_5, R.id.Zahl_6, R.id.Zahl_7, R.id.Zahl_8, R.id.Zahl_9, R.id.Zahl_0, R.id.Zahl_1, R.id.Zahl_2, R.id.Zahl_3, R.id.Zahl_4);
		// Eleven digits are pressed and the last '4' is dropped, leaving ten. The sent '12' is
		// gone because the first new digit replaced it.
		assertEquals("4567890123", text(activity, R.id.tx_SendText));
	}

	@Test
	public void unreachableTerminalShowsLanError() throws Exception
	{
		// Binding to port 0 picks a free port; closing it leaves a loopback port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		TestTerminal.configure(closed.getLocalPort(), 0, "");
		NumberActivity activity = start();

		press(activity, R.id.Zahl_7, R.id.bt_OK);
		waitFor(50, () -> activity.findViewById(R.id.ll_NetworkError).isShown());
		String shown = text(activity, R.id.tx_NumError1) + text(activity, R.id.tx_NumError2) + text(activity, R.id.tx_NumError3);
		assertTrue(shown, shown.contains("IOException"));
		// A failed send writes no history.
		assertTrue(TestTerminal.stored().getHistory().isEmpty());

		activity.bt_ErrorOk(null);
		assertTrue(activity.findViewById(R.id.tb_NumberInput).isShown());
		assertFalse(activity.findViewById(R.id.ll_NetworkError).isShown());
	}

	@Test
	public void remoteDisplayShowsWeightOrEmptyScale() throws Exception
	{
		TestTerminal terminal = new TestTerminal().configure(0, "");
		NumberActivity activity = start();
		// The default answer '12340 kg 0000' is shown with its status field dropped.
		waitFor(50, () -> text(activity, R.id.tx_Fernanzeige).equals("12340 kg"));

		/* status bit 0400: no vehicle weighed */
		terminal.display = "12340 kg 0400";
		waitFor(50, () -> text(activity, R.id.tx_Fernanzeige).equals(activity.getString(R.string.tx_txt_Fanzleer)));

		/* an answer without status field is passed over; fields apart by several spaces */
		terminal.display = "Waage belegt";
		int answered = terminal.answered;
		// Two more answers after the change make sure at least one with the new text has reached
		// the app.
		waitFor(50, () -> terminal.answered > answered + 1);
		terminal.display = "500  kg  0000";
		waitFor(50, () -> text(activity, R.id.tx_Fernanzeige).equals("500 kg"));

		/* no answer for more than 15 polls: the display is cleared */
		terminal.display = null;
		// Steps of 500 ms advance the clock fast enough to run more than 15 silent polls within
		// the time limit.
		waitFor(500, () -> text(activity, R.id.tx_Fernanzeige).equals(activity.getString(R.string.tx_txt_Fanzleer)));
	}

	@Test
	public void wwpModeSplitsDisplayAndSendsCarCode() throws Exception
	{
		TestTerminal terminal = new TestTerminal().configure(2, "AB12");
		// The first field carries 'INFO' before the weigh info. The app shows 'LKW 7' without it
		// and joins the next two fields as '500 kg'.
		terminal.display = "INFOLKW 7" + FS + "500" + FS + "kg" + FS;
		NumberActivity activity = start();
		assertEquals("(AB12)", text(activity, R.id.tx_CarCode));
		waitFor(50, () -> text(activity, R.id.tx_Fernanzeige).equals("500 kg"));
		assertEquals("LKW 7", text(activity, R.id.textViewWinWeighInfo));
		assertTrue(activity.findViewById(R.id.textViewWinWeighInfo).isShown());

		press(activity, R.id.Zahl_9, R.id.bt_OK);
		// The input field is already empty when the click returns.
		assertEquals("", text(activity, R.id.tx_SendText));
		assertEquals("9AB12\r", terminal.orders.poll(5, TimeUnit.SECONDS));
		// sendTask is cleared once the send has finished, so the history entry is in place.
		// History keeps only the digits, without the car code.
		waitFor(50, () -> activity.sendTask == null);
		assertEquals("9", TestTerminal.stored().getHistory().get(0).code);

		/* backspace on the empty field */
		press(activity, R.id.bt_BS);
		// Backspace with nothing to delete is sent to the terminal as '\b' with the car code.
		assertEquals("\bAB12\r", terminal.orders.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void functionKeysAnswerOkOrQuestionMarks() throws Exception
	{
		TestTerminal terminal = new TestTerminal().configure(0, "");
		NumberActivity activity = start();
		press(activity, R.id.bt_TastChange);
		assertTrue(activity.findViewById(R.id.tb_FanzTast).isShown());
		assertFalse(activity.findViewById(R.id.tb_StdTast).isShown());
		int normal = activity.getResources().getColor(R.color.ActivityNumberFernBackgroundColor);
		int error = activity.getResources().getColor(R.color.ActivityNumberFernBackgroundErrorColor);

		/* OK: Klick colour, back to normal */
		waitFor(50, () -> activity.fanzTask != null && activity.fanzTask.output != null && activity.pendingCommand.isEmpty());
		press(activity, R.id.bt_f2);
		assertEquals(activity.getResources().getColor(R.color.ActivityNumberFernBackgroundKlickColor), colour(activity, R.id.bt_f2));
		// Keys go over the display connection, and TestTerminal stores them without the '\r'.
		assertEquals("F2", terminal.keys.poll(5, TimeUnit.SECONDS));
		// Step 0 runs looper tasks that are already due, without moving the clock, until the
		// answer has been handled.
		waitFor(0, () -> !activity.pendingCommand.equals("F2"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(normal, colour(activity, R.id.bt_f2));

		/* ??: Error colour at once, normal again after 2 seconds */
		terminal.keyAnswer = "??";
		waitFor(50, () -> activity.pendingCommand.isEmpty());
		press(activity, R.id.bt_f4);
		assertEquals("F4", terminal.keys.poll(5, TimeUnit.SECONDS));
		waitFor(0, () -> colour(activity, R.id.bt_f4) == error);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(normal, colour(activity, R.id.bt_f4));
	}

	@Test
	public void firstStartNoticeOncePerVersion()
	{
		ActivityController<NumberActivity> controller = Robolectric.buildActivity(NumberActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.FirstStart_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
		// Accepting the notice stores version code 1, read back here from a fresh load.
		assertEquals(1, TestTerminal.stored().getVersionCode());

		ShadowAlertDialog.reset();
		start();
		// With that version code stored, a second start shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unlockCodeIsRefused()
	{
		NumberActivity activity = start();
		((EditText) activity.findViewById(R.id.tx_txtFREI)).setText("4711");
		press(activity, R.id.bt_IMEIOK);
		// A refused code reuses the network error pane: a refusal line, the IMEI line, and the
		// entered code after the FREI label.
		assertTrue(activity.findViewById(R.id.ll_NetworkError).isShown());
		assertEquals(activity.getString(R.string.tx_U2_IMEI_notOK), text(activity, R.id.tx_NumError1));
		assertTrue(text(activity, R.id.tx_NumError2).startsWith(activity.getString(R.string.tx_txt_IMEI)));
		assertEquals(activity.getString(R.string.tx_txt_FREI) + " 4711", text(activity, R.id.tx_NumError3));
	}

	@Test
	public void menuOpensScreens()
	{
		NumberActivity activity = start();
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tx_HostTitel)).getMenu();
		activity.onCreateOptionsMenu(menu);
		// A Menu taken from a PopupMenu gives onCreateOptionsMenu something to inflate into. The
		// passwd and history items must be visible.
		assertTrue(menu.findItem(R.id.menu_passwd).isVisible() && menu.findItem(R.id.menu_history).isVisible());
		assertMenuOpens(activity, new int[] { R.id.menu_passwd, R.id.menu_host, R.id.menu_konfig, R.id.menu_history, R.id.menu_info },
				SetPasswd.class, HostActivity.class, KonfigActivity.class, HistoryActivity.class, InfoActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
	}
}
