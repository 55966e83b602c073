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
		View Return = convertView;

		if(Return == null)
		{
		    Return = activity.getLayoutInflater().inflate(R.layout.history_item, null);

		    HistoryRowHolder wrapper = new HistoryRowHolder();
			wrapper.dateLabel = (TextView) Return.findViewById(R.id.label_datum);
			wrapper.codeLabel = (TextView) Return.findViewById(R.id.label_code);
			wrapper.checkBox = (CheckBox) Return.findViewById(R.id.check);
			wrapper.carCodeLabel = (TextView) Return.findViewById(R.id.label_carcode);

			wrapper.checkBox.setOnCheckedChangeListener(new HistoryCheckListener(this, wrapper));
			Return.setTag(wrapper);
			wrapper.checkBox.setTag(items.get(position));
	
		} else
	    {
		    ((HistoryRowHolder) Return.getTag()).checkBox.setTag(items.get(position));
		}

		HistoryRowHolder rowHolder = (HistoryRowHolder) Return.getTag();
		rowHolder.dateLabel.setText(((HistoryEntry) items.get(position)).datum);
		rowHolder.codeLabel.setText(((HistoryEntry) items.get(position)).code);
		rowHolder.carCodeLabel.setText(((HistoryEntry) items.get(position)).carCode);
		rowHolder.checkBox.setChecked(((HistoryEntry) items.get(position)).checked);

		return Return;
	}
}
