/*
 * Opens a socket to the configured host at port plus one and reads until the peer closes it. Each
 * chunk goes to the UI thread, which interprets the reply according to the activity's
 * pendingCommand. "??" flags the selected Fanz button and schedules FanzResetRunnable. "OK"
 * triggers another poll. Other data is shown only while the Fanz query is pending, in one of two
 * formats chosen by the car mode setting. sendMessage writes on the same socket, so it works only
 * while the read loop keeps the connection open.
 */
package de.ellano.dwtremotecontrol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetworkReceiveTask extends AsyncTask {
	final NumberActivity activity;
	Socket socket = null;
	InputStream input = null;
	OutputStream output = null;
	
	public NetworkReceiveTask(NumberActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns true only when an exception was caught; a normal end of stream returns false, and
	 * the finally block closes the streams and socket in both cases.
	 */
	private Boolean connectAndReceive() {
	    /* true nur, wenn eine Exception aufgetreten ist */
	    Boolean failed = false;
	    
		try {
    		InetSocketAddress address = new InetSocketAddress(activity.settings.getHost(), (activity.settings.getPort() + 1));
            socket = new Socket();
			
	        // Without a connection after 5000 ms this throws, which is caught below and marks the
	        // run as failed.
	        socket.connect(address, 5000);
	        
	        if (socket.isConnected()) {
	            input = socket.getInputStream();
	            output = socket.getOutputStream();
	            
	            int len = 0;
	            byte[] buffer = new byte[4096];
	            
	            len = input.read(buffer, 0, 4096);
	            
	            while(len != -1)
	            {
	            	// The chunk is copied to an array of exact length because buffer is
	            	// overwritten by the next read before the UI thread handles it.
	            	byte[] show = new byte[len];
	            	System.arraycopy(buffer, 0, show, 0, len);
	            	publishProgress(new byte[][] {show});
	            	
	            	len = input.read(buffer, 0, 4096);
	            }
	        }
                        
        } catch (IOException e1) {
            e1.printStackTrace();
            failed = true;
        } catch (Exception e) {
    		e.printStackTrace();
    		failed = true;
    	} finally {
        	try {
        		if(input != null)
        			input.close();
        		if(output != null)
        			output.close();
        		if(socket != null)
        			socket.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
		return failed;
	}

	/**
	 * Appends a carriage return and writes with the platform default charset. It returns false
	 * instead of throwing when the socket is not connected or the write fails, including a
	 * NullPointerException before doInBackground has created the socket.
	 */
	public boolean sendMessage(String msg) {                                
	    Boolean sent = false;
	    
		try {
			if (this.socket.isConnected() == true) {
				
				msg += '\r';
				output.write(msg.getBytes());
				output.flush();
				sent = true;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}

		return sent;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return connectAndReceive();
	}

	@Override
	protected void onCancelled() {
		try {
    		if(input != null)
    			input.close();
    		if(output != null)
    			output.close();
    		if(socket != null)
    			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
    		e.printStackTrace();
    	}	
	}

	@Override
	protected void onPostExecute(Object result) {
        // Clearing fanzTask after the read loop ends, whether it failed or not, lets the activity
        // start a new receive task.
        activity.fanzTask = null;
	}

	@Override
	protected void onPreExecute() {
		/* Terminaldisplay erstmal loeschen */
		activity.remoteDisplay.setText(activity.getString(R.string.tx_txt_Fanzleer));

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... result) {
		// Each publishProgress call passes exactly one byte array, so element zero is the received
		// chunk.
		byte sockData[][] = (byte[][]) result;

		if(sockData.length > 0) {
			String ctDisplay = "";
			
			try {
				ctDisplay = new String(sockData[0], "UTF-8").trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			/* Zaehler fuer Inaktivity wieder loeschen */
			activity.silentTicks = 0;	
			
			if(ctDisplay.equals("??")) {
				// No error colour is shown when the Fanz query itself is pending. Removing the
				// queued reset first keeps only one delayed reset pending.
				if( (!activity.pendingCommand.equals(activity.getString(R.string.cmd_Fanz).trim()))  && (activity.fanzHandler != null ) && (activity.selectedFanzButton != null)) {
					activity.fanzHandler.removeCallbacks(activity.fanzResetRunnable);
					activity.selectedFanzButton.setBackgroundColor(activity.getResources().getColor(R.color.ActivityNumberFernBackgroundErrorColor));
	    			activity.fanzHandler.postDelayed(activity.fanzResetRunnable, 2000L);
	    		}
				
				activity.pendingCommand = "";
				
			} else if(ctDisplay.toUpperCase().equals("OK")) {
				/* und nochmal abfragen */
				activity.pendingCommand = "";
				activity.pollFanz();
			
			} else {
				/* Daten - je nach Anforderung parsen und anzeigen */
				if(activity.pendingCommand.equals(activity.getString(R.string.cmd_Fanz).trim()) && !ctDisplay.contains(String.valueOf((char) 0x1C)) && ctDisplay.length() > 8 && ctDisplay.matches("\\S+ +\\S+ +0*\\p{XDigit}{1,7}( .*)?") && activity.settings.getCarMode() != NumberActivity.DEF_CAR_MODE_WWP_CODIERT) {
					/* Daten ohne Trennzeichen 0x1C anzeigen */
					String[] parts = ctDisplay.split(" +");
					// The regex guarantees one to seven hex digits after any leading zeros, so
					// decode fits an int. Example: "A B 0400" gives 0x400 with the bit set, so the
					// empty text shows. "A B 12" gives 0x12 with the bit clear, so "A B" shows.
					Integer status = Integer.decode("0x"+parts[2]);
					if((status & 0x0400) == 0x0000) {
						/* hex 0400 ist nicht gesetzt = Fahrzeug gewiegt */
						activity.remoteDisplay.setText(parts[0] + " " + parts[1]);
					} else {
						/* kein Fahrzeug gewiegt */
						activity.remoteDisplay.setText(activity.getString(R.string.tx_txt_Fanzleer));
					}

					// With the command cleared, later chunks are not displayed until a new Fanz
					// query is sent.
					activity.pendingCommand = "";
	        
				} else if(activity.pendingCommand.equals(activity.getString(R.string.cmd_Fanz).trim()) && activity.settings.getCarMode() == NumberActivity.DEF_CAR_MODE_WWP_CODIERT)  {
					/* Modus 2: Felder durch 0x1C getrennt */
					String[] parts = ctDisplay.split(String.valueOf((char) 0x1C), -1);
					
					// The limit of -1 keeps trailing empty fields. So "X", separator, "A",
					// separator, nothing still gives three parts and is shown. A reply with only
					// one separator gives two parts and shows the empty text.
					if (parts.length >= 3) {
						activity.remoteDisplay.setText(parts[1] + " " + parts[2]);
						if (parts[0].startsWith("INFO")) {
							parts[0] = parts[0].replace("INFO", "");
						}
						activity.winWeighInfo.setText(parts[0]);
					} else {
						/* Kein Fahrzeug auf der Waage */
						activity.remoteDisplay.setText(activity.getString(R.string.tx_txt_Fanzleer));
						activity.winWeighInfo.setText("");
					}
					
					activity.pendingCommand = "";
				}
			}
		}
	}
}
