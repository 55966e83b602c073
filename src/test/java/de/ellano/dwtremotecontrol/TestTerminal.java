/*
 * Plays the terminal the app talks to, using two loopback server sockets on adjacent ports. One
 * port records each '\r'-ended order. The other answers 'FANZ\r' polls with display and every
 * other command with keyAnswer. Each accepted connection runs on its own daemon thread, and the
 * volatile fields let tests change answers while those threads run. The static helpers point the
 * app's stored settings at a port and reload them, and waitFor drives Robolectric's main looper
 * until a condition holds.
 */
package de.ellano.dwtremotecontrol;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/* The test's DWT terminal on 127.0.0.1: orders on port, remote display on port + 1 */
final class TestTerminal
{
	/**
	 * Each complete order, trailing '\r' included, in arrival order.
	 */
	final BlockingQueue<String>	orders		= new LinkedBlockingQueue<String>();
	final BlockingQueue<String>	keys		= new LinkedBlockingQueue<String>();
	/**
	 * Read by connection threads for each poll, so a change takes effect on the next one.
	 */
	volatile String				display		= "12340 kg 0000";
	volatile String				keyAnswer	= "OK";
	/**
	 * Counts answers written on any display connection; tests read it to wait for fresh polls.
	 */
	volatile int				answered;
	final int					port;

	TestTerminal() throws IOException
	{
		ServerSocket orderServer;
		ServerSocket displayServer = null;
		do
		{
			orderServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			try
			{
				// The display port must be the order port plus one. If that port is taken, the
				// pair is dropped and a new free port is tried.
				displayServer = new ServerSocket(orderServer.getLocalPort() + 1, 50, InetAddress.getLoopbackAddress());
			} catch(IOException e)
			{
				orderServer.close();
			}
		} while(displayServer == null);
		port = orderServer.getLocalPort();
		accept(orderServer, false);
		accept(displayServer, true);
	}

	/* host and port of this terminal, car mode and code into the app's settings */
	TestTerminal configure(int carMode, String carCode)
	{
		configure(port, carMode, carCode);
		return this;
	}

	static void configure(int port, int carMode, String carCode)
	{
		SettingsStore settings = stored();
		settings.setHost("127.0.0.1");
		settings.setPort(port);
		settings.setCarMode(carMode);
		settings.setCarCode(carCode);
		settings.saveSettings();
	}

	/* the settings as a restart of the app loads them */
	static SettingsStore stored()
	{
		// A new store on the application context sees only what has been committed.
		SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());
		settings.loadPreferences();
		return settings;
	}

	private void accept(ServerSocket server, boolean isDisplay)
	{
		Thread thread = new Thread(() -> {
			while(true)
			{
				try
				{
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket, isDisplay));
					connection.setDaemon(true);
					connection.start();
				} catch(IOException e)
				{
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket, boolean isDisplay)
	{
		try(Socket s = socket)
		{
			InputStream in = s.getInputStream();
			StringBuilder text = new StringBuilder();
			// Bytes are read one at a time and taken as chars, so commands are expected in
			// single-byte text.
			for(int c; (c = in.read()) != -1;)
			{
				text.append((char) c);
				if(c != '\r')
					continue;
				String command = text.toString();
				text.setLength(0);
				if(!isDisplay)
				{
					orders.add(command);
				} else
				{
					/* a device answers with some delay: answers don't run together */
					Thread.sleep(20);
					if(!command.equals("FANZ\r"))
						keys.add(command.trim());
					/* display null: the terminal stays silent */
					String answer = command.equals("FANZ\r") ? display : keyAnswer;
					if(answer != null)
					{
						s.getOutputStream().write((answer + "\r\n").getBytes("UTF-8"));
						answered++;
					}
				}
			}
		} catch(IOException | InterruptedException e)
		{
		}
	}

	/* runs the main looper, its clock advancing by step milliseconds a round, until the condition holds */
	static void waitFor(long step, BooleanSupplier condition)
	{
		// Wall-clock limit of 10 s. The sleep lets connection threads work, and step moves the
		// looper's clock; a step of 0 runs only tasks already due.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(10);
			} catch(InterruptedException e)
			{
			}
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
		}
	}
}
