/*
 * Connects to the given host and port once and writes the payload set by setPayload. Then, on the
 * UI thread, it closes the connection and either shows a LAN error dialog or recolours the OK
 * button, saves the history and shows a toast. setPayload must be called before execute, because
 * connectAndSend converts this.payload.
 */
package de.ellano.dwtremotecontrol;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class NumberSendTask extends AsyncTask {
	final NumberActivity activity;
	String label = "";
	String host = "";
	int port = 0;
	String errorText = "";
	char[] payload;
	Socket socket;
    InputStream input;
    OutputStream output;
    
	NumberSendTask(NumberActivity activity, String host, int port) {
		super();
		this.activity = activity;
		this.host = host;
		this.port = port;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return connectAndSend();
	}

	@Override
	protected void onCancelled() {
	
	}

	@Override
	protected void onPostExecute(Object result) {
		// The result is the Boolean from connectAndSend, true only after the payload was written
		// and flushed.
		boolean taskResult = ((Boolean) result).booleanValue();

		try {
			if(activity.sendTask != null) {
				activity.sendTask.cancel(true);
				activity.sendTask = null;
			}
			
			if(input != null) {
				input.close();
				input = null;
			}
			
			if(output != null) {
				output.close();
				output = null;
			}
			
			if(socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {		
			// A non-empty errorText means an exception was caught; its class and message are
			// appended below the system message line of the dialog.
			if(((taskResult == false) || (errorText.length() > 0))) {
				activity.showErrors(activity.getString(R.string.tx_U2_LanError), activity.getString(R.string.tx_txt_LanError), 
						    activity.getString(R.string.tx_txt_SysMsg) + "\n" + errorText);
			
			} else {
			
				((Button) activity.findViewById(R.id.bt_OK)).setTextColor(activity.getResources().getColor(R.color.ActivityNumberAuftragTextColor));
			
				/* Und Auftrag in der Historie speichern */
				activity.saveHistory();
			
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.Number_Send), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns false and fills errorText for an unknown host or any I/O failure; a 5000 ms connect
	 * timeout also arrives here as an IOException.
	 */
	private Boolean connectAndSend() {
	    Boolean sent = false;
	    
		try {
            InetSocketAddress address = new InetSocketAddress(this.host, this.port);
            this.socket = new Socket();
			
	        this.socket.connect(address, 5000);
	                      
            this.output = this.socket.getOutputStream();
            this.output.write(NumberActivity.charsToBytes(this.payload));
            this.output.flush();
                        
            sent = true;
                        
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            this.errorText = "UnknownHostException: " + e1.getMessage();
        } catch (IOException e1) {
            e1.printStackTrace();
            this.errorText = "IOException: " + e1.getMessage();
        }
        return sent;
	}
	
	public boolean setPayload(char[] data) {
	    // The array is copied, so later changes by the caller do not alter what is sent; the
	    // result is always true.
	    this.payload = data.clone();
	    return true;
	}
}
