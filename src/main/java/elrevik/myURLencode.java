package elrevik;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoder for the device names posted to the Cityware server.
 */
public class myURLencode
{
	/**
	 * Encode a device name for a form post
	 * @param s device's Bluetooth name
	 * @return the name, URL-encoded as UTF-8
	 */
	public static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}
}
