/*
 * Runnable that finishes the HistoryActivity it was given when it runs.
 */
package de.ellano.dwtremotecontrol;

final class FinishHistoryRunnable implements Runnable
{
	final HistoryActivity activity;
	
	FinishHistoryRunnable(HistoryActivity activity)
	{
		this.activity = activity;
	}
	
	public final void run()
	{
		this.activity.finish();
	}
}
