/*
 * Keeps host and port settings behind a password. A correct password reveals fields filled from
 * the store, and a wrong one shows an error panel. bt_HostOk checks the edited values, saves them
 * and closes the screen, while invalid input shows another error panel instead. Each error path
 * posts statusTask after 3000 ms, and both buttons rely on hostStore being loaded in onCreate.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class HostActivity extends Activity
{
	/* Handler für die Rückkehr aus den Fehleranzeigen */
	private final Handler		handler			= new Handler();
	private Runnable			statusTask		= new HostStatusRunnable(this);
	SettingsStore				hostStore;

	public void bt_HostPasswortOk(View view)
	{
		String passwort = ((EditText) findViewById(R.id.tx_HostPasswort)).getText().toString();

		((LinearLayout) findViewById(R.id.ll_HostPasswort)).setVisibility(View.INVISIBLE);
		// Either the user password or the master password unlocks the fields.
		if(hostStore.checkPassword(passwort) || hostStore.checkMasterPasswd(passwort))
		{
			((EditText) findViewById(R.id.tx_Host)).setText(hostStore.getHost());
			((EditText) findViewById(R.id.tx_Port)).setText(Integer.toString(hostStore.getPort()));
			((LinearLayout) findViewById(R.id.ll_Host)).setVisibility(View.VISIBLE);
		} else
		{
			((LinearLayout) findViewById(R.id.ll_HostPasswortError)).setVisibility(View.VISIBLE);
			handler.postDelayed(statusTask, 3000);
		}
	}

	public void bt_HostOk(View view)
	{
		String host = ((EditText) findViewById(R.id.tx_Host)).getText().toString().trim();
		int port = 0;

		// A blank or non-numeric port leaves port at 0, which fails the check below; 65535 is also
		// rejected, since port + 1 would go past 65535.
		try
		{
			port = Integer.parseInt(((EditText) findViewById(R.id.tx_Port)).getText().toString());
		} catch(NumberFormatException e)
		{
		}

		/* Port + 1 ist die Fernanzeige */
		if(host.length() == 0 || port < 1 || port > 65534)
		{
			((LinearLayout) findViewById(R.id.ll_Host)).setVisibility(View.INVISIBLE);
			((LinearLayout) findViewById(R.id.ll_HostError)).setVisibility(View.VISIBLE);
			handler.postDelayed(statusTask, 3000);
		} else
		{
			hostStore.setHost(host);
			hostStore.setPort(port);
			hostStore.saveSettings();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host);

		/* Properties laden */
		hostStore = new SettingsStore(this);
		hostStore.loadPreferences();
	}
}
