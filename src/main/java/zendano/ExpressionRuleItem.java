/*
 * Pairs a declared simple type with a Java expression string; the generator assigns that
 * expression, after $n rewriting, to the option's numbered value variable instead of parsing
 * input.
 */
package zendano;

public class ExpressionRuleItem extends ValueRuleItem
{
   private final SimpleType type;
   private final String expression;
   
   public ExpressionRuleItem(SimpleType type, String expression) {
      this.type = type;
      this.expression = expression;
   }
   
   public SimpleType getType() { return type; }
   
   public String getExpressionString() { return expression; }

   public boolean isExpression() { return true; }
   public ExpressionRuleItem getExpressionSelf() { return this; }
   
   public String toString() { return "[:[" + type + "]:[" + expression + "]:]"; }
}
