/*
 * Checked exception that Smpp.init throws for a missing argument or failed bind.
 */
package cmg.tools.ffs.plugins.smpp;

public class SmppException extends Exception 
{
	private static final long serialVersionUID = 1L;
	public SmppException()
	{
		//default constructor
	}
	
	public SmppException(String exceptionMessage)
	{
		super(exceptionMessage);
	}

}
