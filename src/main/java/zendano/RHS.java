/*
 * One alternative of a rule: an ordered list of rule items addressed by index.
 */
package zendano;

import java.util.ArrayList;
import java.util.List;

public class RHS
{
    private final List<RuleItem> items;

    public RHS()
    {
	items = new ArrayList<RuleItem>();
    }

    public void addRuleItem(RuleItem item)
    {
	items.add(item);
    }

    public int getNumRuleItems()
    {
	return items.size();
    }

    public RuleItem getRuleItem(int i)
    {
	return items.get(i);
    }

    /**
     * Removing shifts later items down one index.
     */
    public void removeRuleItem(int i)
    {
	items.remove(i);
    }

    /**
     * Each item is preceded by one space, so items a and b print as ' a b'.
     */
    public String toString()
    {
	StringBuilder sb;

	sb = new StringBuilder();
	for (RuleItem item : items) {
	    sb.append(' ').append(item);
	}
	return sb.toString();
    }
}
