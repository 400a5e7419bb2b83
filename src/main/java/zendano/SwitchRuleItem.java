package zendano;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Value item that picks one of several value items by matching a target code string against case
 * code strings in order, with an optional default.
 */
public class SwitchRuleItem extends ValueRuleItem {

	/**
	 * Immutable pair of match code and the value item chosen for it.
	 */
	public static class Case {
		public final String match;
		public final ValueRuleItem rule;
		
		public Case(String match, ValueRuleItem rule) {
			this.match = match;
			this.rule = rule;
		}
	}
	
	private final String target;
	private final List<Case> cases = new ArrayList<>();
	private final ValueRuleItem defaultCase;
	
	/**
	 * The given cases are copied into this item's own list.
	 */
	public SwitchRuleItem(String target, Collection<Case> cases, ValueRuleItem defaultCase) {
		this.target = target;
		this.cases.addAll(cases);
		this.defaultCase = defaultCase;
	}
	
	public String getTargetString() {
		return target;
	}
	
	public int getNumCases() {
		return cases.size();
	}
	
	public Case getCase(int index) {
		return cases.get(index);
	}
	
	public ValueRuleItem getDefaultCase() {
		return defaultCase;
	}
	
	@Override
	public boolean isSwitch() {
		return true;
	}

	@Override
	public SwitchRuleItem getSwitchSelf() {
		return this;
	}
	
	/**
	 * Uses the first case's type, falling back to the default; with neither it throws, although
	 * RuleParser always supplies at least one case.
	 */
	@Override
	public SimpleType getType() {
		if (cases.size() > 0) {
			return cases.get(0).rule.getType();
		}
		if (defaultCase != null) {
			return defaultCase.getType();
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("switch [[").append(target).append("]] {");
		for (Case c : cases) {
			sb.append(" [[").append(c.match).append("]] -> ").append(c.rule).append(" ;;");
		}
		if (defaultCase != null) {
			sb.append(" default -> ").append(defaultCase).append(" ;;");
		}
		sb.append(" }");
		return sb.toString();
	}

}
