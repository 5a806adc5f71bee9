/*
 * Wraps a crawled HTTP page as a content-store Document. The config constructor marks it as HTTP
 * and, when a display URL already exists, lets the config detect its type and encoding. sync then
 * copies URL, status, body, size, time, checksum, level and MIME type from the crawler's HttpDoc.
 */
package com.renrevia.content.javahttp;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.StartPoint;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import net.lanbebex.http.HttpDoc;

public class httpDocument extends Document {

	private static final long serialVersionUID = 8100;
	
	static {
		new String("$Id: httpDocument.java 61871 2014-06-19 07:41:10Z dev.one@vendor.example $");
	}
	
	/**
	 * Set only by sync, so it stays null until sync runs.
	 */
	private String mimeType;
	
	protected httpDocument() {
	}
	
	public String getMimeType() {
	  return mimeType;
	}
	
	public httpDocument(HttpCrawlerConfig conf) {
		super(conf);
		this.csType = ContentSourceType.HTTP;
		
		// Detection needs a URL, so it is skipped while none is set.
		if (this.displayURL != null) {
		  conf.detectDocumentType(this);
	    conf.detectDocumentEncoding(this);
		}
	}
	
	public void sync(StartPoint startPoint, HttpDoc doc) {
		try {
			this.setFetchURL(doc.getURL().toExternalForm());
			this.setDisplayURL((this.cc != null)?this.cc.buildDisplayURL(this):this.getFetchURL());
			this.setStatusCode(doc.getHttpCode());
			this.setStartPointID(startPoint.getStartPointID());
			
			// A 404 stores no body and disables indexing, and the document size is left as it was.
			if (doc.getHttpCode() != 404) {
				byte[] content = doc.getContent();
				int contentLength = 0;
				
				if (content != null) {
					contentLength = content.length;
					this.setContent(DataComponent.RAW, content);
				} else {
					// With no body the size becomes 0 and indexing is turned off.
					this.setIndexingAllowed(false);
				}

				this.setDocSize(contentLength);
			} else {
				this.setIndexingAllowed(false);
			}
			this.setLastModificationTime(new Timestamp(doc.getLastModifiedAsMilliSecondsRounded()));
            // The checksum is the UTF-8 bytes of the MD5 text, not the raw digest bytes.
            this.setChecksum(doc.getContentMD5().getBytes("UTF-8"));
            this.docLevel = doc.getDocLevel();
            this.mimeType = doc.getMimeType();
		} catch (UnsupportedEncodingException ex1) {
			ex1.printStackTrace();
		} catch (ContentStoreException cs) {
			cs.printStackTrace();
		} catch (CrawlerException ce) {
			ce.printStackTrace();
		}
	}

	
}
