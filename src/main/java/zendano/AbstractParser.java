/*
 * Parses binary input through a tree of MiniParser objects that all read through one shared cursor
 * of a byte offset and a bit offset. Bytes come from the stream only when fill is asked for more
 * than data holds, and they are never dropped, so a Position saved before an option can be
 * restored to backtrack. Each primitive first checks with hasBits that enough bits remain, then
 * pulls them one at a time through nextBit, and may compare the value with an expected one. Lists
 * and casts wrap other MiniParsers and pass a failure on as the cause of their own, so
 * _yy_getResultMessage can print the whole chain. Byte order matters only where join combines
 * bytes; bit order sets which bit of a byte is read first and how bit fields are weighed.
 */
package zendano;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

/**
 * The runtime that every parser written by Generator extends.
 * 
 * The input is read lazily, as the parse needs bytes, and all that has been
 * read is kept, so that the parse can go back to any earlier position when an
 * option fails. Every primitive is read through one bit reader, so a value
 * need not start on a byte boundary.
 * 
 * @see Generator
 */
public abstract class AbstractParser
{
   /**
    * A parser for one value: a rule, a primitive, a list or a cast.
    */
   public interface MiniParser<T>
   {
      /**
       * Reads from the current position and moves the cursor past what it read; a wrong value or
       * an early end comes back as a failed Result rather than an exception.
       */
      Result<T> get() throws IOException, ParsingException;
   }
   
   /**
    * The outcome of a MiniParser: a value, or a failure with a message and
    * the failure that caused it.
    */
   public static class Result<T>
   {
      /**
       * When true, result is null and message and cause describe the failure.
       */
      private final boolean failed;
      private final T result;
      private final String message;
      /**
       * The failure this one wraps, which forms the chain that _yy_getResultMessage walks; it is
       * null at the innermost failure.
       */
      private final Result<?> cause;
      
      private Result(boolean failed, T result, String message, Result<?> cause)
      {
         this.failed = failed;
         this.result = result;
         this.message = message;
         this.cause = cause;
      }
      
      public boolean failed() { return failed; }
      
      public T result() { return result; }
   }
   
   /**
    * A saved place in the input: a byte offset and the number of bits
    * already read of that byte.
    */
   public static class Position
   {
      private final int byteOffset;
      /**
       * Bits already used of the byte at byteOffset, 0 to 7; they are counted from the top bit
       * with big bit order and from the bottom bit with little.
       */
      private final int bitOffset;
      
      private Position(int byteOffset, int bitOffset)
      {
         this.byteOffset = byteOffset;
         this.bitOffset = bitOffset;
      }
   }
   
   /**
    * Used only by join: when true, the first byte read of a multi-byte value is its most
    * significant.
    */
   private final boolean byteOrderBE;
   /**
    * When true, nextBit takes bit 7 of a byte first and bit fields weigh their first bit most;
    * when false, bit 0 comes first and weighs least.
    */
   private final boolean bitOrderBE;
   private InputStream input; // null once the stream has ended
   /**
    * This buffer only grows, so every Position saved earlier still points into readable bytes.
    */
   private byte[] data;       // all the input read so far
   private int length;        // number of bytes in data
   /**
    * The next bit is bit bitPos of data[bytePos]; bitPos stays in 0..7 because nextBit carries
    * into bytePos when it reaches 8.
    */
   private int bytePos;
   private int bitPos;
   
   protected AbstractParser(InputStream input, boolean byteOrderBE, boolean bitOrderBE)
   {
      // The buffer starts empty, and nothing is read until a primitive needs bytes.
      this.input = input;
      this.data = new byte[0];
      this.byteOrderBE = byteOrderBE;
      this.bitOrderBE = bitOrderBE;
   }
   
   protected AbstractParser(byte[] input, boolean byteOrderBE, boolean bitOrderBE)
   {
      // The caller's array itself becomes the buffer, and input stays null, so fill only compares
      // against length and never reads.
      this.data = input;
      this.length = input.length;
      this.byteOrderBE = byteOrderBE;
      this.bitOrderBE = bitOrderBE;
   }
   
   protected Position _yy_getPosition()
   {
      // A Position cannot change, so a saved one can be restored after any number of reads.
      return new Position(bytePos, bitPos);
   }
   
   protected void _yy_setPosition(Position position)
   {
      // Backtracking only moves the cursor, because the bytes on both sides of it stay in data and
      // nothing has to be reread from the stream.
      bytePos = position.byteOffset;
      bitPos = position.bitOffset;
   }
   
