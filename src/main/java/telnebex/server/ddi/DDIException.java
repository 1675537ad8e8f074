/*
 * Checked exception whose getMessage returns text held in its own field; the two-argument forms
 * prefix it with "Exception in " and the given object's class name, so a String object and "bad"
 * give "Exception in java.lang.String: bad".
 */
package telnebex.server.ddi;

public class DDIException extends Exception
{

	private static String EXCEPTION = "Exception";

	private String message;

	public DDIException(String message)
	{
		setMessage(message);
	}

	public DDIException(Object object, String message)
	{
		message = EXCEPTION + " in " + object.getClass().getName() + ": " + message;
		setMessage(message);
	}

	public DDIException(Object object, Exception ex)
	{
		String message = EXCEPTION + " in " + object.getClass().getName() + ": " + ex.getMessage();
		setMessage(message);
	}

	private void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return this.message;
	}
}
