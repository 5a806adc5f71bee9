/*
 * Registers the named ways a page of find results is rendered into XML nodes under a find node: as
 * comma separated value lists, as per-field document lists, or as one record per document. Each
 * constant pairs a name and alias with an OutputFormatAction, and generateResponseNodes on an
 * instance only delegates to that action. Each action walks the results from startIndex, stopping
 * after pageSize documents when pageSize is positive, looks up the collection data store for each
 * document's collection and asks each FindObject for its value; sort fields come from
 * results.getSortValue instead. Failures from the unstructured data layer are rethrown as
 * FindDocumentException.
 */
package com.renrevia.find;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.IQEnum;
import com.renrevia.util.xml.Node;

import java.util.List;

/**
 * class representing the possible formats in which results from a find()
 */
public class FindOutputFormat extends IQEnum {
	
	private static final long serialVersionUID = 8100L;

	/**
	 * Action that does the rendering for this format; it is set by add right after the inherited
	 * add returns the instance.
	 */
	protected OutputFormatAction formatImpl;
	
	/**
	 * Registers a format under its name and aliases through the inherited add, then attaches the
	 * rendering action to the returned instance.
	 */
	public static FindOutputFormat add(String name, String[] aliases,OutputFormatAction formatImpl) {
		FindOutputFormat rc = (FindOutputFormat)add(FindOutputFormat.class,name,aliases);
		rc.formatImpl = formatImpl;
		return rc;
	}
	
	public static FindOutputFormat decode(int id) {
		return (FindOutputFormat)decode(FindOutputFormat.class,id);
	}
	
	public static FindOutputFormat decode(String name) {
		return (FindOutputFormat)decode(FindOutputFormat.class,name);
	}
	
	public static List getInstances() {
		return getInstances(FindOutputFormat.class);
	}

	/**
	 * Delegates to this format's action; the returned int is whatever count that action reports.
	 */
	public int generateResponseNodes(Node findNode,FindDocumentResults results,int startIndex,
		int pageSize,FindObject[] formatObjects,FindObject[] formatSortObjects,
		UnstructuredDataService uds) throws FindDocumentException {
			return formatImpl.generateResponseNodes(findNode,results,startIndex,pageSize,
				formatObjects,formatSortObjects,uds);
	}
			
	/**
	 * Emits one documentList node per format object and one per sort object, each holding the
	 * page's values joined by commas.
	 */
	public static transient FindOutputFormat COMMA_SEPARATED_LIST = 
		add("commaSeparatedList",new String[] {"COMMA_SEPARATED_LIST"},
		new OutputFormatAction() {
			public int generateResponseNodes(Node findNode,FindDocumentResults results,int startIndex,
				int pageSize,FindObject[] formatObjects,FindObject[] formatSortObjects,
				UnstructuredDataService uds) throws FindDocumentException {

				int resultCount = 0;
				try {
					int k;
					// Parallel arrays: sbs[k] collects the text and ns[k] is the node for
					// formatObjects[k].
					StringBuffer[] sbs = new StringBuffer[formatObjects.length];
					Node[] ns = new Node[formatObjects.length];
					for(int i = 0;i<sbs.length;i++) {
						sbs[i] = new StringBuffer(1024);
						Node n = new Node("documentList");
						// The count is the total number of results, not the page size; with 10
						// results, startIndex 2 and pageSize 3 it is 10 while the text holds
						// values for indices 2, 3 and 4.
						n.putAttribute("count",""+results.size());
						n.putAttribute("type",formatObjects[i].getName());
						ns[i] = n;
					}
					for (int i = startIndex; i < results.size(); i++) {
						int docId = results.getDocId(i);
						int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
						CollectionDataStore cds = uds.getCollectionDataStore(collectionId);
						// A pageSize of zero or less means no limit.
						if (pageSize > 0 && resultCount >= pageSize) {
							break;
						}
						for (k = 0; k < formatObjects.length; k++) {
							FindObject resultFindObject = formatObjects[k];
							String result = resultFindObject.getValue(uds,cds,docId);
							// resultCount is zero only for the first document of the page, so the
							// list never starts with a comma.
							if (resultCount == 0) {
								sbs[k].append(result);
							} else {
								sbs[k].append(",");
								sbs[k].append(result);
							}
						}
						resultCount++;
					}
					// Nodes are added only after the loop, so the format-object lists come before
					// any sort lists in findNode, in formatObjects order.
					for(k = 0;k<formatObjects.length;k++) {
						ns[k].setText(sbs[k].toString());
						findNode.addChild(ns[k]);							
					}

					if (formatSortObjects != null) {
						for(k = 0;k<formatSortObjects.length;k++) {
							FindObject formatSortObject = formatSortObjects[k];
							// resultCount is reset for each sort object, so the page is walked
							// again from startIndex with the same limit.
							resultCount = 0;
							StringBuffer sb = new StringBuffer(1024);
							Node n = new Node("documentList");
							n.putAttribute("count",""+results.size());
							n.putAttribute("type",formatSortObject.getName());
							for (int i = startIndex; i < results.size(); i++) {
								if (pageSize > 0 && resultCount >= pageSize) {
									break;
								}
								// Every sort object renders the same per-result sort value taken
								// from results.
								String result = formatSortObject.stringValue(results.getSortValue(i));
								if (resultCount == 0) {
									sb.append(result);
								} else {
									sb.append(",");
									sb.append(result);
								}
								resultCount++;
							}
							n.setText(sb.toString());
							findNode.addChild(n);
						}
					}
					// When sort objects are given, this is the count from the last sort list's
					// loop; otherwise it is the number of documents on the page.
					return resultCount;											
				}  catch (UnstructuredDataException ex) {
					throw new FindDocumentException(ex);
				}
			}
		}
	);

