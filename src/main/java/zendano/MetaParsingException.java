/*
 * Checked exception for errors found while reading or checking a specification, optionally
 * wrapping the underlying cause.
 */
package zendano;

public class MetaParsingException
    extends Exception
{
    private static final long serialVersionUID = 54307865348L;
    
    public MetaParsingException(String msg)
    {
	super(msg);
    }

    public MetaParsingException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