   protected <T> Result<T> _yy_success(T value)
   {
      return new Result<T>(false, value, null, null);
   }
   
   protected <T> Result<T> _yy_fail(String message)
   {
      return _yy_fail(message, null);
   }
   
   protected <T> Result<T> _yy_fail(Result<?> cause)
   {
      // A failure with no message of its own only links to its cause; _yy_getResultMessage skips
      // it.
      return _yy_fail(null, cause);
   }
   
   protected <T> Result<T> _yy_fail(String message, Result<?> cause)
   {
      return new Result<T>(true, null, message, cause);
   }
   
   /**
    * The message of a failed result, followed by those of its causes.
    */
   protected String _yy_getResultMessage(Result<?> result)
   {
      StringBuilder sb = new StringBuilder();
      // Walks from the outermost failure inward, skips null messages and joins the rest with ": ".
      // For example, A over a wrapper without a message over B gives "A: B", and a chain with no
      // messages at all gives "".
      for (Result<?> r = result; r != null; r = r.cause) {
         if (r.message == null)
            continue;
         if (sb.length() > 0)
            sb.append(": ");
         sb.append(r.message);
      }
      return sb.toString();
   }
   
   /**
    * Read from the stream until the input holds at least n bytes, or the
    * stream ends. Returns whether it holds them.
    */
   private boolean fill(long n) throws IOException
   {
      // n is a byte count. Each pass reads as much as fits in the spare room; a read that returns
      // 0 just loops again, and -1 marks the stream as ended so later calls stop at once.
      while (length < n && input != null) {
         // The first growth from the empty array gives 4096 bytes, and each later one doubles the
         // size.
         if (length == data.length)
            data = Arrays.copyOf(data, Math.max(4096, 2 * data.length));
         int count = input.read(data, length, data.length - length);
         if (count < 0)
            input = null;
         else
            length += count;
      }
      // After the stream ends, this may still be false, with the short input kept in data.
      return length >= n;
   }
   
   private boolean hasBits(long n) throws IOException
   {
      // Bytes needed to cover n more bits, rounded up: at byte 1, bit 3, n = 8 gives (8 + 3 + 8 +
      // 7) / 8 = 3 bytes.
      return fill((8L * bytePos + bitPos + n + 7) / 8);
   }
   
   private int nextBit()
   {
      // There is no bound check here, so callers must have made sure with hasBits that the byte is
      // in data. With big order, 0xab yields 1, 0, 1, 0, and so on.
      int bit = (data[bytePos] >> (bitOrderBE ? 7 - bitPos : bitPos)) & 1;
      if (++bitPos == 8) {
         bitPos = 0;
         bytePos++;
      }
      return bit;
   }
   
   /**
    * Read n bits; bit i of the result is the i-th bit read.
    */
   private BitSet readBitSet(int n)
   {
      BitSet bits = new BitSet(n);
      // Bits are kept in the order they were read, without weights; bit order acts here only
      // through which bit nextBit picks.
      for (int i = 0; i < n; i++)
         bits.set(i, nextBit() == 1);
      return bits;
   }
   
   /**
    * The weight of the i-th of n bits in an unsigned number: with big bit
    * order the first bit read is the most significant, with little the least.
    */
   private long bitWeight(int i, int n)
   {
      // For n = 4, big order gives the weights 8, 4, 2, 1 and little order gives 1, 2, 4, 8.
      return 1L << (bitOrderBE ? n - 1 - i : i);
   }
   
   private long bitsValue(BitSet bits, int n)
   {
      long value = 0;
      for (int i = 0; i < n; i++)
         if (bits.get(i))
            value |= bitWeight(i, n);
      return value;
   }
   
   private long readBits(int n)
   {
      // Reads and weighs the bits in one pass. On a whole byte, either bit order returns the byte
      // unchanged: big reads bit 7 first with weight 128, and little reads bit 0 first with weight
      // 1.
      long value = 0;
      for (int i = 0; i < n; i++)
         if (nextBit() == 1)
            value |= bitWeight(i, n);
      return value;
   }
   
   private byte[] readBytes(int n)
   {
      byte[] bytes = new byte[n];
      // Every byte goes through readBits, so bytes need not be aligned; a byte that starts at bit
      // 3 takes its last three bits from the next byte.
      for (int i = 0; i < n; i++)
         bytes[i] = (byte) readBits(8);
      return bytes;
   }
   
