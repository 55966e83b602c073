/*
 * Holds the app's settings, history and password in memory and mirrors them to one private
 * SharedPreferences file. loadPreferences fills every field except deviceId, falling back to the
 * same defaults the fields start with. Setters change only memory; each save method writes its own
 * group of keys with a synchronous commit. History is stored as one string value, one entry per
 * line.
 */
package de.ellano.dwtremotecontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/* Einstellungen der App in den SharedPreferences */
public final class SettingsStore
{
	private final Context			context;
	private final SharedPreferences	preferences;

	private String					host			= "";
	private int						port			= 4000;
	private int						carMode			= NumberActivity.DEF_CAR_MODE_NICHT_CODIERT;
	private String					carCode			= "";
	private boolean					writeHistory	= true;
	private String					message			= "";
	private long					versionCode		= 0;
	private long					deviceId		= 0;
	private String					appPassword		= "";
	/**
	 * Live list handed out by getHistory. Changes made through it reach storage only on the next
	 * saveHistory.
	 */
	private final List<HistoryEntry> history		= new ArrayList<HistoryEntry>();

	public SettingsStore(Context context)
	{
		this.context = context;
		this.preferences = context.getSharedPreferences("DWTRemoteControl", Context.MODE_PRIVATE);
	}

	public void loadPreferences()
	{
		host = preferences.getString("Host", "");
		port = preferences.getInt("Port", 4000);
		carMode = preferences.getInt("CarMode", NumberActivity.DEF_CAR_MODE_NICHT_CODIERT);
		carCode = preferences.getString("CarCode", "");
		writeHistory = preferences.getBoolean("WriteHistory", true);
		message = preferences.getString("Message", "");
		versionCode = preferences.getLong("VersionCode", 0);
		appPassword = preferences.getString("Passwort", "");

		/* Historie: eine Zeile je Eintrag, Felder durch ';' getrennt */
		history.clear();
		// An empty stored value splits into one empty string, which the length check skips. split
		// also drops the empty piece after the last '\n'.
		for(String line : preferences.getString("History", "").split("\n"))
		{
			if(line.length() > 0)
			{
				// Limit 3 lets the car code keep any further ';'. Each line needs at least two
				// ';', or fields[1] or fields[2] throws. Example: 'd;22;(AB12)' gives 'd', '22'
				// and '(AB12)'.
				String[] fields = line.split(";", 3);
				history.add(new HistoryEntry(fields[0], fields[1], fields[2]));
			}
		}
	}

	/* Freischaltung: der Algorithmus des Freischaltcodes ist nicht Teil dieser App, jeder Code wird abgelehnt */
	public static boolean isAvailable()
	{
		return false;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getCarMode()
	{
		return carMode;
	}

	public void setCarMode(int carMode)
	{
		this.carMode = carMode;
	}

	public String getCarCode()
	{
		return carCode;
	}

	public void setCarCode(String carCode)
	{
		this.carCode = carCode;
	}

	public boolean getWriteHistory()
	{
		return writeHistory;
	}

	public void setWriteHistory(boolean writeHistory)
	{
		this.writeHistory = writeHistory;
	}

	public void saveSettings()
	{
		// Writes only the five edited settings. Message, version code, device id, password and
		// history keep their stored values.
		preferences.edit().putString("Host", host).putInt("Port", port).putInt("CarMode", carMode).putString("CarCode", carCode).putBoolean("WriteHistory", writeHistory).commit();
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public long getVersionCode()
	{
		return versionCode;
	}

	public void setVersionCode(long versionCode)
	{
		this.versionCode = versionCode;
	}

	public void saveMessage()
	{
		preferences.edit().putString("Message", message).putLong("VersionCode", versionCode).commit();
	}

	public void setDeviceId(long deviceId)
	{
		this.deviceId = deviceId;
	}

	public void saveUnlockCode(long unlockCode)
	{
		// deviceId is set only by setDeviceId and is never loaded, so a call before setDeviceId
		// stores 0.
		preferences.edit().putLong("DeviceId", deviceId).putLong("Freischaltcode", unlockCode).commit();
	}

	public List<HistoryEntry> getHistory()
	{
		return history;
	}

	public void addHistoryEntry(String date, String weighing, String carCode)
	{
		history.add(new HistoryEntry(date, weighing, carCode));
		// Every added entry rewrites the whole history value at once, in the form loadPreferences
		// splits back.
		saveHistory();
	}

	public void saveHistory()
	{
		StringBuilder lines = new StringBuilder();
		for(HistoryEntry entry : history)
		{
			lines.append(entry.serialize()).append('\n');
		}
		preferences.edit().putString("History", lines.toString()).commit();
	}

	public void setAppPassword(String password)
	{
		this.appPassword = password;
	}

	public boolean checkPassword(String password)
	{
		// appPassword stays empty until savePasswd has stored one, so until then only an empty
		// entry matches.
		return appPassword.equals(password);
	}

	public boolean checkMasterPasswd(String password)
	{
		return context.getString(R.string.MasterPasswort).equals(password);
	}

	public void savePasswd()
	{
		preferences.edit().putString("Passwort", appPassword).commit();
	}
}
