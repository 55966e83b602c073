/*
 * Lists the stored history entries in a ListView, lets the user delete the checked ones, and posts
 * autoCloseTask to run after a delay. onCreate must run before the delete button is used, because
 * the button needs the store and adapter that onCreate creates.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import java.util.Iterator;

public class HistoryActivity extends Activity
{
	// Schließe mich nach 2 Minuten von Selbst
	private final Handler		handler			= new Handler();
	private Runnable			autoCloseTask	= new FinishHistoryRunnable(this);
	SettingsStore				historyStore;
	HistoryAdapter				adapter;

	/* Markierte Einträge löschen */
	public void bt_HistoryDelete(View view)
	{
		Iterator<HistoryEntry> entries = historyStore.getHistory().iterator();
		while(entries.hasNext())
		{
			if(entries.next().checked)
			{
				// Removing through the iterator, not the list, keeps the walk valid while entries
				// are dropped.
				entries.remove();
			}
		}
		historyStore.saveHistory();
		// The history is saved before notifying, so the redrawn list matches what was persisted.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		/* Properties laden */
		historyStore = new SettingsStore(this);
		historyStore.loadPreferences();

		adapter = new HistoryAdapter(this, historyStore.getHistory());
		((ListView) findViewById(R.id.lv_History)).setAdapter(adapter);

		// Schließe mich nach 2 Minuten von Selbst
		handler.removeCallbacks(autoCloseTask);
		handler.postDelayed(autoCloseTask, 120000);
	}
}
