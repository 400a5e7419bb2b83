/*
 * Turns grammar-rule text from a shared Buffer into Rule objects and adds them to a Specification.
 * parseRules repeatedly calls parseRule, which splits each rule into options of rule items;
 * parseRuleItem dispatches to predicates, code blocks, align, EOF or parseValue, which handles
 * expressions, primitives, list, switch, subparse and nonterminal calls. Every method advances the
 * same buffer position, so each one expects the buffer to sit at the start of its construct, after
 * any whitespace, and leaves it just past that construct. Syntax errors surface as
 * MetaParsingException.
 */
package zendano;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for RHS and ValueRuleItems.
 */
public class RuleParser {

	/**
	 * Constant false, so debug calls print nothing.
	 */
	private static final boolean DEBUG = false;
	
	private static void debug(String s) {
		if (DEBUG) {
			System.out.println(s);
		}
	}
	
	
	private final Buffer buffer;
	
	public RuleParser(Buffer buf) {
		buffer = buf;
	}
	
	/**
	 * Parses rules until end of input, skipping whitespace between them, and rejects a rule whose
	 * name matches one already in spec.
	 */
	public void parseRules(Specification spec)
			throws MetaParsingException {
		buffer.skipWS();
		while (!buffer.atEOF()) {
			Rule rule = parseRule();
			if (spec.getRuleByName(rule.getName()) != null) {
				throw new MetaParsingException("Duplicate rules specified: " + rule.getName());
			}
			spec.addRule(rule);
			buffer.skipWS();
		}
	}
	
	/**
	 * Reads "name(p1, p2) ::= items | items ;;", where the parameter list is optional; for example
	 * "a(x, y) ::= b | c d ;;" gives rule a with parameters [x, y] and options [b] and [c, d].
	 */
	public Rule parseRule() throws MetaParsingException {
		String ruleName = parseIdent();
		debug("rule name: " + ruleName);
		List<String> formalParams = new ArrayList<>();
		buffer.skipWS();
		if (buffer.next("(")) {
			buffer.get();
			formalParams.add(parseIdent());
			buffer.skipWS();
			while (buffer.next(",")) {
				buffer.get();
				String name = parseIdent();
				if (formalParams.contains(name)) {
					throw new MetaParsingException("Duplicate formal parameter name: " + name);
				}
				formalParams.add(name);
				buffer.skipWS();
			}
			buffer.skipWS();
			must(")");
		}
		buffer.skipWS();
		must("::=");
		Rule rule = new Rule(ruleName, formalParams);
		RHS cur = new RHS();
		buffer.skipWS();
		// Each "|" closes the current option and starts a new one; the loop stops at ";;" without
		// consuming it, so must below consumes it.
		for (;;) {
			if (buffer.next(";;")) {
				break;
			}
			if (buffer.next("|")) {
				buffer.get();
				// An empty option, as in "a ::= | b ;;", is rejected here and again after the loop
				// for the last option.
				if (cur.getNumRuleItems() == 0) {
					throw new MetaParsingException("Option has no rule items");
				}
				rule.addOption(cur);
				cur = new RHS();
			} else {
				RuleItem ruleItem = parseRuleItem();
				cur.addRuleItem(ruleItem);
			}
			buffer.skipWS();
		}
		must(";;");
		if (cur.getNumRuleItems() == 0) {
			throw new MetaParsingException("Option has no rule items");
		}
		rule.addOption(cur);
		return rule;
	}
	
