/*
 * Stand-in for the DWT weighing terminal (a device, which is not rebuilt here), for trying the app by hand:
 *   java stubs/DwtTerminal.java PORT [wwp]
 * On 127.0.0.1:PORT it takes orders (one connection each, text ending in \r) and prints each one.
 * On 127.0.0.1:PORT+1 it is the remote display: FANZ is answered with the current weight,
 * F2, F4 and F5 with OK, anything else with ??.
 * A line typed on standard input sets the weight, such as "12340 kg" (in wwp mode the text after
 * the unit is the vehicle info); an empty line means no vehicle (status bit 0400).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DwtTerminal
{
	static final String	FS		= String.valueOf((char) 0x1C);
	static volatile String	weight	= "";
	static boolean		wwp;

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		wwp = args.length > 1 && args[1].equals("wwp");
		ServerSocket orders = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket display = new ServerSocket(port + 1, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> accept(orders, false)).start();
		new Thread(() -> accept(display, true)).start();
		System.out.println("DWT terminal stand-in: orders on port " + port + ", remote display on port " + (port + 1));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;)
		{
			weight = line.trim();
		}
	}

	static void accept(ServerSocket server, boolean isDisplay)
	{
		while(true)
		{
			try
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket, isDisplay)).start();
			} catch(IOException e)
			{
				System.out.println(e);
			}
		}
	}

	static void serve(Socket socket, boolean isDisplay)
	{
		try(Socket s = socket)
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder text = new StringBuilder();
			for(int c; (c = in.read()) != -1;)
			{
				if(c != '\r')
				{
					text.append((char) c);
				} else if(isDisplay)
				{
					out.write((answer(text.toString()) + "\r\n").getBytes("UTF-8"));
					text.setLength(0);
				} else
				{
					System.out.println("Auftrag: " + text.toString().replace("\b", "<BS>"));
					text.setLength(0);
				}
			}
		} catch(IOException e)
		{
			System.out.println(e);
		}
	}

	static String answer(String command)
	{
		if(command.equals("F2") || command.equals("F4") || command.equals("F5"))
			return "OK";
		if(!command.equals("FANZ"))
			return "??";
		if(weight.isEmpty())
			return wwp ? "INFO" + FS : "0 kg 0400";

		/* WEIGHT UNIT [INFO] */
		String[] fields = weight.split("\\s+", 3);
		String unit = fields.length > 1 ? fields[1] : "kg";
		return wwp ? "INFO" + (fields.length > 2 ? fields[2] : "") + FS + fields[0] + FS + unit + FS : fields[0] + " " + unit + " 0000";
	}
}
