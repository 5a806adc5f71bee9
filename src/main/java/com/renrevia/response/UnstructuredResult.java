package com.renrevia.response;

import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.match.SimpleRange;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Represents the abstract notion of an Unstructured result
 */
public abstract class UnstructuredResult extends Result implements Serializable, Comparable, IUIConstants, IConfigConstants, ILogConstants {

    protected static final String TEXT = "text";
    protected static final String TYPE = "type";
    protected static final String TITLE = "title";

    /**
     * This is the result type returned by getResultType()
     */
    public static final String RESULT_TYPE = "Unstructured";
    protected static final Key UI_CONFIG_KEY = new Key("ui");

    // ===================================================================
    // Data Elements
    // ===================================================================
    
    /**
     * The document id of this result - as used by IQ
     */
    protected int _docid;

    /**
     * The document type of this result
     */
    protected DocumentType _docType = DocumentType.UNKNOWN;

    /**
     * The content source type of this result
     */
    protected ContentSourceType _csType = null;

    /**
     * The language of the content returned in this result
     */
    protected Language _lang = Language.EN_US();

    /**
     * The character encoding that the result was composed from
     */
    protected CharacterEncoding _charEnc = CharacterEncoding.UTF_8();

    /**
     * The name of the collection this result was retrieved from
     */
    protected String _collectionName = "UNKNOWN";

    /**
     * The timestamp of this result at the time of indexing
     */
    protected Timestamp _timestamp;
    
    /**
     * The id of the transaction that retrieved this result
     */
    protected int _transactionId = Integer.MIN_VALUE;

    /**
     * The offset to the start of the snippet of text from the beginning of the document
     */
    protected int _start;

    /**
     * The offset to the end of the snippet of text from the beginning of the document
     */
    protected int _end;

    /**
     * Any Results that are considered related to this one 
     */
    protected List _relatedResults;

    /**
     * The document ID of this result in the content source
     */
    protected String _contentSrc_DocumentID = "";
    
    /**
     * Default constructor
     */
    public UnstructuredResult(){}

    /**
     * Constructs a new result gathering from the given result - the given transaction id is used 
     * in the generated GIML - this can be used later for click through tracking
     * 
     * @param   sr      The result to construct from
     * @param   transactionId The transaction id associated with this result
     */
    public UnstructuredResult(ScoringResult sr, int transactionId){
        _transactionId = transactionId;
        _docType = sr.getDocumentType();
        _csType = sr.getContentSourceType();
        _lang = sr.getLanguage();
        _charEnc = sr.getCharacterEncoding();
        // A null encoding from the scoring result falls back to UTF-8, so getCharacterEncoding
        // never returns null for results built this way.
        if (_charEnc == null)
            _charEnc = CharacterEncoding.UTF_8();
        _timestamp = sr.getTimestamp();
        _collectionName = sr.getCollectionName();
        _docid = sr.getUniqueID();
        // The snippet start and end offsets are kept so that facet lookups can be limited to the
        // snippet range.
        _start = sr.start();
        _end = sr.end();
        setScore(sr.getScore());
    }

    // ===================================================================
    // Abstract Methods that must be defined by implementing classes 
    // ===================================================================

    /**
     * Get a list of titles associated with this result
     * 
     * @return The titles associated with this result or null if none are known
     */
    public abstract List getTitles();

    /**
     * Get the text of the entire document associated with this result
     * 
     * @return the text
     */
    public abstract String getText();

    /**
     * Get the URL of the document associated with this result
     * 
     * @return The URL of the document associated with this resut
     */
    public abstract String getURL();

    public abstract String getAnchor();

    /**
     * Get the auxillary string 
     * 
     * @return The auxillary string associated with this result
     */
    public abstract String getAuxillaryString();

    /**
     * Get the auxillary string that can be computed from the titles
     * 
     * @return The auxillary string associated with this result's associated titles
     */
    public abstract String getTitlesAuxillaryString();


//========================================================================
// Query Methods 
//========================================================================

