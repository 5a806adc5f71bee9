/*
 * Holds one acquired document's record: its ids, checksum, status code, size, fetch and display
 * URLs, prep event id and flags. The acquire and prep status predicates are derived from two
 * fields together, the prep event id and status code 200. Equality and hashing use mID alone, but
 * compareTo orders by fetch URL and then ID. So a hash-based collection keeps one entry per ID,
 * while a sorted collection can keep the same document once per distinct URL. The display helpers
 * turn the fetch URL's extension and the doc type id into a type name through DocumentType and a
 * color through Palette.
 */
package com.renrevia.contentmap;

import com.renrevia.content.DocumentType;
import com.renrevia.workbench.gui.Palette;

import java.awt.Color;
import java.io.Serializable;

/**
 * Document information
 *
 */
public class ContentDoc
		implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;

	private int mID;
	private int mCollectionID;
	private int mDocTypeID;
	private int mCsTypeID;
	private Long mChecksum;
	private int mStatusCode;
	private int mDocSize;
	private String mFetchURL;
	private String mDisplayURL;
	private String mCrawlRuleInfo;
	private String mPrepEventID;
	private boolean mIndexingAllowed;
	private boolean mIsDeleted;
	private boolean mIsDuplicate;
	private boolean mIsIndexed;
	private boolean mIsRejected;
	private boolean mIsFound;

	/**
	 * The constructor never assigns mIndexingAllowed, mIsDeleted or mIsIndexed, so they start
	 * false. This class has no setter for the first two, so indexingAllowed() and isDeleted() stay
	 * false here.
	 */
	public ContentDoc(int pID, int pCollectionID, int pDocTypeID, int pCsTypeID,
			Long pChecksum, int pStatusCode, int pDocSize, String pFetchURL,
			String pDisplayURL, String pCrawlRuleInfo, String pPrepEventID, boolean pRejected) {
		mID = pID;
		mCollectionID = pCollectionID;
		mDocTypeID = pDocTypeID;
		mCsTypeID = pCsTypeID;
		mChecksum = pChecksum;
		mStatusCode = pStatusCode;
		mDocSize = pDocSize;
		mFetchURL = pFetchURL;
		mDisplayURL = pDisplayURL;
		mCrawlRuleInfo = pCrawlRuleInfo;
		mPrepEventID = pPrepEventID;
		mIsRejected = pRejected;
		mIsDuplicate = false;
		mIsFound = false;
	}

	public void setID(int pID) {
		mID = pID;
	}

	public void setCollectionID(int pCollectionID) {
		mCollectionID = pCollectionID;
	}

	public void setDocTypeID(int pDocTypeID) {
		mDocTypeID = pDocTypeID;
	}

	public void setCsTypeID(int pCsTypeID) {
		mCsTypeID = pCsTypeID;
	}

	public void setChecksum(Long pChecksum) {
		mChecksum = pChecksum;
	}

	public void setStatusCode(int pStatusCode) {
		mStatusCode = pStatusCode;
	}

	public void setDocSize(int pDocSize) {
		mDocSize = pDocSize;
	}

	public void setFetchURL(String pFetchURL) {
		mFetchURL = pFetchURL;
	}

	public void setDisplayURL(String pDisplayURL) {
		mDisplayURL = pDisplayURL;
	}

	public void setCrawlRuleInfo(String pCrawlRuleInfo) {
		mCrawlRuleInfo = pCrawlRuleInfo;
	}

	public void setPrepEventID(String pPrepEventID) {
		mPrepEventID = pPrepEventID;
	}

	public void setIsDuplicate(boolean pIsDuplicate) {
		mIsDuplicate = pIsDuplicate;
	}

	public void setIsIndexed(boolean pIsIndexed) {
		mIsIndexed = pIsIndexed;
	}

	public void setIsRejected(boolean pIsRejected) {
		mIsRejected = pIsRejected;
	}
	public void setIsFound(boolean pIsFound) {
		mIsFound = pIsFound;
	}

	public int getID(){return mID;}

	public int getCollectionID(){return mCollectionID;}

	public int getDocTypeID(){return mDocTypeID;}

	public int getCsTypeID(){return mCsTypeID;}

	public Long getChecksum(){return mChecksum;}

	public int getStatusCode(){return mStatusCode;}

	public int getDocSize(){return mDocSize;}

	public String getFetchURL(){return mFetchURL;}

	public String getDisplayURL(){return mDisplayURL;}

	public String getCrawlRuleInfo(){return mCrawlRuleInfo;}

	public String getPrepEventID(){return mPrepEventID;}

	public boolean indexingAllowed() {return mIndexingAllowed;}

	public boolean isDeleted(){return mIsDeleted;}

	public boolean isDuplicate(){return mIsDuplicate;}

	/**
	 * These three predicates split on the prep event id and on status 200. A record with a null
	 * prep id and status 200 satisfies none of them, so all three return false. With a prep id and
	 * status 404, only isPrepError() is true.
	 */
	public boolean isAcquireError(){return (mPrepEventID == null && mStatusCode != 200);}

	public boolean isPrepError(){return (mPrepEventID != null && mStatusCode != 200);}

	public boolean isPreped(){return (mPrepEventID != null && mStatusCode == 200);}

	public boolean isIndexed(){return mIsIndexed;}

	public boolean isRejected(){return mIsRejected;}

	public boolean isFound(){return mIsFound;}

	public String toString() {
		return mFetchURL;
	}

	/**
	 * Equality uses mID alone, and hashCode uses mID alone to match.
	 */
	public boolean equals(Object pObject) {
		if (pObject instanceof ContentDoc) {
			ContentDoc document = (ContentDoc)pObject;
			return (mID == document.getID());
		}
		return false;
	}

	public int hashCode() {
		return mID;
	}

	/**
	 * The extension match is case-sensitive, so "photo.JPG" skips the IMAGE branch and is named
	 * from DocumentType.decode(mDocTypeID). A null URL also takes that path, and an id that
	 * decodes to null gives "Unknown".
	 */
	public String getDocTypeName() {
		String docTypeName = "Unknown";
		String docURL = mFetchURL;
		if ( docURL != null && (docURL.endsWith(".bmp") || docURL.endsWith(".gif") || docURL.endsWith(".jpg") ||
				docURL.endsWith(".jpeg") || docURL.endsWith(".tif") || docURL.endsWith(".tiff")) ) {
			docTypeName = "IMAGE";
		} else {
			DocumentType docType = DocumentType.decode(mDocTypeID);
			if (docType != null) {
				docTypeName = docType.getName();
			}
		}
		return docTypeName;
	}

	/**
	 * Image extensions win over the type id. Otherwise ids 1 through 22 index the palette
	 * directly, so id 5 gives Palette.getColor(5). Id 0, negative ids and ids of 23 or more give
	 * Palette.getColor(19).
	 */
	public Color getColor() {
		Color docColor = Palette.getColor(13);
		String docURL = mFetchURL;
		if (docURL.endsWith(".gif") || docURL.endsWith(".bmp") || docURL.endsWith(".jpg") ||
				docURL.endsWith(".jpeg") || docURL.endsWith(".tif") || docURL.endsWith(".tiff")) {
			docColor = Color.yellow;
		} else if (mDocTypeID > 0 && mDocTypeID < 23) {
			docColor = Palette.getColor(mDocTypeID);
		} else {
			docColor = Palette.getColor(19);
		}
		return docColor;
	}


	/**
	 * Any object that is not a ContentDoc compares as -1. For two documents, the URLs decide
	 * first: "a/x" sorts before "b/x" whatever the ids are. When the URLs are equal, the ids
	 * decide, so ids 3 and 5 on the same URL give -1.
	 */
	public int compareTo(Object pObject) {
		int result = -1;
		// Note that both IDs and mFetchURLs matter for sorting -- a document can have
		// multiple access URLs over time. The same document (same mID) can have multiple URLs
		if (pObject instanceof ContentDoc) {
			ContentDoc document = (ContentDoc)pObject;
			// Same ID counts as equal only when the URLs match too, so entries of one
			// document with differing URLs stay distinct.
			if (mID == document.getID() && mFetchURL.equals(document.getFetchURL())) {
				result = 0;
			} else {
				result = mFetchURL.compareTo(document.getFetchURL());
				if (result == 0) {
					// Integer.compare avoids overflow for IDs far apart in sign.
					result = Integer.compare(mID, document.getID());
				}
			}
		}
		return result;
	}
}
