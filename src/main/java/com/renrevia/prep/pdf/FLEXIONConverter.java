/*
 * Converts a PDF document's XML rendering into IQXML. convert copies the document's raw stream to
 * a temp input file and translates it into a temp output file. chain translates an existing file,
 * and if translate fails with anything other than IOException it falls back to PDFBoxConverter,
 * converting and then chaining the document through it. translate configures a processor from the
 * fields set by config, and walkDocument opens the document element and feeds the input through a
 * NodeBuilder. The writer's close then ends every open tag. main runs debug_translate on one file
 * or on each .xml file in a directory.
 */
package com.renrevia.prep.pdf;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.prep.pdf.pdfbox.PDFBoxConverter;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.NodeBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts PDF Stellent XML Format to IQXML
 */
public class FLEXIONConverter extends com.renrevia.prep.Converter {
	
    static {
        new String("$Id: FLEXIONConverter.java 42649 2012-06-18 16:26:55Z dev@mail.example $");
    }
    
    /**
     * Default 5, replaced by "max-sentences"; passed to the processor in translate.
     */
    private int maxSentences = 5;
    /**
     * Default 100, replaced by "max-title-length".
     */
    private int maxTitleLength = 100;
    /**
     * Taken as is from "reject-pattern"; null when the key is absent.
     */
    private String rejectPattern;
    /**
     * Read from the execution context's config, not from the map handed to config.
     */
    private List titleCandidates;
    /**
     * Stays 0 unless the context key parses as an integer.
     */
    private int maxPageNumberForTitle = 0;

    
    /**
     * Configure this converter.
     * @param config configuration map
     * @throws Exception if error configuring
     */
    @Override
    protected void config( Map config )
    throws Exception {
        // Defaults go through String.valueOf so an absent key parses back to the same value, e.g.
        // no "max-sentences" gives "5" and then 5. A present value that is not a String fails the
        // cast with ClassCastException, which is not caught here.
        try {
            // A missing key keeps the field's default. A value that is not a number throws
            // NumberFormatException, which is swallowed below; every assignment after the failing
            // line is then skipped, so those fields keep their defaults.
            this.maxSentences = Integer.parseInt( (String)config.getOrDefault( "max-sentences", String.valueOf( maxSentences ) ) );
        	this.maxTitleLength = Integer.parseInt( (String)config.getOrDefault( "max-title-length", String.valueOf( maxTitleLength ) ) );
            // Read without parsing, so this line cannot throw NumberFormatException.
            this.rejectPattern = (String)config.get( "reject-pattern" );
            
            Config c = Execution.context().config();
            Key key = new Key("PreprocessConfig.PdfConfig.pdf-title-candidate");
            Key keyPage = new Key("PreprocessConfig.PdfConfig.max-page-number-for-title");
            titleCandidates = (List)c.get(key);
            // Integer.parseInt(null) throws NumberFormatException, so a missing page key is
            // swallowed below and leaves maxPageNumberForTitle at 0. titleCandidates has already
            // been assigned by then.
            maxPageNumberForTitle = Integer.parseInt( (String)c.get(keyPage));
        } catch (NumberFormatException nfe) {
            // ignore - no max sentences configured
        }
    }
    
	/**
     * Chain this converter onto an existing File.
     * @param d document
     * @param f file
     * @param from type
     * @return a new temp file
     * @throws ConverterException if converter error
     */
    @Override
    public File chain( Document d, File f, DocumentType from )
    throws ConverterException {
    	// The output type for from selects the temp output file.
    	DocumentType returnType = returns( from );
    	File outFile = getTempOutputFile( d, returnType );
    	Language lang = d.getLanguage();

        Execution.context().log().event(4,"PREP_TEMP_OUTPUTFILE",new Object[] {name,outFile});
    	// Stale output at the same path is removed before writing.
    	if (outFile.exists()) {
    		outFile.delete();
    	}
    	
    	FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try {
		    inStream = new FileInputStream( f.getCanonicalPath() );
		    outStream = new FileOutputStream( outFile.getCanonicalPath() );
		    // "PDF" is passed as souper, so the output gets a super element holding PDF. url and
		    // date are null, so the document tag carries only type="pdf".
		    translate( d, inStream, outStream, null, null, "PDF", lang);
		} catch (IOException e) {
		    // I/O failures, including an unreadable input file, are rethrown without trying the
		    // fallback.
		    throw new ConverterException(e);
		} catch (Exception ex) {// Stellent conversion failed, fall back to the PDFBox converter
		    PDFBoxConverter secondaryConverter = new PDFBoxConverter();
		    if(secondaryConverter != null){
		        // If this object's class is exactly PDFBoxConverter, the fallback would repeat
		        // itself, so it fails with PREP_STELLENT_PROCESS_FAILURE instead.
		        if(!secondaryConverter.getClass().equals(this.getClass())){	
                    String errText = "Stellent XML to IQXML failed! Will use PDFBox as secondary converter";
                    Execution.context().log().event(LOG_FATAL,"STELLENT_XML_TO_IQXML_FAILED__USING_PDFBOX", new Object[]{errText});
		            // convert starts again from the document's raw stream, not from f, so
		            // translate's partial output is not reused.
		            outFile = secondaryConverter.convert(d);
		            // The type is taken from the document's own type, not from from.
		            returnType = secondaryConverter.returns( d.getDocType() );
		            // Chaining happens only when the file exists and the type is not DTDXML,
		            // compared by reference. Every other case throws PREP_PDFBOX_PROCESS_FAILURE.
		            if(outFile.exists() && returnType != DocumentType.DTDXML){
		                // The result of this chain call is returned, so the method returns the
		                // file produced by the chain, not the intermediate file from convert.
		                outFile = secondaryConverter.chain(d, outFile, returnType);
		            }else{
		                throw new ConverterException("PREP_PDFBOX_PROCESS_FAILURE",new String[]{this.name});
		            }
		        }else{
		            throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE",new String[]{this.name});
		        }
		    }
		    else{
		        throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE",new String[]{this.name});
		    }
		}finally{
		    // Both streams are closed on every path, and close errors are ignored so they cannot
		    // replace the result or the exception already raised.
		    if (inStream != null) {
	            try {
	                inStream.close();
	            } catch (IOException e) {
	                // ignore
	            }
	        }
	        if (outStream != null) {
	            try {
	                outStream.close();
	            } catch (IOException e) {
	                // ignore
	            }
	        }	      		    
		}
    	
        // This is translate's output, or the file returned by the PDFBox chain after a fallback.
        return outFile;
    }

