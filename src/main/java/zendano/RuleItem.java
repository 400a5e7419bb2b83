/*
 * Base type for rule items: each isX test returns false and each matching getXSelf throws
 * UnsupportedOperationException unless a subclass overrides the pair for its own kind, so callers
 * check isX before using the matching getter.
 */
package zendano;

public abstract class RuleItem
{
    /**
     * Abstract so that every item kind supplies its own printed form, which RHS.toString joins.
     */
    public abstract String toString();

    public boolean isValue()
    {
	return false;
    }

    public ValueRuleItem getValueSelf()
    {
	throw new UnsupportedOperationException();
    }

    public boolean isPredicate()
    {
	return false;
    }

    public PredicateRuleItem getPredicateSelf()
    {
	throw new UnsupportedOperationException();
    }

    public boolean isCode()
    {
	return false;
    }

    public CodeRuleItem getCodeSelf()
    {
	throw new UnsupportedOperationException();
    }

    public boolean isAlign()
    {
	return false;
    }

    public AlignRuleItem getAlignSelf()
    {
	throw new UnsupportedOperationException();
    }
    
    public boolean isEOF()
    {
	return false;
    }
    
    public EOFRuleItem getEOFSelf()
    {
	throw new UnsupportedOperationException();
    }
}