   /**
    * Join bytes into an unsigned number in the spec's byte order.
    */
   private long join(byte[] bytes)
   {
      long value = 0;
      for (int i = 0; i < bytes.length; i++) {
         // Big order shifts in bytes[0] first, so it ends up highest; little order walks
         // backwards, so the last byte ends up highest. {0x01, 0x02} gives 258 big and 513 little,
         // and & 0xFF stops sign extension.
         int b = bytes[byteOrderBE ? i : bytes.length - 1 - i] & 0xFF;
         value = (value << 8) | b;
      }
      return value;
   }
   
   private static String show(Object value)
   {
      // Wrapping the value lets deepToString print array contents, and the outer brackets are then
      // cut off: byte[] {5, 6} gives "[5, 6]" and 7 gives "7".
      String s = Arrays.deepToString(new Object[] { value });
      return s.substring(1, s.length() - 1);
   }
   
   /**
    * A primitive: reads a number of bits and, when given a value, fails unless
    * what it read equals it.
    */
   private abstract class PrimitiveReader<T> implements MiniParser<T>
   {
      private final String name;
      private final long bits;
      /**
       * The expected value, or null to accept anything read; it is compared with deepEquals, so
       * arrays and BitSets match by content.
       */
      private final Object value;
      
      PrimitiveReader(String name, long bits, Object value)
      {
         this.name = name;
         this.bits = bits;
         this.value = value;
      }
      
      protected abstract T read();
      
      public Result<T> get() throws IOException
      {
         // Recorded before reading so that messages name the byte where the value starts, even
         // when that byte is partly read.
         int offset = bytePos;
         // On an early end nothing is read and the cursor stays where it was; on a mismatch the
         // cursor is already past the value.
         if (!hasBits(bits))
            return _yy_fail("Expected " + name + " at byte offset " + offset + ", but the input ended");
         T found = read();
         if (value != null && !Objects.deepEquals(found, value))
            return _yy_fail("Expected " + name + " " + show(value) + " at byte offset " + offset + ", found " + show(found));
         return _yy_success(found);
      }
   }
   
   public class _yy_bit extends PrimitiveReader<Boolean>
   {
      public _yy_bit() { super("bit", 1, null); }
      public _yy_bit(boolean value) { super("bit", 1, value); }
      protected Boolean read() { return nextBit() == 1; }
   }
   
   public class _yy_bits extends PrimitiveReader<BitSet>
   {
      private final int length;
      public _yy_bits(int length) { this(length, null); }
      /**
       * length is counted in bits here, whereas _yy_bytes and _yy_chars count whole units.
       */
      public _yy_bits(int length, BitSet value) { super("bits", length, value); this.length = length; }
      protected BitSet read() { return readBitSet(length); }
   }
   
   public class _yy_byte extends PrimitiveReader<Byte>
   {
      public _yy_byte() { super("byte", 8, null); }
      public _yy_byte(byte value) { super("byte", 8, value); }
      protected Byte read() { return (byte) readBits(8); }
   }
   
   public class _yy_bytes extends PrimitiveReader<byte[]>
   {
      private final int length;
      public _yy_bytes(int length) { this(length, null); }
      /**
       * The count of 8 bits per byte is worked out as a long, so a large length cannot overflow
       * int.
       */
      public _yy_bytes(int length, byte[] value) { super("bytes", 8L * length, value); this.length = length; }
      protected byte[] read() { return readBytes(length); }
   }
   
   public class _yy_short extends PrimitiveReader<Short>
   {
      public _yy_short() { super("short", 16, null); }
      public _yy_short(short value) { super("short", 16, value); }
      /**
       * The two bytes are joined in byte order and narrowed: 0x01 0x02 read big gives 258, and
       * 0xfe 0xff read little gives -2.
       */
      protected Short read() { return (short) join(readBytes(2)); }
   }
   
   public class _yy_int extends PrimitiveReader<Integer>
   {
      public _yy_int() { super("int", 32, null); }
      public _yy_int(int value) { super("int", 32, value); }
      protected Integer read() { return (int) join(readBytes(4)); }
   }
   
   public class _yy_long extends PrimitiveReader<Long>
   {
      public _yy_long() { super("long", 64, null); }
      public _yy_long(long value) { super("long", 64, value); }
      protected Long read() { return join(readBytes(8)); }
   }
   
   public class _yy_char extends PrimitiveReader<Character>
   {
      public _yy_char() { super("char", 16, null); }
      public _yy_char(char value) { super("char", 16, value); }
      /**
       * A char is an unsigned 16-bit unit in byte order, not a text encoding; 0x00 0x41 read big
       * gives 'A'.
       */
      protected Character read() { return (char) join(readBytes(2)); }
   }
   
