/*
 * Stand-in for the Cityware logging server (DBAdmin/Log.php), for runs and
 * tests on this machine. It takes the scanner's form post, checks "p"
 * against the password it was started with, keeps and prints the records
 * and answers how many it stored, or with an error line for a wrong password.
 *
 * Usage: java stubs/LogServer.java <port> <password>
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogServer
{
	private static final List<String> records = new ArrayList<String>();

	public static void main(String[] args) throws Exception
	{
		final String password = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/DBAdmin/Log.php", (HttpExchange exchange) ->
		{
			Map<String, String> form = parse(exchange.getRequestBody());
			String reply;
			if (!password.equals(form.get("p")))
			{
				reply = "Error: wrong password";
			}
			else
			{
				int n = 0;
				while (form.containsKey("Data" + (n + 1)))
				{
					n++;
					String record = form.get("Source") + "," + form.get("Data" + n) + "," + form.get("Name" + n) + ","
						+ form.get("Date" + n) + "," + form.get("Time" + n) + "," + form.get("Context_type" + n);
					records.add(record);
					System.out.println("Record " + records.size() + ": " + record);
				}
				reply = "OK: stored " + n + " records";
			}
			byte[] body = (reply + "\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("Log server listening on http://localhost:" + args[0] + "/DBAdmin/Log.php");
	}

	private static Map<String, String> parse(InputStream in) throws java.io.IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(in.readAllBytes(), "UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
