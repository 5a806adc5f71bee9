/*
 * Represents one magic-number test that decides whether the head of a document belongs to a
 * document type. The expected value is held as a byte pattern, as an ISO-8859-1 string with an
 * optional regex, or, once setType("zip") has been called, as an entry-name|text pair looked up
 * inside a zip archive. Constructors normalise the expected value. matches() then pulls more bytes
 * into the shared MagicDocumentTypeDetectorInputStreamArray as needed, decodes them with the
 * stream's detected encoding (ISO-8859-1 when there is none) and compares. compareTo orders longer
 * checks ahead of shorter ones.
 */
package com.renrevia.content;

import com.renrevia.util.i18n.LocaleDetectorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

class MagicDocumentTypeDetectorCheck implements Comparable
{
   static
   {
      new String(
            "$Id: MagicDocumentTypeDetectorCheck.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
   }

   private static final String DEFAULT_CHARSET = "ISO-8859-1";
   /**
    * Expected bytes for binary checks; the string constructors leave it null and keep their text
    * in valueAsString instead.
    */
   private byte[] value;
   private String valueAsString; /* same as value but part of the ascii codeset */
   /**
    * Number of bytes decoded at start for a comparison; for string checks it is the character
    * count plus one per newline left after CRLF folding, leaving room for CRLF in the document.
    */
   private int length;
   /**
    * Byte offset in the document where the comparison begins.
    */
   private int start;
   private boolean ignorecase;
   /**
    * Besides being reported by checksBinary(), a true value stops matches from trying the fallback
    * that strips ignorable text.
    */
   private boolean checksBinary;
   /**
    * Pairs of start/end delimiters, rewritten by the string constructor into a pair of regexes
    * used by createString.
    */
   private String[] ignore;
   /**
    * Used by compareTo as a tie-breaker after length.
    */
   private int docTypeIndex;
   /**
    * When non-null, matches searches the decoded head for this pattern instead of comparing a
    * prefix.
    */
   private Pattern checksRegex;
   /**
    * Number of bytes past start that a regex check tries to have buffered.
    */
   private static final int DETECTION_BUFFER_LENGTH = 4096;
   /**
    * Only the value "zip" changes how matches works; it is set through setType, not by any
    * constructor.
    */
   private String type;

   private static final String TYPE_ZIP = "zip";
   /**
    * Leading bytes the buffer must carry before the stream is opened as a zip archive.
    */
   private static byte[] BOM_ZIP = {80, 75, 3, 4};

   MagicDocumentTypeDetectorCheck(int docTypeIndex, byte[] value)
   {
      this(docTypeIndex,value,0,false);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, byte[] value, int start)
   {
      this(docTypeIndex,value,start,false);
   }
   
   /**
    * The array is stored as given, not copied, and its length sets how many bytes are compared.
    */
   MagicDocumentTypeDetectorCheck(int docTypeIndex, byte[] value, int start, boolean checksBinary)
   {
      this.docTypeIndex = docTypeIndex;
      this.value = value;
      this.start = start;
      this.length = value.length;
      this.checksBinary = checksBinary;
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, int value)
   {
      this(docTypeIndex, value, 0, false);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, int value, int size)
   {
      this(docTypeIndex, value, size, false);
   }

   /**
    * The int becomes a 4-byte pattern through MagicDocumentTypeDetectorByteOperations.toByteArray,
    * so length is fixed at 4; the long constructor below does the same with 8 bytes.
    */
   MagicDocumentTypeDetectorCheck(int docTypeIndex, int value, int start, boolean checksBinary)
   {
      this.docTypeIndex = docTypeIndex;
      this.value = MagicDocumentTypeDetectorByteOperations.toByteArray(value, 4);
      this.start = start;
      this.length = 4;
      this.checksBinary = checksBinary;
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, long value)
   {
      this(docTypeIndex, value, 0, false);
   }
   
   MagicDocumentTypeDetectorCheck(int docTypeIndex, long value, int start)
   {
      this(docTypeIndex, value, start, false);
   }
   
   MagicDocumentTypeDetectorCheck(int docTypeIndex, long value, int start, boolean checksBinary)
   {
      this.docTypeIndex = docTypeIndex;
      this.value = MagicDocumentTypeDetectorByteOperations.toByteArray(value, 8);
      this.start = start;
      this.length = 8;
      this.checksBinary = checksBinary;
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s)
   {
      this(docTypeIndex, s, 0, false, false, null, null);
   }
   
   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, boolean ignorecase)
   {
      this(docTypeIndex, s, 0, ignorecase, false, null, null);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, boolean ignorecase, boolean checksBinary)
   {
      this(docTypeIndex, s, 0, ignorecase, checksBinary, null, null);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, int start)
   {
      this(docTypeIndex, s, start, false, false, null, null);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, int start, boolean ignorecase)
   {
      this(docTypeIndex, s, start, ignorecase, false, null, null);
   }

   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, int start, boolean ignorecase, boolean checksBinary)
   {
      this(docTypeIndex, s, start, ignorecase, checksBinary, null, null);
   }
   
   MagicDocumentTypeDetectorCheck(int docTypeIndex, String s, int start, boolean ignorecase, boolean checksBinary, String[] ignore, Pattern checksRegex)
   {
      try
      {
         // Round-trips through ISO-8859-1 so each character maps to one byte; characters outside
         // that charset are replaced while encoding, so the stored text can differ from s.
         byte[] temp = s.getBytes(DEFAULT_CHARSET);
         this.valueAsString = new String(temp, DEFAULT_CHARSET);
         // Example: s = "ab\ncd" gives length 5; the newline at index 2 then adds one, so 6 bytes
         // are decoded, and a document holding "ab\r\ncd" folds to "ab\ncd" and matches.
         this.length = valueAsString.length();
         String tempNew = valueAsString.replaceAll("\r\n", "\n");
         if(!tempNew.equals(this.valueAsString))
         {
            this.valueAsString = tempNew;
         }
         int idx = -1;
         while((idx = this.valueAsString.indexOf("\n", idx + 1)) > 0)
         {
            this.length++;
         }
      }
      catch (UnsupportedEncodingException e)
      {
         // Every Java platform must support ISO-8859-1, so this path is not expected to run.
         throw new IllegalArgumentException(e.getMessage());
      }
      this.docTypeIndex = docTypeIndex;
      this.start = start;
      this.ignorecase = ignorecase;
      this.checksBinary = checksBinary;
      this.ignore = ignore;
      this.checksRegex = checksRegex;
      if(this.ignore != null)
      {
         // Walks ignore two elements at a time, so a trailing odd element is left as it is; the
         // caller's array is rewritten in place. Example: {"<!--", "-->"} becomes "<!--(?s).+?-->"
         // (one delimited block, matched lazily) and "<!--(?s).*$" (an unterminated block running
         // to the end). The delimiters are used as regex text, not quoted.
         for(int i = 0; (i + 1) < ignore.length; i += 2)
         {
            String startString = ignore[i];
            String endString = ignore[i + 1];
            if((startString != null) && (endString != null))
            {
               StringBuffer regexp = new StringBuffer();
               regexp.append(startString);
               regexp.append("(?s).+?");
               regexp.append(endString);
               ignore[i] = regexp.toString();
               regexp = new StringBuffer();
               regexp.append(startString);
               regexp.append("(?s).*$");
               ignore[i + 1] = regexp.toString();
            }
            else
            {
               // Nulling both elements makes createString skip this pair.
               ignore[i] = null;
               ignore[i + 1] = null;
            }
         }
      }
   }

   boolean checksBinary()
   {
      return checksBinary;
   }

   /**
    * Returns whether this check matches the document; a null stream gives false. Reads made here
    * grow in's buffer, and that buffer is left in place for later checks on the same stream.
    */
   boolean matches(MagicDocumentTypeDetectorInputStreamArray in)
   {
      if(in == null)
         return false;
      
      boolean rc = false;
      // The zip path ignores start, ignorecase and the regex.
      if(TYPE_ZIP.equals(type))//docx, pptx, xlsx
      {
         return isCorrectMsOffice2007Type(in, this.valueAsString);
      }
      else
      {
         // We need to pass the encoding and the array to the utility
         // functions to get a new string  for the buffer
         String file_encoding = in.getEncoding();
         if(file_encoding == null)
         {
            file_encoding = DEFAULT_CHARSET;
         }
         // Regex branch: searches the decoded head for checksRegex, retrying once on a cleaned-up
         // decoding.
         if(checksRegex != null)
         {
            String content = null;
            int buffered = in.buffered();
            // Regex checks look at up to 4096 bytes beyond start. When the stream ends before
            // that, the bytes already read are checked.
            int needed = (start + DETECTION_BUFFER_LENGTH);
            // Example: with start 0 and 2 bytes buffered, it asks for 4094 more. It gives up only
            // when that read hits end of stream and no bytes lie past start.
            if( (buffered < needed) &&  in.read(needed - buffered) == -1 && in.buffered() <= start)
               return false;
            byte[] tmp = in.array();
            buffered = in.buffered();
            // Caps at bytes actually read, so the unfilled tail of the buffer is not decoded.
            int count = in.position;
            count = Math.min(count, buffered);
            if(tmp.length < 0) return false;
            // Works on a copy, so nothing below changes in's array.
            byte[] data = new byte[tmp.length];

            System.arraycopy(tmp, 0, data, 0, tmp.length);
            content = this.createString( data, start, count, true, file_encoding);

            // A byte-pattern check compares value at start directly and never uses the regex.
            if(valueAsString == null)
            {//binary
               return MagicDocumentTypeDetectorByteOperations.matches(value, 0, data, start, length);
            }
            Pattern tag_pattern = this.checksRegex;
            Matcher tag_matcher = tag_pattern.matcher(content);
            boolean match = tag_matcher.find();
         
            if(match == false)
            {
               // If the retry decoding throws, content keeps the first decoding and the same
               // search runs again.
               try {
                  // Retry after replacing unused characters in the buffer
                  content = LocaleDetectorUtils.replaceUnusedCharacters(data, count);
               } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
               }
               tag_matcher = tag_pattern.matcher(content);
               match = tag_matcher.find();
               if(match)
               {
                  rc = true;
               }
            }
            else
            {
               rc = true;
            }
            
         }
         else
         {

            // Prefix branch: needs start+length bytes buffered and returns false if reading them
            // hits end of stream.
            int buffered = in.buffered();
            int needed = (start + this.length);
            if(buffered < needed){
               System.out.println();
               if(in.read(needed - buffered) == -1)
                  return false;
            }

            byte[] data = in.array();

            if(valueAsString == null)
            {//binary
               return MagicDocumentTypeDetectorByteOperations.matches(value, 0, data, start, length);
            }
            if(data.length < 0) return false;
            // Decodes exactly length bytes at start, untrimmed, then folds CRLF to LF so a value
            // written with "\n" also matches CRLF text.
            String temp = this.createString(data, start, length, false, file_encoding);
            if(temp != null)
            {
               String newTemp = temp.replaceAll("\r\n", "\n");
               if(!newTemp.equals(temp))
                  temp = newTemp;

               // Compares all of valueAsString with the beginning of temp, so a shorter temp never
               // matches.
               rc = temp.regionMatches(ignorecase, 0, valueAsString, 0, valueAsString.length());
               // Fallback, only for checks at offset 0 that are not binary: text that trimming
               // leaves behind can never start with a space, so a value starting with one is
               // excluded.
               if(rc == false && (start == 0) && (checksBinary == false) && (valueAsString.startsWith(" ") == false))
               {
                  int available = 0;
                  // Decodes the whole buffer, trims it (which also drops the zero bytes of any
                  // unfilled tail), strips ignore blocks and collapses whitespace runs, then
                  // compares from the start.
                  temp = this.createString(data,  0,
                                           data.length, true, ignore, file_encoding);
                  // If nothing remains, it keeps reading length more bytes per round and
                  // re-decodes the whole buffer until enough text survives or the stream ends.
                  if((available = temp.length()) == 0)
                  {
                     //while the bytes read are all to be ignored, increase the buffer
                     while(in.read(length) != -1){
                        byte[] b = in.array();
                        temp = this.createString( b, 0, b.length, true, ignore, file_encoding);
                        if(temp.length() >= this.length)
                        {//now that we found a buffer that has enough length after removing the ignorable chunks
                           rc = temp.regionMatches(ignorecase, 0,
                                                                valueAsString, 0, valueAsString.length());
                           break;
                        }
                     }
                  }
                  else if(available >= this.length)
                  {
                     rc = temp.regionMatches(ignorecase, 0,
                           valueAsString, 0, valueAsString.length());
                  }
                  else
                  {
                     // Reads the shortfall once and compares again; if that read hits end of
                     // stream, rc stays false.
                     if(in.read(this.length - available) != -1)
                     {
                        temp = this.createString( in.array(), 0,
                              in.array().length, true, ignore, file_encoding);
                        rc = temp.regionMatches(ignorecase, 0,
                              valueAsString, 0, valueAsString.length());
                     }
                  }
   
               }
            }
         }
      }

      return rc;
   } // end method;

   private static final String createString(byte[] bytes, int start,
         int length, boolean trim, String encoding)
   {
      return createString(bytes, start, length, trim, null,  encoding);
   } // end method;

   /**
    * Decodes length bytes from start with encoding, or ISO-8859-1 when it is null. Only when trim
    * is true does it also trim, apply the ignore pairs and collapse every whitespace run to one
    * space. Returns null when the encoding name is not supported.
    */
   private static final String createString(byte[] bytes, int start,
      int length, boolean trim, String[] ignore, String encoding)
   {
      String temp = null;
      String file_encoding = encoding;
      try
       {
         if(file_encoding != null)
         {
            temp = new String(bytes, start, length, file_encoding);
         }
         else
         {
            temp = new String(bytes, start, length, DEFAULT_CHARSET);
         }
         if(trim == true)
         {
            temp = temp.trim();
            if(ignore != null)
            {
               for(int i = 0; (i + 1) < ignore.length; i += 2)
               {
                  String removeText = ignore[i];
                  String removeFirst = ignore[i + 1];
                  if((removeText != null) && (removeFirst != null))
                  {
                     // Delimited blocks go first, then the first unterminated block. Example:
                     // "a<!--x-->b<!--y" becomes "ab<!--y" and then "ab".
                     temp = temp.replaceAll(removeText, "");
                     temp = temp.replaceFirst(removeFirst, "");
                  }
               }
            }
            temp = temp.replaceAll("\\s+", " ");
         }
       }
       catch (UnsupportedEncodingException e1)
       {
          e1.printStackTrace();
       }
       return temp;
   } // end method;

   /**
    * Compares fields with ==, so the array and string count as equal only when they are the same
    * objects; docTypeIndex, ignore, checksRegex and type are not compared.
    */
   public boolean equals(Object o)
   {
      MagicDocumentTypeDetectorCheck c = (MagicDocumentTypeDetectorCheck) o;
      return ((this.value == c.value)
              && (this.valueAsString == c.valueAsString)
              && (this.length == c.length)
              && (this.start == c.start)
              && (this.ignorecase == c.ignorecase)
              && (this.checksBinary == c.checksBinary));
   }

   /**
    * Orders by descending length first: with this at 8 and c at 4 it returns -4, so this sorts
    * first. Ties fall to higher docTypeIndex, then to strings in reverse natural order, then to
    * longer byte arrays.
    */
   public int compareTo(Object o)
   {
      MagicDocumentTypeDetectorCheck c = (MagicDocumentTypeDetectorCheck) o;
      if(equals(c))
      {
         return 0;
      }
      if(this.length != c.length)
      {
         return c.length - this.length;
      }

      if(this.docTypeIndex != c.docTypeIndex)
      {
         return c.docTypeIndex - this.docTypeIndex;
      }

      if((this.valueAsString != null) && (c.valueAsString != null)
           && !this.valueAsString.equals(c.valueAsString))
      {
         return c.valueAsString.compareTo(this.valueAsString);
      }

      if((this.value != null) && (c.value != null)
          && (this.value.length != c.value.length))
      {
         return c.value.length - this.value.length;
      }

      return 1;
   }

   public String toString()
   {
      String s = "value is a ";
      // A byte array prints through its default Object.toString, not as its contents.
      if(value != null)
         s += "byte array [" + this.value + "], ";
      else
         s += "string [" + this.valueAsString + "], ";
      s += "of length " + this.length + " ";
      s += "starting at " + this.start + " ";
      s += "ignorecase is " + this.ignorecase + " ";
      s += "checksBinary is " + this.checksBinary;
      return s;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   /**
    * Advances zipStream until the entry named entryName is current, so reading the stream next
    * yields that entry's data. If no entry has that name, the loop ends with an exception once
    * entries run out, which isCorrectMsOffice2007Type turns into false.
    */
   private void moveToContentTypesEntry(ZipInputStream zipStream,String entryName) throws ZipException,IOException,SecurityException,IllegalStateException
   {
      ZipEntry entry = null;
      try
      {
         while(!entryName.equals((entry = zipStream.getNextEntry()).getName())){}
      }
      catch (ZipException e)
      {
         throw e;
      }
      catch (IOException e1)
      {
         throw e1;
      }
   }
   /*
    * valueString is {Zip Entry Name}|{String Value}
    */
   public boolean isCorrectMsOffice2007Type(MagicDocumentTypeDetectorInputStreamArray in, String valueString)
   {
      boolean result = false;
      try
      {
         byte[] temp = in.array();
         int length = BOM_ZIP.length;
         if(temp.length < length) return false;
         for(int i=0;i<length;i++)
         {
            if(temp[i] != BOM_ZIP[i])
               return false;
         }
         ZipInputStream zipStream = new ZipInputStream(in.getFullInputStream());
         String[] values = this.parseZipValueString(valueString);
         moveToContentTypesEntry(zipStream,values[0]);
         String line = null;
         String file_encoding = in.getEncoding();
         if(file_encoding == null)
         {
            file_encoding = DEFAULT_CHARSET;
         }
         BufferedReader buffIn = new BufferedReader(new InputStreamReader(zipStream,file_encoding));
         while((line=buffIn.readLine()) != null)
         {
            if(line.indexOf(values[1]) > -1)
            {//Found the expected value in the entry
               return true;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Splits on '|' into at most two tokens. StringTokenizer skips empty tokens, so "|x" yields
    * {"x", null}, and a missing part stays null.
    */
   private String[] parseZipValueString(String valueString)
   {
      String[] result = new String[2];
      int i=0;
      StringTokenizer st = new StringTokenizer(valueString,"|");
      while(st.hasMoreElements() && i<2)
         result[i++] = st.nextToken();
      return result;
   }

} // end class
