/*
 * Dialog click handler that reads the installed versionCode from the package manager into
 * NumberActivity's static currentVersion; if the lookup fails, currentVersion keeps its previous
 * value.
 */
package de.ellano.dwtremotecontrol;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

final class VersionUpdateListener  implements DialogInterface.OnClickListener
{
	final NumberActivity activity;

	VersionUpdateListener(NumberActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		try
		{
			NumberActivity.currentVersion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e)
		{
			e.getMessage();
		}
	}
}