	/**
	 * Parses one value item; expressions, primitives and the keywords list, switch and subparse
	 * are tried in that order, and any other identifier is treated as a nonterminal.
	 */
	public ValueRuleItem parseValue() throws MetaParsingException {
		buffer.skipWS();
		// Expression form "[:[ type ]:[ expr ]:]"; the type and expression text are kept verbatim,
		// including surrounding whitespace.
		if (buffer.next("[:[")) {
			must("[:[");
			StringBuilder typesb = new StringBuilder();
			while (!buffer.atEOF() && !buffer.next("]:[")) {
				typesb.append(buffer.get());
			}
			mustWS("]:[");
			StringBuilder exprsb = new StringBuilder();
			while (!buffer.atEOF() && !buffer.next("]:]")) {
				exprsb.append(buffer.get());
			}
			mustWS("]:]");
			SimpleType type = new SimpleType(typesb.toString());
			String expr = exprsb.toString();
			return new ExpressionRuleItem(type, expr);
		}
		String word = parseIdent();
		Primitive prim = Primitive.getByName(word);
		// Primitive names are checked before the keywords, so a primitive takes precedence over
		// list, switch, subparse and nonterminals of the same name.
		if (prim != null) {
			buffer.skipWS();
			Map<String, String> args = new HashMap<>();
			if (buffer.next("(")) {
				parseNamedArgs(args);
			}
			return new PrimitiveRuleItem(prim, args);
		}
		// Accepts "list(type = V; length = [[n]])" with the two pairs in either order; both are
		// required.
		if (word.equals("list")) {
			buffer.skipWS();
			must("(");
			ValueRuleItem item;
			Map<String, String> args = new HashMap<>();
			buffer.skipWS();
			if (buffer.next("type")) {
				item = parseTypePair();
				buffer.skipWS();
				must(";");
				parseLengthPair(args);
			} else if (buffer.next("length")) {
				parseLengthPair(args);
				buffer.skipWS();
				must(";");
				item = parseTypePair();
			} else {
				throw new MetaParsingException("Expecting 'type' or 'length'");
			}
			buffer.skipWS();
			must(")");
			return new ListRuleItem(item, args.get("length"));
		}
		// Reads "switch [[target]] { [[m]] -> V ;; default -> V ;; }"; cases keep their written
		// order and at most one default is allowed.
		if (word.equals("switch")) {
			buffer.skipWS();
			String targ = parseCode();
			buffer.skipWS();
			must("{");
			List<SwitchRuleItem.Case> cases = new ArrayList<>();
			ValueRuleItem defaultCase = null;
			buffer.skipWS();
			while (!buffer.next("}")) {
				if (buffer.next("default")) {
					if (defaultCase != null) {
						throw new MetaParsingException("Multiple default cases specified for switch");
					}
					must("default");
					buffer.skipWS();
					must("->");
					defaultCase = parseValue();
					buffer.skipWS();
					must(";;");
				} else {
					String match = parseCode();
					buffer.skipWS();
					must("->");
					ValueRuleItem item = parseValue();
					buffer.skipWS();
					must(";;");
					cases.add(new SwitchRuleItem.Case(match, item));
				}
				buffer.skipWS();
			}
			must("}");
			// A switch with only a default is rejected, so a parsed SwitchRuleItem always has a
			// first case.
			if (cases.size() == 0) {
				throw new MetaParsingException("Switch rule must have at least 1 case");
			}
			return new SwitchRuleItem(targ, cases, defaultCase);
		}
		// Accepts "subparse(type = V; input = [[code]])" with the pairs in either order.
		if (word.equals("subparse")) {
			mustWS("(");
			ValueRuleItem type;
			String input;
			String next = parseIdent();
			if (next.equals("type")) {
				mustWS("=");
				type = parseValue();
				mustWS(";");
				if (!parseIdent().equals("input")) {
					throw new MetaParsingException("Expecting 'input'");
				}
				mustWS("=");
				input = parseCode();
			} else if (next.equals("input")) {
				mustWS("=");
				input = parseCode();
				mustWS(";");
				if (!parseIdent().equals("type")) {
					throw new MetaParsingException("Expecting 'type'");
				}
				mustWS("=");
				type = parseValue();
			} else {
				throw new MetaParsingException("Expecting 'input'/'type'");
			}
			mustWS(")");
			if (type instanceof SwitchRuleItem || type instanceof SubparseRuleItem) {
				throw new MetaParsingException("Type value must not be subparse or switch");
			}
			return new SubparseRuleItem(input, type);
		}
		// assume nonterminal
		buffer.skipWS();
		// Arguments are code blocks separated by ";", as in "foo([[a]]; [[b]])"; with no
		// parentheses the list stays empty.
		List<String> actualparams = new ArrayList<>();
		if (buffer.next("(")) {
			buffer.get();
			actualparams.add(parseCode());
			buffer.skipWS();
			while (buffer.next(";")) {
				buffer.get();
				actualparams.add(parseCode());
				buffer.skipWS();
			}
			must(")");
		}
		return new NonterminalRuleItem(word, actualparams);
	}
	
	/**
	 * Tries the forms in a fixed order: "{{ predicate }}", a "[[ code ]]" block, align, EOF, then
	 * a value.
	 */
	public RuleItem parseRuleItem() throws MetaParsingException {
		// The guard keeps peekN from being evaluated when debugging is off.
		if (DEBUG) debug("ruleitem peek: " + buffer.peekN(5));
		buffer.skipWS();
		if (buffer.next("{{")) {
			buffer.getN(2);
			StringBuilder sb = new StringBuilder();
			while (buffer.hasN(1) && !buffer.next("}}")) {
				sb.append(buffer.get());
			}
			must("}}");
			PredicateRuleItem ret = new PredicateRuleItem(sb.toString());
			debug("parsed predicate: " + ret);
			return ret;
		}
		if (buffer.next("[[")) {
			CodeRuleItem ret = new CodeRuleItem(parseCode());
			debug("parsed code: " + ret);
			return ret;
		}
		{
			// Lookahead: the identifier is read only to choose a branch, and the saved index is
			// restored so the chosen parser sees the whole item.
			int index = buffer.getIndex();
			// An expression opener "[:[" has no identifier characters, so parseIdent would throw
			// on it; the empty word sends it on to parseValue.
			String word = buffer.next("[:[") ? "" : parseIdent();
			buffer.setIndex(index);
			if (word.equals("align")) {
				AlignRuleItem ret = parseAlign();
				debug("parsed align: " + ret);
				return ret;
			}	
			if (word.equals("EOF")) {
				must("EOF");
				return EOFRuleItem.INSTANCE;
			}
		}
		ValueRuleItem ret = parseValue();
		debug("parsed value: " + ret);
		return ret;
	}
	
