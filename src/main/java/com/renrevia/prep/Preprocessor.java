package com.renrevia.prep;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.Document;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Primary interface for the preprocessor.  A default
 * implementation is in {@link PreprocessorImpl}.
 * 
 */
public interface Preprocessor 
{
	/**
	 * Preprocesses the specified document.  This method will not throw non-fatal
	 * exceptions; when maxErrors are encountered for a given transition, the
	 * processor will transition into an error status.
	 * @param status the taskStatus
	 * @param collectionConfig the collection config
	 * @param doc the doc to preprocess
	 * @param transitions the list of state transitions to generate.  the provided
	 * list is consumed by the conversion process; the caller is responsible
	 * for storing the resulting status updates. 
	 * @param errorCounts an array in which the number of encountered errors for
	 * each transition is stored.  The order of the counts is identical to that of the
	 * transition list.
	 * @return array of the total number of errors encountered
	 * @throws PreprocessingException if a fatal processing error occurs
	 */
	public int[] process(TaskStatus status, CollectionConfig collectionConfig, 
			Document doc, List transitions, List errorCounts)
	throws PreprocessingException, TaskInterruptError;

	/**
     * Converts a document for purposes of getting the doctype
     * 
	 * @param status
	 * @param collectionConfig
	 * @param doc
	 * @param summaryFields
	 * @param ubuf
	 * @param summaryStart
	 * @param summaryEnd
	 * @param summarySize
	 * @param transitions
	 * @return true if processed document successfully, else false
	 * @throws FatalConverterException
	 */
	public boolean processDocument(TaskStatus status, 
            CollectionConfig collectionConfig,
			Document doc, 
			StringList summaryFields, 
			StringBuffer ubuf,
			int summaryStart, 
			int summaryEnd, 
			Integer summarySize,
			ArrayList transitions) throws FatalConverterException;
	
	/**
	 * Preprocesses the specified doc.  This method will not throw non-fatal
	 * exceptions; when maxErrors are encountered for a given transition, the
	 * processor will transition into an error status.
	 * @param status the taskStatus
	 * @param collectionConfig the collection config
	 * @param docs the collection of docs to preprocess
	 * @param transitions the list of state transitions to generate.  the provided
	 * list is consumed by the conversion process; the caller is responsible
	 * for storing the resulting status updates. 
	 * @param errorCounts an array in which the number of encountered errors for
	 * each transition is stored.  The order of the counts is identical to that of the
	 * transition list.
	 * @return array of the total number of errors encountered
	 * @throws PreprocessingException if a fatal processing error occurs
	 */
	public int[] process(TaskStatus status, CollectionConfig collectionConfig, 
			Collection docs, List transitions, List errorCounts)
	throws PreprocessingException, TaskInterruptError;
	
	/**
	 * Preprocesses the specified document and its attachments.  This 
	 * method will not throw non-fatal exceptions; when maxErrors are 
	 * encountered for a given transition, the processor will transition
	 * the document to an error status.
	 * @param status the taskStatus
	 * @param collectionConfig the collection config
	 * @param doc the doc to preprocess
	 * @param allAttachments whether all the attachments to the doc are being processed
	 * @param transitions the list of state transitions to generate.
	 * @param errorCounts an array in which the number of encountered errors for
	 * each transition is stored.  The order of the counts is identical to that of the
	 * transition list.
	 * @return array of the total number of errors encountered
	 * @throws PreprocessingException if a fatal processing error occurs
	 */
	public int[] process(TaskStatus status, CollectionConfig collectionConfig, 
			Document doc, StringList mimeTypes, boolean allAttachments, 
			List transitions, List errorCounts)
	throws PreprocessingException, TaskInterruptError;
	
	/**
	 * Preprocesses the documents and its attachments.  This method will
	 * not throw non-fatal exceptions; when maxErrors are encountered for
	 * a given transition, the processor will transition the documents to
	 * an error status.
	 * @param status the taskStatus
	 * @param collectionConfig the collection config
	 * @param docs the collection of docs whose attachments to preprocess
	 * @param allAttachments whether all the attachments to the doc are being processed
	 * @param transitions the list of state transitions to generate. 
	 * @param errorCounts an array in which the number of encountered errors for
	 * each transition is stored.  The order of the counts is identical to that of the
	 * transition list.
	 * @return array of the total number of errors encountered
	 * @throws PreprocessingException if a fatal processing error occurs
	 */
	public int[] process(TaskStatus status, CollectionConfig collectionConfig, 
			Collection docs, StringList mimeTypes, boolean allAttachments, 
			List transitions, List errorCounts)
	throws PreprocessingException, TaskInterruptError;	

	/**
	 * Set the maxErrors allowed to occur before the preprocessor escalates.  This allows the
	 * convertion process to be dynamically configured at runtime.
	 * @param maxErrors the number of allowed error before escalation
	 */
	
	public void setMaxErrors(int maxErrors);

	/**
	 * Return the IQXML DTD filename specified in the configuration
	 */
	public String getDTD();

	/**
	 * Shuts down any open resources held by all converters in the
	 * preprocessor.
	 *
	 */
	public void shutdownConverters();
}
