/*
 * Builds a reference forward index for one collection from stored reference phrases. The
 * constructor finds the collection's forward index directory through the revision manager and
 * opens a DynamicForwardIndex for writing under the base directory. It also loads every reference
 * entry from a TempReferenceFile in that forward directory, copies the deleted-document list
 * across and resolves the annotation type ids. createReferenceIndex then walks the entries, groups
 * them into documents by docId, analyses each new phrase, writes its tokens, labels, stems and
 * concepts at computed positions, and runs both files down.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class CreateReferenceIndex {
	static {
		String ident = "$Id: CreateReferenceIndex.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
    }

    protected LanguageAnalysis llla;
	Language lang = null;
    
    String baseDirectory;
    
    String forwardBaseDirectory;
    
    String collectionName;
    
    String namespace;
    
    /**
     * Receives documents, tokens, stems and concepts; opened in the constructor and run down at
     * the end of createReferenceIndex.
     */
    private DynamicForwardIndex fi = null;
    
    /**
     * Source of the reference entries, all read into its data list by the constructor.
     */
    private TempReferenceFile trf = null;
    
    /**
     * Annotation type ids for stems, synset concepts and labels, resolved once in the constructor
     * and reused for every analysed phrase.
     */
    private int stemAnnotationType;
    
    private int conceptAnnotationType;
    
    private int labelAnnotationType;
    
    public CreateReferenceIndex(String in_baseDirectory, String in_collectionName, String in_namespace) {
		this.baseDirectory = new String(in_baseDirectory);
		this.collectionName = new String(in_collectionName);
		this.namespace = new String(in_namespace);
		
		ArchExecution context = ArchExecution.context();
		
		RevisionManager m = null;
		File f = null;
		
		try {
			m = context.revisionManager();
			// The forward index directory comes from the current revision; if the revision has
			// none, forwardBaseDirectory stays null.
			f = m.get(ContentFileStorage.buildRevisionForwardIndexPath(collectionName));
			if (f != null) {
				this.forwardBaseDirectory = FileUtils.normalizePath(f);
			} else {
				System.err.println("No forward Index to work on");
			}
		} catch (Exception ex) {
			System.err.println("Problems with Revision Manager " + ex);
			context.log().logStackTrace(ex);
		}
		
	    this.fi = new DynamicForwardIndex(this.baseDirectory, in_collectionName, namespace, true, false, false);
	    this.trf = new TempReferenceFile(this.forwardBaseDirectory, in_collectionName, "FullText", false, true);
	    this.trf.readAllReferences();
	    
	    // The deleted-document list moves from the forward directory to the base directory; a
	    // failed copy is only reported and construction continues.
	    String fromFileName = IndexConstants.deletedDocumentListFileName(this.forwardBaseDirectory, collectionName);
	    File fromFile = new File(fromFileName);
	    String toFileName = IndexConstants.deletedDocumentListFileName(this.baseDirectory, collectionName);
	    File toFile = new File(toFileName);
	    try {
	    	FileUtils.copyFile(fromFile, toFile);
	    } catch (Exception ex) {
	    	System.err.println("FATAL ERROR: Copy of Deleted Documents file Failed");
	    }
	    try {
	    	this.llla = context.languageanalysis();
	    	this.lang = context.language();
	    	// An empty sentence is built only to look up annotation type ids by name.
	    	Sentence sentence = llla.newSentence("", lang, "indexer");
	    	this.stemAnnotationType = sentence.type("STEM");
	    	this.conceptAnnotationType = sentence.type("SYNSET");
	    	this.labelAnnotationType = sentence.type("LABEL");
	    } catch (Exception ex) {
	    	System.err.println("Language Exception " + ex);
	    	context.log().logStackTrace(ex);
	    }
	    
	}
    
    public void createReferenceIndex() {
    	int currentDocId = -1;
    	String currentPhrase = "";
    	Sentence sentence = null;
    	try {
    		sentence = this.llla.newSentence("", lang, "indexer");
    	} catch (Exception ex) {
    		
    	}
    	int startOffset = 1;
    	String token = null;
    	Annotation annotation = null;
    	Iterator it = this.trf.data.iterator();
    	ReferenceEntry re = null;
    	while (it.hasNext()) {
    		re = (ReferenceEntry) it.next();
    		// Entries are grouped by consecutive docId: a change ends the previous document, if
    		// there is one, and starts the new one with positions from 1.
    		if (! (re.docId == currentDocId)) {
    			if (currentDocId != -1) {
    				this.fi.endDoc();
    				currentPhrase = "";
    			}
    			this.fi.startDoc(re.docId);
    			startOffset = 1;
    			currentDocId = re.docId;    			
    		} else {
    			// Each further entry of the same document shifts positions by 25, even when its
    			// phrase is skipped, so entries start at 1, 26, 51 and so on.
    			startOffset+=25;
    		}    	
    		// A phrase equal to the one just analysed in the same document is not written again;
    		// currentPhrase is reset on each new document, so a document's first phrase is always
    		// analysed.
    		if (! (re.phrase.compareTo(currentPhrase) == 0)) {
    			try {
    				currentPhrase = re.phrase;
    				sentence = this.llla.newSentence(re.phrase, lang, "indexer");
    				int sentSize = sentence.size();
			    	for (int tokenNum = 0; tokenNum < sentSize; tokenNum++) {
			    		token = sentence.original(tokenNum);
			    		String sep = sentence.separator(tokenNum);
			    		// The first label annotation that encodes to a positive value is kept; if
			    		// none does, the last encoded value is written, or 0 when there are no
			    		// annotations.
			    		List annotations = sentence.get(this.labelAnnotationType, tokenNum);
			    		int encodedLabel = 0;
			    		if (annotations != null) {	
			    			int annotationsSize = annotations.size();
			    			for (int i = 0; i < annotationsSize; i++) {
			    				annotation = (Annotation) annotations.get(i);
    		    				encodedLabel = ForwardIndex.encodeLabel((String) annotation.value);
    		    				if (encodedLabel > 0)
    		    					break;
			    			}
			    		}
			    		// A token's position is startOffset plus its index, so token 2 of an entry
			    		// starting at 26 goes to 28.
			    		this.fi.writeToken(token, encodedLabel, sep, 0, startOffset + tokenNum, false);
			    	}
			    	// now Stems
			    	int annotationType = this.stemAnnotationType;
			    	List annotations = sentence.get(annotationType);
			    	if (annotations != null) {
			    		int annotationsSize = annotations.size();
			    		for (int i = 0; i < annotationsSize; i++) {
			    			annotation = (Annotation) annotations.get(i);
			    			// Stems are lowercased and placed at the position of their first
			    			// token.
			    			this.fi.writeStem(((String)annotation.value).toLowerCase(), 0,
			    				startOffset + annotation.tokens[0]);
			    		}			    		
			    	}
			    	// now Concepts
			    	annotationType = this.conceptAnnotationType;
			    	annotations = sentence.get(annotationType);
			    	if (annotations != null) {
			    		int annotationsSize = annotations.size();
			    		for (int i = 0; i < annotationsSize; i++) {
			    			annotation = (Annotation) annotations.get(i);
			    			String synsetName = ((Concept)annotation.value).getName();
			    			// A concept spans from its first to its last token, both shifted by
			    			// startOffset.
			    			this.fi.writeConcept(synsetName, 0, 
						    		startOffset + annotation.tokens[0], startOffset + annotation.tokens[annotation.tokens.length - 1]);
			    		}
			    	}
    			} catch (Exception ex) {
    				// A failing phrase is logged and skipped, and processing continues with the
    				// next entry.
    				System.err.println("Exception " + ex);
    				Execution.context().log().logStackTrace(ex);
    			}
    		}
    	}
    	this.fi.runDown();
    	this.trf.runDown();
    }

    
    /**
     * Runs the build for a fixed directory and collection under the Reference namespace and prints
     * the elapsed milliseconds.
     */
    public static void main(String[] args) {

    	CreateReferenceIndex cri = new CreateReferenceIndex(
    				"/temp/newIndex", 
    				"collection_1",
                    "Reference");
    	long startTime = System.currentTimeMillis();
    	
    	cri.createReferenceIndex();

    	long endTime = System.currentTimeMillis();
    	System.err.println("Total time in Milliseconds: " + (endTime - startTime));

    }
    

}
