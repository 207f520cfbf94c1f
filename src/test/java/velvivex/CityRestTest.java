/*
 * Drives the Swing app inside this JVM and checks db_devices.txt in the working directory, which
 * the scanner writes. The class state is shared across steps: the emulator, the log server and the
 * app start once, and no test closes the alert it leaves open, so the next step begins by reading
 * that alert. While an alert is showing, a step may rewrite the file with GraphMLWriter; closing
 * the alert then lets the next inquiry use it.
 */
package velvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import prefuse.Display;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;
import prefuse.data.io.GraphMLWriter;
import prefuse.visual.VisualItem;

import velvivex.TestSupport.Child;

/**
 * The desktop app in this JVM over the stand-ins, logged in with a password
 * that the server refuses: each error reply is a modal alert that holds the
 * scanner still until it is closed, so the tests read and seed the database
 * between inquiries. The steps run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityRestTest
{
	private static final File DB = new File("db_devices.txt");
	private static final long MINUTE = 60 * 1000;
	private static Child devices;
	private static Child server;
	private static String url;

	@BeforeClass
	public static void startApp() throws Exception
	{
		// Removing any old file is what makes the scanner raise the database alert that test2
		// expects.
		DB.delete();
		int port = TestSupport.freePort();
		devices = TestSupport.devices(port);
		int serverPort = TestSupport.freePort();
		server = TestSupport.server(serverPort, "secret");
		url = TestSupport.url(serverPort);
		for (String property : TestSupport.emulator(port))
		{
			// Each option has the form -Dkey=value; dropping "-D" and splitting on "=" gives, for
			// example, bluecove.stack and emulator.
			String[] pair = property.substring(2).split("=");
			System.setProperty(pair[0], pair[1]);
		}
		// The properties are set before main, so the scanner started from the login form runs on
		// the emulator.
		CityRest.main(new String[0]);
	}

	@AfterClass
	public static void stopStandIns()
	{
		devices.stop();
		server.stop();
	}

	static JFrame loginForm() throws InterruptedException
	{
		// Polls for about ten seconds, 100 tries 100 ms apart; alerts share the title but are
		// dialogs, not Frames, so only the login form matches.
		for (int i = 0; i < 100; i++)
		{
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && "Cityware".equals(f.getTitle()))
					return (JFrame) f;
			Thread.sleep(100);
		}
		throw new AssertionError("No login form");
	}

	static String statusText()
	{
		// The first JTextArea in the status window holds the scanner's lines.
		return TestSupport.find(CityRest.getApplication().getServerStatus(), JTextArea.class).getText();
	}

	private static Graph db() throws Exception
	{
		// Rereads the file on every call, so it shows what the scanner last wrote.
		return new GraphMLReader().readGraph(DB);
	}

	/**
	 * Fails the test instead of returning null when no node has the address.
	 */
	private static Node node(Graph graph, String address)
	{
		for (int i = 0; i < graph.getNodeCount(); i++)
			if (graph.getNode(i).getString("address").equals(address))
				return graph.getNode(i);
		throw new AssertionError("No " + address);
	}

	@Test
	public void test1LoginFormStartsTheScannerOnlyWithAPassword() throws Exception
	{
		JFrame form = loginForm();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The form must be a fixed 400 by 200, centred: on a 1920x1080 screen that is (760, 440).
		assertEquals(new Rectangle((screen.width - 400) / 2, (screen.height - 200) / 2, 400, 200), form.getBounds());
		assertFalse(form.isResizable());

		JButton login = TestSupport.find(form, JButton.class);
		// With the password empty, login starts nothing and the status window stays hidden.
		TestSupport.click(login);
		assertFalse(CityRest.getApplication().getServerStatus().isVisible());

		TestSupport.find(form, JPasswordField.class).setText("wrong");
		// find matches the exact class only, so JTextField skips the password field and returns
		// the server field.
		TestSupport.find(form, JTextField.class).setText(url);
		TestSupport.click(login);
		assertTrue(CityRest.getApplication().getServerStatus().isVisible());
		assertTrue(CityRest.getApplication().getBubbleView().isVisible());
	}

	@Test
	public void test2MissingDatabaseIsAlertedAndCreated() throws Exception
	{
		assertEquals("Error with the database...", TestSupport.alertMessage());
		TestSupport.closeAlert();
		// Waits up to ten seconds for the local adapter to appear in the status text before
		// reading the file.
		for (int i = 0; i < 100 && !statusText().contains("EmuDevice"); i++)
			Thread.sleep(100);
		Node adapter = db().getNode(0);
		assertTrue(adapter.getString("name").startsWith("EmuDevice"));
		assertEquals(1, adapter.getLong("visits"));
	}

	@Test
	public void test3DevicesAreShownAndTheErrorReplyAlerted() throws Exception
	{
		// The refused upload's alert is still open here, which holds the scanner while the file is
		// read.
		assertEquals("The server reported an error - Error: wrong password", TestSupport.alertMessage());
		String status = statusText();
		assertTrue(status, status.contains("BID:0B1000000001 | Alice phone is being detected!\n"));
		assertTrue(status, status.contains("BID:0B1000000002 | Bob laptop is being detected!\n"));

		Display display = TestSupport.find(CityRest.getApplication().getBubbleView(), Display.class);
		List<String> bubbles = new ArrayList<String>();
		for (Iterator<?> items = display.getVisualization().items("graph.nodes"); items.hasNext(); )
		{
			VisualItem item = (VisualItem) items.next();
			bubbles.add(item.getString("name") + " " + item.getString("image"));
		}
		assertTrue(bubbles.toString(), bubbles.contains("Alice phone bubble.png"));
		assertTrue(bubbles.toString(), bubbles.contains("Bob laptop bubble.png"));
		assertTrue(display.getVisualization().items("graph.edges").hasNext());

		Node alice = node(db(), "0B1000000001");
		assertEquals(1, alice.getLong("visits"));
		// After one inquiry Alice has no summed time yet, and her timelast was stamped within the
		// last minute.
		assertEquals(0, alice.getLong("timesum"));
		assertTrue(System.currentTimeMillis() - alice.getLong("timelast") < MINUTE);
	}

	@Test
	public void test4DatabaseCountsVisitsTurnsBubblesOffAndDropsEdges() throws Exception
	{
		// The scanner waits on the alert: Alice was last seen two hours ago, and a device
		// not seen for ten minutes is joined to all the others, far apart in timesum
		Graph graph = db();
		long now = System.currentTimeMillis();
		node(graph, "0B1000000001").setLong("timelast", now - 120 * MINUTE);
		Node gone = graph.addNode();
		gone.setString("address", "0B10000000FF");
		gone.setString("name", "Gone phone");
		gone.setLong("visits", 1);
		gone.setLong("timelast", now - 10 * MINUTE);
		// Gone's timesum of 600 minutes against Alice's 0 is 600 apart, well over the 50-minute
		// bound checked below, so each such edge must go.
		gone.setLong("timesum", 600 * MINUTE);
		gone.setString("image", "bubble.png");
		// Stops one short so the new node, added last, is not joined to itself.
		for (int i = 0; i < graph.getNodeCount() - 1; i++)
			graph.addEdge(gone, graph.getNode(i));
		new GraphMLWriter().writeGraph(graph, DB);
		// Closing the alert lets the scanner run its next inquiry over the rewritten file.
		TestSupport.closeAlert();

		// The next refused upload raises a new alert, which signals that the inquiry has written
		// the file.
		TestSupport.alertMessage();
		graph = db();
		assertEquals(2, node(graph, "0B1000000001").getLong("visits"));
		assertEquals("bubble_off.png", node(graph, "0B10000000FF").getString("image"));
		assertTrue(graph.getEdgeCount() > 0);
		for (int e = 0; e < graph.getEdgeCount(); e++)
		{
			Edge edge = graph.getEdge(e);
			long apart = Math.abs(edge.getSourceNode().getLong("timesum") - edge.getTargetNode().getLong("timesum"));
			assertTrue(edge.getSourceNode().getString("name") + " - " + edge.getTargetNode().getString("name"), apart <= 50 * MINUTE);
		}
	}

	@Test
	public void test5GraphBuilderReadsAndWritesTheDatabase() throws Exception
	{
		GraphBuilder builder = new GraphBuilder();
		builder.GraphBuider(DB.getPath());
		GraphBuilder copy = new GraphBuilder();
		// The copy has a file of its own, so writing to it and reading it back tests both
		// directions.
		copy.GraphBuider("db_copy.txt");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed output is captured here and restored in finally, so later tests still print to
		// the console.
		System.setOut(new PrintStream(printed, true));
		try
		{
			builder.readDB();
			copy.writeDB(builder.getGraph());
			copy.readDB();
		}
		finally
		{
			System.setOut(out);
		}
		// Gone's address must be printed twice, once by each readDB, which shows the copy kept the
		// node seeded in test4.
		assertTrue(printed.toString(), printed.toString().matches("(?s).*0B10000000FF\n.*0B10000000FF\n.*"));
		assertEquals(builder.getGraph().getNodeCount(), copy.getGraph().getNodeCount());

		// A row holds a column's name and then its value
		builder.addToGraph(new String[][] {{"timelast", "1234"}});
		Graph graph = builder.getGraph();
		assertEquals(1234, graph.getNode(graph.getNodeCount() - 1).getLong("timelast"));

		GraphBuilder unwritable = new GraphBuilder();
		// The folder does not exist, so the write must fail with DataIOException.
		unwritable.GraphBuider("no_such_folder/db.txt");
		try
		{
			unwritable.writeDB(graph);
			fail("a failed write was not reported");
		}
		catch (DataIOException expected)
		{
		}
	}
}
