/*
 * Holds a raw code fragment that the generator copies into an option method as a statement, after
 * rewriting its $n references.
 */
package zendano;

public class CodeRuleItem extends RuleItem
{
   private String code;

   public CodeRuleItem(String code) { this.code = code; }

   @Override
   public boolean isCode() { return true; }

   @Override
   public CodeRuleItem getCodeSelf() { return this; }
  
   public String getCodeString() { return code; }
   
   @Override
   public String toString() { return "[[ " + code + " ]]"; }
}
