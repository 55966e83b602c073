/*
 * Shows an info screen whose text view holds the app name with the installed version name and
 * code, and schedules a delayed task two minutes after creation. The OK button handler and the
 * back menu item both finish the activity directly.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends Activity {
	
	// Schließe mich nach 2 Minuten von Selbst
	private final Handler handler = new Handler();
	private Runnable autoCloseTask = new FinishInfoRunnable(this);

	
	
	/**
	 * The public void method taking a View matches the signature Android needs for an onClick
	 * handler named in a layout.
	 */
	public void bt_InfoOk(View v)
	{
		finish();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		try {
			((TextView) this.findViewById(R.id.tx_App)).setText(getString(R.string.app_name)+" "+ getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
			// The version code is appended after a dot, so version name 1.2 with code 5 reads
			// "<app name> 1.2.5".
			int versionCode=getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			((TextView) this.findViewById(R.id.tx_App)).setText(((TextView) this.findViewById(R.id.tx_App)).getText()+"."+Integer.toString(versionCode));

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the text falls back to the app name plus "Version ??".
			e.getMessage();
			((TextView) this.findViewById(R.id.tx_App)).setText(getString(R.string.app_name)+" Version ??");
			
		}
		
		
		// Schließe mich nach 2 Minuten von Selbst
		handler.removeCallbacks(autoCloseTask);
		handler.postDelayed(autoCloseTask, 120000);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_info, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret;
		// Back finishes and reports the item as handled; any other item is passed to the
		// superclass.
		switch (item.getItemId()) {
        case R.id.menu_back: 
        	this.finish();
        	
        	ret = true;
        	break;
        	
		default:
			ret=super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}

}
