/*
 * Stand-in for the Bluetooth devices around the scanner: there is no radio
 * here, so this starts BlueCove's emulator service on a local port and brings
 * up one named, discoverable device for each name given. The scanners then
 * run with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 * -Dbluecove.emu.rmiRegistryPort=<port>.
 *
 * Usage: java -cp "target/lib/*" stubs/NearbyDevices.java <port> <name>...
 */
import java.io.File;
import java.io.FileWriter;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public class NearbyDevices
{
	public static void main(String[] args) throws Exception
	{
		final String port = args[0];
		File names = File.createTempFile("emulator", ".properties");
		names.deleteOnExit();
		FileWriter out = new FileWriter(names);
		for (int i = 1; i < args.length; i++)
			out.write(address(i) + ".deviceName=" + args[i] + "\n");
		out.close();
		System.setProperty("bluecove.emulator.properties", names.getPath());
		com.intel.bluetooth.rmi.Server.start(port);

		for (int i = 1; i < args.length; i++)
		{
			final String address = address(i);
			new Thread(() ->
			{
				try
				{
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
					BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryHost", "localhost");
					BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", port);
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
					LocalDevice device = LocalDevice.getLocalDevice();
					device.setDiscoverable(DiscoveryAgent.GIAC);
					System.out.println("Device up: " + device.getBluetoothAddress() + " " + device.getFriendlyName());
					Thread.sleep(Long.MAX_VALUE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}).start();
		}
	}

	private static String address(int i)
	{
		return String.format("0B10000000%02X", i);
	}
}
