package com.renrevia.prep.pdf.pdfbox;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.pdf.AbstractConverter;
import com.renrevia.util.i18n.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Converts PDF to DTD XML with PDFBox, falling back to a configured secondary converter of a
 * different class when translation fails.
 */
public class PDFBoxConverter extends AbstractConverter {

	/**
	 * Defaults apply until config supplies values.
	 */
	private boolean titleInFirstPage = true;

	private int maxSentences = 5;

	private int maxTitleLength = 100;

	/*
	 * (non-Javadoc)
	 * @see com.renrevia.prep.Converter#chain(com.renrevia.content.Document, java.io.File,
	 * com.renrevia.content.DocumentType)
	 */
	@Override
	public File chain(Document d, File infile, DocumentType type) throws ConverterException {
		// Reads an input file already on disk, unlike convert, which first copies the raw
		// component to a temp file.
		returnType = DocumentType.DTDXML;

		File outfile = getTempOutputFile(d, returnType);
		Language lang = d.getLanguage();
		Execution.context().log()
				.event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { name, outfile });
		// remove any leftover output file
		if (outfile.exists())
			outfile.delete();

		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {

			inStream = new FileInputStream(infile.getCanonicalPath());
			outStream = new FileOutputStream(outfile.getCanonicalPath());

			translate(d, inStream, outStream, null, null, "PDF", lang);
		} catch (Exception e) {
			Converter secondaryConverter = getSecondaryConverter();
			if (secondaryConverter != null) {
				if (!secondaryConverter.getClass().equals(this.getClass())) {
					// PDF failed to be convert, hence returing the file from secondary
					String errText = "PDFBox failed! Will use Stellent as secondary converter";
					Execution.context()
							.log()
							.event(LOG_FATAL, "PDFBox_FAILED_USING_STELLENT",
									new Object[] { errText });
					// As in convert, the reported type follows the secondary converter when it
					// produced the file.
					outfile = secondaryConverter.convert(d);
					returnType = secondaryConverter.returns(d.getDocType());
				} else {
					throw new ConverterException("PREP_CONVERTER_FAILURE", new String[] { name });
				}
			} else {
				throw new ConverterException("PREP_CONVERTER_FAILURE", new String[] { name });
			}
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}

		return outfile;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renrevia.prep.Converter#convert(com.renrevia.content.Document)
	 */
	@Override
	public File convert(Document src) throws ConverterException {
		returnType = DocumentType.DTDXML;
		File infile = getTempInputFile(src, src.getDocType());
		Language lang = src.getLanguage();
		// remove any leftover input file
		if (infile.exists()) {
			infile.delete();
		}
		InputStream raw = null;
		FileOutputStream toPrep = null;
		try {
			// try to obtain an stream from the raw data component
			try {
				raw = src.getInputStream(DataComponent.RAW);
			} catch (ContentStoreException e) {
				throw new ConverterException(e);
			}

			if (raw != null) {

				try {

					toPrep = new FileOutputStream(infile);

					// Copies the raw stream to the temp input file in 1024-byte chunks.
					byte[] buffer = new byte[1024];
					int read = -1;
					while ((read = raw.read(buffer)) != -1)
						toPrep.write(buffer, 0, read);

				} catch (Exception e) {
					throw new ConverterException(e);
				}
			} else {
				throw new ConverterException("PREP_DOC_NULL_INPUTSTREAM", new Object[] {
						src.getUUID(), DataComponent.RAW });
			}
		} finally {
			// Logged even when the copy failed, since it is in finally.
			Execution.context().log()
					.event(LOG_EVENT, "PREP_WRITE_TO_DISK", new Object[] { infile });
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException e) {
				}
			}

