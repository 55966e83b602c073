/*
 * A Runnable that calls SetPasswd's OK-button handler, passing null as the view.
 */
package de.ellano.dwtremotecontrol;

final class PasswordSubmitter implements Runnable
{
	final SetPasswd activity;

	PasswordSubmitter(SetPasswd activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		this.activity.bt_PasswdOk(null);
	}
}
