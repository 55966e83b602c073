/*
 * Restores the selected Fanz button after a command. It uses the activity's shared pendingCommand
 * to decide: an empty value, "??" or the Fanz query itself resets the colour, and any other value
 * marks an error.
 */
package de.ellano.dwtremotecontrol;

final class FanzResetRunnable implements Runnable
{
	final NumberActivity activity;
	
	FanzResetRunnable(NumberActivity activity)
	{
		this.activity = activity;
	}
	
	public final void run()
	{
		try
		{
			if(this.activity.selectedFanzButton != null)
			{
				if((this.activity.pendingCommand.length() == 0) || (this.activity.pendingCommand.equals("??")))
				{
					this.activity.selectedFanzButton.setBackgroundColor(this.activity.getResources().getColor(R.color.ActivityNumberFernBackgroundColor));
					this.activity.pendingCommand = "";
				} else if(this.activity.pendingCommand.equals(this.activity.getString(R.string.cmd_Fanz).trim()))
				{
					this.activity.selectedFanzButton.setBackgroundColor(this.activity.getResources().getColor(R.color.ActivityNumberFernBackgroundColor));
				} else
				{
					this.activity.selectedFanzButton.setBackgroundColor(this.activity.getResources().getColor(R.color.ActivityNumberFernBackgroundErrorColor));
					// Posting itself again with "??" stored makes the next run take the first
					// branch, so the error colour shows for about two seconds before it is
					// cleared.
					this.activity.fanzHandler.postDelayed(this.activity.fanzResetRunnable, 2000L);
					this.activity.pendingCommand = "??";
				}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
