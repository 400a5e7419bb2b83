package zendano;

import java.util.ArrayList;
import java.util.List;

/**
 * We need some way to represent the type of a function.
 * 
 * Functions have a simple type as a return value, and take zero or more simple
 * types as arguments.
 * 
 * @see Type
 * @see SimpleType
 */
public class FunctionType extends Type
{
   private final SimpleType returnType;
   private final List<SimpleType> paramTypes;
   
   public FunctionType(SimpleType returnType, List<SimpleType> params)
   {
      // The parameters are copied into a list owned by this type, so later changes to the caller's
      // list do not alter it.
      paramTypes = new ArrayList<SimpleType>();
      this.returnType = returnType;
      paramTypes.addAll(params);
   }
   
   
   public boolean isFunction() { return true; }
   
   public FunctionType getFunctionSelf() { return this; }

   /**
    * Get the number of formal parameters for this function. This may be used to
    * check that two types are equivalent, i.e. that they are both functions
    * with the same number of arguments, whose types match piece-wise.
    */
   public int getNumParameters() { return paramTypes.size(); }
   
   /**
    * Get the type of the nth parameter.
    */
   public SimpleType getParameterType(int n) { return paramTypes.get(n); }
   
   /**
    * Get the return type.
    */
   public SimpleType getReturnType() { return returnType; }
   
   /**
    * Two FunctionTypes are equivalent if they have equivalent return types,
    * and all their parameter types match.
    */
   public boolean equals(Object o)
   {
      // Accepts any Type and tests isFunction, so the check relies on isFunction rather than on
      // the runtime class.
      if (!(o instanceof Type))
         return false;
      Type t2 = (Type)o;
      if (!t2.isFunction())
         return false;
      FunctionType ft = t2.getFunctionSelf();
      if (!ft.getReturnType().equals(this.getReturnType()))
         return false;
      if (ft.getNumParameters() != this.getNumParameters())
         return false;
      // Order matters: (A,B) and (B,A) are different types.
      for (int n = 0; n < this.getNumParameters(); n++)
         if (!ft.getParameterType(n).equals(this.getParameterType(n)))
            return false;
      return true;
   }
   
   public String toString()
   {
      // Produces the form "(A,B) R". With no parameters it gives "() R".
      StringBuilder result = new StringBuilder();
      result.append('(');
      for (int n = 0; n < paramTypes.size(); n++) {
         if (n > 0)
            result.append(',');
         result.append(paramTypes.get(n));
      }
      result.append(") ").append(returnType);
      return result.toString();
   }
   
   public int hashCode()
   {
      // Uses the same parts as equals, so equal types hash alike as long as SimpleType's hashCode
      // matches its equals.
      return paramTypes.hashCode()*3 + returnType.hashCode()*7;
   }
}
