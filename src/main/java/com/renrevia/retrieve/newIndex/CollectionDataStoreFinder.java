/*
 * Declares per-document lookups for one collection. find takes a document id within the collection
 * and returns an int. The other methods return the collection's name and id, or document
 * attributes such as recency, ranking, type, language, date, encoding, timestamp and structure.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.DocumentType;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.util.i18n.Language;

import java.sql.Timestamp;

/*
Generic interface for defining target data.*/

public interface CollectionDataStoreFinder {
	abstract public String getCollectionName();

	abstract public int getCollectionId();

	public int find(int docIdInCollection);

	public float getRecency();

	public float getRanking();

	public int getDocTypeInfo();

	public ContentSourceType getContentSourceType();

	public DocumentType getDocType();
	
	public Language getDocLanguage();

	public Timestamp getDocDate();
	
	public CharacterEncoding getDocCharacterEncoding();

	public long getDocTimestamp();
	
	public DocumentStructure getDocStructure();
}
