/*
 * Reads type declarations from a Buffer and records, for each rule name, its declared type in the
 * caller's map. Each declaration is "type : name, name ;", where the type is a simple name or
 * "(P1, P2) R", a function type with parameter types and return type R. For example "(a, b) c : f,
 * g;" maps both f and g to the same FunctionType with return c and parameters [a, b].
 */
package zendano;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TypeParser {

	private final Buffer buffer;
	
	public TypeParser(Buffer buf) {
		buffer = buf;
	}
	
	public void parseTypedecls(Map<String, Type> types) throws MetaParsingException {
		buffer.skipWS();
		while (!buffer.atEOF()) {
			Type type = parseType();
			buffer.skipWS();
			// Checking hasN first avoids reading past the end; get consumes the ':' when present.
			if (!buffer.hasN(1) || buffer.get() != ':') {
				throw new MetaParsingException("Error parsing type decls: Expecting ':'");
			}
			List<String> names = new ArrayList<>();
			names.add(parseRulename());
			buffer.skipWS();
			while (buffer.hasN(1) && buffer.peek() == ',') {
				buffer.get();
				names.add(parseRulename());
				buffer.skipWS();
			}
			buffer.skipWS();
			if (!buffer.hasN(1) || buffer.get() != ';') {
				throw new MetaParsingException("Error parsing type decls: Expecting ';'");
			}
			buffer.skipWS();
			for (String name : names) {
				// A name declared twice, even within one declaration such as "x : f, f;", throws.
				if (types.containsKey(name)) {
					throw new MetaParsingException("Error parsing type decls: Rule " + name + " has multiple type declarations");
				}
				types.put(name, type);
			}
		}
	}
	
	/**
	 * Rule names may contain letters, digits and the characters _ - ! # % ^ & * + = @.
	 */
	private String parseRulename() throws MetaParsingException {
		StringBuilder sb = new StringBuilder();
		buffer.skipWS();
		while (!buffer.atEOF()) {
			char c = buffer.peek();
			boolean isNameChar = false;
			if ('a' <= c && c <= 'z') {
				isNameChar = true;
			} else if ('A' <= c && c <= 'Z') {
				isNameChar = true;
			} else if ('0' <= c && c <= '9') {
				isNameChar = true;
			} else {
				switch (c) {
				case '_': case '-':
				case '!': case '#': case '%': case '^': case '&': case '*': case '+': case '=': case '@':
					isNameChar = true;
				default:
				}
			}
			if (!isNameChar) {
				break;
			}
			sb.append(c);
			buffer.get();
		}
		if (sb.length() == 0) {
			throw new MetaParsingException("Error parsing type decls: No rulename chars to read");
		}
		return sb.toString();
	}
	
	/**
	 * Reads up to one of , : ; ( ) and trims the result, so interior spaces stay in the name, as
	 * in "unsigned int".
	 */
	private SimpleType parseSimple() throws MetaParsingException {
		buffer.skipWS();
		StringBuilder sb = new StringBuilder();
		while (!buffer.atEOF()) {
			char c = buffer.peek();
			switch (c) {
			case ',': case ':': case ';': case '(': case ')':
				break;
			default:
				sb.append(c);
				buffer.get();
				continue;
			}
			break;
		}
		String name = sb.toString().trim();
		if (name.length() == 0) {
			throw new MetaParsingException("Error parsing type decls: No simple type chars to read");
		}
		return new SimpleType(name);
	}
	
	/**
	 * A leading "(" starts a function type: comma-separated parameter types, ")" and then the
	 * return type.
	 */
	private Type parseType() throws MetaParsingException {
		buffer.skipWS();
		if (buffer.peek() == '(') {
			buffer.get();
			List<SimpleType> params = new ArrayList<>();
			params.add(parseSimple());
			buffer.skipWS();
			while (buffer.hasN(1) && buffer.peek() == ',') {
				buffer.get();
				params.add(parseSimple());
				buffer.skipWS();
			}
			buffer.skipWS();
			if (!buffer.hasN(1) || buffer.get() != ')') {
				throw new MetaParsingException("Error parsing type decls: Expecting ')'");
			}
			SimpleType ret = parseSimple();
			return new FunctionType(ret, params);
		}
		return parseSimple();
	}
}
