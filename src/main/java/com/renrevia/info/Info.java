/*
 * Builds the XML reply for a diagnostic info request that browses the stages, collections,
 * revisions, index files and stored documents of the platform. processRequest reads the request
 * into InfoParameters and fills in defaults for the session id and the follow-up mode. It writes
 * an info_parameters echo, then dispatches on the numeric mode to one helper that appends its own
 * fragment to the shared StringBuffer, all inside a single info element. Forward-index helpers
 * resolve a revisioned directory through createForwardIndex, maintenance helpers through
 * createMaintenance, and openclass and navigation helpers through createDR; each of these checks
 * the collection name with checkPathSegment before building a path. Revision listing screens emit
 * the revision labels that later requests send back in the revision parameter.
 */
package com.renrevia.info;

import com.renrevia.browser.content.ContentUtils;
import com.renrevia.config.Config;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.retrieve.newIndex.ForwardIndex;
import com.renrevia.retrieve.newIndex.dbxExcerpt;
import com.renrevia.retrieve.newIndex.dbxForwardIndex;
import com.renrevia.retrieve.newIndex.dbxReverseIndex;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionStore;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.XMLUtil;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * All members are static and the class holds no state; each helper writes into the StringBuffer it
 * is handed, so the order of calls in processRequest is the order of elements in the reply.
 */
public class Info {

	public static final String SESSION_ID = "sessionId";
	public static final String STAGE = "stage";
	public static final String MODE = "mode";
	public static final String COLLECTION_NAME = "collectionName";
	public static final String REVISION = "revision";
	public static final String OBJECT_TYPE = "objectType";
	public static final String OBJECT_VALUE = "objectValue";
	public static final String NAMESPACE = "namespace";
	public static final String DOCUMENT_ID = "documentId";
	public static final String SCOPE_ID = "scopeId";
	public static final String RANGE_START = "rangeStart";
	public static final String RANGE_STOP = "rangeStop";
	public static final String DEBUG = "debug";
	public static final String APPLICATION_NAME = "application";	
	public static final String NEXT_MODE = "nextMode";
	public static final String OFFSET = "offset";
	public static final String LENGTH = "length";
	
	/**
	 * Stage values compared against params.stage; COLLECTION_MODE also accepts the literals
	 * openclass and navigation, and only STAGE_RUNTIME changes where createCollectionScreen gets
	 * its collection names.
	 */
	public static final String STAGE_CRAWL = "crawl";
	public static final String STAGE_PREP = "prep";
	public static final String STAGE_INDEX = "index";
	public static final String STAGE_MAINTENANCE = "maintenance";
	public static final String STAGE_RUNTIME = "runtime";
	
	/**
	 * Mode numbers arrive as a decimal string in the mode parameter and select a case in
	 * processRequest; 1 through 44 are consecutive, while REVISION_MODE and CONFIG_MODE sit apart
	 * at 64 and 128. A number with no case, and also DOCUMENT_EMBEDDED_MODE, M_DOCUMENT_TIMESTAMP
	 * and M_DOCUMENT_FREQUENCY, yields a Not implemented error element.
	 */
	public static final int INITIAL_MODE = 1;
	public static final int STAGE_MODE = 2;
	public static final int COLLECTION_MODE = 3;
	public static final int FORWARD_REVISION_MODE = 4;
	public static final int FORWARD_DOCUMENT_DIRECTORY_MODE = 5;
	public static final int FORWARD_DELETED_DOCUMENT_MODE = 6;
	public static final int FORWARD_META_INDEX__MODE = 7;
	public static final int FORWARD_REFERENCE_MODE = 8;
	public static final int FORWARD_LOCAL_TOKENS_MODE = 9;
	public static final int FORWARD_LOCAL_MULTICAPS_MODE = 10;
	public static final int FORWARD_LOCAL_STEMS_MODE = 11;
	public static final int FORWARD_LOCAL_CONCEPTS_MODE = 12;
	public static final int FORWARD_LOCAL_BLOCKS_MODE = 13;
	public static final int FORWARD_TOKEN_MAP_MODE = 14;
	public static final int FORWARD_MULTICAP_MAP_MODE = 15;
	public static final int FORWARD_CONCEPT_MAP_MODE = 16;
	public static final int FORWARD_BLOCK_MAP_MODE = 17;
	public static final int FORWARD_STS_TOKENS_MODE = 18;
	public static final int FORWARD_STS_MULTICAPS_MODE = 19;
	public static final int FORWARD_STS_CONCEPTS_MODE = 20;
	public static final int FORWARD_STS_BLOCKS_MODE = 21;
	public static final int FORWARD_ID_MODE = 22;
	public static final int FORWARD_DOCUMENT_DETAIL_MODE = 23;
	public static final int DOCUMENT_RAW_MODE = 24;
	public static final int DOCUMENT_IQXML_MODE = 25;
	public static final int DOCUMENT_INDEX_MODE = 26;
	public static final int DOCUMENT_STRUCTURE_MODE = 27;
	public static final int DOCUMENT_URL_MODE = 28;
	public static final int DOCUMENT_AUX_MODE = 29;
	public static final int DOCUMENT_EMBEDDED_MODE = 30;
	public static final int FORWARD_DOCUMENT_LIST_MODE = 31;
	public static final int CRAWL_DOCUMENT_LIST_MODE = 32;
	public static final int PREP_DOCUMENT_LIST_MODE = 33;
	public static final int MAINTENANCE_REVISION_MODE = 34;
	public static final int ACTIVE_DOCUMENT_LIST_MODE = 35;
	public static final int M_DOCUMENT_DETAIL_MODE = 36;
	public static final int M_OBJECT_DIRECTORY = 37;
	public static final int M_OBJECT_DATA = 38;
	public static final int M_DOCUMENT_TIMESTAMP = 39;
	public static final int M_DOCUMENT_FREQUENCY = 40;
	public static final int OPENCLASS_REVISION_MODE = 41;
	public static final int NAVIGATION_REVISION_MODE = 42;
	public static final int DR_OBJECT_DATA = 43;
	public static final int EXCERPT_DATA = 44;
	public static final int REVISION_MODE = 64;
    public static final int CONFIG_MODE = 128;

