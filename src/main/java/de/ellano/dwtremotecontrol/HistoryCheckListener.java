/*
 * Stores a row checkbox's new state in whichever HistoryEntry is currently in that checkbox's tag,
 * so the state follows the entry rather than the recycled row.
 */
package de.ellano.dwtremotecontrol;

import android.widget.CompoundButton;

final class HistoryCheckListener implements CompoundButton.OnCheckedChangeListener{
	final HistoryAdapter adapter;
	private final HistoryRowHolder holder;

	HistoryCheckListener(HistoryAdapter adapter, HistoryRowHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		((HistoryEntry) this.holder.checkBox.getTag()).checked = buttonView.isChecked();
	}
}
