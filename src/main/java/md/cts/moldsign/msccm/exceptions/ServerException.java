/*
 * Checked exception whose localized message is read from the error_messages resource bundle, using
 * the exception's own message as the key.
 */
package md.cts.moldsign.msccm.exceptions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServerException extends Exception
{
	private ResourceBundle errorBundle = ResourceBundle.getBundle("md/cts/moldsign/msccm/resources/error_messages");

	public ServerException(String msg)
	{
		super(msg);
	}
	
	@Override
	public String getLocalizedMessage()
	{
		String message;
		try {
			// If the bundle has no entry for that key, the raw message is returned unchanged
			// instead.
			message = errorBundle.getString(super.getMessage());
		}
		catch (MissingResourceException ex) {
			message = super.getMessage();
		}

		return message;
	}
	
}
