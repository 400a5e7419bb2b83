/*
 * Names the primitives a rule can read, each paired with the Java type its value has when no cast
 * argument is given.
 */
package zendano;

public enum Primitive
{
    BIT("boolean"),
    BITS("java.util.BitSet"),
    BYTE("byte"),
    BYTES("byte[]"),
    INT("int"),
    LONG("long"),
    SHORT("short"),
    CHAR("char"),
    CHARS("char[]"),
    FLOAT("float"),
    DOUBLE("double");
    
    private final SimpleType defaultType;
    
    private Primitive(String defaultTypeStr)
    {
	defaultType = new SimpleType(defaultTypeStr);
    }
    
    public SimpleType getDefaultType()
    {
	return defaultType;
    }
    /**
     * Exact match on the lowercase constant name: int finds INT, while Int or an unknown name
     * gives null.
     */
    public static Primitive getByName(String name)
    {
	for (Primitive p : Primitive.values()) {
	    if (p.name().toLowerCase().equals(name)) {
		return p;
	    }
	}
	return null;
    }
}
