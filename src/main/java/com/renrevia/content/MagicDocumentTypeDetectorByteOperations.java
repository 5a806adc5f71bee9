package com.renrevia.content;

/**
 * Byte helpers of the magic checks: numbers as big-endian byte arrays, and region comparison.
 */
final class MagicDocumentTypeDetectorByteOperations
{
   /**
    * Holds only static helpers.
    */
   private MagicDocumentTypeDetectorByteOperations()
   {
   }

   /**
    * Returns the low <code>size</code> bytes of value, most significant first (big-endian), e.g.
    * 0x25504446 with size 4 gives "%PDF".
    */
   static byte[] toByteArray(long value, int size)
   {
      byte[] rc = new byte[size];
      // Filled from the last index backward, so the lowest byte lands at the end. Bytes above size
      // are dropped (0x1234 with size 1 gives {0x34}). A size over 8 gives leading zero bytes,
      // because the shift is unsigned.
      for(int i = size - 1; i >= 0; i--)
      {
         rc[i] = (byte) (value & 0xff);
         value >>>= 8;
      }
      return rc;
   }

   /**
    * True when <code>length</code> bytes of a from aStart equal those of b from bStart. A region
    * that runs past the end of either array (or a null array) never matches.
    */
   static boolean matches(byte[] a, int aStart, byte[] b, int bStart, int length)
   {
      if((a == null) || (b == null) || (aStart < 0) || (bStart < 0))
         return false;
      if((aStart + length > a.length) || (bStart + length > b.length))
         return false;
      for(int i = 0; i < length; i++)
      {
         if(a[aStart + i] != b[bStart + i])
            return false;
      }
      return true;
   }

   /**
    * Parses a hex string ("25 50 44 46", "0x25504446" or "25504446") into bytes.
    */
   static byte[] fromHexString(String hex)
   {
      String s = hex.trim();
      if(s.startsWith("0x") || s.startsWith("0X"))
         s = s.substring(2);
      // Whitespace is removed after the prefix check, so "0x25 50 44 46" also parses.
      s = s.replaceAll("\\s+", "");
      if((s.length() % 2) != 0)
         throw new IllegalArgumentException("odd number of hex digits: " + hex);
      byte[] rc = new byte[s.length() / 2];
      for(int i = 0; i < rc.length; i++)
      {
         // "ff" becomes -1 through the byte cast. A non-hex digit throws NumberFormatException.
         rc[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      }
      return rc;
   }
}