    /**
     * @see com.renrevia.prep.Converter#convert(com.renrevia.content.Document)
     */
    @Override
    public File convert(Document src) throws ConverterException {
        
        // The temp input is named for the document's own type.
        File inFile = getTempInputFile( src, src.getDocType());
        Language lang = src.getLanguage();
        InputStream raw = null;

        // A leftover copy from an earlier run is removed before the raw stream is written.
        if (inFile.exists()) {
            inFile.delete();
        }
        
        try {
            try {
                raw = src.getInputStream( DataComponent.RAW);
            } catch (ContentStoreException e) {
                throw new ConverterException(e);
            }
            
            // A null stream is reported with the document UUID and the RAW component.
            if (raw == null) {
                throw new ConverterException("PREP_DOC_NULL_INPUTSTREAM", new Object[]{src.getUUID(), DataComponent.RAW});
            }
            
            try {
                FileUtils.copyStreamToFile( raw, inFile );
            } catch (Exception e) {
                throw new ConverterException(e);
            }
        } finally {
            // Logged in finally, so the write attempt is recorded even when reading or copying
            // failed.
            Execution.context().log().event(LOG_EVENT,"PREP_WRITE_TO_DISK", new Object[]{inFile});
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException e) {}
            }
        }

        DocumentType returnType = returns( src.getDocType());
        File outFile = getTempOutputFile( src,returnType);
       
        Execution.context().log().event(4,"PREP_TEMP_OUTPUTFILE",new Object[] {name,outFile});
  
        if (outFile.exists()) {
    		outFile.delete();
        }
    	
    	FileInputStream inStream = null;
		FileOutputStream outStream = null;

		// Unlike chain, there is no fallback here; any non-I/O exception from translate propagates
		// to the caller.
		try {
            inStream = new FileInputStream( inFile.getCanonicalPath() );
            outStream = new FileOutputStream( outFile.getCanonicalPath() );
            translate( src, inStream, outStream, null, null, "PDF", lang);
		} catch (IOException e) {
		    throw new ConverterException(e);
		} finally {
		    if (inStream != null) {
		        try {
		            inStream.close();
		        } catch (IOException e) {
		            //ignore
		        }
		    }
		    
		    if (outStream != null) {
		        try {
		            outStream.close();
		        } catch (IOException e) {
		            //ignore
		        }
		    }
		    
		}
    	
		// The temp copy is deleted only after translation returns normally.
		inFile.delete();
		inFile = null;
        return outFile;
    }

    /**
     * Attributes are built as alternating name/value pairs: type=pdf first, then uri and date only
     * when non-null. For example, url "a" and a null date give {"type","pdf","uri","a"}. The
     * document element is left open for translate's writer close to end. Every exception is
     * wrapped in ConverterException.
     */
    private void walkDocument(NodeBuilder nb, InputStream src, IQXMLWriter iqxmlWriter, String url, String date, String souper) throws ConverterException {
        try {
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
                iqxmlWriter.begin("super");
                iqxmlWriter.write(souper);
                iqxmlWriter.end();
            }
            // The NodeBuilder wraps the processor, which was built on the same writer that just
            // opened the document element.
            nb.process(src);
        } catch (Exception e1) {
            throw new ConverterException(e1);
        }
    }


    /**
     * Convert this PDF to IQXML
     * @throws ConverterException 
     * @throws IOException 
     */
    public void translate(Document doc, InputStream src, OutputStream dest, String url, String date, String souper, Language lang) throws ConverterException, IOException {
        
        // All processor settings must be applied before walkDocument, because all processing
        // happens inside it.
        IQXMLWriter iqxmlWriter = new IQXMLWriter(dest);
        StellentXMLProcessor processor = new StellentXMLProcessor(iqxmlWriter, doc);
        processor.setMaxSentences(this.maxSentences);
        processor.setMaxTitleLength(this.maxTitleLength);
        processor.setRejectPattern(this.rejectPattern);
        processor.setTitleCandidates(this.titleCandidates);
        processor.setMaxPageNumberForTitle(maxPageNumberForTitle);
        processor.setLang(lang);
        processor.setSentenceDetector();
        NodeBuilder nb = new NodeBuilder(processor);
        try {
            walkDocument(nb, src, iqxmlWriter, url, date, souper);
            // A page number below zero after processing counts as empty IQXML. The thrown
            // exception carries the collection name, document id and fetch URL.
            int pageNumber = processor.getPageNumber();
            if (pageNumber < 0) {
            	throw PrepLogEvents.recordPreprocessPdfEmptyIqxml(doc.getCollection().getName(), doc.getDocId(), doc.getFetchURL());
            }
        } finally {
            // close runs in finally so every open tag is ended even when processing throws.
            iqxmlWriter.close();
        }
          
    }
    
    /**
     * Convert this PDF to IQXML
     * @throws ConverterException 
     * @throws IOException 
     */
    public void debug_translate(Document doc, InputStream src, OutputStream dest, String url, String date, String souper, Writer hightLighter) throws ConverterException, IOException {
        
        // Same path as translate, but the processor gets none of the configured settings and there
        // is no empty-page check.
        IQXMLWriter iqxmlWriter = new IQXMLWriter(dest);
        StellentXMLProcessor processor = new StellentXMLProcessor(iqxmlWriter, doc);
        NodeBuilder nb = new NodeBuilder(processor);
        try {
            walkDocument(nb, src, iqxmlWriter, url, date, souper);
            
        } finally {
            iqxmlWriter.close();
        }
        
    }
    
	/**
     * Hook for replacing the document title; returns it unchanged by default.
     * @param src The pdf document 
     * @param pdfTitle The file title
     * @return the file title
     */
    public String overrideTitle(Document src, String pdfTitle){
    	// Subclasses can override this; the default returns pdfTitle unchanged.
    	return pdfTitle;
    }
    /**
     * Main executable routine - utility for testing
     * @param args command line args
     * @throws Exception 
     */
    public static void main( String[] args ) throws Exception {

    	// "-f file [true]" writes file_pdboxconv.xml, and "true" as the third argument also opens
    	// file_highlight.xml. doc is passed as null.
    	if( args[0].equals("-f")) {
		    FileOutputStream out = new FileOutputStream( args[1] + "_pdboxconv.xml" );
		    Writer hightLighter = null;
		    if ( args.length > 2 && args[2].equals("true")){
		        hightLighter = new FileWriter( new File(args[1] + "_highlight.xml"));
		    }
		    Converter converter = new Converter();
		    converter.debug_translate(null, new FileInputStream( args[1] ), out, null, null, "PDF",hightLighter);
    	}
    	// "-d dir [true]" handles every entry whose name ends in .xml in any case and records one
    	// line per file in dir/urls.txt.
    	if( args[0].equals("-d")) {
    	    File dir = new File(args[1]);
    	    File[] files = dir.listFiles();
    	    FileWriter urlFile = new FileWriter( new File(dir, "urls.txt"));
    	    for(int i=0;i<files.length;i++) {
    	        String fileName = files[i].getAbsolutePath();
    	        // Generated names such as a.xml_pdboxconv.xml also end in .xml, so a rerun over
    	        // the same directory matches them too.
    	        if (fileName.toLowerCase().endsWith(".xml")) {
    	            System.err.println("Preprocessing " + fileName);
        		    Writer hightLighter= null;
        		    if ( args.length > 2 && args[2].equals("true")){
        		        hightLighter = new FileWriter( new File(fileName + "_highlight.xml"));
        		    }
        		    
        		    FileOutputStream out = new FileOutputStream( fileName + "_pdboxconv.xml" );
        		    Converter converter = new Converter();
        		    converter.debug_translate(null, new FileInputStream( fileName ), out, null, null, "PDF", hightLighter);
    	            // Each line pairs the file name with its highlight file name and ends with
    	            // newline then carriage return.
    	            urlFile.write("http://localhost/prefix/"+ files[i].getName() +"#xml=http://localhost/prefix/"+ files[i].getName() +"_highlight.xml\n\r");
    	        }
    	    }
    	    urlFile.close();
    	}
    }

}
