package com.renrevia.prep.html;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.html.directives.AnchorDirective;
import com.renrevia.prep.html.directives.HideDirective;
import com.renrevia.prep.html.directives.KeepDirective;
import com.renrevia.prep.html.directives.LinkDirective;
import com.renrevia.prep.html.directives.MetaDirective;
import com.renrevia.prep.html.directives.PunctDirective;
import com.renrevia.prep.html.directives.SectionDirective;
import com.renrevia.prep.html.directives.StartsectionDirective;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyberneko.html.parsers.DOMParser;
import org.xml.sax.InputSource;

/**
 * Converts HTML documents into IQXML. The page is parsed into a DOM (NekoHTML, element names in
 * upper case) and walked by a RuleProcessor whose rules map elements to directives: headings start
 * sections with titles, the page title becomes the document title, links and anchors are kept,
 * scripts and styles are hidden; any other element is treated as text that ends a paragraph.
 * <p>
 * Config (all optional; without "rules" the default rules above apply):
 * <ul>
 * <li><code>rules</code>: list of maps with <code>tag</code>, <code>directive</code> (keep, hide,
 * section, startsection, anchor, link, meta, punct), optional <code>attribute</code> (an
 * attribute that must be present), <code>attributes</code> (map of attribute values that must
 * match, lower case), <code>iqxmlAttribute</code>, <code>level</code> (section level 1-6) and
 * <code>title</code> (startsection produces a title).</li>
 * <li><code>hide</code>: list of tags skipped with their content.</li>
 * <li><code>doctitle</code>: map with <code>tag</code> and <code>attributes</code> of the element
 * holding the document title.</li>
 * <li><code>keepEntities</code>: map of entity names to the text written for them.</li>
 * </ul>
 * </p>
 */
public class HTMLConverter extends Converter
{
  static
  {
    // The created String is discarded; the block has no other effect.
    new String("$Id: HTMLConverter.java $");
  }

  /**
   * Upper case, like the element names that parse asks the parser for.
   */
  private static final String[] DEFAULT_HIDDEN = { "SCRIPT", "STYLE", "NOSCRIPT", "APPLET", "OBJECT", "TEMPLATE" };

  protected RuleProcessor ruleProcessor = new RuleProcessor();
  protected IQXMLBuilder iqxmlBuilder = new IQXMLBuilder();
  /**
   * Until config runs, ensureConfigured adds the default rules on first use.
   */
  private boolean configured = false;

  public HTMLConverter()
  {
    super();
  }

  /**
   * Sets up the rules from the configuration.
   */
  protected void config(Map config) throws Exception
  {
    super.config(config);
    // Locks on this, as process and convert do, so no conversion sees half-built rules.
    synchronized (this)
    {
      // Fresh objects, so calling config again starts from no rules rather than adding to the old
      // ones.
      ruleProcessor = new RuleProcessor();
      iqxmlBuilder = new IQXMLBuilder();
      List hide = (List) config.get("hide");
      List rules = (List) config.get("rules");
      if (hide != null)
      {
        for (Iterator it = hide.iterator(); it.hasNext();)
          ruleProcessor.addHiddenTag((String) it.next());
      }
      if (rules != null)
      {
        for (Iterator it = rules.iterator(); it.hasNext();)
          addRule((Map) it.next());
      }
      else
      {
        // Defaults apply only without "rules". A "hide" list replaces the default hidden tags.
        addDefaultRules(ruleProcessor, hide == null);
      }
      Map doctitle = (Map) config.get("doctitle");
      if (doctitle != null)
        ruleProcessor.setDoctitle(toHTMLNode(doctitle));
      Map keepEntities = (Map) config.get("keepEntities");
      // A configured map replaces all defaults; lt, gt, amp, quot and apos must be listed to keep
      // them.
      if (keepEntities == null)
        addDefaultKeepEntities(iqxmlBuilder);
      else
      {
        for (Iterator it = keepEntities.entrySet().iterator(); it.hasNext();)
        {
          Map.Entry e = (Map.Entry) it.next();
          iqxmlBuilder.addKeepEntity((String) e.getKey(), (String) e.getValue());
        }
      }
      // Set only after the whole setup succeeded. A failed config leaves it false, and first use
      // then adds the defaults.
      configured = true;
    }
  }

