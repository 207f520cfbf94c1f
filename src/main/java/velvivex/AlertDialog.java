/*
 * Shows a message in a dialog titled Cityware, with an OK button below that disposes it; a modal
 * one blocks the code that shows it until OK is pressed.
 */
package velvivex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Dialog that shows a message and closes on OK.
 */
public class AlertDialog extends JDialog
{
	public AlertDialog(JFrame parent, boolean modal, String message)
	{
		super(parent, "Cityware", modal);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		getContentPane().add(new JLabel(message), BorderLayout.CENTER);
		getContentPane().add(ok, BorderLayout.SOUTH);
		// Sizing comes before centring, so the position uses the dialog's final size.
		pack();
		setLocationRelativeTo(parent);
	}
}
