package zendano;

import java.util.ArrayList;
import java.util.List;

/**
 * A named rule of the specification: its formal parameters, its options
 * (each a right-hand side) and the type declared for it.
 */
public class Rule {

	private final String name;
	private final List<String> formalParams;
	private final List<RHS> options;
	/**
	 * Not final: null until setType is called after the rule is built.
	 */
	private Type type;

	public Rule(String name, List<String> formalParams) {
		this.name = name;
		// Copied, so later changes to the caller's list do not reach the rule.
		this.formalParams = new ArrayList<>(formalParams);
		options = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public int getNumParameters() {
		return formalParams.size();
	}

	public String getFormalName(int index) {
		return formalParams.get(index);
	}

	public void addOption(RHS option) {
		options.add(option);
	}

	public int getNumOptions() {
		return options.size();
	}

	public RHS getOption(int index) {
		return options.get(index);
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
