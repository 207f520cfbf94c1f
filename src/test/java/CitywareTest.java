/*
 * Runs the command-line scanner as a child JVM against an emulated Bluetooth neighbourhood and a
 * local log server, and checks its console output and what the server printed. The emulator and
 * server start once for the class and are destroyed after it. Each scan builds its command through
 * scanner. Tests mostly wait for text in the output, and read exit codes only where the scanner
 * ends by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import velvivex.TestSupport;
import velvivex.TestSupport.Child;

/**
 * The command-line scanner, run as a child process over the stand-ins.
 */
public class CitywareTest
{
	private static int emulatorPort;
	private static Child devices;
	private static Child server;
	private static String url;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		// Kept because every scanner launch needs this port in its -D options to reach the
		// emulator.
		emulatorPort = TestSupport.freePort();
		devices = TestSupport.devices(emulatorPort);
		int port = TestSupport.freePort();
		server = TestSupport.server(port, "secret");
		url = TestSupport.url(port);
	}

	@AfterClass
	public static void stopStandIns()
	{
		devices.stop();
		server.stop();
	}

	private static Child scanner(String... args) throws Exception
	{
		// The -D options must precede the class name, or java would hand them to Cityware as
		// program arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(TestSupport.emulator(emulatorPort)));
		command.add("Cityware");
		command.addAll(Arrays.asList(args));
		return TestSupport.java(command.toArray(new String[0]));
	}

	@Test
	public void helpPrintsUsageAndExits() throws Exception
	{
		Child help = scanner("-h");
		assertEquals(0, help.process.waitFor());
		help.await("-f             : Offline.  Do not attempt to upload data.");
	}

	@Test
	public void passwordIsAskedUntilGivenAndAMissingValueStops() throws Exception
	{
		Child missing = scanner("-v", "-p");
		// With -p as the last argument there is no value, so the scanner exits with status 1.
		assertEquals(1, missing.process.waitFor());
		missing.await("-p requires a password.  Stopping...");

		Child asked = TestSupport.java("Cityware", "-f");
		OutputStream in = asked.process.getOutputStream();
		asked.await("Please enter your password: ");
		in.write("\n".getBytes());
		in.flush();
		// Output accumulates, so an empty answer shows as the prompt printed twice in a row.
		asked.await("Please enter your password: Please enter your password: ");
		in.write("secret\n".getBytes());
		in.flush();
		// It goes on to Bluetooth, which is not set up here
		asked.await("Please enter your password: Please enter your password: An initialisation error");
		asked.process.waitFor();
	}

	@Test
	public void scanLogsDevicesAndUploadsThem() throws Exception
	{
		Child scan = scanner("-p", "secret", "-s", url, "-v");
		try
		{
			scan.await("Response - OK: stored");
			String out = scan.output();
			assertTrue(out, out.contains(",0B1000000001,\n"));
			assertTrue(out, out.contains(",0B1000000001,Alice phone\n"));
			// The logged post masks the password as ****, and the raw value must appear nowhere in
			// the output.
			assertTrue(out, out.contains("&p=****&Date_now="));
			assertTrue(out, out.contains("=Alice+phone&Date"));
			assertTrue(out, out.contains("&Context_type1=101"));
			assertFalse(out, out.contains("secret"));
			server.await(",0B1000000001,Alice phone,");
		}
		finally
		{
			scan.stop();
		}
	}

	@Test
	public void serverErrorReplyIsReported() throws Exception
	{
		// The server was started to accept only "secret", so this run gets its error line back.
		Child scan = scanner("-p", "wrong", "-s", url);
		try
		{
			scan.await("The server reported an error - Error: wrong password");
		}
		finally
		{
			scan.stop();
		}
	}

	@Test
	public void noNamesAndOfflineMode() throws Exception
	{
		// -n drops names from the logged lines, and -f skips the upload, so only the address line
		// is expected.
		Child scan = scanner("-n", "-f", "-v", "-p", "secret");
		try
		{
			scan.await("In offline mode, not uploading");
			String out = scan.output();
			assertTrue(out, out.contains(",0B1000000001,\n"));
			assertFalse(out, out.contains("Alice phone"));
		}
		finally
		{
			scan.stop();
		}
	}

	@Test
	public void unreachableServerBuffersUntilItIsBack() throws Exception
	{
		int port = TestSupport.freePort();
		// Nothing listens on this fresh port until the late server starts there, so the scanner
		// must buffer its records and retry.
		Child scan = scanner("-p", "secret", "-s", TestSupport.url(port));
		Child late = null;
		try
		{
			scan.await("server is down. Buffering (");
			late = TestSupport.server(port, "secret");
			// The local adapter is queued once, before the first inquiry
			late.await(",EmuDevice");
		}
		finally
		{
			scan.stop();
			if (late != null)
				late.stop();
		}
	}
}
