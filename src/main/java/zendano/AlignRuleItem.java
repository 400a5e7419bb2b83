/*
 * Carries the boundary expression of an alignment step; the generator checks it with _yy_align
 * after rewriting its $n references.
 */
package zendano;

public class AlignRuleItem extends RuleItem
{
   private final String boundary;
   
   public AlignRuleItem(String boundary) {
      this.boundary = boundary;
   }

   public boolean isAlign() { return true; }
   public AlignRuleItem getAlignSelf() { return this; }
   
   public String getBoundaryString() { return boundary; }
   
   public String toString() { return "align([[" + boundary + "]])"; }
}
