/*
 * Describes a value item repeated a given number of times, where the count is a length expression
 * and each element is parsed by an inner item. The shared wrapType helper maps primitive and void
 * type names to the boxed class names that generated code needs as generic arguments.
 */
package zendano;

import java.util.HashMap;
import java.util.Map;

public class ListRuleItem extends ValueRuleItem
{
   private final ValueRuleItem inner;
   private final String length;
   
   public ListRuleItem(ValueRuleItem inner, String length) {
      this.inner = inner;
      this.length = length;
   }
   
   public ValueRuleItem getInnerItem() { return inner; }
   public String getLengthValue() { return length; }
   
   public boolean isList() { return true; }
   public ListRuleItem getListSelf() { return this; }
   
   private static Map<String,String> wrapperMapper = new HashMap<String,String>();
   static {
      wrapperMapper.put("boolean", "java.lang.Boolean");
      wrapperMapper.put("byte", "java.lang.Byte");
      wrapperMapper.put("char", "java.lang.Character");
      wrapperMapper.put("double", "java.lang.Double");
      wrapperMapper.put("float", "java.lang.Float");
      wrapperMapper.put("int", "java.lang.Integer");
      wrapperMapper.put("long", "java.lang.Long");
      wrapperMapper.put("short", "java.lang.Short");
   }
   
   /**
    * Primitive names are checked first, then void; any other name passes through unchanged. For
    * example, int gives java.lang.Integer, while String stays String.
    */
   public static String wrapType(String name)
   {
      if (wrapperMapper.containsKey(name))
         return wrapperMapper.get(name);
      if (name.equals("void"))
         return "java.lang.Void";
      return name;
   }
   
   /**
    * Builds a new SimpleType on each call; an inner int item yields
    * java.util.List<java.lang.Integer>.
    */
   public SimpleType getType()
   {
      SimpleType innertype = inner.getType();
      String wrappedName;
      if (wrapperMapper.containsKey(innertype.getType()))
         wrappedName = wrapperMapper.get(innertype.getType());
      else
         wrappedName = innertype.getType();
      return new SimpleType("java.util.List<" + wrappedName + ">");
   }
   
   public String toString() { return "list(type=" + inner + ", length=" + length + ")"; }
   
}
