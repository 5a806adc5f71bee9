package com.renrevia.prep.xml;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A transformer implementation for XML documents.
 * 
 */
public class XMLConverter extends Converter implements ILogConstants, IContentLogConstants
{
        /**
         * The string is built only at class load and is not stored anywhere.
         */
        static
        {
                String rcsid = new String("$Id: XMLConverter.java 42649 2012-06-18 16:26:55Z builder@build.example $");
        }

	/**
	 * Compiled transformers are cached by document type and filled lazily by getTransformer.
	 */
	protected HashMap transformerMap;
        protected HashMap templateMap;

	/**
	 * Constructs an instance with empty transformer and template maps.
	 */
	public XMLConverter()
	{
		super();
		transformerMap = new HashMap();
		templateMap = new HashMap();
	}

	/**
	 * Each config key is decoded as a document type and its value taken as the XSL file name under
	 * resourceLocation; a later duplicate type overwrites an earlier one.
	 */
	protected void config(final Map config) throws IOException
	{
		String key, value;
		DocumentType type = null;
		Iterator itEntries = config.keySet().iterator();
		while (itEntries.hasNext())
		{
			key = (String) itEntries.next();
			value = (String) config.get(key);
			type = DocumentType.decode(key);
			templateMap.put(type, value);
		}

	}

	/**
	 * Get the transformer corresponding to the specified document type.
	 * 
	 * @param type
	 *        the document type.
	 * @return the transformer instance.
	 * @see DocumentType
	 */
	protected synchronized javax.xml.transform.Transformer getTransformer(DocumentType type) throws ConverterException
	{
		Transformer transformer = null;
		File templateFile = null;
		// Access is synchronized because the cache is a plain HashMap and a Transformer is reused
		// across calls.
		transformer = (Transformer) transformerMap.get(type);
                String templateName;
		if (transformer == null)
		{
                        templateName = (String) templateMap.get(type);
			// With no template configured for the type, the name is "null" and the existence check
			// below throws.
			templateFile = new File(resourceLocation + "/" + templateName);
                
			if (!templateFile.exists() || !templateFile.canRead())
                     throw new ResourceLocationException("Invalid resource: " + templateFile);

			try
			{
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Templates templates = tFactory.newTemplates(new StreamSource(templateFile));
				transformer = templates.newTransformer();
			}
			catch (Exception ex)
			{
				throw new ConverterException(ex);
			}
			// Only successfully compiled transformers are cached; a failure is retried on the next
			// call.
			transformerMap.put(type, transformer);
		}
		return transformer;
	}

        /**
           This method reads up to a maximum of 10 lines from the XML content in order to look for the following pattern:
           <!DOCTYPE XXXX>
           The XXXX string is expected to indicate a type of the document (example, web page or procedure) and we
           will use this XXXX as a user-specified string in order to configure the XSL transform in a flexible manner.
           @return A string containing the XXXX piece of the document type declaration, or a blank string if no DOCTYPE is found in the first 10 lines.
        */
        private String getDocumentTypeParam(Reader r) {
           BufferedReader br = new BufferedReader(r);
           StringBuffer xmlSnippet = new StringBuffer();
           String xmlLine = null;
           String docType = "";
           int MAX_LINE_COUNT = 10;
           int lineCount = 0;
           int index;
           try {
             // The condition reads a line before checking the count, so an eleventh line is read
             // and discarded.
             while( ((xmlLine = br.readLine()) != null)  && lineCount < MAX_LINE_COUNT) {
                lineCount++;
                // Lines are joined without separators, so a DOCTYPE split across lines still
                // matches, though its parts are run together.
                xmlSnippet.append(xmlLine);
             }
             if (xmlSnippet.length() > 0) {
               String xmlString = xmlSnippet.toString();
               index = xmlString.indexOf("<!DOCTYPE");
               if (index > -1) {
                 // Skips "<!DOCTYPE " and trims; for "<!DOCTYPE faq SYSTEM \"x.dtd\">" the cuts at
                 // '>' and the first space leave "faq".
                 docType = xmlString.substring(index+"<!DOCTYPE ".length()).trim();
                 index = docType.indexOf(">");
                 if (index > -1) {
                   docType = docType.substring(0,index).trim();
                   index = docType.indexOf(" ");
                   if (index > -1) {
                     docType = docType.substring(0,index).trim();
                   }
                 } else {
                   // A DOCTYPE with no closing '>' in the first ten lines gives a blank result.
                   docType = "";
                 }
                 Execution.context().log().event(LOG_EVENT,"DEBUG_MESSAGE", "XML Document sub-type detected: "+docType);
               }
             }
           } catch (Exception ex) {
              // Read errors give a blank sub-type instead of failing the conversion.
              docType = "";
           }
           return docType;
        }

