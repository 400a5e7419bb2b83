/*
 * Checks the runtime through parsers compiled from small specs. It covers decoding every
 * big-endian primitive, bit and byte order across byte boundaries, failure messages for a wrong
 * value and for input that ends early, and reading the same bytes from a stream instead of an
 * array.
 */
package zendano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendano.Parsers.parse;
import static zendano.Parsers.spec;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class AbstractParserTest {

	/**
	 * The action joins all eight values with spaces, and the bytes array is printed with
	 * Arrays.toString.
	 */
	private static final String PRIMITIVES = spec("", "java.lang.String : s;",
			"s ::= byte short int long char float double bytes(length=[[ 2 ]])"
					+ " [[ $0 = $1 + \" \" + $2 + \" \" + $3 + \" \" + $4 + \" \" + $5 + \" \" + $6 + \" \" + $7"
					+ " + \" \" + java.util.Arrays.toString($8); ]] ;;");

	/**
	 * Read big: 0xfe is byte -2, 0x0102 is short 258, 0x00000100 is int 256, a long ending in 01
	 * 02 is 258, 0x0041 is 'A', 3f c0 00 00 is float 1.5, c0 04 00 … is double -2.5, and 5, 6 are
	 * the bytes.
	 */
	private static final byte[] PRIMITIVES_INPUT = {
			(byte) 0xfe, 0x01, 0x02, 0x00, 0x00, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0x01, 0x02, 0x00, 0x41,
			0x3f, (byte) 0xc0, 0, 0, (byte) 0xc0, 0x04, 0, 0, 0, 0, 0, 0, 0x05, 0x06 };

	@Test
	void parsesBigEndianPrimitives() throws Exception {
		assertEquals("-2 258 256 258 A 1.5 -2.5 [5, 6]", parse(Parsers.compile(PRIMITIVES), PRIMITIVES_INPUT));
	}

	@Test
	void readsInByteAndBitOrderAcrossByteBoundaries() throws Exception {
		String rules = "s ::= short bit bits(length=[[ 3 ]]) byte [[ $0 = $1 + \" \" + $2 + \" \" + $3 + \" \" + $4; ]] ;;";
		int[] input = { 0x34, 0x12, 0xab, 0xcd };
		// Big: the short 0x3412 is 13330, 0xab from bit 7 gives bit 1, and then 0, 1, 0 is {1}.
		// The byte takes 1011 from 0xab and 1100 from 0xcd, giving 0xbc, which is -68.
		assertEquals("13330 true {1} -68", parse(spec("", "java.lang.String : s;", rules), input));
		// Little: the short 0x1234 is 4660, 0xab from bit 0 gives 1, and then 1, 0, 1 is {0, 2}.
		// The byte reads 0, 1, 0, 1, 1, 0, 1, 1 with weights 1 to 128, which is 218, or -38.
		assertEquals("4660 true {0, 2} -38", parse(spec("<byte-order value=\"little\"/><bit-order value=\"little\"/>",
				"java.lang.String : s;", rules), input));
	}

	@Test
	void failsOnValueMismatchAndEarlyEnd() throws Exception {
		Class<?> parser = Parsers.compile(spec("", "int : s; byte : t;",
				"s ::= t int [[ $0 = $2; ]] ;; t ::= byte(value=[[ (byte) 7 ]]) [[ $0 = $1; ]] ;;"));
		String mismatch = assertThrows(ParsingException.class, () -> parse(parser, new byte[] { 8, 0, 0, 0, 0 }))
				.getMessage();
		assertTrue(mismatch.contains("rule t") && mismatch.contains("Expected byte 7 at byte offset 0, found 8"),
				mismatch);
		// Byte 7 passes rule t, but the int at offset 1 needs four bytes and only two remain.
		String ended = assertThrows(ParsingException.class, () -> parse(parser, new byte[] { 7, 0, 0 })).getMessage();
		assertTrue(ended.contains("rule s") && ended.contains("Expected int at byte offset 1, but the input ended"),
				ended);
	}

	@Test
	void parsesStreamAsBytes() throws Exception {
		assertEquals("-2 258 256 258 A 1.5 -2.5 [5, 6]",
				parse(Parsers.compile(PRIMITIVES), new ByteArrayInputStream(PRIMITIVES_INPUT)));
	}
}