  private static HTMLNode toHTMLNode(Map m)
  {
    String tag = (String) m.get("tag");
    if (tag == null)
      throw new IllegalArgumentException("HTML rule without tag: " + m);
    // lower case: KeepDirective finds the IQXML element by the rule's tag name
    HTMLNode node = new HTMLNode(tag.toLowerCase(), (String) m.get("attribute"));
    Map attrs = (Map) m.get("attributes");
    if (attrs != null)
    {
      for (Iterator it = attrs.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry e = (Map.Entry) it.next();
        // Attribute names and values are lower-cased, as the parser lower-cases attribute names.
        node.addAttribute(((String) e.getKey()).toLowerCase(), ((String) e.getValue()).toLowerCase());
      }
    }
    return node;
  }

  private void addRule(Map m)
  {
    HTMLNode node = toHTMLNode(m);
    Object d = m.get("directive");
    Directive directive;
    // A directive object in the map is used as is; level and title are then ignored.
    if (d instanceof Directive)
      directive = (Directive) d;
    else
      directive = createDirective((String) d, intValue(m.get("level")), booleanValue(m.get("title")));
    ruleProcessor.addRule(node, directive, (String) m.get("iqxmlAttribute"));
  }

  private static int intValue(Object o)
  {
    if (o == null)
      return 0;
    if (o instanceof Number)
      return ((Number) o).intValue();
    // Other text is parsed as a decimal; non-numeric text throws NumberFormatException.
    return Integer.parseInt(o.toString().trim());
  }

  private static boolean booleanValue(Object o)
  {
    if (o == null)
      return false;
    if (o instanceof Boolean)
      return ((Boolean) o).booleanValue();
    // Only "true", in any case, is true.
    return Boolean.valueOf(o.toString().trim()).booleanValue();
  }

  /**
   * Makes a directive by name: keep, hide, section, startsection, anchor, link, meta or punct.
   */
  public static Directive createDirective(String name, int level, boolean title)
  {
    if (name == null)
      throw new IllegalArgumentException("HTML rule without directive");
    // Case and surrounding space are ignored: " Keep " is keep.
    String n = name.trim().toLowerCase();
    if (n.equals("keep"))
      return new KeepDirective();
    if (n.equals("hide"))
      return new HideDirective();
    if (n.equals("anchor"))
      return new AnchorDirective();
    if (n.equals("link"))
      return new LinkDirective();
    if (n.equals("meta"))
      return new MetaDirective();
    if (n.equals("punct"))
      return new PunctDirective();
    if (n.equals("section"))
    {
      SectionDirective sd = new SectionDirective();
      sd.setSectionLevel(level);
      return sd;
    }
    if (n.equals("startsection"))
    {
      StartsectionDirective sd = new StartsectionDirective();
      sd.setSectionLevel(level);
      sd.enableStartsectionTitle(title);
      return sd;
    }
    // An unknown name makes the whole configuration fail.
    throw new IllegalArgumentException("unknown HTML directive: " + name);
  }

  /**
   * The default rules: headings H1-H6 start sections of their level with a title, TITLE is the
   * document title, A with href is a link and A with name an anchor, META with a name is kept as
   * meta data; scripts, styles and the like are hidden.
   */
  public static void addDefaultRules(RuleProcessor processor, boolean hideDefaults)
  {
    if (hideDefaults)
    {
      for (int i = 0; i < DEFAULT_HIDDEN.length; i++)
        processor.addHiddenTag(DEFAULT_HIDDEN[i]);
    }
    // Tags are in lower case, as toHTMLNode writes them for configured rules.
    processor.addRule(new HTMLNode("title"), new KeepDirective());
    for (int level = 1; level <= 6; level++)
    {
      StartsectionDirective sd = new StartsectionDirective();
      sd.setSectionLevel(level);
      sd.enableStartsectionTitle(true);
      processor.addRule(new HTMLNode("h" + level), sd);
    }
    processor.addRule(new HTMLNode("a", "href"), new LinkDirective());
    processor.addRule(new HTMLNode("a", "name"), new AnchorDirective());
    processor.addRule(new HTMLNode("meta", "name"), new MetaDirective());
  }

  /**
   * The XML entities are written as such; without them IQXMLBuilder writes a space for the
   * characters &lt; &gt; &amp; and quotes.
   */
  public static void addDefaultKeepEntities(IQXMLBuilder builder)
  {
    builder.addKeepEntity("lt", "&lt;");
    builder.addKeepEntity("gt", "&gt;");
    builder.addKeepEntity("amp", "&amp;");
    builder.addKeepEntity("quot", "&quot;");
    builder.addKeepEntity("apos", "&apos;");
  }

