package velvivex;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Status window: the scanner's status and a line for each device
 * that is being detected.
 */
public class ServerStatus extends JFrame
{
	private JLabel status = new JLabel("Online");
	private JTextArea output = new JTextArea(12, 40);

	public ServerStatus()
	{
		super("Cityware - Status");
		output.setEditable(false);
		getContentPane().add(status, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		pack();
	}

	/**
	 * Show the scanner's status
	 * @param text status, such as "Offline"
	 */
	public void setStatus(String text)
	{
		status.setText(text);
	}

	/**
	 * Show a line sent by the scanner
	 * @param text line, ending with its own line break
	 */
	public void setOutput(String text)
	{
		output.append(text);
	}
}
