/*
 * Holds what the parsers produce for one grammar: the rules in the order they were added, a
 * headers string, a start rule and byte- and bit-order flags that both default to big-endian
 * (true). getRuleByName does a linear scan, which RuleParser.parseRules uses to reject duplicate
 * rule names before calling addRule.
 */
package zendano;

import java.util.ArrayList;
import java.util.List;

public class Specification {
	
	private final List<Rule> rules;
	private String headers;
	private boolean byteOrderBE; // default BE
	private boolean bitOrderBE; // default BE
	private Rule startRule;
	
	public Specification() {
		rules = new ArrayList<>();
		byteOrderBE = true;
		bitOrderBE = true;
	}
	
	public void setByteOrder(boolean big) {
		byteOrderBE = big;
	}

	public boolean isByteOrderBE() {
		return byteOrderBE;
	}

	public void setBitOrder(boolean big) {
		bitOrderBE = big;
	}

	public boolean isBitOrderBE() {
		return bitOrderBE;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setStartRule(Rule rule) {
		startRule = rule;
	}
	
	public Rule getStartRule() {
		return startRule;
	}
	
	public void addRule(Rule rule) {
		rules.add(rule);
	}
	
	public int getNumRules() {
		return rules.size();
	}
	
	public Rule getRule(int index) {
		return rules.get(index);
	}
	
	/**
	 * Returns the first rule with this name, or null if none matches.
	 */
	public Rule getRuleByName(String name) {
		for (Rule rule : rules) {
			if (rule.getName().equals(name)) {
				return rule;
			}
		}
		return null;
	}
}
