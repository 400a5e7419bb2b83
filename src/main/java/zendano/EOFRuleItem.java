package zendano;

/**
 * A special RuleItem which indicates that the stream must be empty after a
 * successful parse. This way, we can ensure that no extra bytes are at the end
 * of the file.
 */
public class EOFRuleItem extends RuleItem
{
   /**
    * One shared instance. The item has no state, and the private constructor stops other copies.
    */
   public static final EOFRuleItem INSTANCE = new EOFRuleItem();

   private EOFRuleItem() { }

   @Override
   public boolean isEOF() { return true; }

   @Override
   public EOFRuleItem getEOFSelf() { return this; }
  
   @Override
   public String toString() { return "EOF"; }
}
