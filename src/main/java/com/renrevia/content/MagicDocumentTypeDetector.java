package com.renrevia.content;

import com.renrevia.config.IncompleteConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Detects the <code>DocumentType</code> of a document from the head of its raw content ("magic"
 * numbers and strings), falling back to another detector (usually the file extension detector)
 * when no check matches.
 * <p>
 * Configuration: a <code>mapping</code> list; each entry holds a <code>documentType</code> and a
 * <code>checks</code> list. A check has either <code>string</code> (ISO-8859-1 text) or
 * <code>bytes</code> (hex), and optionally <code>start</code> (offset, default 0),
 * <code>ignorecase</code>, <code>binary</code> (the check looks at binary content),
 * <code>regex</code> (a pattern searched in the first 4096 bytes instead of a fixed string),
 * <code>type</code> ("zip": the string is "entry name|text" searched inside a zip entry) and
 * <code>ignore</code> (start/end marker pairs of text skipped before comparing, e.g. comments).
 * The optional <code>documentTypeDetector</code> is the fallback.
 * </p>
 */
public class MagicDocumentTypeDetector implements DocumentTypeDetector, IContentLogConstants, IContentConfigConstants
{
   static
   {
      new String("$Id: MagicDocumentTypeDetector.java $");
   }

   public static final String CHECKS = "checks";
   public static final String CHECK_STRING = "string";
   public static final String CHECK_BYTES = "bytes";
   public static final String CHECK_START = "start";
   public static final String CHECK_IGNORECASE = "ignorecase";
   public static final String CHECK_BINARY = "binary";
   public static final String CHECK_REGEX = "regex";
   public static final String CHECK_TYPE = "type";
   public static final String CHECK_IGNORE = "ignore";

   /** Bytes looked at for NUL characters to tell binary from text content. */
   private static final int BINARY_PROBE_LENGTH = 1024;

   /** Document types by check index. */
   private List docTypes = new ArrayList();
   /** All checks, longer first (see MagicDocumentTypeDetectorCheck.compareTo). */
   private TreeSet checks = new TreeSet();
   /** Document type of each check. */
   private Map checkTypes = new IdentityHashMap();
   /**
    * Without a fallback, content that no check matches is UNKNOWN.
    */
   private DocumentTypeDetector fallback = null;

   public MagicDocumentTypeDetector()
   {
   }

   public MagicDocumentTypeDetector(Map values) throws IncompleteConfigurationException
   {
      // The mapping list is required, and an entry missing its document type or its checks list
      // fails the whole configuration.
      List mapping = (List) values.get(MAPPING);
      if(mapping == null)
      {
         throw new IncompleteConfigurationException("NULL_VALUE", new Object[] { MAPPING });
      }
      for(Iterator it = mapping.iterator(); it.hasNext();)
      {
         Map m = (Map) it.next();
         DocumentType dt = (DocumentType) m.get(DOCUMENT_TYPE);
         List checkList = (List) m.get(CHECKS);
         if((dt == null) || (checkList == null))
         {
            throw new IncompleteConfigurationException("NULL_VALUE", new Object[] { DOCUMENT_TYPE });
         }
         for(Iterator ci = checkList.iterator(); ci.hasNext();)
         {
            Map c = (Map) ci.next();
            List ignore = (List) c.get(CHECK_IGNORE);
            String type = (String) c.get(CHECK_TYPE);
            // A bytes value wins over string and regex; byte checks default to binary and text
            // checks to text.
            if(c.get(CHECK_BYTES) != null)
            {
               addCheck(dt, MagicDocumentTypeDetectorByteOperations.fromHexString((String) c.get(CHECK_BYTES)),
                        intValue(c.get(CHECK_START)), booleanValue(c.get(CHECK_BINARY), true));
            }
            else
            {
               String regex = (String) c.get(CHECK_REGEX);
               String s = (String) c.get(CHECK_STRING);
               // A regex check without a string uses the regex text as its string; when neither is
               // given, the string is empty.
               if(s == null)
                  s = (regex != null) ? regex : "";
               addCheck(dt, s, intValue(c.get(CHECK_START)), booleanValue(c.get(CHECK_IGNORECASE), false),
                        booleanValue(c.get(CHECK_BINARY), false),
                        (ignore == null) ? null : (String[]) ignore.toArray(new String[ignore.size()]),
                        regex, type);
            }
         }
      }
      this.fallback = (DocumentTypeDetector) values.get(DOC_TYPE_DETECTOR);
   }

   private static int intValue(Object o)
   {
      // A missing start means offset 0; text that is not a number throws NumberFormatException.
      if(o == null)
         return 0;
      if(o instanceof Number)
         return ((Number) o).intValue();
      return Integer.parseInt(o.toString().trim());
   }

   private static boolean booleanValue(Object o, boolean dflt)
   {
      if(o == null)
         return dflt;
      if(o instanceof Boolean)
         return ((Boolean) o).booleanValue();
      // Any text other than "true", in any case, reads false, so "yes" is false.
      return Boolean.valueOf(o.toString().trim()).booleanValue();
   }