   public class _yy_chars extends PrimitiveReader<char[]>
   {
      private final int length;
      public _yy_chars(int length) { this(length, null); }
      public _yy_chars(int length, char[] value) { super("chars", 16L * length, value); this.length = length; }
      protected char[] read()
      {
         char[] chars = new char[length];
         for (int i = 0; i < length; i++)
            chars[i] = (char) join(readBytes(2));
         return chars;
      }
   }
   
   public class _yy_float extends PrimitiveReader<Float>
   {
      public _yy_float() { super("float", 32, null); }
      public _yy_float(float value) { super("float", 32, value); }
      /**
       * The four joined bytes are taken as IEEE 754 bits: 3f c0 00 00 read big gives 1.5.
       */
      protected Float read() { return Float.intBitsToFloat((int) join(readBytes(4))); }
   }
   
   public class _yy_double extends PrimitiveReader<Double>
   {
      public _yy_double() { super("double", 64, null); }
      public _yy_double(double value) { super("double", 64, value); }
      protected Double read() { return Double.longBitsToDouble(join(readBytes(8))); }
   }
   
   /**
    * Moves past a partly read byte and on to the next offset that is a
    * multiple of boundary bytes; false when that offset lies past the end of
    * the input.
    */
   protected boolean _yy_align(int boundary) throws IOException
   {
      // A partly read byte counts as used, so the offset first moves to the next whole byte and is
      // then rounded up. At byte 0, bit 1, with boundary 4, this gives 1 and then 4.
      int offset = bytePos + (bitPos > 0 ? 1 : 0);
      offset = (offset + boundary - 1) / boundary * boundary;
      // Only offset bytes are needed, so aligning exactly to the end of the input succeeds; on
      // failure the cursor is left unchanged.
      if (!fill(offset))
         return false;
      bytePos = offset;
      bitPos = 0;
      return true;
   }
   
   protected boolean _yy_atEOF() throws IOException
   {
      // True only when not one more bit can be read; the unread bits of a partly read byte still
      // count as input.
      return !hasBits(1);
   }
   
   /**
    * For numeric arguments Java picks the long and double overloads, which compare values. Because
    * doubles use ==, NaN never matches and 0.0 matches -0.0, while other arguments go to
    * Objects.equals.
    */
   protected boolean _yy_checkvalue(long target, long match) { return target == match; }
   
   protected boolean _yy_checkvalue(double target, double match) { return target == match; }
   
   protected boolean _yy_checkvalue(Object target, Object match) { return Objects.equals(target, match); }
   
   /**
    * Runs an item's parser length times and returns the items in order.
    */
   public class _yy_list<T> implements MiniParser<List<T>>
   {
      private final int length;
      private final MiniParser<T> item;
      
      public _yy_list(int length, MiniParser<T> item)
      {
         this.length = length;
         this.item = item;
      }
      
      public Result<List<T>> get() throws IOException, ParsingException
      {
         List<T> items = new ArrayList<T>();
         // Items are parsed one after another from the shared cursor, and a length of 0 or less
         // gives an empty list. On the first failure the list stops and wraps that failure; the
         // items already read stay consumed.
         for (int i = 0; i < length; i++) {
            Result<T> result = item.get();
            if (result.failed())
               return _yy_fail(result);
            items.add(result.result());
         }
         return _yy_success(items);
      }
   }
   
   /**
    * A cast: the value that a primitive's parser read, converted.
    */
   private abstract class Cast<S, T> implements MiniParser<T>
   {
      private final MiniParser<S> source;
      private final java.util.function.Function<S, T> cast;
      
      Cast(MiniParser<S> source, java.util.function.Function<S, T> cast)
      {
         this.source = source;
         this.cast = cast;
      }
      
      public Result<T> get() throws IOException, ParsingException
      {
         // The conversion runs only if the source succeeded; otherwise the source's failure is
         // passed on as the cause.
         Result<S> result = source.get();
         if (result.failed())
            return _yy_fail(result);
         return _yy_success(cast.apply(result.result()));
      }
   }
   
   public class _yy_bit_cast_byte extends Cast<Boolean, Byte>
   {
      public _yy_bit_cast_byte(MiniParser<Boolean> parser) { super(parser, v -> (byte) (v ? 1 : 0)); }
   }
   
   public class _yy_bit_cast_short extends Cast<Boolean, Short>
   {
      public _yy_bit_cast_short(MiniParser<Boolean> parser) { super(parser, v -> (short) (v ? 1 : 0)); }
   }
   
   public class _yy_bit_cast_int extends Cast<Boolean, Integer>
   {
      public _yy_bit_cast_int(MiniParser<Boolean> parser) { super(parser, v -> v ? 1 : 0); }
   }
   
