/*
 * Rule item holding predicate code as raw text; toString wraps it in double braces, so code x > 0
 * prints as {{ x > 0 }}.
 */
package zendano;

public class PredicateRuleItem
    extends RuleItem
{
    private String code;

    public PredicateRuleItem(String code)
    {
	this.code = code;
    }

    public boolean isPredicate()
    {
	return true;
    }

    public PredicateRuleItem getPredicateSelf()
    {
	return this;
    }

    public String getPredicateString()
    {
	return code;
    }

    public String toString()
    {
	return "{{ " + code + " }}";
    }
}
