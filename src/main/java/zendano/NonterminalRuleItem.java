/*
 * Rule item that invokes another rule by name with a list of actual argument strings. MetaParser
 * links it once to the named Rule through setRule, and getType works only after that link.
 */
package zendano;

import java.util.ArrayList;
import java.util.List;

public class NonterminalRuleItem
    extends ValueRuleItem
{
    private final String name;
    private final List<String> actuals;
    /**
     * Null until setRule succeeds, and never changed after that.
     */
    private Rule rule;

    public NonterminalRuleItem(String name, List<String> actuals)
    {
	this.name = name;
	// Copied into its own list so that later changes to the caller's list do not affect this item.
	this.actuals = new ArrayList<String>();
	this.actuals.addAll(actuals);
    }

    public void setRule(Rule r)
	throws MetaParsingException
    {
	if (rule != null) {
	    throw new MetaParsingException("Already have a rule assigned");
	}
	else if (!r.getName().equals(name)) {
	    throw new MetaParsingException("Names don't match");
	}
	else if (actuals.size() != r.getNumParameters()) {
	    throw new MetaParsingException("Wrong number of parameters for nonterminal "
		    + name);
	}
	rule = r;
    }

    /**
     * A parameterized rule yields its function type's return type, a plain rule its simple type;
     * before setRule has run this throws UnsupportedOperationException.
     */
    public SimpleType getType()
    {
	if (rule == null) {
	    throw new UnsupportedOperationException();
	}
	Type type = rule.getType();
	if (type.isFunction()) {
	    return type.getFunctionSelf().getReturnType();
	}
	else {
	    return type.getSimpleSelf();
	}
    }

    public boolean isNonterminal()
    {
	return true;
    }

    public NonterminalRuleItem getNonterminalSelf()
    {
	return this;
    }

    public String getName()
    {
	return name;
    }

    public int getNumActuals()
    {
	return actuals.size();
    }

    public String getActual(int i)
    {
	return actuals.get(i);
    }

    /**
     * Prints the name alone, or for example foo(a, b) for actuals a and b.
     */
    public String toString()
    {
	StringBuilder sb;

	sb = new StringBuilder(name);
	if (actuals.size() > 0) {
	    sb.append('(');
	    for (int i = 0; i < actuals.size(); i++) {
		if (i > 0) {
		    sb.append(", ");
		}
		sb.append(actuals.get(i));
	    }
	    sb.append(')');
	}
	return sb.toString();
    }
}
