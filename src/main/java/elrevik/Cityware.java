package elrevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.swing.JFrame;

import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;
import prefuse.data.io.GraphMLWriter;

import velvivex.AlertDialog;
import velvivex.CityRest;
import velvivex.ServerStatus;

import visualizations.BubbleView;

/**
 * <h1>Cityware</h1>
 * 
 * A very basic implementation of Cityware/Urban Encounters client.
 * Note that this client does not try to discover services on the
 * other device.
 * 
 * Detected devices are kept in a local graph database and shown
 * in the bubble view.
 */



public class Cityware implements DiscoveryListener
{
	/*
	 * This object is used for synchronisation and is used to notify
	 * the client that a scan has completed. 
	 */
	private Object lock=new Object();

	/*
	 * vecDevices holds the devices found in the most recent scan,
	 * terminated by the first null entry or by the end of the array.
	 */
	private RemoteDevice[] vecDevices;
	
	/*
	 * agent is the DiscoveryAgent used to perform scans.
	 */
	private DiscoveryAgent agent;
	
	private SimpleDateFormat date;

	/*
	 * Flag instructing the system to output debug info
	 */
	private boolean verbose;
	
	/*
	 * Flag instructing the system to look up device names
	 */
	private boolean getnames;
	
	/*
	 * Flag instructing the system not to attempt to upload data
	 */
	private boolean offline;
	
	/* 
	 * The Bluetooth address of the local device.  
	 * When posting data, this field is called "Source" 
	 */
	private String source;
	
	/*
	 * The Cityware server to which the client will post data.  
	 */
	private String server;
	
	/*
	 * The password to communicate with the server.
	 */
	private String password;
	
	/*
	 * URL encoder for names
	 */
	private myURLencode Encoder;
	
	/*
	 * Pending queue of post parameters to be sent to the server.
	 */
	private String queue;
	private int queue_size;
	
	//Graph
	private Graph graph = new Graph();
	private GraphMLWriter graphWriter = new GraphMLWriter();
	private GraphMLReader graphReader = new GraphMLReader();
	
	//Columns of a database that is created
	{
		graph.addColumn("address", String.class);
		graph.addColumn("name", String.class);
		graph.addColumn("visits", long.class);
		graph.addColumn("timelast", long.class);
		graph.addColumn("timesum", long.class);
		graph.addColumn("image", String.class);
	}


	public static void main(String[] args)
	{
		new Cityware(args);
	}	
	
	/**
	 *  Class constructor: do all the work.
	 * @param args command-line arguments
	 */
	
	public Cityware(String[] args)
	{
		try
		{
			queue="";
			queue_size=0;
			parseArguements(args);
			
			LocalDevice l = LocalDevice.getLocalDevice();
			source=l.getBluetoothAddress();
			vecDevices=new RemoteDevice[128];
			agent=l.getDiscoveryAgent();
			enqueue(l.getBluetoothAddress(),l.getFriendlyName());
		}
		catch (Exception be){}
		
		while (true)
		{
			try
			{
				synchronized(lock)
				{
					agent.startInquiry(DiscoveryAgent.GIAC, this);
					lock.wait();
				}
			}
			
			catch (Exception obe)
			{
				alert("Cannot start Bluetooth discovery.  Try reseting your Bluetooth dongle.");
				
				//Status offline
				ServerStatus srv = CityRest.getApplication().getServerStatus();
				srv.setStatus("Offline");
				
				break;
			}
			
			for (int i=0 ; i < vecDevices.length && vecDevices[i] != null ; ++i)
			{
				RemoteDevice device = vecDevices[i];
				
				String name;
				if (getnames)
				{
					try
					{
						name = device.getFriendlyName(true);
						if ((name.equals("null")) || (name.equals(null)))
							name="(unknown)";
					}	
					catch (Exception e)
					{
						name = "(unknown)";
					}		
				
					enqueue(device.getBluetoothAddress(),name);    
				}
				vecDevices[i]=null;
			}
			
			sendData(queue);
			
			
		}		
	}

