/*
 * Turns a plain-text document into an IQXML file. convert checks that the document is TEXT and
 * opens its raw stream, reopening it when no byte-order mark is found, then hands it to process.
 * process decodes the text with the document's charset, XML-escapes it and writes it as the
 * content of a single element through the shared builder. chain only opens the given input file
 * and prepares a fresh temp output file for the document's type, returning that file.
 */
package com.renrevia.prep.text;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.html.IQXMLBuilder;
import com.renrevia.prep.html.IQXMLElements;
import com.renrevia.util.io.BOMIgnoringInputStream;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TEXTConverter extends Converter
{
	/**
	 * Utility class to build IQXML elements
	 */
	private IQXMLBuilder iqxmlBuilder;

	public TEXTConverter()
	{
		iqxmlBuilder = new IQXMLBuilder();
	}

	/**
	 * Both streams are closed in finally whatever happens; a missing input file or an output file
	 * that cannot be opened surfaces as ConverterException.
	 */
	public File chain(final Document d, final File inputfile, final DocumentType type) throws ConverterException
	{
		File outfile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		DocumentType returnType = d.getDocType();
		try
		{
			fis = new FileInputStream(inputfile);
			Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { this.name, inputfile });
			outfile = this.getTempOutputFile(d, returnType);
			if (outfile.exists())
			        outfile.delete();
			fos = new FileOutputStream(outfile);
			Execution.context().log().event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { this.name, outfile });
		}
		catch (FileNotFoundException e)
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
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException io)
				{ /* ignore */
				}
			}
		}
		return outfile;
	}

	/**
	 * Converts a plain text document into an IQXML file.
	 * Only documents of type TEXT are handled; other types return null.
	 * 
	 * @param d
	 *        the document to be converted.
	 */

	public File convert(final Document d) throws ConverterException
	{
                File outfile = null;
		BufferedOutputStream bos = null;
                InputStream raw = null;
		DocumentType returnType = d.getDocType();
		// The type check comes before any stream is opened, so a non-TEXT document touches neither
		// the content store nor the temp area.
		if (returnType != DocumentType.TEXT)
		{
		  return null;
		}

		try
		{
                   raw = d.getInputStream(DataComponent.RAW);
                   if(raw == null) {
                     // A document with no raw content fails here, before any temp file is chosen.
                     throw new ConverterException("PREP_DOC_NULL_INPUTSTREAM", new Object[] { this.name, d.getUUID(), DataComponent.RAW });
                   }
                   // The output file is named for DTDXML, while the document's own type is still
                   // what reaches process.
                   outfile = this.getTempOutputFile(d, DocumentType.DTDXML);
                   if (outfile.exists())
                     outfile.delete();
                   Execution.context().log().event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { this.name, outfile });
                   
                       // Without a BOM the stream is reopened so reading starts
                       //   from the beginning again
                   int bomLength = BOMIgnoringInputStream.getBOMLength(raw);
                   // A BOM length of zero or less counts as no BOM; when a BOM is present, the
                   // same stream goes to process, positioned wherever the BOM check left it.
                   if(bomLength <= 0) {
                     raw.close();
                     raw = d.getInputStream(DataComponent.RAW);
                     if (null == raw)
                     {
                       throw new ConverterException("PREP_DOC_NULL_INPUTSTREAM", new Object[] { this.name, d.getUUID(), DataComponent.RAW });
                     }
                   }
                   outfile = this.process(d, raw, returnType, outfile);
		}
		catch (ContentStoreException e)
		{
			throw new ConverterException(e);
		}
		catch (Exception e)
		{
		  // Every other failure, including a ConverterException thrown above, is wrapped again in
		  // a new ConverterException.
		  throw new ConverterException(e);
		}
		finally
		{
			if (raw != null)
			{
				try
				{
					raw.close();
				}
				catch (IOException io)
				{
					//ignore
				}
			}
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException io)
				{ /* ignore */
				}
			}
		}
		return outfile;
	}

	/**
	 * Location for receiving and processing the InputStream
	 * from convert to build an XML File
	 * 
	 * @param target
	 *        the file the XML is written to.
	 */
	protected File process(final Document d, final InputStream is, final DocumentType type, File target) throws ConverterException
	{
	        File result = target;
		Writer writer = null;
		// The element that wraps the whole text is looked up once per call.
		IQXMLElements.Element pElement = IQXMLElements.getElement((short) 4);
		short element_code = pElement.getCode();
		StringBuffer rtemp = new StringBuffer();
		StringBuffer resource = new StringBuffer();
		String success = "";
		BufferedReader br = null;
		String line = null;
		
		try
		{
			// readLine drops every line ending, so each line is re-appended with a single "\n":
			// input "a\r\nb" becomes "a\nb\n", and empty input gives an empty string.
			br = new BufferedReader(new InputStreamReader(is, d.getEncoding().getCharset().name()));
			while ((line = br.readLine()) != null)
			{
			  rtemp.append(line).append("\n");
			}
			byte[] bytes = rtemp.toString().getBytes("UTF-8");
			resource.append(new String(bytes, "UTF-8"));
			try{
		          // If escaping throws, success stays empty and the element is written with no
		          // text.
		          success = XMLUtil.escapeXML(resource.toString());	
		        }catch(Exception e){ //escaping errors are printed, not thrown
		          e.printStackTrace();
		        }
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), "UTF-8"));
			// The builder must be bound to the writer before startDocument; the escaped text goes
			// straight to that same writer between the element's start and end, so it lands inside
			// the element.
			iqxmlBuilder.build(writer);
			
			iqxmlBuilder.startDocument();
			iqxmlBuilder.startElement(element_code);
			writer.write(success);
			iqxmlBuilder.endElement(element_code);
			iqxmlBuilder.endDocument();
			
		}
		catch (IOException e)
		{
			throw new ConverterException(e);
		}
		finally
		{
			try
			{
				if(writer != null)
					writer.close();
				if(br != null)
					br.close();
				
			}
			catch (IOException ex)
			{
				throw new ConverterException(ex);
			}
			// The builder is an instance field reused by every call, so it is reset here even when
			// writing failed.
			iqxmlBuilder.reset();
		}
		return result;
	}
}
