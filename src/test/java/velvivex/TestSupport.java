package velvivex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * What the tests share: the stand-ins and the command-line scanner as child
 * processes, started as the README starts them, and finding the app's windows.
 */
public class TestSupport
{
	public static final String BASEDIR = System.getProperty("basedir", "..");

	/**
	 * A child process whose standard output and error are collected.
	 */
	public static class Child
	{
		public final Process process;
		private final StringBuffer output = new StringBuffer();

		Child(List<String> command) throws IOException
		{
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						InputStreamReader in = new InputStreamReader(process.getInputStream());
						char[] buffer = new char[4096];
						for (int n; (n = in.read(buffer)) > 0; )
							output.append(buffer, 0, n);
					}
					catch (IOException e)
					{
					}
				}
			}).start();
		}

		public String output()
		{
			return output.toString();
		}

		/**
		 * Waits until the output holds the text.
		 */
		public void await(String text) throws InterruptedException
		{
			for (int i = 0; i < 600 && output().indexOf(text) < 0; i++)
				Thread.sleep(100);
			if (output().indexOf(text) < 0)
				fail("No \"" + text + "\" in:\n" + output());
		}

		public void stop()
		{
			process.destroy();
		}
	}

	/**
	 * Starts a JVM on the test classpath.
	 */
	public static Child java(String... args) throws IOException
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		return new Child(command);
	}

	public static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The emulator with "Alice phone" (0B1000000001) and "Bob laptop" (0B1000000002).
	 */
	public static Child devices(int port) throws Exception
	{
		Child devices = java(BASEDIR + "/stubs/NearbyDevices.java", "" + port, "Alice phone", "Bob laptop");
		devices.await("Device up: 0B1000000002");
		return devices;
	}

	public static Child server(int port, String password) throws Exception
	{
		Child server = java(BASEDIR + "/stubs/LogServer.java", "" + port, password);
		server.await("listening");
		return server;
	}

	public static String url(int port)
	{
		return "http://localhost:" + port + "/DBAdmin/Log.php";
	}

	public static String[] emulator(int port)
	{
		return new String[] { "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
			"-Dbluecove.emu.rmiRegistryPort=" + port };
	}

	/**
	 * The first component of exactly this class, the container itself included.
	 */
	public static <T extends Component> T find(Component c, Class<T> type)
	{
		if (type == c.getClass())
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Waits for the alert that is showing and returns its message.
	 */
	public static String alertMessage() throws InterruptedException
	{
		for (int i = 0; i < 600; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof AlertDialog && w.isShowing())
					return find(w, JLabel.class).getText();
			Thread.sleep(100);
		}
		fail("No alert");
		return null;
	}

	/**
	 * Presses the OK of the alert that is showing.
	 */
	public static void closeAlert() throws Exception
	{
		for (Window w : Window.getWindows())
			if (w instanceof AlertDialog && w.isShowing())
				click(find(w, JButton.class));
	}

	public static void click(final AbstractButton button) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
	}
}
