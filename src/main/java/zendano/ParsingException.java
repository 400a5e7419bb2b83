/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package zendano;

public class ParsingException
    extends Exception
{
    private static final long serialVersionUID = 439875643L;

    public ParsingException(String msg)
    {
	super(msg);
    }

    public ParsingException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