  /**
   * Synchronized, so two first uses add the defaults only once.
   */
  private synchronized void ensureConfigured()
  {
    if (!configured)
    {
      addDefaultRules(ruleProcessor, true);
      addDefaultKeepEntities(iqxmlBuilder);
      configured = true;
    }
  }

  /**
   * Converts a temp file of the chain (HTML in UTF-8).
   */
  public File chain(Document d, File infile, DocumentType type) throws ConverterException
  {
    Execution.context().log().event(4, PREP_TEMP_INPUTFILE, new Object[] { name, infile });
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(infile);
      // Chain temp files are always read as UTF-8.
      return process(d, fis, getTempOutputFile(d, returns(type)), type, "UTF-8");
    }
    catch (IOException ex)
    {
      throw new ConverterException(ex);
    }
    finally
    {
      if (fis != null)
        try
        {
          fis.close();
        }
        catch (IOException ignore)
        {
        }
    }
  }

  /**
   * Converts the raw content of an HTML document, decoded with the document's encoding.
   */
  public File convert(Document d) throws ConverterException
  {
    InputStream raw = null;
    DocumentType type = d.getDocType();
    try
    {
      raw = d.getInputStream(DataComponent.RAW);
      if (raw == null)
        throw new ConverterException(PREP_DOC_NULL_INPUTSTREAM, new Object[] { name, d.getUUID(), DataComponent.RAW });
      // Without a document encoding, the bytes are decoded as ISO-8859-1.
      String encoding = (d.getEncoding() != null) ? d.getEncoding().getCharset().name() : "ISO-8859-1";
      return process(d, raw, getTempOutputFile(d, returns(type)), type, encoding);
    }
    catch (ContentStoreException ex)
    {
      throw new ConverterException(ex);
    }
    finally
    {
      if (raw != null)
        try
        {
          raw.close();
        }
        catch (IOException ignore)
        {
        }
    }
  }

  /**
   * Parses HTML from the stream and writes its IQXML (a document element, UTF-8) to the output
   * file.
   *
   * @return the output file, or null when nothing was written
   */
  protected synchronized File process(Document d, InputStream is, File outfile, DocumentType type, String encoding)
    throws ConverterException
  {
    ensureConfigured();
    Execution.context().log().event(4, PREP_TEMP_OUTPUTFILE, new Object[] { name, outfile });
    // Removed before parsing, so a page that fails to parse leaves no old output behind.
    if (outfile.exists())
      outfile.delete();
    Writer writer = null;
    try
    {
      org.w3c.dom.Document dom = parse(is, encoding);
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8"));
      convert(dom, writer);
      // Closed inside the try so flush errors become a ConverterException. Setting it to null
      // stops the finally from closing it again.
      writer.close();
      writer = null;
    }
    catch (Exception ex)
    {
      throw new ConverterException(ex);
    }
    finally
    {
      if (writer != null)
        try
        {
          writer.close();
        }
        catch (IOException ignore)
        {
        }
      // The builder is shared, so its state is cleared after every page, including failed ones.
      iqxmlBuilder.reset();
    }
    // Empty output means no IQXML: the file is deleted and null returned.
    if (outfile.length() == 0)
    {
      outfile.delete();
      return null;
    }
    return outfile;
  }

  /**
   * Parses an HTML page into a DOM with upper case element and lower case attribute names.
   */
  public static org.w3c.dom.Document parse(InputStream is, String encoding) throws Exception
  {
    DOMParser parser = new DOMParser();
    // Element names come out upper case and attribute names lower case, whatever the page uses.
    parser.setProperty("http://cyberneko.org/html/properties/names/elems", "upper");
    parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
    // The encoding goes to both the parser default and the source; null sets neither.
    if (encoding != null)
      parser.setProperty("http://cyberneko.org/html/properties/default-encoding", encoding);
    InputSource source = new InputSource(is);
    if (encoding != null)
      source.setEncoding(encoding);
    parser.parse(source);
    return parser.getDocument();
  }

  /**
   * Writes the IQXML of a parsed page with this converter's rules.
   */
  public synchronized void convert(org.w3c.dom.Document dom, Writer writer) throws IOException
  {
    ensureConfigured();
    iqxmlBuilder.build(dom.getDocumentElement(), ruleProcessor, writer);
  }

  public RuleProcessor getRuleProcessor()
  {
    return ruleProcessor;
  }
}
