/*
 * Validates the named arguments of a primitive invocation before PrimitiveRuleItem stores them.
 * checkArgs picks a per-primitive check; each one calls verify to reject unknown names and enforce
 * required ones, then, where cast is allowed, limits it to a fixed list of target types. Argument
 * values other than cast are never inspected here.
 */
package zendano;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// used for checking the arguments to primitive rule invocations
public abstract class PrimitiveAmbassador
{
    /**
     * Every Primitive constant has its own case, and a null primitive fails with
     * NullPointerException at the switch.
     */
    public static void checkArgs(Primitive p, Map<String, String> args)
	throws MetaParsingException
    {
	switch (p) {
	    case BIT: PrimitiveAmbassador.checkBit(args); break;
	    case BITS: PrimitiveAmbassador.checkBits(args); break;
	    case BYTE: PrimitiveAmbassador.checkByte(args); break;
	    case BYTES: PrimitiveAmbassador.checkBytes(args); break;
	    case CHAR: PrimitiveAmbassador.checkChar(args); break;
	    case CHARS: PrimitiveAmbassador.checkChars(args); break;
	    case DOUBLE: PrimitiveAmbassador.checkDouble(args); break;
	    case FLOAT: PrimitiveAmbassador.checkFloat(args); break;
	    case INT: PrimitiveAmbassador.checkInt(args); break;
	    case LONG: PrimitiveAmbassador.checkLong(args); break;
	    case SHORT: PrimitiveAmbassador.checkShort(args); break;
	    default:
		throw new MetaParsingException("Unknown primitive: " + p.name());
	}
    }
    
    /**
     * bit takes no required argument; cast may only name an integral type from byte to long.
     */
    private static void checkBit(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("bit", args, null, new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    // cast is compared case-sensitively, so Int is rejected.
	    if (!cast.equals("byte") && !cast.equals("int")
		    && !cast.equals("short") && !cast.equals("long"))
	    {
		throw new MetaParsingException("Primitive bit's cast argument must be "
			+ "one of byte|short|int|long");
	    }
	}
    }
    
    /**
     * Like bit, but length is required.
     */
    private static void checkBits(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("bits", args, new String[] {"length"},
		new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("byte") && !cast.equals("int")
		    && !cast.equals("short") && !cast.equals("long"))
	    {
		throw new MetaParsingException("Primitive bits may only have cast value "
			+ "of byte|short|int|long");
	    }
	}
    }

    /**
     * byte may be cast to short, int or long, but not to byte itself.
     */
    private static void checkByte(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("byte", args, null, new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("int") && !cast.equals("short")
		    && !cast.equals("long"))
	    {
		throw new MetaParsingException("Primitive byte's cast argument must be one "
			+ "of short|int|long");
	    }
	}
    }

    /**
     * Same cast rule as byte, with length required.
     */
    private static void checkBytes(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("bytes", args, new String[] {"length"},
		new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("int") && !cast.equals("short")
		    && !cast.equals("long"))
	    {
		throw new MetaParsingException("Primitive bytes may only have cast value "
			+ "of short|int|long");
	    }
	}
    }

    /**
     * char accepts only value; any cast argument is rejected by verify.
     */
    private static void checkChar(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("char", args, null, new String[] {"value"});
    }

    /**
     * chars requires length; cast may name String, StringBuilder or StringBuffer, plain or
     * java.lang-qualified, and PrimitiveRuleItem.getType expands the plain forms.
     */
    private static void checkChars(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("chars", args, new String[] {"length"},
		new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("String")
		    && !cast.equals("java.lang.String")
		    && !cast.equals("StringBuilder")
		    && !cast.equals("java.lang.StringBuilder")
		    && !cast.equals("StringBuffer")
		    && !cast.equals("java.lang.StringBuffer"))
	    {
		throw new MetaParsingException("Primitive chars may only have cast value "
			+ "of String|StringBuilder|StringBuffer");
	    }
	}
    }

    /**
     * double accepts only value, with no cast.
     */
    private static void checkDouble(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("double", args, null, new String[] {"value"});
    }

    /**
     * float may only be cast to double.
     */
    private static void checkFloat(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("float", args, null, new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("double"))
	    {
		throw new MetaParsingException("Primitive float may only have cast value "
			+ "of double");
	    }
	}
    }

    /**
     * int may only be cast to long.
     */
    private static void checkInt(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("int", args, null, new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("long"))
	    {
		throw new MetaParsingException("Primitive int may only have cast value "
			+ "of long");
	    }
	}
    }

    /**
     * long accepts only value, with no cast.
     */
    private static void checkLong(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("long", args, null, new String[] {"value"});
    }

    /**
     * short may be cast to int or long.
     */
    private static void checkShort(Map<String, String> args)
	throws MetaParsingException
    {
	PrimitiveAmbassador.verify("short", args, null, new String[] {"cast", "value"});
	if (args.containsKey("cast")) {
	    String cast = args.get("cast");
	    if (!cast.equals("long") && !cast.equals("int"))
	    {
		throw new MetaParsingException("Primitive short may only have cast value "
			+ "of int|long");
	    }
	}
    }

    /**
     * Allowed names are the union of reqs and opts, with null meaning none. Unknown keys are
     * rejected before required ones are checked: for bytes, {size=4} fails on size, while
     * {cast=int} passes the first check and then fails for the missing length.
     */
    private static void verify(String name, Map<String, String> args,
	    String[] reqs, String[] opts)
	throws MetaParsingException
    {
	Set<String> allowed;

	allowed = new HashSet<String>();
	if (reqs != null) {
	    allowed.addAll(Arrays.asList(reqs));
	}
	if (opts != null) {
	    allowed.addAll(Arrays.asList(opts));
	}
	for (String key : args.keySet()) {
	    if (!allowed.contains(key)) {
		throw new MetaParsingException("Primitive " + name
			+ " does not allow argument "
			+ key);
	    }
	}
	if (reqs != null) {
	    for (String req : reqs) {
		if (!args.containsKey(req)) {
		    throw new MetaParsingException("Primitive " + name
			    + " is missing required argument "
			    + req);
		}
	    }
	}
    }
}