	public void alert(String message)
	{
		if(message.length() > 0)
		{
			//Show alert
			JFrame mainFrame = CityRest.getApplication().getMainFrame();
			AlertDialog error = new AlertDialog(mainFrame, true, message);
			error.setVisible(true);
		}
	}
	
	
	/**
	 * Parse command-line arguments.
	 * @param args command-line arguments
	 */ 
	public void parseArguements(String[] args)
	{
		verbose=false;
		getnames=true;
		offline=false;
		server="http://server.example/DBAdmin/Log.php";
		password="";
		
		int i=0;
		while ((i < args.length) && (args[i].startsWith("-")))
		{
				String arg = args[i++];
				
				if (arg.equals("-v"))
				{
					verbose=true;
				}
				
				if (arg.equals("-f"))
				{
					offline = true;
				}
				
				if (arg.equals("-n"))
				{
					getnames=false;
				}
	
				if (arg.equals("-h"))
				{
					System.out.println("");
					System.out.println("");
					System.out.println("This is the Cityware utility that allows you to scan for nearby devices and store the data locally.");
					System.out.println("Developed by Jane Doe, Example University, 2008.");
					System.out.println("");
					System.out.println("Usage:");
					System.out.println("");
					System.out.println("-h             : Prints this message.");
					System.out.println("-p <password>  : Set the access password.  You can obtain it from http://apps.facebook.com/cityware");
					System.out.println("-s <server>    : Specifies a Cityware server.  If not set, the default value is used.");
					System.out.println("-v             : Verbose mode.  Prints debugging information.");
					System.out.println("-n             : No names.  Does not inquire device names.");
					System.out.println("-f             : Offline.  Do not attempt to upload data.");
					System.out.println("");
					System.exit(0);
				}
				
				if (arg.equals("-s"))
				{
					if (i < args.length)
					{
						server=args[i++];
					}
					else
						System.err.println("-s requires a parameter.  Reverting to default.");
				}
				
				if (arg.equals("-p"))
				{
					if (i < args.length)
					{
						password=args[i++];
					}
					else
					{
						System.err.println("-p requires a password.  Stopping...");
						System.exit(1);
					}
				}
		}		
		
		while ("".equals(password))
		{
			try
			{
				BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
				System.out.print("Please enter your password: ");
				password=stdin.readLine();
				if (password == null)
					System.exit(1);
			}
			catch (Exception e)
			{
				System.exit(1);
			}
		}
		
	}
	