	/**
	 * Process the data into an intermediary XML document.
	 * 
	 * @param d
	 *        the document to be processed.
	 * @param infile
	 *        the document contents to be processed.
	 * @return a non-null File instance for the next processing in the chain.
	 * @throws ConverterException
	 *         in case of error.
	 */
	public File chain(final Document d, final File infile, final DocumentType type) throws ConverterException
	{
		File result = null;
                String docTypeParam = null;
		Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { this.name, infile });
                FileInputStream fis = null;
                InputStreamReader reader = null;
		try
		{
                      fis = new FileInputStream(infile);
                      reader = new InputStreamReader(fis, "UTF-8");
                      // Detection consumes the reader, so the file is reopened before the full
                      // transform.
                      docTypeParam = getDocumentTypeParam(reader);
                      reader.close();
                      fis.close();
                      // The old reader and stream are closed just above, so the finally block only
                      // closes the second pair.
                      fis = new FileInputStream(infile);
                      reader = new InputStreamReader(fis, "UTF-8");
                      result = this.process(d, reader, infile, d.getDocType(), docTypeParam);
		}
		catch (IOException e)
		{
			throw new ConverterException(e);
		}
		finally
                {
			if (fis != null)
                        {
			    try
			    {
				fis.close();
			    }
			    catch (IOException io)
			    { /* ignore */
			    }
			}
			if (reader != null)
                        {
			    try
			    {
				reader.close();
			    }
			    catch (IOException io)
			    { /* ignore */
			    }
			}

		}
		return result;
	}

	/**
	 * Process an XML document.
	 * 
	 * @param d
	 *        the document to be processed.
	 * @return a non-null File instance for the next processing in the chain.
	 * @throws ConverterException
	 *         in case of error.
	 */
	public File convert(final Document d, final InputStream raw) throws ConverterException
	{
		File result = null;
                String docTypeParam = null;
                DocumentType type = d.getDocType();
                File infile = this.getTempInputFile(d, DocumentType.XML);
		if (infile.exists())
			infile.delete();
		Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { this.name, infile });
		Reader r = null;
		try
		{
			r = d.getRawContentReader();
                        // The sub-type scan consumes the reader, so it is closed and a second
                        // reader is fetched for the transform.
                        docTypeParam = getDocumentTypeParam(r);
                        try { r.close(); } catch (IOException ex) { }
                        r = d.getRawContentReader();
			result = this.process(d, r, infile, type, docTypeParam);
		}
		catch (ContentStoreException ex)
		{
		    throw new ConverterException("XML_PREP_DATA_IO_ERROR", new Object[] { this.name, d.getUUID(), ex });
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return result;
	}
        
        /**
	 * Process an XML document.
	 * 
	 * @param d
	 *        the document to be processed.
	 * @return a non-null File instance for the next processing in the chain.
	 * @throws ConverterException
	 *         in case of error.
	 */
	public File convert(final Document d) throws ConverterException
	{
		File result = null;
                String docTypeParam = null;
                DocumentType type = d.getDocType();
                File infile = this.getTempInputFile(d, DocumentType.XML);
		if (infile.exists())
			infile.delete();
		Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { this.name, infile });
		Reader r = null;
		try
		{
			r = d.getRawContentReader();
                        // A null reader gets a clear error here instead of failing inside the
                        // sub-type scan.
                        if (r == null)
                                throw new ConverterException("DOC_DATA_DOES_NOT_EXIST");
                        docTypeParam = getDocumentTypeParam(r);
                        try { r.close(); } catch (IOException ex) { }
                        r = d.getRawContentReader();
			result = this.process(d, r, infile, type, docTypeParam);
		}
		catch (ContentStoreException ex)
		{
			throw new ConverterException("XML_PREP_DATA_IO_ERROR", new Object[] { this.name, d.getUUID(), ex });
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return result;
	}
        
	/**
	 * Process an XML document.
	 * 
	 * @param d
	 *        the document to be processed.
	 * @return a non-null File instance for the next processing in the chain.
	 * @throws ConverterException
	 *         in case of error.
	 */
	protected File process(final Document d, final java.io.Reader r, final File infile, final DocumentType type, String docTypeParam) throws ConverterException
	{
		File outfile = this.getTempOutputFile(d, DocumentType.DTDXML);
		// The transform writes to outfile; infile is not read here.
		this.transform(type, docTypeParam, r, outfile);
		return outfile;
	}

	/**
	 * Apply the XSL transform configured for the document type to the source XML document.
	 * 
	 * @param type
	 *        the document type selecting the XSL.
	 * @param docTypeParam
	 *        value passed to the transform as the "document-type" parameter.
	 * @param r
	 *        the source XML.
	 * @param target
	 *        the file the result is written to, without the XML declaration.
	 * @return true on success.
	 */
	public synchronized boolean transform(final DocumentType type, String docTypeParam, final java.io.Reader r, final File target) throws ConverterException
	{
		// Synchronized because the cached Transformer is shared and its document-type parameter is
		// set per call.
		BufferedWriter bw = null;
		try
		{
                     // Output is buffered in memory so the leading XML declaration can be cut off
                     // before writing.
                     StringWriter sw = new StringWriter();
                     bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF-8"));
                     Transformer transformer = getTransformer(type);
                     transformer.setParameter("document-type", docTypeParam);
                     transformer.transform(new SAXSource(newSourceReader(), new InputSource(r)), new StreamResult(sw));
                     String xml = sw.toString();
                     // Removes everything up to the first "?>", which drops the XML declaration,
                     // as the result is written as a fragment.
                     int index = xml.indexOf("?>");
                     if (index > -1)
                       xml = xml.substring(index+2);
                     bw.write(xml);
		     // Closed here so write errors surface as ConverterException; the second close in
		     // finally then has no effect.
		     bw.close();
                     return true;
		}
		catch (Exception ex)
		{
			throw new ConverterException(ex);
		}
		finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				}
				catch (IOException io)
				{ /* ignore */
				}
			}
		}
	}

	private static XMLReader newSourceReader() throws Exception
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// External entities and external DTDs are not loaded, so parsing fetches no outside files
		// or URLs.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return spf.newSAXParser().getXMLReader();
	}

}