	/**
	 * Returns the complete info element as a string, and also writes a start banner and the
	 * finished reply to standard error. A non-numeric mode, or an exception that the chosen helper
	 * lets escape, stops it from returning; some helpers catch their own failures and append an
	 * error element or nothing instead.
	 */
	public static String processRequest(RequestContext requestContext) throws RenreviaException {

		System.err.println("******************* PROCESSING INFO REQUEST *********************");
		InfoParameters params = new InfoParameters(requestContext);

		// Without a mode parameter the request shows the initial screen; Integer.parseInt throws
		// NumberFormatException for a non-numeric value, and that exception leaves this method.
		int mode = INITIAL_MODE;
		if (params.modeString !=  null)
			mode = Integer.parseInt(params.modeString);

		// A missing session id becomes "1", so the echoed sessionId is never null.
		if (params.sessionId ==  null)
			params.sessionId = "1";

		// nextMode tells the client which mode reads object data after a directory listing:
		// DR_OBJECT_DATA, 43, after an openclass or navigation listing, and M_OBJECT_DATA, 38,
		// otherwise. It has to be set here, before createInfoParamsNode echoes it.
		if (mode == NAVIGATION_REVISION_MODE || mode == OPENCLASS_REVISION_MODE)
			params.nextMode = "" + DR_OBJECT_DATA;
		else
			params.nextMode = "" + M_OBJECT_DATA;
			
		// default screen is initial screen
		StringBuffer sb = new StringBuffer("");
		// The parameter echo comes first inside info, ahead of the fragment for the mode.
		sb.append("<info>");
		createInfoParamsNode(sb, params);

		switch (mode) {
		case INITIAL_MODE:
			createInitialScreen (sb);
			break;
		case STAGE_MODE:
			createCollectionScreen(sb, params);
			break;
		case COLLECTION_MODE:
			// COLLECTION_MODE picks the next screen by stage, and params.stage is dereferenced
			// directly, so this mode needs a stage value. Index, maintenance, openclass and
			// navigation list revisions, while crawl and prep emit empty screen elements.
			if (params.stage.compareTo(STAGE_INDEX) == 0)
				createForwardRevisionScreen(sb, params);
			else if (params.stage.compareTo(STAGE_CRAWL) == 0)
				createCrawlScreen(sb);
			else if (params.stage.compareTo(STAGE_PREP) == 0)
				createPrepScreen(sb);
			else if (params.stage.compareTo(STAGE_MAINTENANCE) == 0)
				createMaintenanceRevisionScreen(sb, params);
			else if (params.stage.compareTo("openclass") == 0)
				createOpenClassRevisionScreen(sb, params);
			else if (params.stage.compareTo("navigation") == 0)
				createNavigationRevisionScreen(sb, params);
			else
				sb.append("<ERROR>Not implemented</ERROR>");
			break;
		case FORWARD_REVISION_MODE:
			createForwardScreen(sb);
			break;
		case MAINTENANCE_REVISION_MODE:
			createMaintenanceScreen(sb);
			break;
		case CRAWL_DOCUMENT_LIST_MODE:
			createCrawlDocumentList(sb, params);
			break;
		case PREP_DOCUMENT_LIST_MODE:
			createPrepDocumentList(sb, params);
			break;
		case FORWARD_DOCUMENT_LIST_MODE:
			createDocumentList(sb, params);
			break;
		case M_DOCUMENT_DETAIL_MODE:  // not 100% sure these names are good
			createMaintenanceDocumentDetail(sb, params);
			break;
		case FORWARD_DOCUMENT_DETAIL_MODE:  // not 100% sure these names are good
			createForwardDocumentDetail(sb, params);
			break;
		case FORWARD_DOCUMENT_DIRECTORY_MODE:
			createDocumentDirectory(sb, params);
			break;
		case FORWARD_DELETED_DOCUMENT_MODE:
			createDeletedDocs(sb, params);
			break;
		case ACTIVE_DOCUMENT_LIST_MODE:
			createActiveDocumentList(sb, params);
			break;
		case FORWARD_META_INDEX__MODE:
			createMetaInfo(sb, params);
			break;
		case FORWARD_ID_MODE:
			createCollectionId(sb, params);
			break;
		case FORWARD_REFERENCE_MODE:
			createReferenceData(sb, params);
			break;
		case FORWARD_LOCAL_TOKENS_MODE:
			createLocalStringTable(sb, params, "token");
			break;
		case FORWARD_LOCAL_MULTICAPS_MODE:
			createLocalStringTable(sb, params, "multicap");
			break;
		case FORWARD_LOCAL_STEMS_MODE:
			createLocalStringTable(sb, params, "stem");
			break;
		case FORWARD_LOCAL_CONCEPTS_MODE:
			createLocalStringTable(sb, params, "concept");
			break;
		case FORWARD_LOCAL_BLOCKS_MODE:
			createLocalStringTable(sb, params, "block");
			break;
		case FORWARD_TOKEN_MAP_MODE:
			createMap(sb, params, "token");
			break;
		case FORWARD_MULTICAP_MAP_MODE:
			createMap(sb, params, "multicap");
			break;
		case FORWARD_CONCEPT_MAP_MODE:
			createMap(sb, params, "concept");
			break;
		case FORWARD_BLOCK_MAP_MODE:
			createMap(sb, params, "block");
			break;
		case FORWARD_STS_TOKENS_MODE:
			createSTSTable(sb, params, "token");
			break;
		case FORWARD_STS_MULTICAPS_MODE:
			createSTSTable(sb, params, "multicap");
			break;
		case FORWARD_STS_CONCEPTS_MODE:
			createSTSTable(sb, params, "concept");
			break;
		case FORWARD_STS_BLOCKS_MODE:
			createSTSTable(sb, params, "block");
			break;
		case DOCUMENT_RAW_MODE:
			createRawDocument(sb, params);
			break;
		case DOCUMENT_IQXML_MODE:
			createIQXMLDocument(sb, params);
			break;
		case DOCUMENT_INDEX_MODE:
			createDocumentIndex(sb, params);
			break;
		case DOCUMENT_STRUCTURE_MODE:
			createDocumentStruct(sb, params);
			break;
		case DOCUMENT_URL_MODE:
			createDocumentURL(sb, params);
			break;
		case DOCUMENT_AUX_MODE:
			createDocumentAUX(sb, params);
			break;
		case DOCUMENT_EMBEDDED_MODE:
			// Embedded documents have a mode number but no handler.
			sb.append("<ERROR>Not implemented</ERROR>");
			break;
		case M_OBJECT_DIRECTORY:
			createObjectDirectory(sb, params);
			break;
		case M_OBJECT_DATA:
			createObjectData(sb, params);
			break;
		case REVISION_MODE:
			showRevisions (requestContext, sb, params);
			break;	
		case CONFIG_MODE:
			showConfig (requestContext, sb, params);
			break;
		// Both revision modes list a DR object directory, and createDRObjectDirectory uses
		// params.stage as the object name, so here the stage value chooses which object directory
		// is read.
		case OPENCLASS_REVISION_MODE:
		case NAVIGATION_REVISION_MODE:
			createDRObjectDirectory(sb, params);
			break;
		case DR_OBJECT_DATA:
			createDRObjectData(sb, params);
			break;
		case EXCERPT_DATA:
			createExcerptData(sb, params);
			break;
		case M_DOCUMENT_TIMESTAMP:
		case M_DOCUMENT_FREQUENCY:
		default:
			sb.append("<ERROR>Not implemented</ERROR>");
			break;
		}
		sb.append("</info>");
		System.err.println ("RETURNING " + sb.toString());
		return sb.toString();
	} 
	