   public class _yy_bit_cast_long extends Cast<Boolean, Long>
   {
      public _yy_bit_cast_long(MiniParser<Boolean> parser) { super(parser, v -> v ? 1L : 0L); }
   }
   
   public class _yy_bits_cast_byte extends Cast<BitSet, Byte>
   {
      /**
       * bitsValue needs the width that was read to weigh big-order bits, which is why this takes a
       * _yy_bits. Four bits read as 0, 0, 1, 1 give 3 with big order and 12 with little.
       */
      public _yy_bits_cast_byte(_yy_bits parser) { super(parser, v -> (byte) bitsValue(v, parser.length)); }
   }
   
   public class _yy_bits_cast_short extends Cast<BitSet, Short>
   {
      public _yy_bits_cast_short(_yy_bits parser) { super(parser, v -> (short) bitsValue(v, parser.length)); }
   }
   
   public class _yy_bits_cast_int extends Cast<BitSet, Integer>
   {
      public _yy_bits_cast_int(_yy_bits parser) { super(parser, v -> (int) bitsValue(v, parser.length)); }
   }
   
   public class _yy_bits_cast_long extends Cast<BitSet, Long>
   {
      public _yy_bits_cast_long(_yy_bits parser) { super(parser, v -> bitsValue(v, parser.length)); }
   }
   
   public class _yy_byte_cast_short extends Cast<Byte, Short>
   {
      /**
       * The byte is widened as unsigned, so -1 becomes 255.
       */
      public _yy_byte_cast_short(MiniParser<Byte> parser) { super(parser, v -> (short) Byte.toUnsignedInt(v)); }
   }
   
   public class _yy_byte_cast_int extends Cast<Byte, Integer>
   {
      public _yy_byte_cast_int(MiniParser<Byte> parser) { super(parser, Byte::toUnsignedInt); }
   }
   
   public class _yy_byte_cast_long extends Cast<Byte, Long>
   {
      public _yy_byte_cast_long(MiniParser<Byte> parser) { super(parser, Byte::toUnsignedLong); }
   }
   
   public class _yy_bytes_cast_short extends Cast<byte[], Short>
   {
      /**
       * The bytes are joined in byte order and then narrowed: 0x01 0x02 gives 258 big and 513
       * little.
       */
      public _yy_bytes_cast_short(MiniParser<byte[]> parser) { super(parser, v -> (short) join(v)); }
   }
   
   public class _yy_bytes_cast_int extends Cast<byte[], Integer>
   {
      public _yy_bytes_cast_int(MiniParser<byte[]> parser) { super(parser, v -> (int) join(v)); }
   }
   
   public class _yy_bytes_cast_long extends Cast<byte[], Long>
   {
      public _yy_bytes_cast_long(MiniParser<byte[]> parser) { super(parser, v -> join(v)); }
   }
   
   public class _yy_short_cast_int extends Cast<Short, Integer>
   {
      public _yy_short_cast_int(MiniParser<Short> parser) { super(parser, Short::toUnsignedInt); }
   }
   
   public class _yy_short_cast_long extends Cast<Short, Long>
   {
      public _yy_short_cast_long(MiniParser<Short> parser) { super(parser, Short::toUnsignedLong); }
   }
   
   public class _yy_int_cast_long extends Cast<Integer, Long>
   {
      /**
       * The int is widened as unsigned, so -2 becomes 4294967294.
       */
      public _yy_int_cast_long(MiniParser<Integer> parser) { super(parser, Integer::toUnsignedLong); }
   }
   
   public class _yy_float_cast_double extends Cast<Float, Double>
   {
      public _yy_float_cast_double(MiniParser<Float> parser) { super(parser, Float::doubleValue); }
   }
   
   public class _yy_chars_cast_string extends Cast<char[], String>
   {
      /**
       * The string holds the chars read, one per two-byte unit.
       */
      public _yy_chars_cast_string(MiniParser<char[]> parser) { super(parser, String::new); }
   }
   
   public class _yy_chars_cast_stringbuilder extends Cast<char[], StringBuilder>
   {
      public _yy_chars_cast_stringbuilder(MiniParser<char[]> parser) { super(parser, v -> new StringBuilder().append(v)); }
   }
   
   public class _yy_chars_cast_stringbuffer extends Cast<char[], StringBuffer>
   {
      public _yy_chars_cast_stringbuffer(MiniParser<char[]> parser) { super(parser, v -> new StringBuffer().append(v)); }
   }
}
