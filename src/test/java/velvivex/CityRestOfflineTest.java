package velvivex;

import static org.junit.Assert.assertEquals;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Test;

/**
 * The desktop app in a JVM of its own without the emulator's properties:
 * there is no Bluetooth, so discovery cannot start.
 */
public class CityRestOfflineTest
{
	@Test
	public void discoveryFailureIsAlertedAndTheStatusGoesOffline() throws Exception
	{
		CityRest.main(new String[0]);
		JFrame form = CityRestTest.loginForm();
		TestSupport.find(form, JPasswordField.class).setText("secret");
		TestSupport.click(TestSupport.find(form, JButton.class));

		assertEquals("Cannot start Bluetooth discovery.  Try reseting your Bluetooth dongle.", TestSupport.alertMessage());
		TestSupport.closeAlert();
		JLabel status = TestSupport.find(CityRest.getApplication().getServerStatus(), JLabel.class);
		for (int i = 0; i < 50 && !"Offline".equals(status.getText()); i++)
			Thread.sleep(100);
		assertEquals("Offline", status.getText());
	}
}
