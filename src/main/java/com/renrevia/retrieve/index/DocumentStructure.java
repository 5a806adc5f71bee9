/*
 * Describes a document's scopes: whole-document bounds and counts, per-id bounds, parent and type,
 * plus text and metadata.
 */
package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheable;

import java.io.Externalizable;

public interface DocumentStructure extends Externalizable, ByteCacheable {

	DocumentStructureFinder finder();
	
	//Abstracted scope functions
	public int start();
	public int end();
	public int sentenceCount();
	public int totalCount();
	public int start(int id);
	public int end(int id);
	public int parentId(int id);
	public boolean isSentence(int id);
	public ScopeType getType(int id);
	
	String prettyPrint();
	
	//Text Based
	String toString(int id);
	
	//Metadata
	int getDocId();
	
	/**
	 * Differs from the per-id getType only by arity; this one returns an int, not a ScopeType.
	 */
	int getType();
}
