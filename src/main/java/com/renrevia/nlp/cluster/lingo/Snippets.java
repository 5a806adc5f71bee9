/*
 * Builds the integer-coded text that the Lingo library clusters on. Each added snippet appends one
 * code per token to _data, the character offset of its combined label in _text to _positions, and
 * its document number to _documents. createIntData then copies these into the inherited arrays.
 */
package com.renrevia.nlp.cluster.lingo;

import com.stachoodev.carrot.filter.lingo.common.AbstractSnippetsIntWrapper;
import com.stachoodev.carrot.filter.lingo.util.arrays.ArrayUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TObjectIntHashMap;

import java.util.List;

public class Snippets extends AbstractSnippetsIntWrapper {
	static {
	final String CVS_DATA = "$Id: Snippets.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}
	
    int _nextWordCode = 0;
    /**
     * Word codes count up from 0 and separator codes count down from Integer.MAX_VALUE, so the two
     * ranges stay apart and no two separators share a code.
     */
    int _nextPeriodCode = Integer.MAX_VALUE;
    
	TObjectIntHashMap _codes;
	StringBuffer _text;
	TIntArrayList _data, _positions, _documents;

	public Snippets() {
		super();
		_codes = new TObjectIntHashMap();
		_text = new StringBuffer();
		_data = new TIntArrayList();
		_positions = new TIntArrayList();
		_documents = new TIntArrayList();
	}
	
	protected void setDocuments(String[] docoments) {
	// Dummy
	}
	
	public int getId(String normalizedForm) {
		int code;
        // A normalized form gets the same code each time; codes are given out in order of first
        // appearance.
        if (_codes.contains(normalizedForm))
        	code = _codes.get(normalizedForm);
        else {
        	code = _nextWordCode++;
        	_codes.put(normalizedForm, code);
        }
        return code;
	}
	
	public void addSnippet(List originalList, List normalizedList) {
        for (int i = 0; i < originalList.size(); i++) {
        	String original = (String) originalList.get(i);
        	String normalized = (String) normalizedList.get(i);
        	int code = 0;
        	// For example, a first snippet with tokens "a" and "." gets code 0 for "a", then
        	// Integer.MAX_VALUE for ".", and Integer.MAX_VALUE - 1 as the snippet end.
        	if (original.equals(".")) {
        		code = _nextPeriodCode--;
        	}
        	else {
        		code = getId(normalized);
        	}
            _data.add(code);
            _positions.add(_text.length());
            _documents.add(documentCount);
            _text.append(LingoCluster.getCombinedLabel(original, normalized));
            _text.append(" ");
        }
        
        // Each snippet ends with its own separator code and a "|" in the text.
        int code = _nextPeriodCode--;
    	_data.add(code);
        _positions.add(_text.length());
        _documents.add(documentCount);
        _text.append("|");
        
        documentCount++;
	}
    
    public void createIntData() {
    	// The distinct count covers word codes only; separators are not counted.
    	this.distinctWordCount = _codes.size();
    	// A final -1 code, paired with the full text length, closes the data.
    	_data.add(-1);
    	_positions.add(_text.length());

    	intData = _data.toNativeArray();
    	wordPositions = _positions.toNativeArray();
        documentIndices = _documents.toNativeArray();
        this.documentsData = _text.toString();

        // The builders are released, so this must be the last call, made after all snippets are
        // added.
        _data = null;
        _positions = null;
        _documents = null;
        _codes = null;
    }
    
    /**
     * The clone is built from the frozen arrays and text, so it reflects the state after
     * createIntData.
     */
    public Object clone() {
		Snippets clone = new Snippets();
		clone.distinctWordCount = distinctWordCount;
		clone.documentCount = documentCount;
		
	    clone.documentIndices = ArrayUtils.clone (documentIndices);
	    clone.intData = ArrayUtils.clone (intData);
	    clone.documentsData = new String (documentsData);
		
		return clone;
	}
}
