/*
 * Runnable that calls NumberActivity's restoreNumberInput when it runs.
 */
package de.ellano.dwtremotecontrol;

final class NumberUpdateRunnable implements Runnable
{
	final NumberActivity activity;

	NumberUpdateRunnable(NumberActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		this.activity.restoreNumberInput();
	}
}
