/*
 * Guesses a language and an IANA character set from bytes with LCSDetectionReader and returns both
 * in a Locale whose variant holds the encoding. The file, XML-node and raw-text entry points each
 * reduce their input to a byte stream and end in the five-argument detectStreamLocale, which reads
 * at most the given number of bytes. max-bytes from the config sets the default byte limit. The
 * node and raw-text paths copy a nonzero limit into maxCutOffCharacters, a field shared by every
 * call on the instance, and cut their text by characters before encoding it. Both of those paths
 * then log the input and the result.
 */
package com.renrevia.util.i18n;

import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.util.xml.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.i18n.lcsd.LCSDResultSet;
import oracle.i18n.lcsd.LCSDetectionReader;

/** A LocaleDetector implementation that uses the Oracle NLS
 *  language and character set detection library.
 */
public class NLSLocaleDetector implements LocaleDetector
{
  private static final String MAX_BYTES = "max-bytes";
  private static final String PARAMS = "params";
  private static final int DEFAULT_CUTOFF = 8192;
  /**
   * Remains 8192 only while max-bytes is 0. Otherwise the node and raw-text paths overwrite it
   * with max-bytes on their first call.
   */
  private int maxCutOffCharacters = DEFAULT_CUTOFF;
  
  private int _maxBytes;

  /**
   * config must map params to a map whose max-bytes entry is a decimal string. A missing params
   * map or a non-numeric value throws at construction.
   */
  public NLSLocaleDetector(Map config)
  {
    Map paramMap = (Map)config.get(PARAMS);
    _maxBytes = Integer.parseInt((String)paramMap.get(MAX_BYTES));
  }

