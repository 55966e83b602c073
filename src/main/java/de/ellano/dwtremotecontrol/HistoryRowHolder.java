/*
 * Keeps the three text labels and the check box of one history row together.
 */
package de.ellano.dwtremotecontrol;

import android.widget.CheckBox;
import android.widget.TextView;

final class HistoryRowHolder {
	protected TextView	dateLabel;
	protected TextView	codeLabel;
	protected TextView	carCodeLabel;
	protected CheckBox	checkBox;
	
    HistoryRowHolder() 
    {
    }
}
