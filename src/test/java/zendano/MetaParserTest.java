/*
 * Runs the metaparser and the generator on inline spec XML. It checks the parser class source that
 * comes out, the messages given for specs that are refused, and two rule forms that must still be
 * accepted.
 */
package zendano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MetaParserTest {

	// reads the spec and writes the parser's source, as Main does
	static String generate(String spec, String className) throws Exception {
		// The XML is read into a Specification first, and the Generator then prints the class
		// source into memory, which is decoded as UTF-8.
		Specification specification = new MetaParser().process(
				new ByteArrayInputStream(spec.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Generator(specification, className).generateParser(new PrintStream(out, true, "UTF-8"));
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Wraps the types and rules in a spec with start rule s, and returns the message of the
	 * MetaParsingException that generation has to throw.
	 */
	private static String refusal(String types, String rules) {
		return assertThrows(MetaParsingException.class, () -> generate(
				"<spec><types>" + types + "</types><rules start=\"s\">" + rules + "</rules></spec>", "X"))
				.getMessage();
	}

	@Test
	void generatesParserClassForSpec() throws Exception {
		String source = generate("<spec><byte-order value=\"little\"/><types>long : s; (int) short : t;</types>"
				+ "<rules start=\"s\">s ::= int(cast=long) t([[ 2 ]]) [[ $0 = $1 + $2; ]] ;;"
				+ " t(n) ::= short [[ $0 = (short) ($1 * n); ]] ;;</rules></spec>", "X");
		assertTrue(source.contains("public class X extends zendano.AbstractParser {"), source);
		// Little byte order with no bit order given passes byteOrderBE false and bitOrderBE true
		// to the constructor.
		assertTrue(source.contains("super(_input, false, true);"), source);
		// The (int) before t's type gives rule t one int parameter, which is kept as the field n.
		assertTrue(source.contains("private final int n;"), source);
		assertTrue(source.contains("public long parse() throws"), source);
	}

	@Test
	void refusesFaultySpecs() {
		// Each spec breaks one rule: a rule with no type, a reference to an undefined rule, switch
		// branches of different types, and an argument that a primitive does not take.
		assertEquals("Rule t has no type", refusal("int : s;", "s ::= byte [[ $0 = $1; ]] ;; t ::= byte ;;"));
		assertEquals("Nonterminal names nonexistent rule: u", refusal("int : s;", "s ::= u [[ $0 = 1; ]] ;;"));
		assertEquals("Types do not agree for switch rule item: int != byte",
				refusal("int : s;", "s ::= byte switch [[ $1 ]] { [[ 1 ]] -> byte ;; default -> int ;; }"
						+ " [[ $0 = 1; ]] ;;"));
		assertEquals("Primitive char does not allow argument length",
				refusal("char : s;", "s ::= char(length=[[ 2 ]]) [[ $0 = $1; ]] ;;"));
	}

	@Test
	void acceptsShortLastItemAndExpressionItem() throws Exception {
		// Here an item t follows the action with ;; directly after it, and generation must still
		// emit the reference to rule t.
		assertTrue(generate("<spec><types>int : s, t;</types><rules start=\"s\">"
				+ "t ::= byte(cast=int) [[ $0 = $1; ]] ;;\ns ::= t [[ $0 = $1; ]] t;;</rules></spec>", "X")
				.contains("_yy_rule_t;"));
		// An inline expression item [:[type]:[value]:] becomes an assignment of that value to the
		// item's variable.
		assertTrue(generate("<spec><types>java.lang.String : s;</types><rules start=\"s\">"
				+ "s ::= [:[java.lang.String]:[\"none\"]:] [[ $0 = $1; ]] ;;</rules></spec>", "X")
				.contains("_yy_1 = \"none\" ;"));
	}
}
