/*
 * Polling loop for NumberActivity: each run calls pollFanz and reposts itself, every 500 ms while
 * there is no fanzTask socket, else every 1000 ms.
 */
package de.ellano.dwtremotecontrol;

import android.os.Handler;

final class NumberTimerRunnable implements Runnable{
	final NumberActivity activity;
    private final Handler mHandler;

	NumberTimerRunnable(NumberActivity activity)
	{
		this.activity = activity;
		this.mHandler = activity.delayHandler;
	}

	public final void run()
	{
		// Replacing delayHandler ends this loop, because only the handler captured at construction
		// reposts.
		if (activity.delayHandler == mHandler) {
			try {
				this.activity.pollFanz();

				if (this.activity.fanzTask == null || this.activity.fanzTask.socket == null)
					this.activity.delayHandler.postDelayed(this, 500L);
				else
					this.activity.delayHandler.postDelayed(this, 1000L);
			}catch(Exception e){
				// An exception while polling ends the loop without reposting.
				return;
			}
		}
	}
}
