/*
 * Finds the character encoding that an HTML or XML document declares in its leading bytes, by
 * matching regular expressions against an ASCII decoding of those bytes. Each detector first
 * locates the whole declaring construct, which is either a meta http-equiv content-type tag or an
 * <?xml version ... encoding ...?> prolog. It then locates the charset or encoding attribute
 * inside that match and cuts out the value. normalizeEncoding maps that value to the name
 * CharacterEncoding knows, when CharacterEncoding recognises it. Only the HTML path retries after
 * stripping listed byte values, and that retry rewrites the caller's buffer.
 */
package com.renrevia.util.i18n;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.log.ILogConstants;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocaleDetectorUtils implements ILogConstants
{
  static { String __ident = "$Id: LocaleDetectorUtils.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $"; }

  private static final String ASCII = "US-ASCII";
  private static final String NOMATCH = "nomatch";
  private static final String WIN1252 = "windows-1252";

  private static final String PAT_HTML_EQUIV_TAG = "<[\\s]*meta[\\s]*http-equiv[\\s]*=[\\s]*[\\\"\\']?content-type[\\\"\\']?[\\s]*content[\\s]*=[\\s]*[\\\"\\']?[^\\\"\\']*[\\\"\\']?[\\s]*[/]?[\\s]*>";
  private static final String PAT_HTML_CHARSET_EQ  = "charset[\\s]*=[\\s]*[^\\\"\\'\\s]*";
  private static final String PAT_XML_VERSION_TAG  = "<[\\s]*\\?[\\s]*xml[\\s]*version[\\s]*=[\\s]*[\\\"\\']?[^\\\"\\']*[\\\"\\']?[\\s]*encoding[\\s]*=[\\s]*[\\\"\\']?[^\\\"\\']*[\\\"\\']?[\\s]*.*\\?[\\s]*>";
  private static final String PAT_XML_ENCODING_ATTR  = "encoding[\\s]*=[\\s]*[\\\"\\']?[^\\\"\\'\\s]*";

  private static final byte[] UNUSED_CHARACTERS = { (byte)0xFE, (byte)0xFF, (byte)0x00 };


  /**
   * Returns null when buf is null or when no tag or charset attribute is found. len is clamped to
   * the buffer size. For example, <meta http-equiv="Content-Type" content="text/html;
   * charset=UTF-8"> yields the attribute match charset=UTF-8, which stops at the quote, and then
   * the value after '='.
   */
  public static String detectHTMLCharsetHeader(byte[] buf, int len) throws UnsupportedEncodingException
  {
    if (buf == null)
      return null;


    // first get matching HTML <meta> element
    len = Math.min(len, buf.length);
    String str = new String(buf,0,len,ASCII);
    Pattern tag_pattern = Pattern.compile(PAT_HTML_EQUIV_TAG, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
    Matcher tag_matcher = tag_pattern.matcher(str);

    if (!tag_matcher.find())
    {
      // The retry compacts buf in place, so after a failed first match the caller's bytes up to
      // len no longer hold their original layout.
      str = replaceUnusedCharacters(buf,len);
      tag_matcher = tag_pattern.matcher(str);
      if (!tag_matcher.find())
        return null;
    }
    String tag_match = tag_matcher.group();


    // then get matching character set attribute
    Pattern charset_pattern = Pattern.compile(PAT_HTML_CHARSET_EQ, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
    Matcher charset_matcher = charset_pattern.matcher(tag_match);
    if (!charset_matcher.find())
      return null;

    String charset_match = charset_matcher.group();

    // finally extract value string
    int charset_start = charset_match.indexOf("=");
    if (charset_start < 0)
      return null;

    return normalizeEncoding(charset_match.substring(charset_start+1,charset_match.length()));
  }

  /**
   * Returns input unchanged when it is null or when CharacterEncoding.decode does not recognise
   * it.
   */
  private static String normalizeEncoding(String input)
  {
    String rc = input;

    if (input != null)
    {
      CharacterEncoding enc = CharacterEncoding.decode(input);
      if (enc != null)
        rc = enc.getName();
    }

    return rc;
  }

  /**
   * The prolog must carry version before encoding. For example, <?xml version="1.0"
   * encoding="UTF-8"?> gives the attribute match encoding="UTF-8, and the value starts after the
   * first quote. There is no retry with stripped bytes here.
   */
  public static String detectXMLCharsetHeader(byte[] buf, int len) throws UnsupportedEncodingException
  {
    if (buf == null)
      return null;


    // first get matching XML <?xml...> instruction
    len = Math.min(len, buf.length);
    String str = new String(buf,0,len,ASCII);
    Pattern elem_pattern = Pattern.compile(PAT_XML_VERSION_TAG, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
    Matcher elem_matcher = elem_pattern.matcher(str);

    if (!elem_matcher.find())
      return null;

    String elem_match = elem_matcher.group();


    // get matching encoding attribute
    Pattern attr_pattern = Pattern.compile(PAT_XML_ENCODING_ATTR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
    Matcher attr_matcher = attr_pattern.matcher(elem_match);
    if (!attr_matcher.find())
      return null;

    String attr_match = attr_matcher.group();

    // then extract value string, trimming opening quotes
    int charset_start = attr_match.indexOf("\"");
    if (charset_start < 0)
    {
      charset_start = attr_match.indexOf("'");
      if (charset_start < 0)
        return null;
    }

    return normalizeEncoding(attr_match.substring(charset_start+1));
  }

  /**
   * Makes one compacting pass per listed byte value. The first pass scans len bytes, and each
   * later pass scans only the bytes the previous pass kept. For example, with len 5 and a listed
   * value at positions 1 and 3, one pass moves positions 0, 2 and 4 down to 0..2 and leaves length
   * at 3. len must not exceed buf.length, which detectHTMLCharsetHeader ensures before calling.
   */
  public static String replaceUnusedCharacters(byte[] buf, int len) throws UnsupportedEncodingException
  {
    int length = 0;

    if (buf == null)
      return null;

    // compact the buffer in place, dropping each unused byte value in turn
    for (int i=0;i<UNUSED_CHARACTERS.length;i++)
    {
      int tmp = 0;
      if (length == 0)
      {
        tmp = len;
      }
      else
      {
        tmp = length;
        length = 0;
      }
      for (int j=0; j<tmp; j++)
      {
        if (buf[j] != UNUSED_CHARACTERS[i])
        {
          buf[length++] = buf[j];
        }
      }
    }

    // Only the kept prefix is decoded; bytes past length keep their old contents.
    return new String(buf,0,length,ASCII);
  }


}
