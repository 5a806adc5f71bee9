/*
 * Contract for rendering a page of find results into child nodes of findNode and returning a
 * count.
 */
package com.renrevia.find;

import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.xml.Node;

public interface OutputFormatAction {
	
	public int generateResponseNodes(Node findNode,FindDocumentResults results,int startIndex,
			int pageSize,FindObject[] formatObjects,FindObject[] formatSortObjects,
			UnstructuredDataService uds) throws FindDocumentException;
}