			if (toPrep != null) {
				try {
					toPrep.close();
				} catch (IOException e) {
				}
			}
		}
		File outfile = getTempOutputFile(src, returnType);
		Execution.context().log()
				.event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { name, outfile });
		// remove any leftover output file
		if (outfile.exists())
			outfile.delete();

		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {

			inStream = new FileInputStream(infile.getCanonicalPath());
			outStream = new FileOutputStream(outfile.getCanonicalPath());
			translate(src, inStream, outStream, null, null, "PDF", lang);
		} catch (Exception e) {
			Converter secondaryConverter = getSecondaryConverter();
			if (secondaryConverter != null) {
				if (!secondaryConverter.getClass().equals(this.getClass())) {
					// PDF failed to be convert, hence returing the file from secondary
					String errText = "PDFBox failed! Will use Stellent as secondary converter";
					Execution.context()
							.log()
							.event(LOG_FATAL, "PDFBox_FAILED_USING_STELLENT",
									new Object[] { errText });
					outfile = secondaryConverter.convert(src);
					// The fallback output may be in another format, so the reported type follows
					// the secondary converter.
					returnType = secondaryConverter.returns(src.getDocType());
				} else {
					throw new ConverterException("PREP_CONVERTER_FAILURE", new String[] { name });
				}
			} else {
				throw new ConverterException("PREP_CONVERTER_FAILURE", new String[] { name });
			}
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}

		// The temp input file is removed only on success or fallback; if an exception is thrown it
		// remains on disk.
		infile.delete();
		infile = null;
		return outfile;
	}

	private void walkDocument(PDFBoxDocumentWalker walker, InputStream src, OutputStream dest,
			String url, String date, String souper) throws ConverterException {
		IQXMLWriter iqxmlWriter = new IQXMLWriter(dest);
		try {
			// Attribute list alternates name and value for XMLWriter.begin; uri and date appear
			// only when given.
			ArrayList al = new ArrayList();
			al.add("type");
			al.add("pdf");
			if (url != null) {
				al.add("uri");
				al.add(url);
			}
			if (date != null) {
				al.add("date");
				al.add(date);
			}
			iqxmlWriter.begin("document", al.toArray());
			if (souper != null) {

				// The souper text is written as escaped content of a "super" element.
				iqxmlWriter.begin("super");
				iqxmlWriter.write(souper);
				iqxmlWriter.end();
			}
			walker.walkDocument(src, iqxmlWriter, "");
			// clear is also called in finally, so it runs twice on success.
			walker.clear();
		} catch (ConverterException e) {
			// Rethrown as is so it is not wrapped a second time by the generic handler below.
			throw e;
		} catch (Exception e) {
			throw new ConverterException(e);
		} finally {
			try {
				// Closing closes every open element, so partial output is still well formed.
				iqxmlWriter.close();
			} catch (IOException e) {
			}
			walker.clear();
		}
	}

	/**
	 * This is where the PDF to DTD XML conversion take place.
	 * 
	 * @param doc
	 *            the document being translated
	 * @param src
	 *            the source document
	 * @param dest
	 *            the destination document
	 * @param url
	 *            the source URL
	 * @param date
	 *            the date of the document
	 * @param souper
	 *            the super
	 * @param lang
	 *            the language of the document
	 * @throws ConverterException
	 */
	public void translate(Document doc, InputStream src, OutputStream dest, String url,
			String date, String souper, Language lang) throws ConverterException, IOException {
		PDFBoxDocumentWalker walker = new PDFBoxDocumentWalker(this, doc);
		walker.setLanguage(lang);
		walker.setTitleInFirstPage(titleInFirstPage);
		walker.setMaxSentences(maxSentences);
		walker.setMaxTitleLength(maxTitleLength);

		walkDocument(walker, src, dest, url, date, souper);

	}

	/**
	 * Debug variant of the PDF to DTD XML conversion, using English and writing highlight information.
	 * 
	 * @param doc
	 *            the document being translated
	 * @param src
	 *            the source document
	 * @param dest
	 *            the destination document
	 * @param url
	 *            the source URL
	 * @param date
	 *            the date of the document
	 * @param souper
	 *            the super
	 * @param hightLighter
	 *            the writer for highlight information, may be null
	 * @throws ConverterException
	 */
	public void debug_translate(Document doc, InputStream src, OutputStream dest, String url,
			String date, String souper, Writer hightLighter) throws ConverterException, IOException {
		PDFBoxDocumentWalker walker = new PDFBoxDocumentWalker(this, doc);
		walker.setDebugHighlightWriter(hightLighter);
		walker.setLanguage(Language.EN_US());
		// Debug output never treats first-page text as the title, regardless of configuration.
		walker.setTitleInFirstPage(false);
		walker.setMaxSentences(maxSentences);
		walker.setMaxTitleLength(maxTitleLength);

		walkDocument(walker, src, dest, url, date, souper);

	}

	/**
	 * Returns the title to use for a document. The base implementation just returns the PDF title; subclasses may
	 * override this method to provide a more meaningful alternative.
	 * 
	 * @param src
	 *            the <code>Document</code> instance for which a document title was found.
	 * @param pdfTitle
	 *            the title as taken from <code>PDF</code>.
	 */
	public String overrideTitle(Document src, String pdfTitle) {
		return pdfTitle;
	}

	@Override
	protected void config(Map config) throws IOException {
		// A missing key makes Boolean.valueOf return false.
		titleInFirstPage = Boolean.valueOf(((String) config.get("title-in-first-page")))
				.booleanValue();
		// Parsed in order; a missing key keeps its value, and if max-sentences is not a number,
		// max-title-length is never read and keeps its previous value.
		try {
			maxSentences = Integer.parseInt((String) config.getOrDefault("max-sentences", String.valueOf(maxSentences)));
			maxTitleLength = Integer.parseInt((String) config.getOrDefault("max-title-length", String.valueOf(maxTitleLength)));
		} catch (NumberFormatException nfe) {
			// keep the values not yet parsed
		}
	}

	/**
	 * "-f file [true]" converts one file; "-d dir [true]" converts every .pdf in dir and lists
	 * viewer URLs in urls.txt. "true" also writes highlight XML.
	 */
	public static void main(String[] args) throws Exception {
		Writer hightLighter = null;
		if (args[0].equals("-f")) {
			java.io.FileOutputStream out = new java.io.FileOutputStream(args[1] + "_pdboxconv.xml");
			if (args.length > 2) {
				if (args[2].equals("true")) {
					hightLighter = new FileWriter(new File(args[1] + "_highlight.xml"));
				}
			}
			new PDFBoxConverter().debug_translate(null, new java.io.FileInputStream(args[1]), out,
					null, null, "PDF", hightLighter);
		}
		Writer urlFile = null;
		if (args[0].equals("-d")) {
			File dir = new File(args[1]);
			File[] files = dir.listFiles();
			urlFile = new FileWriter(new java.io.File(dir, "urls.txt"));
			FileOutputStream out = null;
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getAbsolutePath();
				if (fileName.toLowerCase().endsWith(".pdf")) {

					System.err.println("Preprocessing " + fileName);
					// Once set, the highlight writer is replaced per file, and none of these
					// writers or streams are closed here.
					if (args.length > 2) {
						if (args[2].equals("true")) {
							hightLighter = new FileWriter(new File(fileName
									+ "_highlight.xml"));
						}
					}

					out = new java.io.FileOutputStream(fileName + "_pdboxconv.xml");
					new PDFBoxConverter().debug_translate(null,
							new java.io.FileInputStream(fileName), out, null, null, "PDF",
							hightLighter);
					urlFile.write("http://localhost/prefix/" + files[i].getName()
							+ "#xml=http://localhost/prefix/" + files[i].getName()
							+ "_highlight.xml" + "\n\r");
				}
			}
			urlFile.close();
		}

	}
}
