/*
 * Runnable that finishes the InfoActivity it was given when it runs.
 */
package de.ellano.dwtremotecontrol;

final class FinishInfoRunnable implements Runnable
{
	final InfoActivity activity;

	FinishInfoRunnable(InfoActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		this.activity.finish();
	}
}
