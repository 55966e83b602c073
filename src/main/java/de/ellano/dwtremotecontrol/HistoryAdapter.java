/*
 * Shows HistoryEntry items in history_item rows and caches each row's views in a HistoryRowHolder
 * kept as the row tag. The checkbox tag always points at the entry currently shown, so
 * HistoryCheckListener writes the check state into that entry even when a recycled row is reused.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public final class HistoryAdapter extends ArrayAdapter<HistoryEntry>
{
	private final Activity		activity;
	private final List<HistoryEntry> items;

	public HistoryAdapter(Activity activity, List<HistoryEntry> list)
	{
		super(activity, R.layout.history_item, list);
		this.activity = activity;
		this.items = list;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		if(row == null)
		{
		    row = activity.getLayoutInflater().inflate(R.layout.history_item, null);

		    HistoryRowHolder holder = new HistoryRowHolder();
			holder.dateLabel = (TextView) row.findViewById(R.id.label_datum);
			holder.codeLabel = (TextView) row.findViewById(R.id.label_code);
			holder.checkBox = (CheckBox) row.findViewById(R.id.check);
			holder.carCodeLabel = (TextView) row.findViewById(R.id.label_carcode);

			holder.checkBox.setOnCheckedChangeListener(new HistoryCheckListener(this, holder));
			row.setTag(holder);
			// The listener is created only once per row, so the checkbox must be retagged with the
			// right entry every time the row is bound to a position.
			holder.checkBox.setTag(items.get(position));
	
		} else
	    {
		    ((HistoryRowHolder) row.getTag()).checkBox.setTag(items.get(position));
		}

		HistoryRowHolder rowHolder = (HistoryRowHolder) row.getTag();
		rowHolder.dateLabel.setText(items.get(position).datum);
		rowHolder.codeLabel.setText(items.get(position).code);
		rowHolder.carCodeLabel.setText(items.get(position).carCode);
		// If this changes the state, the listener fires and writes the same value back into the
		// entry just tagged, so no state is lost.
		rowHolder.checkBox.setChecked(items.get(position).checked);

		return row;
	}
}
