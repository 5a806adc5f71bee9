/*
 * Excerpt algorithm that takes a result title from embedded content of the document range. The
 * first embedded map with a "title" key wins; otherwise a non-blank given title is kept, and a
 * blank or null one is handed to the inherited getTitle.
 */
package com.renrevia.excerpt;

import com.renrevia.infra.Execution;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This customization allows title to be based on document property name defined in the embed delimiters
 * 
 *
 */
public class CustomTitleLinkExcerptAlgorithm extends LinkExcerptAlgorithm {
		
	public CustomTitleLinkExcerptAlgorithm(Map params) {
		super(params);
	}
	
	private ExcerptService es() throws ExcerptException {
		return Execution.context().excerpt();
	}
	
	@SuppressWarnings("rawtypes")
	public String getTitle(String title, int cid, int did, int start, int end, String purpose) throws ExcerptException {
		// A null list skips straight to the fallback rules below.
		List list = es().getEmbeddedContent(cid, did, start, end, purpose);
		
		if (list != null) {
			Iterator i = list.iterator();
			while (i.hasNext()) {
				Map map = (Map) i.next();
				if (map.containsKey("title"))
					return (String) map.get("title");
			}
		}
		
		if (title == null || title.trim().equals("")) {
			// The purpose argument is not passed to the inherited version.
			return super.getTitle(title, cid, did, start, end);
		}
		
		return title;
	}

}
