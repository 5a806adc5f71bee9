/*
 * Checks a set of crawled documents against a fetch-URL regex: with SET_CONTAINS it passes when at
 * least one document whose fetch URL matches has status OK, and with SET_DOES_NOT_CONTAIN it
 * passes when none does. Operator and pattern come from configuration, while the documents must be
 * supplied through setDocumentCollection before evaluate is called.
 */
package com.renrevia.content.statistics;

import com.renrevia.content.Document;

import java.util.Collection;
import java.util.Iterator;

public class DocumentPatternValidationCondition implements ValidationCondition {
    private ComparisonOperator operator = ComparisonOperator.NULL_CONDITION;
    private String regexPattern = null;
    private Collection documentsCollection = null;

    public DocumentPatternValidationCondition() {
    }
    
    public boolean evaluate() {
        return this.checkForPattern();
    }
    
    public ComparisonOperator getOperator() {
        return this.operator;
    }
    
    public void setOperator(ComparisonOperator newOperator) {
        this.operator = newOperator;
    }

    public void setPattern(String regex) {
        this.regexPattern = regex;
    }
    
    public String getPattern() {
        return this.regexPattern;
    }
    
    /**
     * Without a collection, evaluate returns true whatever the operator.
     */
    public void setDocumentCollection(Collection documentsCollection) {
        this.documentsCollection = documentsCollection;
    }
    
    private boolean checkForPattern( ) {
        boolean retValue = true;
        // Any missing input, and any operator other than the two set operators (for example
        // GREATER_THAN), leaves the result true.
        if( this.operator != ComparisonOperator.NULL_CONDITION && this.regexPattern != null && this.documentsCollection != null) {
		    if( this.operator == ComparisonOperator.SET_CONTAINS ) {
		        // Document with matching fetchUrl having status code 200 MUST be in collection 
		    	boolean found = false;
		        // The loop stops at the first matching document with status OK.
		        for (Iterator it = this.documentsCollection.iterator(); (!found) && it.hasNext();) { 
		            Document doc = (Document) it.next(); 
		            String fetchURL = doc.getFetchURL();
		            if( fetchURL.matches( this.regexPattern) ) { // If matched the pattern 
		               if( doc.getStatusCode() == Document.STATUS_OK ) // and had status code 200
		                   found = true; 
		            }
		        }
		        retValue = found;
		    } else if ( this.operator == ComparisonOperator.SET_DOES_NOT_CONTAIN) {
		        // Document with matching fetchUrl having status code 200 MUST NOT be in collection 
		    	boolean found = false;
		        for (Iterator it = this.documentsCollection.iterator(); (!found) && it.hasNext();) { 
		            Document doc = (Document) it.next(); 
		            String fetchURL = doc.getFetchURL();
		            if( fetchURL.matches( this.regexPattern) ) {// If matched the pattern
		               if( doc.getStatusCode() == Document.STATUS_OK ) // and had status code 200
		            	  found = true; 
		            }
		        }
		        retValue = !found;
		    }
        }
        return retValue;
    }
    
    public String toString() {
        return  "Collection " + 
                this.getOperator().getName() + 
                " fetch_url with pattern " + 
                this.getPattern();
    }
}
