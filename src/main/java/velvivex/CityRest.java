package velvivex;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import visualizations.BubbleView;

public class CityRest extends SingleFrameApplication
{
	static public ServerStatus serverStatus;
	static public BubbleView bubbleView;
	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override
	protected void startup()
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		MainForm loginForm = new MainForm(this);
		// Centers the fixed 400x200 frame; on a 1920x1080 screen its origin is (760, 440).
		loginForm.getFrame().setBounds((d.width - 400) / 2, (d.height - 200) / 2, 400, 200);
		loginForm.getFrame().setResizable(false);
		loginForm.getFrame().setVisible(true);
	}

	/**
	 * Leaves the given window as it is; no additional configuration is applied.
	 */
	@Override
	protected void configureWindow(Window root)
	{
	}

	/**
	 * A convenient static getter for the application instance.
	 *
	 * @return the instance of CityRest
	 */
	public static CityRest getApplication()
	{
		return Application.getInstance(CityRest.class);
	}

	public ServerStatus getServerStatus()
	{
		return serverStatus;
	}
	
	public BubbleView getBubbleView()
	{
		return bubbleView;
	}
	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args)
	{
		// Set before launch so startup and the instance getters find them; the getters return
		// these shared statics.
		serverStatus = new ServerStatus();
		bubbleView = new BubbleView();
		launch(CityRest.class, args);
	}
}
