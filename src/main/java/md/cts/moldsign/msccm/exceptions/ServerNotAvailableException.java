/*
 * Server exception with no message of its own; it hands an empty string to the parent constructor.
 */
package md.cts.moldsign.msccm.exceptions;

public class ServerNotAvailableException extends ServerException
{

	public ServerNotAvailableException()
	{
		super("");
	}
	
}