  /* (non-Javadoc)
   * @see com.renrevia.util.i18n.LocaleDetector#detectFileLocale(java.io.File, com.renrevia.content.DocumentType, java.lang.String, java.lang.String)
   */
  @Override
  public Locale detectFileLocale(File file, DocumentType doctype, String lang, String charset) throws I18NException
  {
    InputStream is = null;
    try
    {
      is = new BufferedInputStream(new FileInputStream(file));
      // Reads no more than the file holds. For example, a 100-byte file with max-bytes 4096 gives
      // a limit of 100.
      return detectStreamLocale(is, doctype, lang, charset, Math.min(_maxBytes, (int)file.length()));
    }
    catch (FileNotFoundException e)
    {
      throw new I18NException(e);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          // Because this throw comes from finally, a close failure replaces the locale or
          // exception produced by the try block.
          throw new I18NException(e);
        }
      }
    }
  }


  /* (non-Javadoc)
   * @see com.renrevia.util.i18n.LocaleDetector#detectIQXMLNodeLocale(com.renrevia.util.xml.Node, java.lang.String)
   */
  @Override
  public Locale detectIQXMLNodeLocale(Node documentNode, String charset) throws I18NException
  {
    Locale locale = null;
    try
    {
      byte[] bytes = new byte[_maxBytes];
      InputStream is = null;
      StringBuffer rawText = new StringBuffer();
      String limitedRawText = "";

      // From here on, the character cutoff equals the byte limit, so character and byte counts
      // share one number.
      if(_maxBytes != 0)
      {
        maxCutOffCharacters = _maxBytes;
      }
      List children = documentNode.getChildren();
      if(children != null)
      {
        for(int i=0; i<children.size(); i++)
        {
          Node childNode = (Node) children.get(i);
          String childNodeName = childNode.getName();
          // Children named facet, grant, meta or super are skipped. A child that crosses the
          // cutoff is appended whole. For example, with a cutoff of 100 and children of 60 and 70
          // characters, the text reaches 130 characters before the loop stops.
          if( !childNodeName.equals("facet") && 
              !childNodeName.equals("grant") &&
              !childNodeName.equals("meta") && 
              !childNodeName.equals("super"))
          {
            rawText.append(childNode.getRawTextBuffer());
            if(rawText.length() >= maxCutOffCharacters)
            {
              break;
            }
          }
        }
        limitedRawText = rawText.toString();
        // An unsupported charset name raises UnsupportedEncodingException, which is an IOException
        // and surfaces as I18NException.
        bytes = limitedRawText.getBytes(charset);
        is = new ByteArrayInputStream(bytes);
        locale = detectStreamLocale(is, null, null, charset);
        // Logging and detection happen only when the node has a child list. Otherwise the method
        // returns null.
        NLSDetectionEvents.logNlsLanguageDetection(documentNode.getRawText(), _maxBytes, maxCutOffCharacters, limitedRawText, locale.getLanguage());
      }
      return locale;
    }
    catch (IOException e)
    {
      throw new I18NException(e);
    }
  }
  
  @Override
  public Locale detectRawTextLocale(String rawText, String charset) throws I18NException
  {
    Locale locale = null;
    String limitedRawText = "";
    try
    {
      if(_maxBytes != 0)
      {
        maxCutOffCharacters = _maxBytes;
      }
      // For null or empty rawText this array is never replaced, and the detector reads _maxBytes
      // zero-valued bytes while the log records an empty limited text.
      byte[] bytes = new byte[_maxBytes];
      if(rawText != null && !rawText.equals(""))
      {
        // The cut is by characters. A multi-byte charset can encode the result to more bytes than
        // the cutoff, and the reader still stops at _maxBytes.
        if(rawText.length() >= maxCutOffCharacters)
        {
          limitedRawText = rawText.substring(0, maxCutOffCharacters);
        }
        else
        {
          limitedRawText = rawText;
        }
        bytes = limitedRawText.getBytes(charset);
      }
      InputStream is = new ByteArrayInputStream(bytes);
      locale = detectStreamLocale(is, null, null, charset);
      NLSDetectionEvents.logNlsLanguageDetection(rawText, _maxBytes, maxCutOffCharacters, limitedRawText, locale.getLanguage());
      return locale;
      
    }
    catch(IOException e)
    {
      throw new I18NException(e);
    }
    
  }

  /* (non-Javadoc)
   * @see com.renrevia.util.i18n.LocaleDetector#detectStreamLocale(java.io.InputStream, com.renrevia.content.DocumentType, java.lang.String, java.lang.String)
   */
  @Override
  public Locale detectStreamLocale(InputStream is, DocumentType doctype, String lang, String charset) throws I18NException
  {
    return detectStreamLocale(is, doctype, lang, charset, _maxBytes);
  }

  /**
   * Detects language and encoding from at most numBytes bytes of the stream.
   */
  public Locale detectStreamLocale(InputStream is, DocumentType doctype, String lang, String charset, int numBytes) throws I18NException
  {
    LCSDetectionReader lcsd = null;
    try
    {
      lcsd = new LCSDetectionReader(is, numBytes);
      LCSDResultSet results = lcsd.getResult();
      String encoding = results.getIANACharacterSet();
      String language = results.getORALanguage();
      // A null from either detection call counts as failure rather than yielding a partial Locale.
      if (language == null || encoding == null)
        throw new I18NException("NLS auto language/encoding detection failed");
      if(Execution.context().log().severity() >= 4)
      {
        Execution.context().log().event(4, "NLS LangCharSetIdentifier found: ", encoding, language);
      }
      // Locale lowercases the language name and keeps the encoding as the variant, so callers read
      // the charset through getVariant().
      Locale locale = new Locale(language,"",encoding);
      return locale;
    }
    catch (IOException e)
    {
      // The underlying IOException is not attached to the thrown exception.
      throw new I18NException("NLS auto language/encoding detection failed");
    }
  }

  /**
   * Prints the character-set names in three naming schemes and the language in two naming schemes
   * for the first 8192 bytes of the file named by the first argument.
   */
  public static void main(String[] args) throws Exception{
    InputStream fis = null;
    try{
      fis = new java.io.FileInputStream(args[0]);
      if(fis!=null){
        int numBytes = DEFAULT_CUTOFF;
        LCSDetectionReader lcsd = new LCSDetectionReader(fis, numBytes);
        LCSDResultSet resSet = lcsd.getResult();
        String oraCharset = resSet.getORACharacterSet();
        String javaCharset = resSet.getJavaCharacterSet();
        String ianaCharset = resSet.getIANACharacterSet();
        String isoLanguage = resSet.getISOLanguage();
        String oraLanguage = resSet.getORALanguage();
        System.out.println("file has encoding: ORA  Enc = "+oraCharset);
        System.out.println("file has encoding: JAVA Enc = "+javaCharset);
        System.out.println("file has encoding: IANA Enc = "+ianaCharset);
        System.out.println("file has language: ORA  Lg = "+oraLanguage);
        System.out.println("file has language: ISO  Lg = "+isoLanguage);
     }
    }
    finally{
      if(fis!=null){
        fis.close();
      }
    }

  }
}
