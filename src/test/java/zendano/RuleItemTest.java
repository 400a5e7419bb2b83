/*
 * Parses sample bytes with parsers built from rule specs and checks the values or failure messages
 * that result. The specs exercise parameters, lists, switches, casts, backtracking, predicates,
 * alignment, EOF and subparsing.
 */
package zendano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendano.Parsers.parse;
import static zendano.Parsers.spec;

import org.junit.jupiter.api.Test;

class RuleItemTest {

	/**
	 * Sets both byte and bit order to little.
	 */
	private static final String LITTLE = "<byte-order value=\"little\"/><bit-order value=\"little\"/>";

	private static void assertRefused(String expected, String spec, int... input) {
		// Only part of the message is checked, so the text that the enclosing rules add around it
		// does not matter.
		String message = assertThrows(ParsingException.class, () -> parse(spec, input)).getMessage();
		assertTrue(message.contains(expected), message);
	}

	@Test
	void composesParameterizedListSwitchAndEOF() throws Exception {
		Class<?> parser = Parsers.compile(spec("",
				"java.lang.String : s; (int) java.util.List&lt;java.lang.Integer&gt; : items; int : value;",
				"s ::= byte(cast=int) items([[ $1 ]]) value EOF [[ $0 = $2 + \" \" + $3; ]] ;;"
						+ " items(n) ::= list(type=byte(cast=int); length=[[ n ]]) [[ $0 = $1; ]] ;;"
						+ " value ::= byte switch [[ $1 ]] { [[ 1 ]] -> short(cast=int) ;;"
						+ " default -> [:[int]:[ -1 ]:] ;; } [[ $0 = $2; ]] ;;"));
		// 2 sets the list length, 10 and 11 are the items, and 1 picks the short branch, where
		// 0x0005 is 5; then EOF holds.
		assertEquals("[10, 11] 5", parse(parser, new byte[] { 2, 10, 11, 1, 0, 5 }));
		// 7 matches no case, so the default gives -1 without reading, and the input ends right
		// after.
		assertEquals("[10, 11] -1", parse(parser, new byte[] { 2, 10, 11, 7 }));
	}

	@Test
	void castsPrimitives() throws Exception {
		// byte 0xff widened unsigned is 255, ff ff ff fe as long is 4294967294, 01 02 is 258, 0
		// 'H' 0 'i' is "Hi", and the first four bits of 0x35, 0011, are 3.
		assertEquals("255 4294967294 258 Hi 3", parse(spec("", "java.lang.String : s;",
				"s ::= byte(cast=int; value=[[ (byte) -1 ]]) int(cast=long) bytes(length=[[ 2 ]]; cast=int)"
						+ " chars(length=[[ 2 ]]; cast=String) bits(length=[[ 4 ]]; cast=int)"
						+ " [[ $0 = $1 + \" \" + $2 + \" \" + $3 + \" \" + $4 + \" \" + $5; ]] ;;"),
				0xff, 0xff, 0xff, 0xff, 0xfe, 0x01, 0x02, 0, 'H', 0, 'i', 0x35));
		// Little: 01 02 joins to 0x0201, which is 513, and 0x35 read from bit 0 gives 1, 0, 1, 0,
		// weighed 1 + 4 = 5.
		assertEquals("513 5", parse(spec(LITTLE, "java.lang.String : s;",
				"s ::= bytes(length=[[ 2 ]]; cast=int) bits(length=[[ 4 ]]; cast=int) [[ $0 = $1 + \" \" + $2; ]] ;;"),
				0x01, 0x02, 0x35));
	}

	@Test
	void backtracksToNextOptionAndRejectsByPredicate() throws Exception {
		// The first option matches byte 1 but not 9, so the parse goes back to offset 0 and the
		// second option adds 1 + 2.
		assertEquals(3, parse(spec("", "int : s;", "s ::= byte(value=[[ (byte) 1 ]]) byte(value=[[ (byte) 9 ]])"
				+ " [[ $0 = 0; ]] | byte byte [[ $0 = $1 + $2; ]] ;;"), 1, 2));
		assertRefused("Predicate failed while parsing rule s",
				spec("", "int : s;", "s ::= byte {{ $1 > 5 }} [[ $0 = $1; ]] ;;"), 3);
	}

	@Test
	void alignsAndChecksEOF() throws Exception {
		String align = spec("", "byte : s;", "s ::= bit align([[ 4 ]]) byte [[ $0 = $2; ]] ;;");
		// Aligning after one bit moves to offset 4, where 7 is read.
		assertEquals((byte) 7, parse(align, 0x80, 0, 0, 0, 7));
		// Offset 4 needs four bytes, but only two are there.
		assertRefused("Cannot align to byte boundary in rule s", align, 0x80, 0);
		assertRefused("Extra bytes found after EOF rule", spec("", "byte : s;", "s ::= byte EOF [[ $0 = $1; ]] ;;"),
				1, 2);
	}

	@Test
	void subparsesOwnInput() throws Exception {
		// Each subparse reads its own array: 0 0 0 7 gives int 7, and ff ff ff fe as a long is
		// 4294967294. The outer bytes 1 and 2 come from the main input on both sides of them.
		assertEquals("1 7 [4294967294] 2", parse(spec("", "java.lang.String : s; int : t;",
				"s ::= byte subparse(input=[[ new byte[] { 0, 0, 0, 7 } ]]; type=t)"
						+ " subparse(input=[[ new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe } ]];"
						+ " type=list(type=int(cast=long); length=[[ 1 ]])) byte"
						+ " [[ $0 = $1 + \" \" + $2 + \" \" + $3 + \" \" + $4; ]] ;; t ::= int [[ $0 = $1; ]] ;;"),
				1, 2));
	}
}
