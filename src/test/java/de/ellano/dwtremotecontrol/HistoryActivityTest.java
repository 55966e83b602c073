/*
 * Checks the history screen against SettingsStore. An order sent through NumberActivity to a
 * TestTerminal must appear as a row. Checked rows must be deleted from both the list and storage,
 * and the screen must then close on its own timer.
 */
package de.ellano.dwtremotecontrol;

import static de.ellano.dwtremotecontrol.TestTerminal.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest
{
	static View row(HistoryActivity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(R.id.lv_History);
		// A null convertView makes the adapter build a fresh row for the position on each call.
		return list.getAdapter().getView(position, null, list);
	}

	static String label(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sentOrderIsListed() throws Exception
	{
		new TestTerminal().configure(1, "AB12");
		NumberActivity number = NumberActivityTest.start();
		NumberActivityTest.press(number, R.id.Zahl_4, R.id.Zahl_2, R.id.bt_OK);
		// The toast marks the end of the send, so the history entry is stored before the screen
		// reads it.
		waitFor(50, () -> ShadowToast.getTextOfLatestToast() != null);

		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		View row = row(activity, 0);
		assertTrue(label(row, R.id.label_datum).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("42", label(row, R.id.label_code));
		assertEquals("(AB12)", label(row, R.id.label_carcode));
	}

	@Test
	public void checkedEntriesAreDeleted()
	{
		SettingsStore settings = TestTerminal.stored();
		settings.addHistoryEntry("01.12.2026 10:00:00", "11", "");
		settings.addHistoryEntry("01.12.2026 11:00:00", "22", "(AB12)");
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();

		// Row 0 holds the first added entry, so the '11' order goes and the '22' one stays.
		row(activity, 0).findViewById(R.id.check).performClick();
		activity.findViewById(R.id.bt_HistoryDelete).performClick();
		// The adapter and a fresh load from storage must agree that one entry remains.
		assertEquals(1, ((ListView) activity.findViewById(R.id.lv_History)).getAdapter().getCount());
		List<HistoryEntry> stored = TestTerminal.stored().getHistory();
		assertEquals(1, stored.size());
		assertEquals("01.12.2026 11:00:00;22;(AB12)", stored.get(0).serialize());

		/* closes by itself after 2 minutes */
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}
}
