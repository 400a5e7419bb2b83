/*
 * Rule item invoking a primitive with named string arguments, checked by PrimitiveAmbassador when
 * built and held read-only afterwards; its type comes from the cast argument if present, otherwise
 * from the primitive's default.
 */
package zendano;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PrimitiveRuleItem
    extends ValueRuleItem
{
    private final Primitive primitive;
    private final Map<String, String> args;

    public PrimitiveRuleItem(Primitive primitive, Map<String, String> args)
	throws MetaParsingException
    {
	// The check runs before any field is set, so invalid arguments mean no item is created.
	PrimitiveAmbassador.checkArgs(primitive, args);
	this.primitive = primitive;
	// A private copy wrapped unmodifiable, so neither the caller's map nor the key set handed out
	// by getArgumentNames can change it.
	this.args = Collections.unmodifiableMap(new HashMap<String, String>(args));
    }

    public boolean isPrimitive()
    {
	return true;
    }

    public PrimitiveRuleItem getPrimitiveSelf()
    {
	return this;
    }

    public Primitive getPrimitive()
    {
	return primitive;
    }

    public Set<String> getArgumentNames()
    {
	return args.keySet();
    }

    public String getArgumentValue(String name)
    {
	return args.get(name);
    }

    public boolean hasArgument(String name)
    {
	return args.containsKey(name);
    }

    /**
     * Short string class names are expanded to java.lang names and other casts are used as
     * written: chars with cast=String gives java.lang.String, and int with cast=long gives long.
     */
    public SimpleType getType()
    {
	if (args.containsKey("cast")) {
	    String cast;

	    cast = args.get("cast");
	    if (cast.equals("String"))  {
		cast = "java.lang.String";
	    }
	    else if (cast.equals("StringBuilder")) {
		cast = "java.lang.StringBuilder";
	    }
	    else if (cast.equals("StringBuffer")) {
		cast = "java.lang.StringBuffer";
	    }
	    return new SimpleType(cast);
	}
	else {
	    return primitive.getDefaultType();
	}
    }

    /**
     * Prints like bytes(length=4, cast=int); the argument order follows HashMap iteration and is
     * unspecified.
     */
    public String toString()
    {
	StringBuilder sb;

	sb = new StringBuilder(primitive.name().toLowerCase());
	if (args.size() > 0) {
	    sb.append('(');
	    boolean hasPrinted = false;
	    for (String key : args.keySet()) {
		if (hasPrinted) {
		    sb.append(", ");
		}
		hasPrinted = true;
		sb.append(key).append('=').append(args.get(key));
	    }
	    sb.append(')');
	}
	return sb.toString();
    }
}
