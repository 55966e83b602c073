/*
 * Holds one history record of datum, code and car code with a selection flag that starts
 * unchecked, and writes it as semicolon-joined text.
 */
package de.ellano.dwtremotecontrol;

public final class HistoryEntry
{
	String	datum;
	String	code;
	String	carCode;
	boolean	checked;

	/**
	 * Code and car code start empty, so serialize gives the datum followed by two semicolons.
	 */
	public HistoryEntry(String datum)
	{
		this.checked = false;
		this.datum = datum;
		this.code = "";
		this.carCode = "";
	}

	public HistoryEntry(String datum, String code, String carCode)
	{
		this.checked = false;
		this.datum = datum;
		this.code = code;
		this.carCode = carCode;
	}

	public final String serialize()
	{
		return this.datum + ";" + this.code + ";" + this.carCode;
	}
}
