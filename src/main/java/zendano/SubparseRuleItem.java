/*
 * Value item that applies an inner value item to the result of an input code string; its type is
 * the inner item's type, and it overrides the subparse pair of type checks.
 */
package zendano;

public class SubparseRuleItem extends ValueRuleItem {

	private final String input;
	private final ValueRuleItem rule;
	
	public SubparseRuleItem(String input, ValueRuleItem rule) {
		super();
		this.input = input;
		this.rule = rule;
	}
	
	public String getInputString() {
		return input;
	}
	
	public ValueRuleItem getRule() {
		return rule;
	}

	@Override
	public SimpleType getType() {
		return rule.getType();
	}

	@Override
	public String toString() {
		return "subparse(input=[[" + input + "]]; rule=" + rule.toString() + ")";
	}
	
	@Override
	public boolean isSubparse() {
		return true;
	}
	
	@Override
	public SubparseRuleItem getSubparseSelf() {
		return this;
	}

}