	public AlignRuleItem parseAlign() throws MetaParsingException {
		buffer.skipWS();
		must("align");
		buffer.skipWS();
		must("(");
		String amount = parseCode();
		buffer.skipWS();
		must(")");
		return new AlignRuleItem(amount);
	}
	
	/**
	 * Returns the text between "[[" and "]]" verbatim; the first "]]" ends it, so blocks do not
	 * nest, and running out of input fails in must.
	 */
	public String parseCode() throws MetaParsingException {
		buffer.skipWS();
		must("[[");
		StringBuilder sb = new StringBuilder();
		while (buffer.hasN(1) && !buffer.next("]]")) {
			sb.append(buffer.get());
		}
		must("]]");
		return sb.toString();
	}
	
	public ValueRuleItem parseTypePair() throws MetaParsingException {
		mustWS("type");
		mustWS("=");
		return parseValue();
	}
	
	/**
	 * Stores the code of "length = [[...]]" under key "length"; a second length in the same map
	 * throws.
	 */
	public void parseLengthPair(Map<String, String> args) throws MetaParsingException {
		buffer.skipWS();
		must("length");
		buffer.skipWS();
		must("=");
		String val = parseCode();
		if (args.containsKey("length")) {
			throw new MetaParsingException("Duplicate arg: length");
		}
		args.put("length", val);
	}
	
	/**
	 * Handles one of "length = [[...]]", "cast = ident" or "value = [[...]]"; the getN counts
	 * equal the keyword lengths.
	 */
	public void parseKeyvaluePair(Map<String, String> args) throws MetaParsingException {
		buffer.skipWS();
		if (buffer.next("length")) {
			parseLengthPair(args);
		} else if (buffer.next("cast")) {
			buffer.getN(4);
			buffer.skipWS();
			must("=");
			String name = parseIdent();
			if (args.containsKey("cast")) {
				throw new MetaParsingException("Duplicate arg: cast");
			}
			args.put("cast", name);
		} else if (buffer.next("value")) {
			buffer.getN(5);
			buffer.skipWS();
			must("=");
			String val = parseCode();
			if (args.containsKey("value")) {
				throw new MetaParsingException("Duplicate arg: value");
			}
			args.put("value", val);
		} else {
			throw new MetaParsingException("Expecting 'length' or 'cast' or 'value'");
		}
	}
	
	/**
	 * Reads "(pair; pair; ...)" with at least one pair, each key allowed once.
	 */
	public void parseNamedArgs(Map<String, String> args) throws MetaParsingException {
		buffer.skipWS();
		must("(");
		parseKeyvaluePair(args);
		buffer.skipWS();
		while (buffer.next(";")) {
			buffer.get();			
			parseKeyvaluePair(args);
			buffer.skipWS();
		}
		must(")");
	}
	
	/**
	 * Skips leading whitespace, then collects letters, digits and underscores, stopping before the
	 * first other character; "foo(bar" returns "foo" with "(" left unread, and a zero-length
	 * result throws.
	 */
	public String parseIdent() throws MetaParsingException {
		StringBuilder sb = new StringBuilder();
		buffer.skipWS();
		while (!buffer.atEOF()) {
			char c = buffer.peek();
			if ('a' <= c && c <= 'z') {
				sb.append(c);
			} else if ('A' <= c && c <= 'Z') {
				sb.append(c);
			} else if ('0' <= c && c <= '9') {
				sb.append(c);
			} else if (c == '_') {
				sb.append(c);
			} else {
				break;
			}
			buffer.get();
		}
		if (sb.length() == 0) {
			throw new MetaParsingException("Identifier had 0 length");
		}
		return sb.toString();
	}
	
	/**
	 * Consumes s only if the buffer is positioned exactly at it, with no whitespace skipped.
	 */
	private void must(String s) throws MetaParsingException {
		if (!buffer.next(s)) {
			throw new MetaParsingException("Expecting '" + s + "'");
		}
		buffer.getN(s.length());
	}
	
	/**
	 * Same as must, but skips whitespace first.
	 */
	private void mustWS(String s) throws MetaParsingException {
		buffer.skipWS();
		if (!buffer.next(s)) {
			throw new MetaParsingException("Expecting '" + s + "'");
		}
		buffer.getN(s.length());
	}
}