    /**
     * Gets the transaction under which this result was retrieved
     * 
     * @return the id of the transaction which retrievd this result
     */
    public int getTransactionId(){
        return _transactionId;
    }

    /**
     * Sets the transaction under which this result was retrieved
     * 
     * @param transactionId The id of the transaction which retrievd this result
     */
    public void setTransactionId(int transactionId){
        _transactionId = transactionId;
    }

    /**
     * Gets the collection that this result came from.
     * 
     * @return the name of the collection this result came from
     */
    public String getCollectionName(){
        return _collectionName;
    }

    /**
     * Gets timestamp of this result at the time of indexing.
     * 
     * @return the timestamp
     */
    public Timestamp getLastModificationTime(){
        return _timestamp;
    }

    /**
     * Gets the DocumentType of this Result
     * 
     * @return the document type of this result
     */
    public DocumentType getDocumentType(){
        return _docType;
    }

    /**
     * Gets the ContentSourceType of this Result
     * 
     * @return the content source type of this result
     */
    public ContentSourceType getContentSourceType(){
        return _csType;
    }

    /**
     * Gets the Language of this Result
     * 
     * @return the language of this result
     */
    public Language getLanguage(){
        return _lang;
    }
    
    /**
     * Gets the Character Encoding of this result 
     * 
     * @return the character encoding this result was composed from
     */
    public CharacterEncoding getCharacterEncoding(){
        return _charEnc;
    }

    /**
     * Gets the ResultType for this Answer 
     * @return The Unstructured result type
     */
    public String getResultType(){
        return RESULT_TYPE;
    }
    
//========================================================================
// Data retrieval methods 
//========================================================================

    /**
     * Gets the document id as used by IQ
     * 
     * @return the document id
     */
    public int getDocumentID(){
        return _docid;
    }

    public void setDocumentID(int docid){
        _docid = docid;
    }

    public List getRelatedResults(){
        return _relatedResults;
    }
    
    public void setRelatedResults(List v){
        _relatedResults = v;
    }
    
    public void addRelatedResult(Result related){
        if (_relatedResults == null)
            _relatedResults = new ArrayList();
        _relatedResults.add(related);
    }

    public Node getFacets(Language lang) throws NavigationException {
        // Unlike structured rows, facets here are limited to the snippet span from _start to _end.
        return Execution.context().navigation().getFacetContainer().getMostSpecificFacetsAsElement(_docid, new SimpleRange(_start, _end), lang);
    }


//========================================================================
// Output methods 
//========================================================================

    public String getResultText(){
        StringBuffer buffer = new StringBuffer();
        List titles = getTitles();
        // No titles are written if getTitles returns null, as the contract allows; each title goes
        // on its own line before the document text.
        for (int i=0; titles != null && i<titles.size(); i++){
            buffer.append((String)titles.get(i));
            buffer.append("\n");
        }
        buffer.append(getText());
        return buffer.toString();
    }

    public String getContentSrcDocumentID() {
    	return _contentSrc_DocumentID;
    }
    
    public void setContentSrcDocumentID(String id) {
    	_contentSrc_DocumentID = id;
    }

    /**
     * Log information about this result 
     * 
     * @param responsePurpose The purpose of the response
     */
    public void logAnswerInfo(String responsePurpose){
        Execution.context().log().event(2, "RESPONSE_ALL",
                                        new Object[]{responsePurpose,
                                        getResultType(),
                                        _id+"",
                                        new Double(this.getScore()),
                                        null,
                                        null,
                                        getURL(),
                                        _collectionName});
    }

//========================================================================
// Helper methods 
//========================================================================

    /**
     * Checks the given arguments to see if we should generate debugging info 
     * 
     * @param args The arguments to check
     * @return true iff we are in debug mode
     */
    protected static boolean inDebugMode(Properties args){
        boolean rc = false;
        // Debug mode is on only when this property parses as "true", ignoring case; a missing or
        // other value means off.
        String tmp = args.getProperty("user-agent.parameters.debug"); 
        if (tmp != null){
            rc = Boolean.valueOf(tmp).booleanValue();
        }
        return rc;
    }
}
