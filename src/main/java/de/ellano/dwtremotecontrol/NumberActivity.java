/*
 * Drives a numeric remote-control screen. The user types up to ten digits, and OK sends them, with
 * an optional car code, to a host through NumberSendTask. A second keypad sends remote-display
 * commands over a long-lived NetworkReceiveTask connection, which pollFanz keeps alive and polls.
 * The screen swaps three panes by visibility: the number grid, the unlock pane and the message
 * pane. imeiUnlocked chooses between the grid and the unlock pane on resume and when a message is
 * dismissed. pendingCommand and silentTicks are shared by pollFanz, bt_Fanz and resetFanz, and the
 * lifecycle callbacks reload settings, start polling, cancel tasks and persist the last message.
 */
package de.ellano.dwtremotecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NumberActivity extends Activity {
	/**
	 * Despite the name, this is filled in restoreNumberInput from the WLAN MAC via macToLong, then
	 * shown on the unlock pane and passed to settings.setDeviceId.
	 */
	private long imei;		// IMEI
	/**
	 * Static, so it outlives one activity instance; loaded from settings in onCreate, written back
	 * in onStop and onDestroy, and compared in checkVersionChanged.
	 */
	public static long currentVersion = 0x0L;
	TextView sendText;
	TextView carCodeView;
	TextView remoteDisplay;
	TextView winWeighInfo;
	/**
	 * When true, restoreNumberInput skips reading the MAC and isWifiAvailable returns true without
	 * asking the system.
	 */
	public Boolean developerMode = false;
	private final Handler errorHandler = new Handler();
	SettingsStore settings;
	String weighing;  // Wägung
	String carCode; // Wagencode
	Handler delayHandler;  // for scheduling updates
	Boolean replaceInput = false;  // Add digit to input or replace?
	private boolean imeiUnlocked = true;  // true while the device still has to be unlocked

	// Fernanzeigesteuerung
	NumberSendTask sendTask;
	/**
	 * Remote-display connection, created lazily by pollFanz, dropped by resetFanz when its socket
	 * is missing or disconnected, and dropped by onPause; bt_Fanz sends button commands through
	 * it.
	 */
	NetworkReceiveTask fanzTask;
	/**
	 * Raw car code from settings, assigned in onResume only when the car mode is coded, and
	 * appended to coded payloads in bt_Zahl.
	 */
	String carCodeString;
	int fanzPort;
	/**
	 * Kept from onCreateOptionsMenu so bt_IMEIOK can reveal the menu group after an unlock, since
	 * the menu may have been built while still locked.
	 */
	Menu optionsMenu;

	/**
	 * Records the number and car code of the last OK; saveHistory reads them later.
	 */
	private void setCarInfo(final String st_Waegung, final String st_CarCode) {
		weighing = st_Waegung;
		carCode = st_CarCode;
	}
	/**
	 * Replaces the grid or unlock pane with the message pane, one TextView per argument; an empty
	 * argument hides its line, and a null one would throw on length(). Because the timeout is
	 * removed before the visibility check, a call while the message pane is already up cancels the
	 * timeout and keeps the existing text.
	 */
	final void showErrors(final String st_Error1, final String st_Error2, final String st_Error3) {
		// remove potential "unShowError" from handler
		errorHandler.removeCallbacks(errorTimeoutRunnable);
		
		if (((TableLayout) findViewById(R.id.tb_NumberInput)).isShown() || ((LinearLayout) findViewById(R.id.ll_IMEI_Check)).getVisibility() == View.VISIBLE) {
			
			final int textColor = getResources().getColor(R.color.ErrorTextColor);
			((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.INVISIBLE);	// Grid aus
			((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.INVISIBLE);	// IMEI aus
			((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.VISIBLE);		// Error
			
			if (st_Error1.length() > 0) {
				((TextView) findViewById(R.id.tx_NumError1)).setText(st_Error1);
				((TextView) findViewById(R.id.tx_NumError1)).setTextColor(textColor);
				((TextView) findViewById(R.id.tx_NumError1)).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.tx_NumError1)).setVisibility(View.INVISIBLE);
			}

			if (st_Error2.length() > 0) {
				((TextView) findViewById(R.id.tx_NumError2)).setText(st_Error2);
				((TextView) findViewById(R.id.tx_NumError2)).setTextColor(textColor);
				((TextView) findViewById(R.id.tx_NumError2)).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.tx_NumError2)).setVisibility(View.INVISIBLE);
			}
 
			if (st_Error3.length() > 0) {
				((TextView) findViewById(R.id.tx_NumError3)).setText(st_Error3);
				((TextView) findViewById(R.id.tx_NumError3)).setTextColor(textColor);
				((TextView) findViewById(R.id.tx_NumError3)).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.tx_NumError3)).setVisibility(View.INVISIBLE);
			}

			// Show error information for max 2 minutes
			errorHandler.postDelayed(errorTimeoutRunnable, 120000);
		}
	}
	private void showErrorPair(final String st_Error1, final String st_Error2) {
		showErrors(st_Error1, st_Error2, "");
	}
	private void showErrorMessage(final String st_Error) {
		showErrors(st_Error, "", "");
	}

	/**
	 * Posted 120000 ms after a message is shown; showErrors and bt_IMEIOK remove it before posting
	 * it again, so one timeout is queued at a time.
	 */
	private Runnable errorTimeoutRunnable = new NumberUpdateRunnable(this); 

	public static byte[] charsToBytes(final char[] chars) {
		// create copy
		final char[] temp = chars.clone();
		final byte[] bytes = new byte[temp.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) temp[i];
		}
		return bytes;
	}


	/**
	 * Runs when the message pane is dismissed (bt_ErrorOk) and does nothing unless that pane is
	 * showing. With imeiUnlocked false it returns to the grid, restores the OK button colour from
	 * the waiting colour sendMessage set, and checks for a version change; otherwise it re-derives
	 * the device number and shows the unlock pane.
	 */
	final void restoreNumberInput() {
		// once the device is unlocked, we show the number input pane,
		// otherwise, the IMEI check pane
		if (((LinearLayout) findViewById(R.id.ll_NetworkError)).isShown()) {

			if (!imeiUnlocked) {
				((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.VISIBLE);		// Grid
				((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.INVISIBLE);		// Error aus
				((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.INVISIBLE);	// IMEI aus
				// Button-Text schwarz malen
		        ((Button)findViewById(R.id.bt_OK)).setTextColor(getResources().getColor(R.color.ActivityNumberAuftragTextColor));
				((TextView) findViewById(R.id.tx_HostTitel)).setText(getString(R.string.tx_U1_LanError));
				checkVersionChanged();
			} else {
				//	IMEI aktuell auslesen
				String st_device_id= "";
				if (!developerMode) {
					try{
						st_device_id= getWlanMacAddress();
					} catch (Exception e) {e.printStackTrace();}
					// An empty lookup result (no wlan0, no hardware address, or any exception)
					// shows a toast and leaves imei at its previous value.
					if (st_device_id != null && st_device_id != "") {
						imei = macToLong(st_device_id);
						((TextView) findViewById(R.id.tx_txtIMEI)).setText(String.format(Locale.GERMANY, "%,3d", imei));
						settings.setDeviceId(imei);
					} else {
						Toast.makeText(getApplicationContext(), "MAC kann nicht ermittelt werden, App kann nicht lizensiert werden...", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "APP im Developer Modus", Toast.LENGTH_LONG).show();
				}
				((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.INVISIBLE);	// Grid aus
				((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.INVISIBLE);		// Error aus
				((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.VISIBLE);		// IMEI
			}
		}
	}
	
	/**
	 * Parses each colon-separated part as hex and shifts the running total by three decimal digits
	 * per part, so each byte (0..255) gets its own decimal group. Example: "AA:0B" gives 170, then
	 * 170*1000+11 = 170011. Six parts stay below 256*10^15, inside long range; a non-hex part
	 * throws NumberFormatException.
	 */
	private static Long macToLong(final String macAddr) {
		String[] macAddressParts = macAddr.split(":");
        Long macAddressLong = 0l;

        // convert hex string to byte values
        for(int i=0; i<macAddressParts.length; i++){
            int hex = Integer.valueOf(macAddressParts[i], 16);
            macAddressLong = macAddressLong * 1000	+ hex;
        }

        return macAddressLong;
    }

	/**
	 * Finds the interface named wlan0 (case-insensitive) and formats its hardware address as
	 * upper-case two-digit hex bytes joined by colons, the form macToLong splits. Returns an empty
	 * string when wlan0 is absent, has no address, or any exception occurs.
	 */
	private static String getWlanMacAddress() {
	    try {
	        final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (final NetworkInterface intf : interfaces) {
	            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
	
	            final byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return ""; 
	
	            final StringBuilder buf = new StringBuilder();
	            for (final byte aMac : mac) buf.append(String.format("%02X:",aMac));  
	            // Drops the trailing colon the loop leaves after the last byte.
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (final Exception ignored) { }
	    
	    return "";
	}

	/**
	 * Click handler for the remote-display keypad. Only f2, f4 and f5 map to command strings; the
	 * other buttons yield an empty string, which the check below ignores.
	 */
	public void bt_Fanz(final View btnTarget) {
		String cmdString = "";
		
    	switch (btnTarget.getId()) {
    		case R.id.bt_f1:
            	cmdString = "";
    			break;
    		case R.id.bt_f2:
            	cmdString = getString(R.string.st_bt_f2);
    			break;
    		case R.id.bt_f3:
            	cmdString = "";
    			break;
    		case R.id.bt_f4:
            	cmdString = getString(R.string.st_bt_f4);
    			break;
    		case R.id.bt_f5:
            	cmdString = getString(R.string.st_bt_f5);
    			break;
    		default:
            	cmdString = "";
    	}

    	try {
	    	// handle only valid commands
	    	if (cmdString.length() != 0) {
				// not currently sending command and the connection is alive
	    		if (pendingCommand.equals(getString(R.string.cmd_Fanz).trim()) || fanzTask == null || fanzTask.socket == null || !fanzTask.socket.isConnected()) {
    				if (selectedFanzButton != null && btnTarget.getId() != selectedFanzButton.getId()) {
			    		selectedFanzButton.setBackgroundColor(getResources().getColor(R.color.ActivityNumberFernBackgroundColor));
    				}
    				fanzHandler.removeCallbacks(fanzResetRunnable);
					selectedFanzButton = (ImageButton)findViewById(btnTarget.getId());
		    		selectedFanzButton.setBackgroundColor(getResources().getColor(R.color.ActivityNumberFernBackgroundErrorColor));
					fanzHandler.postDelayed(fanzResetRunnable, 2000);
	    		} else if (pendingCommand.equals("")){ 
	    			fanzHandler.removeCallbacks(fanzResetRunnable);

	    			if (selectedFanzButton != null && btnTarget.getId() != selectedFanzButton.getId()) {
			    		selectedFanzButton.setBackgroundColor(getResources().getColor(R.color.ActivityNumberFernBackgroundColor));
    				}
					selectedFanzButton = (ImageButton)findViewById(btnTarget.getId());
		    		// Holding the command as pending blocks further presses until pendingCommand
		    		// is cleared; pollFanz overwrites it with the poll command on its next send.
		    		pendingCommand = cmdString;
		    		selectedFanzButton.setBackgroundColor(getResources().getColor(R.color.ActivityNumberFernBackgroundKlickColor));
					// The click colour is reset after 700 ms, a shorter time than the 2000 ms used
					// for the refusal flash.
					fanzHandler.postDelayed(fanzResetRunnable, 700);
					fanzTask.sendMessage(cmdString);
	    		}
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}


	/**
	 * Handles the unlock button, which onKeyUp also triggers on Enter. An empty code field falls
	 * back to 123456, and non-numeric text throws from parseLong. Success is decided by
	 * SettingsStore.isAvailable() after the current device id is set.
	 */
	public void bt_IMEIOK(final View view) {
		final TextView tx_txtFreischaltCode =(TextView) findViewById(R.id.tx_txtFREI);	
		long l_FreischaltCode = 123456;
		if (tx_txtFreischaltCode.getText().length() > 0) {
			l_FreischaltCode = Long.parseLong(tx_txtFreischaltCode.getText().toString());
		}

		// Set the current unlock value
		settings.setDeviceId(imei);
		
		// Check if unlocked
		if (SettingsStore.isAvailable()) {
			// On success the code is persisted, and imeiUnlocked false makes later onResume and
			// restoreNumberInput calls show the grid.
			settings.saveUnlockCode(l_FreischaltCode);
			
			// Device is unlocked, switch back to input mode
			imeiUnlocked = false;
			((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.VISIBLE);		// Grid
			((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.INVISIBLE);		// Error aus
			((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.INVISIBLE);	// IMEI aus
			errorHandler.postDelayed(errorTimeoutRunnable, 120000);
			
			final String st_Error_unlock = getString(R.string.tx_U2_IMEI_OK);
			final String st_IMEI = getString(R.string.tx_txt_IMEI) + " " + String.format(Locale.GERMANY, "%,3d", imei);
			final String st_Free = getString(R.string.tx_txt_FREI) + " " + tx_txtFreischaltCode.getText();
			
			// Show the unlock confirmation in the message box
			errorHandler.removeCallbacks(errorTimeoutRunnable);
			if (((TableLayout) findViewById(R.id.tb_NumberInput)).isShown() || ((LinearLayout) findViewById(R.id.ll_IMEI_Check)).getVisibility() == View.VISIBLE) {
				((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.INVISIBLE);	// Grid aus
				((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.INVISIBLE);	// IMEI aus
				((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.VISIBLE);		// Error
				final int textColor = getResources().getColor(R.color.CodeTextColor);
				
				if (st_Error_unlock.length() > 0) {
					((TextView) findViewById(R.id.tx_NumError1)).setText(st_Error_unlock);
					((TextView) findViewById(R.id.tx_NumError1)).setTextColor(textColor);
					((TextView) findViewById(R.id.tx_NumError1)).setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(R.id.tx_NumError1)).setVisibility(View.INVISIBLE);
				}

				if (st_IMEI.length() > 0) {
					((TextView) findViewById(R.id.tx_NumError2)).setText(st_IMEI);
					((TextView) findViewById(R.id.tx_NumError2)).setTextColor(textColor);
					((TextView) findViewById(R.id.tx_NumError2)).setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(R.id.tx_NumError2)).setVisibility(View.INVISIBLE);
				}

				if (st_Free.length() > 0) {
					((TextView) findViewById(R.id.tx_NumError3)).setText(st_Free);
					((TextView) findViewById(R.id.tx_NumError3)).setTextColor(textColor);
					((TextView) findViewById(R.id.tx_NumError3)).setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(R.id.tx_NumError3)).setVisibility(View.INVISIBLE);
				}

				// Show information for max 2 minutes
				errorHandler.postDelayed(errorTimeoutRunnable, 120000);
			}
											
			// Show menu entries
			if (optionsMenu != null) {
				optionsMenu.setGroupVisible(R.id.menu_group, true);
			}
			
		} else {
			String st_Error_unlock = getString(R.string.tx_U2_IMEI_notOK);
		    // On failure the message pane shows the rejection, the device number and the entered
		    // code, with a Wi-Fi hint added when Wi-Fi is unavailable.
		    if (!isWifiAvailable()) {
		    	// Wifi is not on
		    	st_Error_unlock = st_Error_unlock + "\n" + getString(R.string.tx_U2_IMEI_WIFI_off);
		    }
			final String st_IMEI = getString(R.string.tx_txt_IMEI) + " " + String.format(Locale.GERMANY, "%,3d", imei);
			final String st_Free = getString(R.string.tx_txt_FREI) + " " + tx_txtFreischaltCode.getText();
            // Show non-unlock info view
			showErrors(st_Error_unlock, st_IMEI, st_Free);
		}

		// Close keyboard
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard left open by the code field.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Toggles between the digit keypad and the remote-display keypad; GONE instead of INVISIBLE
	 * means the hidden table takes no layout space.
	 */
	public void bt_TastChange(final View view) {
		if (((TableLayout) findViewById(R.id.tb_StdTast)).isShown()) {
			((TableLayout) findViewById(R.id.tb_StdTast)).setVisibility(View.GONE);
			((TableLayout) findViewById(R.id.tb_FanzTast)).setVisibility(View.VISIBLE);
		} else {
			((TableLayout) findViewById(R.id.tb_StdTast)).setVisibility(View.VISIBLE);
			((TableLayout) findViewById(R.id.tb_FanzTast)).setVisibility(View.GONE);
		}
	}

	/**
	 * Digit buttons only set st_Zahl, which is applied after the switch; backspace and OK act
	 * inside the switch and leave st_Zahl empty.
	 */
	public void bt_Zahl(final View view) {
		String st_Zahl = "";
		
		switch (view.getId()) {
        	case R.id.Zahl_1:
        		st_Zahl = "1";
        		break;
        	case R.id.Zahl_2:
        		st_Zahl = "2";
        		break;
        	case R.id.Zahl_3:
        		st_Zahl = "3";
        		break;
        	case R.id.Zahl_4:
        		st_Zahl = "4";
        		break;
        	case R.id.Zahl_5:
        		st_Zahl = "5";
        		break;
        	case R.id.Zahl_6:
        		st_Zahl = "6";
        		break;
        	case R.id.Zahl_7:
        		st_Zahl = "7";
        		break;
        	case R.id.Zahl_8:
        		st_Zahl = "8";
        		break;
        	case R.id.Zahl_9:
        		st_Zahl = "9";
        		break;
        	case R.id.Zahl_0:
        		st_Zahl = "0";
        		break;
        	case R.id.bt_BS:
 				final CharSequence cs = sendText.getText();
				if (cs.length() > 0) {
					sendText.setText(cs.subSequence(0, cs.length()-1));
				}
				// cs is read before setText replaces the text, so this fires only when the field
				// was already empty; in WWP mode it then sends a backspace, the car code and CR.
				if (settings.getCarMode() == DEF_CAR_MODE_WWP_CODIERT && cs.length() <= 0) {
					sendMessage ("\b" + carCodeString + "\r");
				}
				replaceInput = false;
				
 				break;
        	case R.id.bt_OK:
				// OK needs text, except in the two coded modes, where an empty number is still
				// sent with the car code. replaceInput makes the next digit start a fresh number.
				if (sendText.getText().length() > 0 || settings.getCarMode() == DEF_CAR_MODE_WWP_CODIERT || settings.getCarMode() == DEF_CAR_MODE_DWT800_CODIERT) {
             		replaceInput = true;
              		String txtMessage = sendText.getText().toString();
       				settings.setMessage(txtMessage);
					switch (settings.getCarMode()) {
           	            case DEF_CAR_MODE_NICHT_CODIERT:
            	    		setCarInfo(txtMessage, "");
                			sendMessage (txtMessage + '\r');
                			break;
                        case DEF_CAR_MODE_DWT800_CODIERT:
	            	    	setCarInfo(txtMessage, carCodeView.getText().toString());
		                	// Example: text "42" with car code "7" sends "427\r".
		                	sendMessage (txtMessage + carCodeString + '\r');
		             		break;
			    		case DEF_CAR_MODE_WWP_CODIERT:
				    		winWeighInfo.setText("");
				    		setCarInfo(txtMessage, carCodeView.getText().toString());
					    	sendMessage (txtMessage + carCodeString + '\r');
		            		break;
                    }
              	}
         		break;
		}
		if (st_Zahl.length() > 0) {
 			// Digits replace the text right after OK or onCreate and otherwise append up to 10
 			// characters, so an 11th digit is dropped.
 			if (replaceInput) {
				sendText.setText(st_Zahl);
       		} else if (sendText.getText().length() < 10) {
       			sendText.append(st_Zahl);
       		}
       		replaceInput = false;
 		}
	}


	/**
	 * Binds views and loads settings; the last sent message is restored with replaceInput true, so
	 * the first digit pressed replaces it.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_number);

        // permitAll lifts StrictMode checks on the main thread, where sendMessage sleeps and
        // pollFanz and bt_Fanz inspect sockets.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
 		sendText = (TextView) findViewById(R.id.tx_SendText);
 		carCodeView = (TextView) findViewById(R.id.tx_CarCode);
		remoteDisplay = (TextView) findViewById(R.id.tx_Fernanzeige);
		winWeighInfo = (TextView) findViewById(R.id.textViewWinWeighInfo);
		
		settings = new SettingsStore(this);
		try {
			// get settings
			settings.loadPreferences();
			currentVersion = settings.getVersionCode();
			
			sendText.setText (settings.getMessage());
			replaceInput = true;
			
			// restore unlocked status
			imeiUnlocked = false;

			// The remote-display port is one above the configured host port.
			fanzPort = settings.getPort() + 1;
			remoteDisplay.setText(getString(R.string.tx_txt_Fanzleer));
			winWeighInfo.setText("");

		} catch (Exception e) {
			// Any exception while loading settings shows the parameter error pair.
			showErrorPair(getString(R.string.tx_U2_ParamError), getString(R.string.tx_txt_ParamError));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_number, menu);
		optionsMenu = menu;
		// The group is shown here only when already unlocked; otherwise bt_IMEIOK reveals it
		// through optionsMenu.
		if (!imeiUnlocked) {
			optionsMenu.setGroupVisible(R.id.menu_group, true);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Persists the version code and last message before cancelling both tasks; settings is
		// nulled afterwards.
		if (settings != null) {
			settings.setVersionCode(currentVersion);
			settings.saveMessage();
			settings = null;
		}	
		if (sendTask != null) {
			sendTask.cancel(true);
			sendTask = null;
		}
		if (fanzTask != null) {
			fanzTask.cancel(true);
			fanzTask = null;
		}
		delayHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean back;

		// Enter in the unlock code field acts like pressing the unlock button; other keys go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_ENTER) && (((EditText) findViewById(R.id.tx_txtFREI)).hasFocus())) {
			((Button) findViewById(R.id.bt_IMEIOK)).performClick();
			back = true;
 		} else {
			back = super.onKeyUp(keyCode, event);	
		}
		return back;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	 	  // Each item either finishes this screen (back and exit) or opens another activity.
	 	  switch (item.getItemId()) {
	 	  	case R.id.menu_back:
	 	  		finish();
	 	  		return true;
	 	  	case R.id.menu_passwd:
	 	  		this.startActivity(new Intent(this, SetPasswd.class));
	 	  		return true;
	 	    case R.id.menu_host:
	 	    	this.startActivity(new Intent(this, HostActivity.class));
	 	      return true;
	 	    case R.id.menu_konfig:
	 	    	this.startActivity(new Intent(this, KonfigActivity.class));
	 	        return true;
	 	    case R.id.menu_history:
	 	 		this.startActivity(new Intent(this, HistoryActivity.class));
         		return true;
	 	    case R.id.menu_info:
	 	 		this.startActivity(new Intent(this, InfoActivity.class));
	 	        return true;
	 	    case R.id.menu_exit:
	 	    	finish();
	 	        return true;
	 	    default:
	 	      return super.onOptionsItemSelected(item);
	 	  }
	}

	// Fernanzeigesteuerung
	final static int DEF_CAR_MODE_NICHT_CODIERT 	= 0;
	/**
	 * Car modes compared against settings.getCarMode(): 0 sends the bare number, 1 and 2 append
	 * the car code, and 2 also uses winWeighInfo, clears the number after sending and sends the
	 * code on backspace over an empty field.
	 */
	final static int DEF_CAR_MODE_DWT800_CODIERT = 1;
	final static int DEF_CAR_MODE_WWP_CODIERT = 2; 
	
	/**
	 * Schedules fanzResetRunnable, which bt_Fanz posts to restore the pressed button; bt_Fanz and
	 * onPause remove the pending post first.
	 */
	final Handler fanzHandler = new Handler();
	Runnable fanzResetRunnable = new FanzResetRunnable(this);

	/**
	 * Empty when idle; pollFanz sets it to the poll command, bt_Fanz sets it to a button command,
	 * and resetFanz clears it.
	 */
	String pendingCommand = "";
	/**
	 * Counts pollFanz runs past the socket check; resetFanz zeroes it.
	 */
	int silentTicks = 0;
	ImageButton selectedFanzButton;
	
	/**
	 * One polling step for the remote display. Without Wi-Fi it resets; with no task it starts a
	 * NetworkReceiveTask on the thread pool and stops there; with a missing or disconnected socket
	 * it resets, so the next call starts a fresh task; otherwise it sends the poll command.
	 */
	final void pollFanz() {
		// check for wifi
		if (!isWifiAvailable()) {
			resetFanz();
		}
		// no running fanzTask
		else if (fanzTask == null) {
			fanzTask = new NetworkReceiveTask(this);
			fanzTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
		// check for proper connection and send message if there is one
		else { 
			try {
				// fanzTask = still running?
				if (fanzTask.socket == null || !fanzTask.socket.isConnected()) {
					resetFanz();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				resetFanz();
				return;
			}
			
			// Trace: with a command pending, the counter reaching 16 calls resetFanz, which zeroes
			// it and clears pendingCommand; the poll command is still sent afterwards, since a
			// connected socket keeps the task.
			silentTicks++;
			if (pendingCommand.length() > 0) {
				if (silentTicks > 15) {
					resetFanz();
				}
			}
			
			try {
				pendingCommand = getString(R.string.cmd_Fanz);
				fanzTask.sendMessage(pendingCommand);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the remote display to its idle state. The task is cancelled and dropped only when
	 * its socket is missing or disconnected, so a live connection survives; any exception drops
	 * the reference so pollFanz creates a new task.
	 */
	private void resetFanz() {
		silentTicks = 0;
		pendingCommand = "";		
		try {
			if (selectedFanzButton != null) {
				selectedFanzButton.setBackgroundColor(getResources().getColor(R.color.ActivityNumberFernBackgroundColor));
			}
			remoteDisplay.setText(getString(R.string.tx_txt_Fanzleer));
			
			boolean needs_restart = fanzTask != null && (fanzTask.socket == null || !fanzTask.socket.isConnected());
			if (needs_restart) {
				fanzTask.cancel(true);
				fanzTask = null;
			}
		} catch (Exception e) {
			fanzTask = null;
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		if (fanzTask != null) {
			// Calls onCancelled directly and drops the reference, so onResume starts with no
			// connection.
			fanzTask.onCancelled();
			fanzTask = null;			
		}
		if (fanzHandler != null) {
			fanzHandler.removeCallbacks(fanzResetRunnable);
		}
		delayHandler = null;
	    super.onPause();
	}

	/**
	 * Reloads settings on each resume. While locked it shows the unlock pane, with a Wi-Fi hint if
	 * needed, and starts no polling or timer.
	 */
	@Override
    protected void onResume() {
		settings = null;
		settings = new SettingsStore(this);
		settings.loadPreferences();

		/*
		 * Device still locked: show the IMEI check pane
		 */
		if (imeiUnlocked) {
			super.onResume();
			
			((TableLayout) findViewById(R.id.tb_NumberInput)).setVisibility(View.INVISIBLE);		// Grid aus
			((LinearLayout) findViewById(R.id.ll_NetworkError)).setVisibility(View.INVISIBLE);		// Error aus
			((LinearLayout) findViewById(R.id.ll_IMEI_Check)).setVisibility(View.VISIBLE);	// IMEI an
			((TextView) findViewById(R.id.tx_HostTitel)).setText(getString(R.string.tx_U1_IMEI));

            if (!isWifiAvailable()) {
    			// Wifi is not on
            	showErrorMessage(getString(R.string.tx_U2_IMEI_WIFI_off));
            }
			
		} else {
			// Called before super.onResume, so the first-start dialog can appear as the screen
			// resumes.
			checkVersionChanged();
			
			super.onResume();
			String st_CarCode="";
			try {
				// get settings
				settings = null;
				settings = new SettingsStore(this);
				settings.loadPreferences();
			} catch (Exception e) {
				showErrorPair(getString(R.string.tx_U2_ParamError), getString(R.string.tx_txt_ParamError));
			}
			

			st_CarCode = settings.getCarCode();

    		 
			/* Fuellen der Wagencode, Anzeige entsprechend Wagencode-Mode */
		    if (settings.getCarMode() == DEF_CAR_MODE_NICHT_CODIERT) {
                carCodeView.setText("");
		    } else {
                carCodeString = st_CarCode;
                // Coded modes show the car code in parentheses, e.g. "7" displays as "(7)".
                st_CarCode = "(" + carCodeString + ")";
                carCodeView.setText (st_CarCode);
	    	}
			// winWeighInfo is made visible only in WWP mode; this code does not hide it for other
			// modes.
			if (settings.getCarMode() == DEF_CAR_MODE_WWP_CODIERT) {
				winWeighInfo.setVisibility(View.VISIBLE);
			}


		    // Set up our fanz task handler
		    if (fanzTask != null) {
		    	// Any earlier task is cancelled so pollFanz below starts a fresh connection.
		    	fanzTask.cancel(true);
		    }
		    fanzTask = null;
			remoteDisplay.setText(getString(R.string.tx_txt_Fanzleer));
			winWeighInfo.setText("");

			// A new Handler on each resume, stored in delayHandler, runs NumberTimerRunnable after
			// 500 ms; onPause and onDestroy null delayHandler.
			final Handler handler = new Handler();
			delayHandler = handler;
			final Runnable updater = new NumberTimerRunnable(this);
			handler.postDelayed(updater, 500);
			// fanzTask is null here, so this call only starts the task when Wi-Fi is available,
			// and resets otherwise.
			pollFanz();
			
			// Null pending command
			pendingCommand = "";
		}
    }

	@Override
	public void onStop() {
		// Persists the version code and message and cancels the send task; the remote-display task
		// is handled in onPause.
		if (settings != null) {
			settings.setVersionCode(currentVersion);
			settings.saveMessage();	
		}
		
		if (sendTask != null) {
			sendTask.cancel(true);
			sendTask = null;
		}
		
		super.onStop();
	}

	/**
	 * Runs on the calling thread and blocks it 50 ms before anything else; an empty string sends
	 * nothing.
	 */
	private void sendMessage(final String sendString) {
		try {
            Thread.sleep(50);
		} catch (Exception e){}

		if (sendString.length() > 0) {
			if (!isWifiAvailable()) {
				// Wifi is not on
				remoteDisplay.setText(getString(R.string.tx_txt_Fanzleer));
				showErrorPair(getString(R.string.tx_U2_WiFiError), getString(R.string.tx_txt_noWiFiError));
			} else {
				// Set the display text color while sending
		        ((Button) findViewById(R.id.bt_OK)).setTextColor(getResources().getColor(R.color.ActivityNumberAuftragWaitTextColor));

		        // A NumberSendTask with host, port and payload is created only when sendTask is
		        // null; onStop and onDestroy clear it.
		        try {
					// Kommunikation mit Master
					do {
						if (sendTask == null) {
							sendTask = new NumberSendTask (this, settings.getHost(), settings.getPort());
							sendTask.setPayload (sendString.toCharArray());
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
								sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							}
						}
					} while (sendTask.isCancelled());

					// In WWP mode the number field is emptied once the send has been started.
					if (settings.getCarMode() == DEF_CAR_MODE_WWP_CODIERT) {
						sendText.setText("");
					}
				} catch (Exception e) {
					showErrorMessage("NumberActivity SendMessage: " + e.getLocalizedMessage());
				}
				
				// If there is a problem, show error
				if (sendTask.errorText.length() > 0) {
					showErrorMessage(sendTask.errorText);
				}
			}
  		}
	}

	/**
	 * Asks ConnectivityManager whether the Wi-Fi network is available; developer mode skips the
	 * query.
	 */
	private boolean isWifiAvailable() {
		// Developer mode always counts as connected
		if (developerMode) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
	}

	/**
	 * Reads the installed version code; the first-start dialog appears only if that code differs
	 * from both the stored one and currentVersion, with VersionUpdateListener on OK. A missing
	 * package is ignored.
	 */
	private void checkVersionChanged() {
		try {
			final long versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			if (settings.getVersionCode() != versionCode && versionCode != currentVersion) {
		        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(R.string.FirstStart_message);
		        builder.setTitle(R.string.FirstStart_title);
		        builder.setPositiveButton(R.string.bt_OK, new VersionUpdateListener (this));          
		           
		        final AlertDialog dialog = builder.create();
		        dialog.show();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void bt_ErrorOk(final View view) {
 		// Dismiss button of the message pane; the choice between grid and unlock pane is made in
 		// restoreNumberInput.
 		restoreNumberInput();
	}

   //History Speichern
	public final void saveHistory () {
		String st_Waegung;
		String st_CarCode;


		st_Waegung = weighing;
		st_CarCode = carCode;
		
 		// History is written only when enabled in settings; each entry holds the current date,
 		// formatted with the R.string.DatumsFormat pattern in the default locale, plus the number
 		// and car code setCarInfo recorded at the last OK.
 		if (settings.getWriteHistory()) {					/* History schreiben */

			final Date dNow = new Date( );
			final SimpleDateFormat ft = new SimpleDateFormat (getString(R.string.DatumsFormat));
			final String st_Date = ft.format(dNow);
			settings.addHistoryEntry (st_Date, st_Waegung, st_CarCode);

 		}
 	}
    
}
