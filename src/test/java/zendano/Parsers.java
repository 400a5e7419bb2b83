package zendano;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Test helper: generates a parser from spec XML as Main does, compiles it in
 * memory against the classes under test and runs its parse().
 */
final class Parsers {

	private Parsers() {
	}

	/** Generates and compiles class P from the spec. */
	static Class<?> compile(String spec) throws Exception {
		// The class is named P so that loadClass can find it below.
		String source = MetaParserTest.generate(spec, "P");
		Map<String, ByteArrayOutputStream> classes = new HashMap<>();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// Class bytes go into the map under their class names, nested classes included, and
		// nothing is written to disk.
		JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(
				compiler.getStandardFileManager(null, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
					FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("mem:///" + name + kind.extension), kind) {
					@Override
					public OutputStream openOutputStream() {
						return classes.computeIfAbsent(name, n -> new ByteArrayOutputStream());
					}
				};
			}
		};
		JavaFileObject unit = new SimpleJavaFileObject(URI.create("string:///P.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return source;
			}
		};
		// The location of the classes under test, so the generated source compiles against
		// AbstractParser.
		String classpath = Paths.get(AbstractParser.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.toString();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		if (!compiler.getTask(new java.io.PrintWriter(errors, true), files, null, List.of("-classpath", classpath),
				null, List.of(unit)).call()) {
			// The message carries the compiler errors and the full source.
			throw new AssertionError("generated parser does not compile:\n" + errors + "\n" + source);
		}
		// The parent is the test loader, so P shares the same AbstractParser and ParsingException
		// classes as the tests. findClass is reached only for names the parent cannot load.
		ClassLoader loader = new ClassLoader(Parsers.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classes.get(name);
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}
		};
		return loader.loadClass("P");
	}

	/** Calls parse() of a new parser over input, a byte[] or an InputStream. */
	static Object parse(Class<?> parser, Object input) throws Exception {
		Class<?> inputType = input instanceof byte[] ? byte[].class : java.io.InputStream.class;
		// The constructor is chosen by input type, so the generated class needs both a byte[] and
		// an InputStream constructor.
		Object instance = parser.getConstructor(inputType).newInstance(input);
		try {
			return parser.getMethod("parse").invoke(instance);
		} catch (InvocationTargetException e) {
			// Unwraps the parser's own exception so tests can assert on ParsingException directly.
			throw (Exception) e.getCause();
		}
	}

	/** Compiles the spec and parses the given bytes. */
	static Object parse(String spec, int... bytes) throws Exception {
		// int varargs allow writing values like 0xff without casts; each keeps only its low 8
		// bits.
		byte[] input = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			input[i] = (byte) bytes[i];
		}
		return parse(compile(spec), input);
	}

	/** A spec of the given types and rules, with start rule s. */
	static String spec(String orders, String types, String rules) {
		return "<spec>" + orders + "<types>" + types + "</types><rules start=\"s\">" + rules + "</rules></spec>";
	}
}
