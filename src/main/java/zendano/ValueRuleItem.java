/*
 * Base for rule items that produce a value of a SimpleType. isValue answers true, while every
 * other is-check answers false and its matching get-Self method throws
 * UnsupportedOperationException. Subclasses override one pair, as SwitchRuleItem and
 * SubparseRuleItem do, so callers must test the is-method before calling the get-Self method.
 */
package zendano;

public abstract class ValueRuleItem extends RuleItem {

	public abstract SimpleType getType();
	
	public boolean isValue() {
		return true;
	}
	
	public ValueRuleItem getValueSelf() {
		return this;
	}
	
	public boolean isNonterminal() {
		return false;
	}
	
	public NonterminalRuleItem getNonterminalSelf() {
		throw new UnsupportedOperationException();
	}
	
	public boolean isPrimitive() {
		return false;
	}
	
	public PrimitiveRuleItem getPrimitiveSelf() {
		throw new UnsupportedOperationException();
	}
	
	public boolean isList() {
		return false;
	}
	
	public ListRuleItem getListSelf() {
		throw new UnsupportedOperationException();
	}
	
	public boolean isSwitch() {
		return false;
	}
	
	public SwitchRuleItem getSwitchSelf() {
		throw new UnsupportedOperationException();
	}
	
	public boolean isSubparse() {
		return false;
	}
	
	public SubparseRuleItem getSubparseSelf() {
		throw new UnsupportedOperationException();
	}

	public boolean isExpression() {
		return false;
	}
	
	public ExpressionRuleItem getExpressionSelf() {
		throw new UnsupportedOperationException();
	}
}
