package zendano;

public class Buffer
{
   private int index;
   private final CharSequence data;
   
   public Buffer(CharSequence data)
   {
      this.data = data;
      index = 0;
   }
   
   /**
    * Skip any characters in the string which are considered to be whitespace.
    */
   public void skipWS()
   {
      while (!atEOF()) {
         switch(data.charAt(index)) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
               index++;
               break;
            default:
               return;
         }
      }
   }
   
   /**
    * Check if the next characters in the input stream exactly match a string,
    * without advancing the position. Returns false if there are not enough
    * characters, or if they don't match the provided string.
    */
   public boolean next(String s)
   {
      if (!hasN(s.length()))
         return false;
      for (int n = 0; n < s.length(); n++)
         if (data.charAt(index+n) != s.charAt(n))
            return false;
      return true;
   }
   
   public int getIndex() { return index; }
   public void setIndex(int index)
   {
      // index == length is allowed; that is the EOF position reported by atEOF.
      if (index < 0 || index > data.length())
         throw new IndexOutOfBoundsException();
      this.index = index;
   }
   
   /**
    * Reports running short of input as a parse error rather than an index exception. Example: with
    * index 5 and length 6, assertN(1) passes and assertN(2) throws.
    */
   public void assertN(int n) throws MetaParsingException
   {
      if (index+n > data.length())
         throw new MetaParsingException("Premature EOF");
   }
   
   public boolean hasN(int n)
   {
      // Always true for n == 0, even at EOF.
      return index + n <= data.length();
   }
   
   public char peek() throws MetaParsingException
   {
      assertN(1);
      return data.charAt(index);
   }
   
   public char get() throws MetaParsingException
   {
      assertN(1);
      return data.charAt(index++);
   }
   
   public CharSequence peekN(int n) throws MetaParsingException
   {
      assertN(n);
      return data.subSequence(index, index+n);
   }
   
   public CharSequence getN(int n) throws MetaParsingException
   {
      // The bounds are checked before index moves, so a failed read leaves the position unchanged.
      assertN(n);
      CharSequence result = data.subSequence(index,index+n);
      index += n; 
      return result;
   }
   
   /**
    * setIndex keeps index within 0..length, so equality is enough here.
    */
   public boolean atEOF() { return index == data.length(); }
   
}