	/**
	 * Rejects a name that is "." or "..", or that File.getName would shorten, which is any name
	 * containing a separator. For example "a/b" has getName "b", so it throws
	 * IllegalArgumentException. A null name passes unchecked. Callers run it before building a
	 * storage path from the name.
	 */
	private static void checkPathSegment(String name) {
		if (name != null && (name.equals(".") || name.equals("..") || !name.equals(new File(name).getName())))
			throw new IllegalArgumentException("Invalid name: " + name);
	}

	/**
	 * Resolves the directory of one revision of a collection's maintenance index and returns it as
	 * a normalized path string. parseInt runs outside the try, so a non-numeric revision throws
	 * NumberFormatException to the caller. Any failure inside the try, including a rejected
	 * collection name, is printed and yields null.
	 */
	private static String createMaintenance(String revisionString, String collectionName) {
		int revision = Integer.parseInt(revisionString);
		String returnString = null;
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(collectionName);
			String rp = ContentFileStorage.buildRevisionIndexPath("maintenance", collectionName);
			File f = rm.buildRevisionedFile(rp, revision);
			String baseDirectory = FileUtils.normalizePath(f);
			returnString = baseDirectory;
		} catch (Exception ex) {
			System.err.println("EXCEPTION " + revisionString + " " + collectionName);
			ex.printStackTrace();
		}
		return returnString;
	}
	
	/**
	 * Same resolution as createMaintenance, but for a named object directory under the
	 * collection's maintenance area. Both the collection name and objName are checked as single
	 * path segments, and failures inside the try give null.
	 */
	private static String createDR(String revisionString, String collectionName, String objName) {
		int revision = Integer.parseInt(revisionString);
		String returnString = null;
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(collectionName);
			checkPathSegment(objName);
			String rp = ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, objName);
			File f = rm.buildRevisionedFile(rp, revision);
			String baseDirectory = FileUtils.normalizePath(f);
			returnString = baseDirectory;
		} catch (Exception ex) {
			System.err.println("EXCEPTION " + revisionString + " " + collectionName + " " + objName);
			ex.printStackTrace();
		}
		return returnString;
	}

	/**
	 * Opens a ForwardIndex for one revision of a collection's forward index. The revision string
	 * is taken in the label form that createForwardRevisionScreen emits, such as "12-Full":
	 * indexOf gives 2, substring keeps "12", and revision 12 is resolved. A string without a dash
	 * makes indexOf return -1, so substring throws before the try is reached; failures inside the
	 * try are printed and return null.
	 */
	private static ForwardIndex createForwardIndex(String revisionString, String collectionName) {
		// strip off incr. or full for now
		int dashIndex = revisionString.indexOf('-');
		String revNo = revisionString.substring(0, dashIndex);
		System.err.println ("DEBUG substring " + dashIndex + " " + revNo);
		int revision = Integer.parseInt(revNo);
		ForwardIndex fi = null;
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(collectionName);
			String rp = ContentFileStorage.buildRevisionForwardIndexPath(collectionName);
			File f = rm.buildRevisionedFile(rp, revision);
			String baseDirectory = FileUtils.normalizePath(f);
			fi = new ForwardIndex(baseDirectory, collectionName, "FullText", true, true);
		} catch (Exception ex) {
			System.err.println("EXCEPTION " + revisionString + " " + collectionName);
			ex.printStackTrace();
		}
		return fi;
	}

	/**
	 * Dumps the named table of the shared string-table service rather than a revisioned file; if
	 * obtaining the service throws, null is handed to dbxStringTable.
	 */
	private static void createSTSTable(StringBuffer sb, InfoParameters params, String name) {
		StringTableService sts = null;
		try {
		 sts = ArchExecution.context().stringtable();
		} catch (Exception ex) {
			// ignore
		}
		sb.append(dbxForwardIndex.dbxStringTable(sts, name));
		return;
	}

	/**
	 * documentId is parsed as the unique id used by the forward index; the forward-document dump
	 * reads from the index's base directory for the FullText index.
	 */
	private static void createDocumentIndex(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		int uDocId = Integer.parseInt(params.documentId);
		sb.append(dbxForwardIndex.dbxForwardDocument(fi.baseDirectory, params.collectionName ,"FullText", uDocId));
		return;
	}

	/**
	 * The structure, URL and auxiliary dumps pass the opened ForwardIndex itself, keyed by the
	 * same unique document id.
	 */
	private static void createDocumentStruct(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		int uDocId = Integer.parseInt(params.documentId);
		sb.append(dbxForwardIndex.dbxDocStruct(fi, uDocId));
		return;
	}

	private static void createDocumentURL(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		int uDocId = Integer.parseInt(params.documentId);
		sb.append(dbxForwardIndex.dbxURL(fi, uDocId));
		return;
	}

	private static void createDocumentAUX(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		int uDocId = Integer.parseInt(params.documentId);
		sb.append(dbxForwardIndex.dbxAUX(fi, uDocId));
		return;
	}

	/**
	 * Converts the unique document id to the content store's document id with
	 * ContentStoreHelper.getUniqueIdDocument, then loads the IQXML component. The text is
	 * XML-escaped, so markup inside the document appears as text within IQXMLDocument rather than
	 * as child elements.
	 */
	private static void createIQXMLDocument(StringBuffer sb, InfoParameters params) {
		try {
			// get IQXML version of document
			int uDocId = Integer.parseInt(params.documentId);
			int docId = ContentStoreHelper.getUniqueIdDocument(uDocId);
			Document doc = Execution.context().content().getDocument(params.collectionName, docId);
			String iqxmlText = ContentUtils.getData(doc,DataComponent.IQXML);
			
			sb.append("<IQXMLDocument>");
			sb.append (XMLUtil.escapeXML(iqxmlText));
			sb.append("</IQXMLDocument>");
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Same lookup as createIQXMLDocument, but for the RAW component, escaped into RawDocument.
	 */
	private static void createRawDocument(StringBuffer sb, InfoParameters params) {
		try {
			// get raw text of document
			int uDocId = Integer.parseInt(params.documentId);
			int docId = ContentStoreHelper.getUniqueIdDocument(uDocId);

			Document doc = Execution.context().content().getDocument(params.collectionName, docId);
			String rawText = ContentUtils.getData(doc,DataComponent.RAW);

			sb.append("<RawDocument>");
			sb.append (XMLUtil.escapeXML(rawText));
			sb.append("</RawDocument>");
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The directory and list dumps both read the forward index's base directory for the
	 * collection's FullText index.
	 */
	private static void createDocumentDirectory(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxForwardDirectory(fi.baseDirectory, params.collectionName ,"FullText")); 
		return;
	}

	private static void createDocumentList(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxForwardDirectoryList(fi.baseDirectory, params.collectionName ,"FullText"));  
		return;
	}

	/**
	 * Lists every document that the content store holds for the collection, with its id, deleted
	 * flag and fetch URL. A failure while fetching or iterating is swallowed without an error
	 * element.
	 */
	private static void createPrepDocumentList(StringBuffer sb, InfoParameters params) {
		try {
			Collection allDocs = Execution.context().content().getAllDocuments(params.collectionName) ;
			sb.append("<PrepDocumentList>\n");
			Iterator it = allDocs.iterator();
			while (it.hasNext()) {
				Document doc = (Document)it.next();
				sb.append("<PrepDoc docId=\"" + doc.getDocId() + "\" isDeleted=\"" + doc.isDeleted() + "\" " + "fetchURL=\"" + doc.getFetchURL() + "\" " + "displayURL=\"" + doc.getFetchURL() + "\" />");
			}
			sb.append("</PrepDocumentList>\n");
		} catch (Exception ex) {
		}
	}

	/**
	 * Same listing as createPrepDocumentList, differing only in the element names
	 * CrawlDocumentList and CrawlDoc.
	 */
	private static void createCrawlDocumentList(StringBuffer sb, InfoParameters params) {
		try {
			Collection allDocs = Execution.context().content().getAllDocuments(params.collectionName) ;
			sb.append("<CrawlDocumentList>\n");
			Iterator it = allDocs.iterator();
			while (it.hasNext()) {
				Document doc = (Document)it.next();
				sb.append("<CrawlDoc docId=\"" + doc.getDocId() + "\" isDeleted=\"" + doc.isDeleted() + "\" " + "fetchURL=\"" + doc.getFetchURL() + "\" " + "displayURL=\"" + doc.getFetchURL() + "\" />");
			}
			sb.append("</CrawlDocumentList>\n");
		} catch (Exception ex) {
		}
	}

	/**
	 * The meta info, collection id, reference data and deleted-document dumps each open the
	 * forward index only to read its base directory.
	 */
	private static void createMetaInfo(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxMetaInfo(fi.baseDirectory,  params.collectionName));
		return;
	}
	
	private static void createCollectionId(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxCollectionId(fi.baseDirectory,  params.collectionName));
		return;
	}
	
	private static void createReferenceData(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxReferenceData(fi.baseDirectory,  params.collectionName));
		return;
	}

	private static void createDeletedDocs(StringBuffer sb, InfoParameters params) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxDeletedDocs(fi.baseDirectory,  params.collectionName));
		return;
	}

	/**
	 * Dumps a per-revision string table alongside a count array. Stems have no table of their own
	 * here: the strings come from the token table, while the counts are still read under the name
	 * stem.
	 */
	private static void createLocalStringTable(StringBuffer sb, InfoParameters params, String name) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		StringTable myST = new StringTableRWImpl();
		int[] countArray = null;
		// stems are read from the token table
		if (name.compareTo("stem") == 0)
			fi.readInStringTable("token", myST);
		else
			fi.readInStringTable(name, myST);
		// ugly hack, stop multicaps from having count array FIX ME
		if (name.compareTo("multicap") == 0)
			countArray = new int[myST.size()];
		else
			countArray = ForwardIndex.readInCountArray(fi.baseDirectory, name);

		sb.append(dbxForwardIndex.dbxLocalStringTableAndCounts(name, myST, countArray));		
		return;
	}
	
	/**
	 * Mapping tables are read straight from the forward index directory by table name.
	 */
	private static void createMap(StringBuffer sb, InfoParameters params, String tableName) {
		ForwardIndex fi = createForwardIndex(params.revision, params.collectionName);
		sb.append(dbxForwardIndex.dbxStringMappingTable(fi.baseDirectory, tableName));
		return;
	}
	
	/**
	 * These screens carry no data; each appends only an empty element whose name identifies the
	 * screen.
	 */
	private static void createMaintenanceScreen(StringBuffer sb) {
		sb.append("<MAINTENANCE_SCREEN>\n");
		sb.append("</MAINTENANCE_SCREEN>\n");
	}

	private static void createPrepScreen(StringBuffer sb) {
		sb.append("<PREP_SCREEN>\n");
		sb.append("</PREP_SCREEN>\n");
	}

	private static void createCrawlScreen(StringBuffer sb) {
		sb.append("<CRAWL_SCREEN>\n");
		sb.append("</CRAWL_SCREEN>\n");
	}

	private static void createInitialScreen(StringBuffer sb) {
		sb.append("<INITIAL_SCREEN>\n");
		sb.append("</INITIAL_SCREEN>\n");
	}

	/**
	 * The document detail screens emit only an empty element.
	 */
	private static void createForwardDocumentDetail(StringBuffer sb, InfoParameters params) {
		sb.append("<FORWARD_DOCUMENT_DETAIL_SCREEN>\n");
		sb.append("</FORWARD_DOCUMENT_DETAIL_SCREEN>\n");
	}

	private static void createMaintenanceDocumentDetail(StringBuffer sb, InfoParameters params) {
		sb.append("<MAINTENANCE_DOCUMENT_DETAIL_SCREEN>\n");
		sb.append("</MAINTENANCE_DOCUMENT_DETAIL_SCREEN>\n");
	}

	private static void createForwardScreen(StringBuffer sb) {
		sb.append("<FORWARD_SCREEN>\n");
		sb.append("</FORWARD_SCREEN>\n");
	}

	/**
	 * Echoes the request parameters, writing the literal false for any that are null.
	 * processRequest always sets sessionId and nextMode before this runs, so those two never show
	 * false. Tag names carry a space before the closing bracket, which XML allows. The buffer so
	 * far is printed to standard error.
	 */
	private static void createInfoParamsNode(StringBuffer sb, InfoParameters params) {
		sb.append("<info_parameters>");
		sb.append("\t<sessionId >" + (params.sessionId != null ? params.sessionId: "false") + "</sessionId >");
		sb.append("\t<stage >" + (params.stage != null ? params.stage : "false") + "</stage >");
		sb.append("\t<modeString >" + (params.modeString != null ? params.modeString : "false") + "</modeString >");
		sb.append("\t<collectionName >" + (params.collectionName != null ? params.collectionName : "false") + "</collectionName >");
		sb.append("\t<revision >" + (params.revision != null ? params.revision : "false") + "</revision >");
		sb.append("\t<objectType >" + (params.objectType != null ? params.objectType : "false") + "</objectType >");
		sb.append("\t<objectValue >" + (params.objectValue != null ? params.objectValue : "false") + "</objectValue >");
		sb.append("\t<namespace >" + (params.namespace != null ? params.namespace : "false") + "</namespace >");
		sb.append("\t<documentId >" + (params.documentId != null ? params.documentId : "false") + "</documentId >");
		sb.append("\t<scopeId >" + (params.scopeId != null ? params.scopeId : "false") + "</scopeId >");
		sb.append("\t<rangeStart >" + (params.rangeStart != null ? params.rangeStart : "false") + "</rangeStart >");
		sb.append("\t<rangeStop >" + (params.rangeStop != null ? params.rangeStop : "false") + "</rangeStop >");
		sb.append("\t<nextMode >" + (params.nextMode != null ? params.nextMode : "false") + "</nextMode >");
		sb.append("\t<debug >" + (params.debug != null ? params.debug : "false") + "</debug >");
		sb.append("</info_parameters>");
		System.err.println ("parameters " + sb.toString());
	}

	/**
	 * Lists collection names for a stage: the runtime stage asks the UDS for the collections it
	 * knows, and any other stage uses the configured unstructured collections. A missing stage or
	 * an empty list produces a single error element instead of COLLECTION_SCREEN.
	 */
	private static void createCollectionScreen(StringBuffer sb, InfoParameters params) {
		System.err.println ("createCollectionScreen");
		if (params.stage == null) {
			sb.append("<ERROR>Missing stage parameter</ERROR>");
			return;
		}
		List collectionNames = null;
		if (params.stage.compareTo(STAGE_RUNTIME) == 0) {
			collectionNames = Execution.context().getUDS().getAllUnstructuredCollectionNames();
		} else {
			collectionNames = CollectionUtils.getConfiguredUnstructuredCollections();
		}
		if (collectionNames.size() == 0) {
			sb.append("<ERROR>No collections configured</ERROR>");
			return;
		}
		sb.append("<COLLECTION_SCREEN>\n");
		for (Iterator it = collectionNames.iterator(); it.hasNext(); ) {
			sb.append("<collection>" + (String)it.next() + "</collection>\n");
		}
		sb.append("</COLLECTION_SCREEN>\n");
	}
	
	/**
	 * Lists the revisions of the collection's navigation object directory. Each revision gets its
	 * own NAVIGATION_REVISION_SCREEN element, so three revisions give three sibling screens and
	 * none give no output at all. An exception, such as a rejected collection name, gives an error
	 * element.
	 */
	private static void createNavigationRevisionScreen(StringBuffer sb, InfoParameters params) {
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(params.collectionName);
			String rp = ContentFileStorage.buildRevisionObjectPath("maintenance", params.collectionName, "navigation");
			RevisionMetaData[] rmds = rm.listMetaData(rp);
			for (int i = 0; i < rmds.length; i++) {
				sb.append("<NAVIGATION_REVISION_SCREEN>");
				sb.append("<navigation_revision>" + rmds[i].getRevision() + "</navigation_revision>");
				sb.append("</NAVIGATION_REVISION_SCREEN>");
			}
		} catch (Exception ex) {
			sb.append("<ERROR>No navigation revisions</ERROR>");
			ex.printStackTrace();
		}
	}

	/**
	 * Same as the navigation screen, but for the openclass object directory.
	 */
	private static void createOpenClassRevisionScreen(StringBuffer sb, InfoParameters params) {
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(params.collectionName);
			String rp = ContentFileStorage.buildRevisionObjectPath("maintenance", params.collectionName, "openclass");
			RevisionMetaData[] rmds = rm.listMetaData(rp);
			for (int i = 0; i < rmds.length; i++) {
				sb.append("<OPENCLASS_REVISION_SCREEN>");
				sb.append("<openclass_revision>" + rmds[i].getRevision() + "</openclass_revision>");
				sb.append("</OPENCLASS_REVISION_SCREEN>");
			}
		} catch (Exception ex) {
			sb.append("<ERROR>No openclass revisions</ERROR>");
			ex.printStackTrace();
		}
	}

	/**
	 * Lists maintenance index revisions as bare numbers, which createMaintenance later parses with
	 * Integer.parseInt when one is sent back.
	 */
	private static void createMaintenanceRevisionScreen(StringBuffer sb, InfoParameters params) {
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(params.collectionName);
			String rp = ContentFileStorage.buildRevisionIndexPath("maintenance", params.collectionName);
			RevisionMetaData[] rmds = rm.listMetaData(rp);
			for (int i = 0; i < rmds.length; i++) {
				sb.append("<MAINTENANCE_REVISION_SCREEN>");
				sb.append("<maintenance_revision>" + rmds[i].getRevision() + "</maintenance_revision>");
				sb.append("</MAINTENANCE_REVISION_SCREEN>");
			}
		} catch (Exception ex) {
			sb.append("<ERROR>No maintenance revisions</ERROR>");
			ex.printStackTrace();
		}
	}

	/**
	 * Forward revisions are labelled as number, dash, then Full or Incremental, for example
	 * 7-Incremental; createForwardIndex splits on the dash and keeps 7.
	 */
	private static void createForwardRevisionScreen(StringBuffer sb, InfoParameters params) {
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			checkPathSegment(params.collectionName);
			String rp = ContentFileStorage.buildRevisionForwardIndexPath(params.collectionName);
			RevisionMetaData[] rmds = rm.listMetaData(rp);
			for (int i = 0; i < rmds.length; i++) {
				sb.append("<FORWARD_REVISION_SCREEN>");
				sb.append("<revision>" + rmds[i].getRevision() + "-" + (rmds[i].isFull() ? "Full":"Incremental") + "</revision>");
				sb.append("</FORWARD_REVISION_SCREEN>");
			}
		} catch (Exception ex) {
			sb.append("<ERROR>No forward revisions</ERROR>");
			ex.printStackTrace();
		}
	}

	/**
	 * Appends everything the revision store loads for an application, using the raw name of the
	 * current application when no application parameter is given.
	 */
	private static void showRevisions (RequestContext rc, StringBuffer sb, InfoParameters params)
		throws RenreviaException {
		RevisionStore rs = ArchExecution.context().getInstance().revisionStore();
    	String applicationName = params.applicationName;
    	if (applicationName == null) {
    		applicationName = ArchExecution.context().getInstance().getApplication().getRawName();
    	}
		sb.append(rs.loadAll(applicationName));
	}
	
	
	/**
	 * Appends the source XML of an application's configuration inside a config element. A named
	 * application is looked up by raw name; otherwise the current application is used.
	 */
	private static void showConfig (RequestContext rc, StringBuffer sb, InfoParameters params)
		throws RenreviaException {

	    Application app = null;

	    String applicationName = params.applicationName;
		if (applicationName != null)
			app = ArchExecution.context().getInstance().getApplicationByRawName(applicationName);
		else
	        app = ArchExecution.context().getInstance().getApplication();

        Config config = app.config();
        sb.append ("<config>\n").append(
                config.getSource().getXML()	).append(		
                "\n</config>");
	}


	/**
	 * Unlike the other maintenance helpers this one catches nothing, so a null directory from
	 * createMaintenance is passed on to dbxActiveDocs.
	 */
	private static void createActiveDocumentList(StringBuffer sb, InfoParameters params) {		
		String baseDirectory = createMaintenance(params.revision, params.collectionName);
		sb.append(dbxReverseIndex.dbxActiveDocs(baseDirectory, params.collectionName));  
	}

	/**
	 * Lists the maintenance objects of the type named by objectType, using the shared string-table
	 * service; any failure becomes an error element.
	 */
	private static void createObjectDirectory(StringBuffer sb, InfoParameters params) {		
		try {
			String baseDirectory = createMaintenance(params.revision, params.collectionName);
			sb.append(dbxReverseIndex.dbxMaintenanceDirectory(baseDirectory,params.collectionName, "FullText", 
							ArchExecution.context().stringtable(), params.objectType));
		} catch (Exception ex) {
			sb.append("<ERROR>Error Creating Object Directory</ERROR>");
			ex.printStackTrace();
		}	
	}

	/**
	 * Reads the slice of objectType data given by offset and length from the maintenance
	 * directory; a missing or non-numeric offset or length lands in the catch and yields an error
	 * element.
	 */
	private static void createObjectData(StringBuffer sb, InfoParameters params) {		
		try {
			String baseDirectory = createMaintenance(params.revision, params.collectionName);
			int offset = Integer.parseInt(params.offset);
			int length = Integer.parseInt(params.length);
			sb.append(dbxReverseIndex.dbxMaintenanceData(baseDirectory,params.collectionName, "FullText", params.objectType, offset, length));
		} catch (Exception ex) {
			sb.append("<ERROR>Error Creating Object Data</ERROR>");
			ex.printStackTrace();
		}	
	}

	/**
	 * Prints the stored excerpt for one unique document id from the maintenance directory of the
	 * requested revision.
	 */
	private static void createExcerptData(StringBuffer sb, InfoParameters params) {		
		try {
			String baseDirectory = createMaintenance(params.revision, params.collectionName);
			int uDocId = Integer.parseInt(params.documentId);
			sb.append(dbxExcerpt.dbxPrintExcerptDocument(baseDirectory,params.collectionName, "FullText", uDocId));
		} catch (Exception ex) {
			sb.append("<ERROR>Error Creating Excerpt Data</ERROR>");
			ex.printStackTrace();
		}	
	}

	/**
	 * Resolves the directory through createDR with params.stage as the object name, and passes the
	 * same stage value as the object type.
	 */
	private static void createDRObjectDirectory(StringBuffer sb, InfoParameters params) {		
		try {
			String baseDirectory = createDR(params.revision, params.collectionName, params.stage);
			sb.append(dbxReverseIndex.dbxMaintenanceDirectory(baseDirectory, params.collectionName, "FullText", 
							ArchExecution.context().stringtable(), params.stage));
		} catch (Exception ex) {
			sb.append("<ERROR>Error Creating Object Directory</ERROR>");
			ex.printStackTrace();
		}	
	}

	/**
	 * Same slice read as createObjectData, but against the DR object directory with stage as the
	 * object type; this is the mode that nextMode names after an openclass or navigation listing.
	 */
	private static void createDRObjectData(StringBuffer sb, InfoParameters params) {		
		try {
			String baseDirectory = createDR(params.revision, params.collectionName, params.stage);
			int offset = Integer.parseInt(params.offset);
			int length = Integer.parseInt(params.length);
			sb.append(dbxReverseIndex.dbxMaintenanceData(baseDirectory,params.collectionName, "FullText", params.stage, offset, length));
		} catch (Exception ex) {
			sb.append("<ERROR>Error Creating Object Data</ERROR>");
			ex.printStackTrace();
		}	
	}
}
