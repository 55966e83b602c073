/*
 * Shows a password pane first. Once the app password or the master password is entered, it shows a
 * pane for editing the car mode, the car code and whether history is written. onCreate loads a
 * SettingsStore that both button handlers then read and write, so they rely on onCreate having
 * run. bt_KonfigOk saves every field through saveSettings, which also writes back the host and
 * port as loaded, and then closes the screen.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class KonfigActivity extends Activity
{
	/* Handler für die Rückkehr aus der Fehleranzeige */
	private final Handler		handler			= new Handler();
	/**
	 * Posted 3 s after a wrong password. KonfigActivityTest expects the password pane to be
	 * visible again once the looper has idled 5 s.
	 */
	private Runnable			passwordTask	= new KonfigPasswordRunnable(this);
	SettingsStore				konfigStore;

	public void bt_KonfigPasswortOk(View view)
	{
		String passwort = ((EditText) findViewById(R.id.tx_KonfigPasswort)).getText().toString();

		((LinearLayout) findViewById(R.id.ll_Passwort)).setVisibility(View.INVISIBLE);
		// Either password opens the pane. With no app password stored, the loaded value is empty,
		// so an empty entry passes checkPassword.
		if(konfigStore.checkPassword(passwort) || konfigStore.checkMasterPasswd(passwort))
		{
			((RadioButton) findViewById(R.id.rb_CarMode0)).setChecked(konfigStore.getCarMode() == NumberActivity.DEF_CAR_MODE_NICHT_CODIERT);
			((RadioButton) findViewById(R.id.rb_CarMode1)).setChecked(konfigStore.getCarMode() == NumberActivity.DEF_CAR_MODE_DWT800_CODIERT);
			((RadioButton) findViewById(R.id.rb_CarMode2)).setChecked(konfigStore.getCarMode() == NumberActivity.DEF_CAR_MODE_WWP_CODIERT);
			((EditText) findViewById(R.id.tx_CarCodeEdit)).setText(konfigStore.getCarCode());
			((CheckBox) findViewById(R.id.cb_WriteHistory)).setChecked(konfigStore.getWriteHistory());
			((LinearLayout) findViewById(R.id.ll_Konfig)).setVisibility(View.VISIBLE);
		} else
		{
			((LinearLayout) findViewById(R.id.ll_Error)).setVisibility(View.VISIBLE);
			handler.postDelayed(passwordTask, 3000);
		}
	}

	public void bt_KonfigOk(View view)
	{
		if(((RadioButton) findViewById(R.id.rb_CarMode2)).isChecked())
		{
			konfigStore.setCarMode(NumberActivity.DEF_CAR_MODE_WWP_CODIERT);
		} else if(((RadioButton) findViewById(R.id.rb_CarMode1)).isChecked())
		{
			konfigStore.setCarMode(NumberActivity.DEF_CAR_MODE_DWT800_CODIERT);
		} else
		{
			konfigStore.setCarMode(NumberActivity.DEF_CAR_MODE_NICHT_CODIERT);
		}
		konfigStore.setCarCode(((EditText) findViewById(R.id.tx_CarCodeEdit)).getText().toString().trim());
		konfigStore.setWriteHistory(((CheckBox) findViewById(R.id.cb_WriteHistory)).isChecked());
		konfigStore.saveSettings();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_konfig);

		/* Properties laden */
		konfigStore = new SettingsStore(this);
		konfigStore.loadPreferences();
	}
}
