package velvivex;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.application.FrameView;

import elrevik.Cityware;

/**
 * Login form: takes the password and, optionally, the server URL,
 * then starts the scanner and shows the status window and the bubble view.
 */
public class MainForm extends FrameView
{
	private JPasswordField password = new JPasswordField();
	private JTextField server = new JTextField();

	public MainForm(CityRest app)
	{
		super(app);
		JButton login = new JButton("Login");
		login.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				login();
			}
		});
		JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
		panel.add(new JLabel("Password:"));
		panel.add(password);
		panel.add(new JLabel("Server (optional):"));
		panel.add(server);
		panel.add(new JLabel(""));
		panel.add(login);
		setComponent(panel);
		getFrame().setTitle("Cityware");
	}

	/**
	 * Start the scanner on a background thread; an empty password starts
	 * nothing, since the scanner would ask for it on the console.
	 */
	private void login()
	{
		String p = new String(password.getPassword());
		if (p.length() == 0)
			return;

		final String[] args = (server.getText().length() > 0)
			? new String[] { "-p", p, "-s", server.getText() }
			: new String[] { "-p", p };
		new Thread(new Runnable()
		{
			public void run()
			{
				Cityware.main(args);
			}
		}).start();

		getFrame().setVisible(false);
		CityRest app = CityRest.getApplication();
		app.getServerStatus().setVisible(true);
		app.getBubbleView().setVisible(true);
	}
}
