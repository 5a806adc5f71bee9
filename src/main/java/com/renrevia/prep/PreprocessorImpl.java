package com.renrevia.prep;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentAttribute;
import com.renrevia.content.DocumentType;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.ILogConstants;
import com.renrevia.prep.embedded.EmbeddedContent;
import com.renrevia.prep.embedded.EmbeddedContentProcessor;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.StringList;
import com.renrevia.util.io.ChainedInputStream;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class PreprocessorImpl implements Preprocessor, IPrepConstants, ILogConstants, IIQXMLConstants {

	private String dtdBuf;
	private int maxErrors;
	private Map registry;
	private EmbeddedContentProcessor embeddedContentProcessor;
	private PreprocessingFilter preprocessingFilter;

	/**
	 * Sets the DTD data, as a String. 
	 */	
	protected void setDTD(String dtd) {

		dtdBuf = readFile(dtd);
	}

	public String getDTD() {

		return dtdBuf;
	}

	protected void setEmbeddedContentProcessor(EmbeddedContentProcessor proc) {

		embeddedContentProcessor = proc;
	}

	protected void setConverterRegistry(Map registry) {

		this.registry = registry;
	}

	public void setMaxErrors(int maxErrors) {

		this.maxErrors = maxErrors;
	}

	protected void setPreprocessingFilter(PreprocessingFilter preprocessingFilter) {
		
		System.out.println("Prep set prepfilter: " + preprocessingFilter);
		this.preprocessingFilter = preprocessingFilter;
	}

	public int[] process(TaskStatus status, CollectionConfig collectionConfig, Document src, List failed, List successful)
		throws PreprocessingException, TaskInterruptError {
			
		ArrayList list = new ArrayList(1);
		list.add(src);
		return process(status, collectionConfig, list, null, false, failed, successful);
	}
	
	public int[] process(	TaskStatus status, 
							CollectionConfig collectionConfig,
							Document src, 
							StringList preserve,
							boolean override,
							List failed,
							List successful)
	 throws PreprocessingException, TaskInterruptError {
			
		ArrayList list = new ArrayList(1);
		list.add(src);
		return process(status, collectionConfig, list, preserve, override, failed, successful);
	}		
	
	/**
	 * Pass in a list of documents to be processed.
	 * 
	 * @return firstdocid, lastdocid
	 */
	public int[] process(	TaskStatus status, 
							CollectionConfig collectionConfig, 
							Collection docs,
							List failed,
							List successful) 
		throws PreprocessingException, TaskInterruptError {						
							
		return process(status, collectionConfig, docs, null, false, failed, successful);					
	}

	/**
	 * Processes the documents with an optional list of converters whose output is preserved.
	 * 
	 * @return firstdocid, lastdocid, or -1, -1 if nothing was processed
	 */	
	public int[] process(	TaskStatus status, 
							CollectionConfig collectionConfig, 
							Collection docs, 
							StringList preserve,
							boolean override,
							List failed,
							List successful) 
		throws PreprocessingException, TaskInterruptError {
			
		int[] rc = {-1, -1};	

		// parameter checking...
		if (docs == null) throw new NullPointerException();
		if (failed == null) throw new NullPointerException();
		if (successful == null) throw new NullPointerException();

		// run with session "0"
		try {
		
			SessionAccess.set(new Session("0"));
		}
		catch (Exception ex) {
			
			Execution.context().log().event(LOG_FATAL, "PREP_SESSION_FAILURE");
			return rc;
		}
		int numDocs = docs.size();
		Execution.context().log().event(4, "PREP_DOC_COUNT", new Integer[] {new Integer(numDocs)});

		// nothing to do -- return
		if (numDocs == 0) return rc;

		// process docs
		try {
			
			rc = process(	status, 
							dtdBuf,
							registry, 
							collectionConfig, 
							docs, 
							preserve, 
							override,
							failed,
							successful,
							embeddedContentProcessor);
		}
		finally {
	
			shutdownConverters();
		}
		return rc;
	}
	
	public void shutdownConverters() {
		
		ArrayList names = new ArrayList();
		if (registry != null) {
			
			Iterator it = registry.entrySet().iterator();		
			while (it.hasNext()) {
				
				Map.Entry entry = (Map.Entry)it.next();	
				Converter converter = (Converter)entry.getValue();
				String name = converter.getName();
				if (!names.contains(name)) {
					
					converter.destroy();
					names.add(name);
				}
			}	
		}
	}

	/**
	 * Preprocess documents here.
	 * 
	 * @param dtdBuf DTD header put in front of each document's IQXML
	 * @param registry Converter registry. 
	 * @param collectionConfig 
	 * @param docs  Document collection
	 * @param preserve List of converters to preserve the output for this collection.
	 * @param override
	 * @param failed Will get list of failed doc URL's
	 * @param successful Will get list of successful doc URL's
	 * 
	 * @return Array containing the min and max docids found
	 */
	private int[] process(	TaskStatus status,
							String dtdBuf,
							Map registry, 
							CollectionConfig collectionConfig, 
							Collection docs,
							StringList preserve,
							boolean override,
							List failed,
							List successful,
							EmbeddedContentProcessor embeddedContentProcessor) 
	
		throws PreprocessingException, TaskInterruptError {

		ArrayList inputStreamArray = new ArrayList(2);
		boolean docPrepped;
		Document doc;

		Integer docCount = new Integer(docs.size());
		int count = 0;
		int total = docs.size();
		int firstDoc = Integer.MAX_VALUE;
		int lastDoc = Integer.MIN_VALUE;
		StringBuffer iqxmlBuffer = new StringBuffer(dtdBuf);
		int	iqxmlBufferRestoreLength = iqxmlBuffer.length();
				
		ContentStore cs = null;
		try {
			cs = Execution.context().content();
		}
		catch (ContentStoreException ex) {
			throw new PreprocessingException(ex);
		}	

		long kBytesProcessed = 0;
		long commitSize = 20000;
		Iterator it = docs.iterator();
		while (it.hasNext()) {
			
			// stop if the task has been interrupted
			if (status.isInterrupted()) {
							
				PrepLogEvents.recordPrepTaskInterrupted();
				throw new TaskInterruptError();
			}
			count++;
			status.setMessage("Processing: " + count + " of " + total + ".  Failed: " + failed.size());
			doc = (Document)it.next();
			int docId = doc.getDocId();
			if (docId < firstDoc) firstDoc = docId;
			if (docId > lastDoc) lastDoc = docId;
			
			// keep stats of how much data we are pushing through
			kBytesProcessed += doc.getDocSizeK();
			status.incrementPrepDocSizeK(doc.getDocSizeK());
			
			// a fatal converter failure aborts the whole run
			try {
				
				docPrepped = processDocument(	status,
												collectionConfig, 
												doc, 
												preserve,
												iqxmlBuffer, 
												iqxmlBufferRestoreLength, 
												count, 
												docCount, 
												inputStreamArray);
			}	
			catch (FatalConverterException ex) {
				
				throw new PreprocessingException(ex);
			}			
			try {	
			
				if (docPrepped) {
					
					cs.updateDocument(doc);		
					
					// commit regularly
					if (kBytesProcessed > commitSize) {
						
						cs.commit();		
						kBytesProcessed = 0;
					}
					 			
					successful.add(doc.getFetchURL());
				}
				else {			
					// remove IQXML and check back in
					doc.setContent(DataComponent.IQXML, (byte[])null);
					cs.updateDocument(doc);
	
					// commit regularly
					if (kBytesProcessed > commitSize) {
						
						cs.commit();		
						kBytesProcessed = 0;
					}
										
					failed.add(doc.getFetchURL());
				} 
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
			}
			status.incrementDocProgress();
		}
		
		// final commit of any remaining documents
		try {
			
			cs.commit();		
		}
		catch (Exception ex) {}
		return new int[] {firstDoc, lastDoc};
	}

	/**
	 * Handles converting a single document.
	 * 
	 * @param status
	 * @param collectionConfig
	 * @param doc
	 * @param preserve
	 * @param iqxmlBuffer
	 * @param iqxmlBufferRestoreLength
	 * @param count
	 * @param docCount
	 * @param inputStreamArray
	 * 
	 * @return Success if True.
	 * 
	 * @throws FatalConverterException
	 */
	public boolean processDocument(	TaskStatus status,
									CollectionConfig collectionConfig, 
									Document doc, 
									StringList preserve,
									StringBuffer iqxmlBuffer, 
									int iqxmlBufferRestoreLength, 
									int count, 
									Integer docCount, 
									ArrayList inputStreamArray)
		throws FatalConverterException {
						
		boolean returnValue = false;
		EventManager eventManager = Execution.context().eventManager();
		
		// get some info from the document
		DocumentType type = doc.getDocType();
		String collectionName = collectionConfig.getCollectionName();
		int docId = doc.getDocId();
		String fetchURL = doc.getFetchURL();

		// start "Preprocess Document" event
		EventInstance event = PrepLogEvents.startPreprocessDocument(	eventManager, 
														collectionName, 
														docId, 
														fetchURL, 
														type.getName());
						
		// remember the event id on the document
		doc.setPrepEventId(event.getExternalId());

		PreprocessingFilter filter = collectionConfig.getPreprocessingFilter();
		if (filter == null) {
			
			filter = preprocessingFilter;
		}
		try {
			
			// leave doc as is if not told to process it
			if (!doc.shouldProcess()) {									
				
				PrepLogEvents.recordPreprocessShouldNotProcess(	eventManager, 
													collectionName, 
													docId, 
													fetchURL);							
				return false;
			}
			// empty document: skip it
			if (doc.getDocSizeK() == 0) {

				PrepLogEvents.recordPreprocessSkipEmptyDocument(	eventManager, 
													collectionName, 
													docId, 
													fetchURL);							
				return false;			
			}
			// skip a non-binary doc type whose encoding is binary
			if (!type.isBinary() && doc.getEncoding().equals(CharacterEncoding.CE_BINARY)) {

				PrepLogEvents.recordPreprocessBinaryDocumentEncoding(	eventManager, 
														collectionName, 
														docId, 
														fetchURL, 
														type.getName());					
				return false;
			}
		
			DocumentType docType = type; 
			if ((filter != null) && (!doc.isDirectIQXML()) && (!type.isBinary())) {
			
				try {
	 				
	 				// the filter may change the document type
					filter.preprocessDocument(doc, collectionConfig);
					docType = doc.getDocType();
					if (!docType.equals(type)) {
						
						PrepLogEvents.logPreprocessFilterChangedDocumentType(collectionName, docId, fetchURL, docType.getName());
					}
				}
				catch (PreprocessingException ex) {

					PrepLogEvents.recordPreprocessDocumentFailedWithException(eventManager, collectionName, docId, fetchURL, ex);
					
					return false;
				}
			}

			// determine if we have the converter for this type of document
			Converter converter = (Converter)registry.get(docType);
			if (converter == null) {
				
				PrepLogEvents.recordPreprocessDocumentNoConverter(eventManager, collectionName, docId, fetchURL, docType.getName());
				return false;
			}
				
			File file = null;	
			// process the document with converter registered for this type
			try {
				
				// use the converter's own preserve flag unless a preserve list was given
				String name = converter.getName();
				
				boolean preserveOutput = false;
				if (preserve == null) {
					
					preserveOutput = converter.preserve();
				}
				else {
					
					preserveOutput = preserve.contains(name);
				}
				
				// collect the embedded content of the document
				List embeds =  embeddedContentProcessor.process(doc);
				
				file = converter.convert(doc);
				DocumentType returnType = converter.returns(docType);
				file = chain(eventManager, registry, doc, file, returnType, preserveOutput);
	
				if ((file != null) && file.isFile() && (file.length() > 0)) {

					Execution.context().log().event(LOG_EVENT, "PREP_CONVERTED_OUTPUT_FILE", file);

					// DTD header first
					inputStreamArray.add(new ByteArrayInputStream(dtdBuf.getBytes("UTF-8")));

					InputStream fis = new BufferedInputStream(new FileInputStream(file));
					
					// record total iqxml size in task status	
					status.incrementPrepIqxmlSizeK((int)(file.length() / 1024));

					
					if (!doc.getDocType().equals(DocumentType.DTDXML)) {
	
						// stream <iqxml> open tag	
						inputStreamArray.add(new ByteArrayInputStream("<iqxml>".getBytes(DEFAULT_ENCODING)));
						
						// stream embedded content tags, assume embeds are valid iqxml
						String xml;
						EmbeddedContent ec;
						for (int i = 0; i < embeds.size(); i++) {
							
							ec = (EmbeddedContent)embeds.get(i);
							xml = ec.toXML(i);
							inputStreamArray.add(new ByteArrayInputStream(xml.getBytes(DEFAULT_ENCODING)));
	
							String portlets = (String)ec.getParams().get("portlet");
							if (portlets != null) {
								
								for (StringTokenizer toks = new StringTokenizer(portlets,"|"); toks.hasMoreTokens();) {
									doc.addAttribute(new DocumentAttribute(toks.nextToken()));
								}
							}												
						}
						
						// now the bulk of the actual format compliant converted document
						inputStreamArray.add(fis);
						
						// Stream </iqxml> close tag
						inputStreamArray.add(new ByteArrayInputStream("</iqxml>".getBytes(DEFAULT_ENCODING)));
					}
					else {
						
						inputStreamArray.add(fis);
					}
					InputStream isIQXML = new BufferedInputStream(new ChainedInputStream(inputStreamArray.iterator(), true));
	
					// Verify that formatted file passes the XML DTD
					NodeBuilder validator = new NodeBuilder();
					Node iqxmlNode = null;
                    validator.setStrict(true);
					try {
						if (isIQXML != null) {
							
							try {
								
								iqxmlNode = (Node)validator.process(isIQXML);
							}
							catch (NodeBuilderException ex) {
								
								PrepLogEvents.recordPreprocessBadIqxml(eventManager, collectionName, docId, fetchURL, ex);
								throw ex;
							}							
							if (filter != null) {
								
								isIQXML.close();
								String newIQXML =
									filter.postprocessDocument(doc, collectionConfig, iqxmlNode);
								if (newIQXML != null) {
										
									inputStreamArray.clear();
									inputStreamArray.add(
										new ByteArrayInputStream(dtdBuf.getBytes("UTF-8")));
									inputStreamArray.add(
										new ByteArrayInputStream(newIQXML.getBytes("UTF-8")));
									isIQXML = new BufferedInputStream(
										new ChainedInputStream(inputStreamArray.iterator(), true));
									try {
										
										iqxmlNode = (Node)validator.process(isIQXML);
									} catch (NodeBuilderException ex) {
										
										PrepLogEvents.recordPreprocessPostBadIqxml(eventManager, collectionName, docId, fetchURL, ex);
										throw ex;
									}
								}									
							}
						}
					}
					finally {
						if (isIQXML != null) {
							
							try {
								
								isIQXML.close();
								isIQXML = null;
							}
							catch (Exception ex) {}
						}
						if (fis != null) {
							
							try {
								
								fis.close();
								fis = null;
							}
							catch (IOException ex) {}
						}
					}
					Set docAttributes = doc.getAttributes();
					if (docAttributes != null) {
						
						Node documentNode = iqxmlNode.child("document");
						List documentChildren = documentNode.getChildren();
						int idx = 0;
						Object o;
						Node n;
						// insert after any leading <super> children
						if ((documentChildren != null) && (documentChildren.size() > 0)) {
							
							idx = 0;
							for (; idx < documentChildren.size(); ++idx) {
								
								o = documentChildren.get(idx);
								if (!(o instanceof Node)) break;
								n = (Node)o;
								if (!n.getName().equals("super")) break;
							}
						}
						Iterator itAttrs = docAttributes.iterator();
						DocumentAttribute docAttr;
						String docAttrName;
						while (itAttrs.hasNext()) {
							
							docAttr = (DocumentAttribute)itAttrs.next();
							docAttrName = docAttr.getName();
							if (docAttrName.startsWith("CMS-")) {
								
								n = new Node("facet");
								n.setText(docAttrName);
								documentChildren.add(idx, n);
							}
							else if (docAttrName.startsWith("grant.")) {
								
								n = new Node("grant");
								n.setText(docAttrName.substring("grant".length() + 1));
								documentChildren.add(idx, n);
							}	
						}
					}
					iqxmlBuffer.delete(iqxmlBufferRestoreLength, Integer.MAX_VALUE);
					iqxmlNode.buildXML(iqxmlBuffer, 0, true);
					doc.setContent(DataComponent.IQXML, iqxmlBuffer.toString());
					
					// Set document language (this changes language attribute in <document> tag)
					Node documentNode = iqxmlNode.child("document");
					doc.detectLanguage(documentNode);
					
					if (!preserveOutput) {
						
						file.delete();
					}
					returnValue = true;
				}
				else {

					returnValue = false;

					PrepLogEvents.recordPreprocessDocumentFailed(eventManager, collectionName, docId, fetchURL);
				}
			} 
			catch (Throwable t) {

				t.printStackTrace();
				returnValue = false;
				PrepLogEvents.recordPreprocessDocumentFailedWithException(eventManager, collectionName, docId, fetchURL, t);
 				if (t instanceof ThreadDeath) {
 					
					throw (ThreadDeath)t;
				}
 				if (t instanceof FatalConverterException) {
 						
 					throw (FatalConverterException)t;
				}				
			}
			finally {							

				inputStreamArray.clear();
			}
		}
		finally {
			
			// restore the original document type
			doc.setDocType(type);
			doc.clearModifiedContent(DataComponent.RAW);		
			
			// end the preprocess event
			if (event != null) {
				
				Execution.context().eventManager().end(event);
			}
		}
		return returnValue;
	}

	/*
	 * Check the converter registry to see if another engine will have to convert this file.  If so, chain them
	 * together and continue processing.
	 *
	 * @param registry converter registry
	 * @param doc
	 * @param file
	 * @param type
	 *
	 * @throws PreprocessingException
	 */
	private static final File chain(	EventManager eventManager, 
										Map registry,
										Document doc, 
										File file, 
										DocumentType type,
										boolean preserveOutput) throws PreprocessingException {

		Converter converter;

		// chain until the output is DTD-conforming XML
		if (type != DocumentType.DTDXML) {

			converter = (Converter)registry.get(type);
			if (converter == null) {

				throw PrepLogEvents.recordPreprocessDocumentNoConverter(	eventManager, 
															doc.getCollection().getName(), 
															doc.getDocId(),
															doc.getFetchURL(), 
															type.getName());
			}

			File temp = converter.chain(doc, file, type);
			if ((temp == null) || (temp.length() == 0)) {
				return file;
			}

			if (!preserveOutput && !file.equals(temp)) {
				
				file.delete();					
			}

			return chain(eventManager, registry, doc, temp, converter.returns(type), preserveOutput);
		}
		else {

			return file;
		}
	}


	/*
	 * Reads the entire file as UTF-8 text.
	 * 
	 * @return String containing the whole file
	 */
	private static final String readFile(String filename) {

		final int MAX_SIZE = 5 * 1024 * 1024; // 5Mb -- for sanity's sake
		
		StringWriter sw = new StringWriter();
		BufferedReader br = null;
		try {

			File file = new File(filename);
			long size = file.length();
			if (size > MAX_SIZE) {
				
				throw new IllegalArgumentException("File size is too large : " + size);
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {

				sw.write(line);
				sw.write("\n");
			}
		}
		catch (IOException e) {

			Execution.context().log().event(LOG_EVENT, "PREP_EXCEPTION", new Object[] {filename, e});
		}
		finally {

			Execution.context().log().write(PrepLogEvents.PREP_READ_FILE, new Object[] {filename});
			if (br != null) {

				try {

					br.close();
				}
				catch (IOException ex) {}
			}
		}

		sw.flush();
		return sw.toString();
	}
}