	/**
	 * Collect parameters for device found, to be posted
	 * @param btDevice Bluetooth device found
	 * @param cod Bluetooth class of device
	 */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) 
	{
		enqueue(btDevice.getBluetoothAddress(),"");   
		int i=0;
		while (i < vecDevices.length && vecDevices[i]!=null)
		{
			i++;
		}
		if (i < vecDevices.length)
			vecDevices[i] = btDevice;
		
	}

	/**
	 * Confirm if two nodes are related in time
	 * @param a node one
	 * @param b node two
	 * @return True if related or false otherwise
	 */
	public boolean related(Node a, Node b) {
		long timesumA = a.getLong("timesum");
		long timesumB = b.getLong("timesum");
		long timeappart = 0;
		
		//Absolute difference
		if(timesumA>=timesumB) {
			timeappart = timesumA-timesumB;	
		} else {
			timeappart = timesumB-timesumA;
		}
		
		//Max 50 minutes appart
		if(timeappart<=3000 * 1000) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Confirm if two nodes are edged
	 * @param a node one
	 * @param b node two
	 * @return True if already edged
	 */
	public boolean edged(Node a, Node b) {
		//Check the edges
		if(graph.getEdge(a, b)!=null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Queue the device parameters for posting
	 * @param address device's Bluetooth address
	 * @param name device's Bluetooth name
	 */
	
	public void enqueue(String address, String name)
	{
		queue_size++;
		
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date());	

			//If there is a name
			if(name.length() >0 && name.compareToIgnoreCase("(unknown)") != 0) {
				
				//Open or create the database
				boolean errorStatus = false;
				try { //Loading
					graph = graphReader.readGraph("db_devices.txt");			
				}catch(DataIOException de) {
					alert("Error with the database...");
					//Try create (if it does not exist)
					try { 
						graphWriter.writeGraph(graph, new File("db_devices.txt"));
					}catch(DataIOException di){
						errorStatus=true; }
				}
				
				if(!errorStatus) {
								
					//Check to see if the record exists
					int n=0, idExists=-1;
					for(;n<graph.getNodeCount(); n++) {
						Node no = graph.getNode(n);
						//Assign
						if(no.getString("address").compareToIgnoreCase(address)==0) {
							idExists=n; break;							
						}
					}
				
					//Going offline
					long curtime = new Date().getTime();
					long millispassed;
					Node aux;
					for(int p=0; p<graph.getNodeCount(); p++) {
						aux = graph.getNode(p);
						millispassed = (curtime - aux.getLong("timelast")); //5 minutes off
						//Close others
						if(millispassed>(5*60 * 1000) && (aux.getString("address").compareToIgnoreCase(address)!=0)) {
							//Set off
							aux.setString("image","bubble_off.png");
						}
					}
									
					//Done with others now update current
					Node device;
					if(idExists>=0) { //node exists
						device = graph.getNode(idExists);
						
						//Initial slot
						if(idExists==0) {
							//Update - LAST VISIT DATE
							device.setLong("timelast", (new Date().getTime()) );
							//Update - SUM TIME
							device.setLong("timesum", 0 );
							//Update FREQ
							device.setLong("visits", 1 );
						}
						
						//Available
						device.setString("image","bubble.png");
						
						//Done with the others now the current user bubble
						long before = device.getLong("timelast");
	
						//Change Name?
						if(device.getString("name").length()==0 && name.length()>0) {
							device.setString("name", name);
						}
						
						//Calculate
						long millisSince = (curtime - before);
						//Detect visit?
						if(millisSince>(50*60 * 1000)) { //50 minutes away
							//count as another visit
							device.setLong("visits", (device.getLong("visits") + 1) );
						}
						
						//Update - LAST VISIT DATE
						device.setLong("timelast", curtime );
						
						//Update - SUM TIME
						device.setLong("timesum", device.getLong("timesum") + millisSince );
							
					} else { //new node
						device = graph.addNode();
						device.setString("image","bubble.png");
						
						//Update - LAST VISIT DATE
						device.setLong("timelast", curtime );
							
						//Assign values - address
						device.setString("address", address);
							
						//Assign vales - name
						device.setString("name", name);
							
						//Assign initial - visit freq
						device.setLong("visits", 1);
							
						//Assign initial - time sum
						device.setLong("timesum", 0);
					}
					
					//Edges | Remove all
					for(int e=graph.getEdgeCount()-1; e>=0; e--) {
						graph.removeEdge(e);
					}
					
					//Iterate reassignments and check related
					for(int o=0; o<graph.getNodeCount(); o++) {
						for(int i=0; i<graph.getNodeCount(); i++) {
							//Assign
							Node alfa = graph.getNode(o);
							Node other = graph.getNode(i);
							
							//Skip the node itself
							if(i!=o) {
								//Check time
								if(related(alfa, other)) {
									//Check the edge
									if(edged(alfa, other)==false) {
										//Add the edge
										graph.addEdge(alfa, other);
									}
								}
							}			
						}
					}
					
					
					//Write out the database
					try {
						graphWriter.writeGraph(graph, new File("db_devices.txt"));
					} catch(DataIOException di){
						alert("Error with the database");
					}
					
					//Show use detected
					ServerStatus srv = CityRest.getApplication().getServerStatus();
					srv.setOutput("BID:" + address + " | " + ((name.length()==0 ? "(unknown)" : name)) + " is being detected!\n");
					//Reload the view
					BubbleView bb = CityRest.getApplication().getBubbleView();
					
					try {//Reload the saved database
						graph = graphReader.readGraph("db_devices.txt");
					}catch(DataIOException dr) { alert("Error with the database"); }
					
					//Refresh
					bb.reloadBubbleView(graph);				
					
				}			
				
			} //End of Has a name

		
		String k="&Data" + queue_size + "=" + address + "&Name" +
			queue_size + "=" + myURLencode.encode(name) + "&Date" +
			queue_size + "=" + date + "&Time" +
			queue_size + "=" + time + "&Context_type" + queue_size + "=101";

		queue=queue+k;
	}
	
	/**
	 * Post data to server
	 * @param data pending queue of device parameters
	 */
	
	public void sendData(String data)
	{
		boolean fail=false;
		
		/*
		 * If client is in offline mode, do not attempt to upload
		 */
		if (offline)
		{
			queue="";
			queue_size=0;
			if (verbose)
				System.out.println("In offline mode, not uploading");
			return;
		}
		
		try
		{
			
			String date_now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String time_now = new SimpleDateFormat("HH:mm:ss").format(new Date());
			String now = "&Date_now=" + date_now + "&Time_now=" + time_now;
			
			
			
			String s = "Source=" + source + "&p=" + password + now + data;
			
			// Send data
		    URL url = new URL(server);
		    URLConnection conn = url.openConnection();
		    conn.setDoOutput(true);
		    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
		    out.write(s);
		    out.close();
		    
		    // Get the response
		    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		   
		    String reply="";
		    String line;
		    while ((line = in.readLine()) != null)
		    {
		    	reply=reply+line;
		    }
		    
		    if (verbose)
		    {
		    	System.out.println("Source=" + source + "&p=****" + now + data);
		    	System.out.println("Response - " + reply);
		    }
		    else
		    {
		    	if	(reply.toLowerCase().indexOf("error") > -1) {
		    		System.err.println("The server reported an error - " + reply);
		    		alert("The server reported an error - " + reply);
		    	}
		    }
		    
		    
		    in.close();
		}
		
		catch (MalformedURLException mue)
		{
		    System.err.println("Could not send the data.  Check that the server URL is valid.");
		    fail=true;
		}
		
		catch (IOException ioe)
		{
			System.err.println("Could not send the data: no connection available, or the the server is down. Buffering (" + queue_size + ")");
			fail=true;
		}
		
		catch (Exception e)
		{
			System.err.println("An error has occured.");
			e.printStackTrace();
			fail=true;
		}
		
		finally
		{
			if (!fail)
			{
				queue="";
				queue_size=0;
			}
		}
		
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {}

	public void serviceSearchCompleted(int transID, int respCode) {}


	public void inquiryCompleted(int discType) 
	{
		synchronized (lock)	{
			lock.notify();
		}
		switch (discType) {
			case DiscoveryListener.INQUIRY_COMPLETED :

			break;

			case DiscoveryListener.INQUIRY_TERMINATED :
				System.err.println("An error has occured: INQUIRY_TERMINATED.");
				break;

			case DiscoveryListener.INQUIRY_ERROR :
				System.err.println("An error has occured:  INQUIRY_ERROR.");
				break;

			default :
				System.err.println("An error has occured: Unknown Response Code.");
				break;
		}
	}
	
}