   private int indexOf(DocumentType dt)
   {
      // Each type gets an index on first use; the list only grows, so indices stay stable.
      int idx = docTypes.indexOf(dt);
      if(idx < 0)
      {
         docTypes.add(dt);
         idx = docTypes.size() - 1;
      }
      return idx;
   }

   /** Adds a byte check at the given offset. */
   public void addCheck(DocumentType dt, byte[] value, int start, boolean checksBinary)
   {
      MagicDocumentTypeDetectorCheck check = new MagicDocumentTypeDetectorCheck(indexOf(dt), value, start, checksBinary);
      // The TreeSet drops a check that compares equal to one already added, so the first such
      // check keeps its place.
      checkTypes.put(check, dt);
      checks.add(check);
   }

   /** Adds a text (or, with a regex, pattern) check; type "zip" looks inside a zip entry. */
   public void addCheck(DocumentType dt, String s, int start, boolean ignorecase, boolean checksBinary,
                        String[] ignore, String regex, String type)
   {
      Pattern p = null;
      if(regex != null)
      {
         // Compiling here makes an invalid regex fail while the configuration is read; ignorecase
         // applies to the regex as well.
         p = Pattern.compile(regex, ignorecase ? Pattern.CASE_INSENSITIVE : 0);
      }
      MagicDocumentTypeDetectorCheck check = new MagicDocumentTypeDetectorCheck(indexOf(dt), s, start, ignorecase,
            checksBinary, ignore, p);
      check.setType(type);
      checkTypes.put(check, dt);
      checks.add(check);
   }

   public void setFallback(DocumentTypeDetector fallback)
   {
      this.fallback = fallback;
   }

   /**
    * Detects the type from the document's raw content. A type that is already known (not
    * UNKNOWN) is kept; a document without raw content goes to the fallback detector.
    */
   public DocumentType getDocumentType(Document doc)
   {
      DocumentType rc = doc.getDocType();
      // A type that is already set is kept, and nothing is read or logged.
      if((rc != null) && (rc != DocumentType.UNKNOWN))
         return rc;
      InputStream is = null;
      // Any failure to get the raw stream counts as no content and leaves detection to the
      // fallback.
      try
      {
         is = doc.getCurrentInputStream(DataComponent.RAW);
      }
      catch(Exception ex)
      {
         is = null;
      }
      if(is != null)
      {
         try
         {
            rc = getDocumentType(is);
         }
         finally
         {
            // The stream is closed even when detection throws; a failure to close is ignored.
            try
            {
               is.close();
            }
            catch(IOException ignore)
            {
            }
         }
      }
      if((rc == null) || (rc == DocumentType.UNKNOWN))
      {
         rc = (fallback != null) ? fallback.getDocumentType(doc) : DocumentType.UNKNOWN;
      }
      // The fallback may itself return null.
      if(rc == null)
         rc = DocumentType.UNKNOWN;
      String url = (doc.getDisplayURL() != null) ? doc.getDisplayURL() : doc.getFetchURL();
      // Every detection is logged, with the display URL when there is one.
      ContentLogEvents.logSettingDocType(rc.getName(), url);
      return rc;
   }

   /**
    * Runs the checks over the head of a stream.
    * @return the type of the first matching check (longest first) or UNKNOWN
    */
   public DocumentType getDocumentType(InputStream is)
   {
      MagicDocumentTypeDetectorInputStreamArray in = new MagicDocumentTypeDetectorInputStreamArray(is);
      // Decided once per stream, before the checks run.
      boolean binaryContent = isBinary(in);
      // Each skipped type is logged once per stream, not once per check.
      Set skipped = new HashSet();
      for(Iterator it = checks.iterator(); it.hasNext();)
      {
         MagicDocumentTypeDetectorCheck check = (MagicDocumentTypeDetectorCheck) it.next();
         // Never null, because every check is put into checkTypes when it is added.
         DocumentType dt = (DocumentType) checkTypes.get(check);
         // Text checks of text types are not tried on binary content.
         if(binaryContent && !check.checksBinary() && !dt.isBinary())
         {
            if(skipped.add(dt))
               ContentLogEvents.logMagicSkipTypeBinary(dt.getName());
            continue;
         }
         // Checks run in set order, so the first match wins even if a later check would match too.
         if(check.matches(in))
            return dt;
      }
      return DocumentType.UNKNOWN;
   }

   /** Shortcut for tests and tools: the type of some bytes. */
   public DocumentType getDocumentType(byte[] data)
   {
      return getDocumentType(new ByteArrayInputStream(data));
   }

   /** True when the head holds a NUL byte, or a UTF-16 BOM was not found for it. */
   private static boolean isBinary(MagicDocumentTypeDetectorInputStreamArray in)
   {
      String enc = in.getEncoding();
      // UTF-16 text holds a NUL byte in every ASCII character, so it must not be judged binary.
      if((enc != null) && enc.startsWith("UTF-16"))
         return false;
      byte[] b = in.array();
      if(b == null)
         return false;
      // No more than position and at most 1024 bytes are probed; for example, with position 200 in
      // a 4096-byte array, 200 bytes are looked at.
      int n = Math.min(Math.min(b.length, in.position), BINARY_PROBE_LENGTH);
      for(int i = 0; i < n; i++)
      {
         if(b[i] == 0)
            return true;
      }
      return false;
   }
}
