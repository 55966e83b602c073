/*
 * Changes the app password through three panels: entry of the old, new and repeated password; an
 * error panel listing every failed check; and a confirmation panel. bt_PasswdOk moves between
 * them. Only the confirmation step writes the new password to the SettingsStore and finishes, and
 * onDestroy saves the store. Each validation starts a 120 second PasswordSubmitter timer, which
 * confirmation removes.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetPasswd extends Activity
{
	/* Handler für den Timeout nach einer Eingabe */
	private final Handler		handler			= new Handler();
	private Runnable			timeoutTask		= new PasswordSubmitter(this);
	SettingsStore				passwordStore;

	/**
	 * Which panel is visible decides the step: confirmation saves, error returns to entry, and
	 * entry validates.
	 */
	public void bt_PasswdOk(View view)
	{
		if(((LinearLayout) findViewById(R.id.ll_PasswdOk)).isShown())
		{
			handler.removeCallbacks(timeoutTask);
			// The text is read again from the new-password field, which still holds the validated
			// value because the entry panel was only hidden.
			passwordStore.setAppPassword(((EditText) findViewById(R.id.tx_PasswdNeu)).getText().toString());
			finish();

		} else if(((LinearLayout) findViewById(R.id.ll_PasswdError)).isShown() || ((LinearLayout) findViewById(R.id.ll_PasswdOk)).isShown())
		{
			((LinearLayout) findViewById(R.id.ll_PasswdNeu)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ll_PasswdError)).setVisibility(View.INVISIBLE);

		}else if(((LinearLayout) findViewById(R.id.ll_PasswdNeu)).isShown())
		{
			// Messages accumulate with blank lines between them, so every failed check is listed
			// together. An empty string means all checks passed.
			String error = "";

			/* Altes Passwort oder Masterpasswort muss stimmen */
			if(passwordStore.checkPassword(((EditText) findViewById(R.id.tx_PasswdAlt)).getText().toString())  ||  passwordStore.checkMasterPasswd(((EditText) findViewById(R.id.tx_PasswdAlt)).getText().toString()) )
			{
			} else
			{
				error = error + getString(R.string.tx_txt7_err_Passwort);
			}

			// Example: a seven-character new password adds the length message.
			if(((EditText) findViewById(R.id.tx_PasswdNeu)).getText().toString().length() < 8)
			{
				error = error + "\n\n" + getString(R.string.tx_txt1_err_Passwort);
			}

			if(!(TextUtils.equals(((EditText) findViewById(R.id.tx_PasswdNeu)).getText().toString(), ((EditText) findViewById(R.id.tx_PasswdCheck)).getText().toString())))
			{
				error = error + "\n\n" + getString(R.string.tx_txt2_err_Passwort);

			} else
			{
				// This check runs only when both entries match, so the shared message is never
				// added twice.
				if(((EditText) findViewById(R.id.tx_PasswdNeu)).getText().toString().matches(getString(R.string.PasswortZeichenListe)))
				{
					error = error + "\n\n" + getString(R.string.tx_txt2_err_Passwort);
				}
			}

			if(error.length() > 0)
			{
				((TextView) findViewById(R.id.tx_PasswdError)).setText(error);
				((LinearLayout) findViewById(R.id.ll_PasswdNeu)).setVisibility(View.INVISIBLE);
				((LinearLayout) findViewById(R.id.ll_PasswdError)).setVisibility(View.VISIBLE);
			} else
			{
				((LinearLayout) findViewById(R.id.ll_PasswdOk)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.ll_PasswdNeu)).setVisibility(View.INVISIBLE);
			}

			/* Timer neu starten */
			handler.removeCallbacks(timeoutTask);
			// The timer restarts after every validation, passed or failed, so PasswordSubmitter
			// runs 120 seconds after the last attempt unless confirmation removes it first.
			handler.postDelayed(timeoutTask, 120 * 1000);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_passwd);

		/* Properties laden */
		passwordStore = new SettingsStore(this);
		// Preferences must be loaded before any password check in bt_PasswdOk.
		passwordStore.loadPreferences();

		/* Eingabefelder ein-/ausblenden */
		((LinearLayout) findViewById(R.id.ll_PasswdNeu)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.ll_PasswdError)).setVisibility(View.INVISIBLE);
		((LinearLayout) findViewById(R.id.ll_PasswdOk)).setVisibility(View.INVISIBLE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_set_passwd, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		if(passwordStore != null)
		{
			// The store is saved on every destroy, whether or not a new password was confirmed.
			passwordStore.savePasswd();
			passwordStore = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Enter in the repeat field acts like pressing OK, which runs the step of the visible
		// panel.
		if(keyCode == KeyEvent.KEYCODE_ENTER && ((EditText) findViewById(R.id.tx_PasswdCheck)).hasFocus())
		{
			((Button) findViewById(R.id.bt_PasswdOK)).performClick();
			return true;
		}

		/* Let the system handle all other key events */
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_back:
				finish();
				return true;
				
			case R.id.menu_passwd:
				// Opens a new instance of this same activity on top of the current one.
				Intent passwd = new Intent(this, SetPasswd.class);
				startActivity(passwd);
				return true;

			case R.id.menu_host:
				Intent host = new Intent(this, HostActivity.class);
				startActivity(host);
				return true;

			case R.id.menu_konfig:
				Intent konfig = new Intent(this, KonfigActivity.class);
				startActivity(konfig);
				return true;
				
			case R.id.menu_history:
				Intent history = new Intent(this, HistoryActivity.class);
				startActivity(history);
				return true;
				
			case R.id.menu_exit:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
