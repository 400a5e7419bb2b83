package zendano;

/**
 * A simple type is a Java type named by a string, such as "int" or
 * "java.util.List<java.lang.Integer>".
 * 
 * @see Type
 * @see FunctionType
 */
public class SimpleType extends Type
{
   private final String type;
   
   public SimpleType(String type)
   {
      this.type = type;
   }
   
   public boolean isSimple() { return true; }
   
   public SimpleType getSimpleSelf() { return this; }
   
   /**
    * Get the name of the Java type, as written.
    */
   public String getType() { return type; }
   
   /**
    * Two SimpleTypes are equivalent if they name the same type.
    */
   public boolean equals(Object o)
   {
      // Accepts any Type that reports itself simple, and compares names as written, so "int" and
      // "java.lang.Integer" are unequal.
      if (!(o instanceof Type))
         return false;
      Type t2 = (Type)o;
      return t2.isSimple() && t2.getSimpleSelf().getType().equals(type);
   }
   
   public String toString()
   {
      return type;
   }
   
   public int hashCode()
   {
      // Hashes only the name, as equals compares only the name.
      return type.hashCode();
   }
}