	/**
	 * Same layout as the comma list, but the nodes carry no count attribute.
	 */
	public static transient FindOutputFormat DOCUMENT_LIST = 
		add("documentList",new String[] {"DOCUMENT_LIST"},
		new OutputFormatAction() {
			public int generateResponseNodes(Node findNode,FindDocumentResults results,int startIndex,
				int pageSize,FindObject[] formatObjects,FindObject[] formatSortObjects,
				UnstructuredDataService uds) throws FindDocumentException {

				int resultCount = 0;
				// If startIndex is at or beyond the end, nothing is added to findNode and 0 is
				// returned.
				if (startIndex < results.size()) {
					try {
						int k;
						StringBuffer[] sbs = new StringBuffer[formatObjects.length];
						Node[] ns = new Node[formatObjects.length];
						for(int i = 0;i<sbs.length;i++) {
							sbs[i] = new StringBuffer(1024);
							Node n = new Node("documentList");
							n.putAttribute("type",formatObjects[i].getName());
							ns[i] = n;
						}
						for (int i = startIndex; i < results.size(); i++) {
							int docId = results.getDocId(i);
							int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
							CollectionDataStore cds = uds.getCollectionDataStore(collectionId);
							if (pageSize > 0 && resultCount >= pageSize) {
								break;
							}
							for (k = 0; k < formatObjects.length; k++) {
								FindObject resultFindObject = formatObjects[k];
								String result = resultFindObject.getValue(uds,cds,docId);
								if (resultCount == 0) {
									sbs[k].append(result);
								} else {
									sbs[k].append(",");
									sbs[k].append(result);
								}
							}
							resultCount++;
						}
						for(k = 0;k<formatObjects.length;k++) {
							ns[k].setText(sbs[k].toString());
							findNode.addChild(ns[k]);							
						}
						if (formatSortObjects != null) {
							for(k = 0;k<formatSortObjects.length;k++) {
								FindObject formatSortObject = formatSortObjects[k];
								resultCount = 0;
								StringBuffer sb = new StringBuffer(1024);
								Node n = new Node("documentList");
								n.putAttribute("type",formatSortObject.getName());
								for (int i = startIndex; i < results.size(); i++) {
									if (pageSize > 0 && resultCount >= pageSize) {
										break;
									}
									String result = formatSortObject.stringValue(results.getSortValue(i));
									if (resultCount == 0) {
										sb.append(result);
									} else {
										sb.append(",");
										sb.append(result);
									}
									resultCount++;
								}
								n.setText(sb.toString());
								findNode.addChild(n);
							}
						}
						return resultCount;										
					}  catch (UnstructuredDataException ex) {
						throw new FindDocumentException(ex);
					}
				}
				return resultCount;
			}
		}
	);

	/**
	 * Emits one documentDetail node per document on the page, with each value as an attribute or
	 * as a child element.
	 */
	public static transient FindOutputFormat DOCUMENT_RECORD = 
		add("documentRecord",new String[] {"DOCUMENT_RECORD"},
		new OutputFormatAction() {
			public int generateResponseNodes(Node findNode,FindDocumentResults results,int startIndex,
				int pageSize,FindObject[] formatObjects,FindObject[] formatSortObjects,
				UnstructuredDataService uds) throws FindDocumentException {

				int resultCount = 0;
				try {
					int k;
					if (startIndex < results.size()) {
						for (int i = startIndex; i < results.size(); i++) {
							int docId = results.getDocId(i);
							int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
							CollectionDataStore cds = uds.getCollectionDataStore(collectionId);
							// Returns as soon as the page is full, so documents after it are not
							// rendered.
							if (pageSize > 0 && resultCount >= pageSize) {
								return resultCount;
							}
							Node n = new Node("documentDetail");
							for (k = 0; k < formatObjects.length; k++) {
								FindObject resultFindObject = formatObjects[k];
								String result = resultFindObject.getValue(uds,cds,docId);
								// Null values are left out, so a record may lack some fields.
								if (result != null) {
									// The format object decides whether its value goes in an
									// attribute named after it or in a child element of that name
									// with the value as text.
									if (resultFindObject.canBeAttribute()) {
										n.putAttribute(resultFindObject.getName(),result);
									} else {
										Node d = new Node(resultFindObject.getName());
										d.setText(result);
										n.addChild(d);
									}
								}
								
							}
							if (formatSortObjects != null) {
								// A null sort value adds no sort fields to this record; otherwise
								// each sort object renders that same value.
								Object result = results.getSortValue(i);
								if (result != null) {
									for (k = 0; k < formatSortObjects.length; k++) {
										FindObject formatSortObject = formatSortObjects[k];
										if (formatSortObject.canBeAttribute()) {
											n.putAttribute(formatSortObject.getName(),
												formatSortObject.stringValue(result));
										} else {
											Node d = new Node(formatSortObject.getName());
											d.setText(formatSortObject.stringValue(result));
											n.addChild(d);
										}
									}
								}
							}
							findNode.addChild(n);												
							// Counted only after the node is added, so the result equals the
							// number of documentDetail nodes.
							resultCount++;
						}
						return resultCount;											
					}
					return resultCount;											
				} catch (UnstructuredDataException ex) {
					throw new FindDocumentException(ex);
				}
		}
	}
	);

	// load optional custom formats after the built-in ones are registered
	static {
		try {
			// If the class is absent the exception is ignored and the built-in formats stay in
			// place.
			Class.forName("com.renrevia.find.CustomFindOutputFormat");
		} catch (ClassNotFoundException cnfe) {
			;
		}
	}

	/**
	 * Prints the registered formats after the static initialization above has run.
	 */
	public static void main(String[] args) {
		System.out.println(FindOutputFormat.getInstances());

	}
}
