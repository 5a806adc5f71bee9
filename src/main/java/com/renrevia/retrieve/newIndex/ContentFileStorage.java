/*
 * Builds the directory and file names for the unstructured data store: relative paths under
 * "unstructured/collections/<collection>" for revisioned data, runtime paths below a caller's base
 * directory, and the directory tree needed for indexing. Revisioned files fetched through a
 * RevisionManager can be redirected to a central base directory, read once from the centralBaseDir
 * system property when the class loads. getBundleFilter uses the PREFIX and DIR markers to decide
 * which directories of that layout go into a bundle.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.InstanceRole;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Handles the file and directory naming for the UES archive.
 */
@SuppressWarnings("nls")
public class ContentFileStorage {
	static { new String("$Id: ContentFileStorage.java 42649 2012-06-18 16:26:55Z devuser@corp.example $"); }

	/**
	 * The root of the revisioned unstructured data
	 */
	public static final String revisionBase = "unstructured";
	/**
	 * The trailing slash lets the path builders append a child name directly: "unstructured/" +
	 * "collections/" gives "unstructured/collections/".
	 */
	private static final String revisionBaseDir = revisionBase + "/";

	private static final String collectionConfig  	 = "collectionConfig";
	private static final String collectionConfigDir  = collectionConfig + "/";

	public static final String forwardName  = "forward";
	public static final String reverse  = "reverse";
	public static final String excerptName = "excerpt";
	public static final String tempName = "temp";
	public static final String modelName = "models";  // namespace relative
	public static final String collections  = "collections"; // base relative
	public static final String maintenance = "maintenance";
	public static final String finalize = "finalize";
	public static final String runtime = "runtime";
	/**
	 * Resolves to "runtime/reverse", the same suffix that namespaceReverseDirectory puts after the
	 * base directory.
	 */
	public static final String reversePath = runtime + '/' + reverse;

	public static final String index = "index";
	public static final String navigation = "navigation";
	public static final String reference = "reference";
	public static final String trim = "trim";

	private static final String  collectionsDir = collections + "/";
	private static final String  ranking = "rankings";

	private static final String documentFrequencyName = "/df";
	private static final String scCacheName = "scc";

	public static final String tokenDocumentFrequencyName = "/token_df.dat";
	public static final String activeDocumentName = "/runtime/active_docs.dat";
	public static final String totalDocumentCountName = "/total_document_count.dat";

	public static final String openclass = "openclass";
	public static final String meta_info = "met_info";

	public static final String string = "string";
	public static final String mapping = "mapping";
	public static final String repository = "repository";

	/**
	 * Each marker comes in two forms: the _DIR form with a trailing slash matches any path below
	 * that directory, and the _PREFIX form, used with endsWith, matches the directory itself;
	 * ".../index/a" contains "/index/" and ".../index" ends with "/index".
	 */
	public static final String MODEL_PREFIX = "/" + modelName;
	public static final String MODEL_DIR = "/" + modelName + "/";
	public static final String RANKING_PREFIX = "/" + ranking;
	public static final String RANKING_DIR = "/" + ranking + "/";
	public static final String INDEX_PREFIX = "/" + index;
	public static final String INDEX_DIR = "/" + index + "/";
	public static final String TEMP_PREFIX = "/" + tempName;
	public static final String TEMP_DIR = "/" + tempName + "/";
	public static final String SCC_PREFIX = "/" + scCacheName;
	public static final String SCC_DIR = "/" + scCacheName + "/";
	public static final String NAVIGATION_PREFIX = "/" + navigation;
	public static final String NAVIGATION_DIR = "/" + navigation + "/";
	public static final String OPENCLASS_PREFIX = "/" + openclass;
	public static final String OPENCLASS_DIR = "/" + openclass + "/";
	/**
	 * Null unless the centralBaseDir system property was set when the class was initialized; only
	 * the static block below assigns it.
	 */
	private static File rebaseFile;
	
	/**
	 * Asks the revision manager for the file at relativePath and passes it through
	 * rebaseRevisionedFile, so callers get the central copy whenever rebasing applies.
	 */
	public static File getRevisionedFile(RevisionManager rm, String relativePath ) throws RevisionException, IOException  {
		File rc = rm.get(relativePath);
		return rebaseRevisionedFile(rc);
	}
	/**
	 * Moves a revisioned file below the central base directory when one is
	 * configured and this instance is a collection maintenance work client.
	 * @param rc the revisioned file
	 * @return the rebased file, or rc unchanged
	 * @throws RevisionException
	 * @throws IOException
	 */
	public static File rebaseRevisionedFile(File rc) throws RevisionException, IOException  {
		ArchExecution context = ArchExecution.context();
		// Rebasing needs all three conditions: a file, a central base, and permission for the
		// collection maintenance work client role; otherwise rc is returned as given, including
		// when it is null.
		if( rc!=null && rebaseFile!=null && context.isOperationAllowed(InstanceRole.COLLECTION_MAINT_WORK_CLIENT)) {
			
			File dataDir = context.getInstance().getBaseFile( "" );
			String dataPath = dataDir.getCanonicalPath();
			String revisionedPath = rc.getCanonicalPath();
			// Cuts off the instance data directory by its length, so rc is expected to lie under
			// it. Example: data dir "/data/inst" and rc "/data/inst/unstructured/models/df" leave
			// "/unstructured/models/df", and the leading separator is then stripped so
			// "unstructured/models/df" is placed under rebaseFile.
			String remainder = revisionedPath.substring(dataPath.length());
			if( remainder.startsWith(File.separator)) {
				remainder = remainder.substring(1);
			}
			rc = new File(rebaseFile, remainder);
			context.log().event(4, "DEBUG_MESSAGE", "Using central UDS file "+rc.getCanonicalPath());
		}
		return rc;
	}
	static{
		// Runs once when the class is initialized, so later changes to the property are not seen.
		String temp = System.getProperty("centralBaseDir");
		if( temp!=null ) {
			rebaseFile = new File(temp);	
			Execution.context().log().event(4, "DEBUG_MESSAGE", "Using central base directory "+rebaseFile.getAbsolutePath());
		} else {
			rebaseFile = null;
		}
	}
	/**
	 * Collection directory name
	 * @param baseDirectory base/structured
	 * @return fully qualified name
	 */
	public static String  collectionDirectory(String baseDirectory, String collectionName) {
		// Base "/d" gives "/d/runtime/" with a trailing slash, unlike the reverse, excerpt, temp
		// and model helpers below.
		String strFullDirectoryName = new String (baseDirectory + "/" + runtime + '/');
		return strFullDirectoryName;
	}

	/**
	 * Forward index directory name
	 * @param baseDirectory base/structured
	 * @return fully qualified name
	 */
	public static String  namespaceForwardDirectory(String baseDirectory,String collectionName, String namespace) {
		// Base "/d" gives "/d/", so forward data sits directly in the base directory.
		String strFullDirectoryName = new String(baseDirectory + "/");
		return strFullDirectoryName;
	}
	/**
	 * Reverse index directory name
	 * @param baseDirectory base/structured
	 * @return fully qualified name
	 */
	public static String  namespaceReverseDirectory(String baseDirectory,String collectionName, String namespace) {
		// Base "/d" gives "/d/runtime/reverse" with no trailing slash, so callers add their own
		// separator.
		String strFullDirectoryName = new String(baseDirectory + "/" + runtime + '/' + reverse);
		return strFullDirectoryName;
	}
	/**
	 * excerpt directory name
	 * @param baseDirectory base/structured
	 * @return fully qualified name
	 */
	public static String  namespaceExcerptDirectory(String baseDirectory,String collectionName, String namespace) {
		String strFullDirectoryName = new String(baseDirectory + "/" + runtime + '/' + excerptName);
		return strFullDirectoryName;
	}
	/**
	 * temp index directory name
	 * @param baseDirectory base/structured
	 * @return fully qualified name
	 */
	public static String  namespaceTempDirectory(String baseDirectory,String collectionName, String namespace) {
		String strFullDirectoryName = new String(baseDirectory + "/" + tempName);
		return strFullDirectoryName;
	}

	public static String  namespaceModelDirectory(String baseDirectory,String collectionName, String namespace) {
		String strFullDirectoryName = new String(baseDirectory + "/" + modelName);
		return strFullDirectoryName;
	}
	/**
	 * Create the directory tree needed for a collection indexing
	 * @param baseDirectory base/structured
	 * @param collectionName the collection to create the tree for
	 */
	public static void createIndexCollectionDirectoryTree(String baseDirectory, String collectionName, String namespace) {
		// For base "B" this creates B/runtime/reverse, B/runtime/excerpt, B/runtime/excerpt/temp,
		// B/temp, B/temp/reference and B/models. mkdirs creates missing parents and returns false
		// for a directory that already exists, so the call can be repeated. Its results are not
		// checked and any exception is swallowed, so callers get no signal when a directory could
		// not be made.
		try {
			String
			strFullDirectoryName = namespaceReverseDirectory(baseDirectory, collectionName, namespace);
			File dir = new File(strFullDirectoryName);
			dir.mkdirs();

			//excerpt directory
			strFullDirectoryName = namespaceExcerptDirectory(baseDirectory,collectionName, namespace);
			dir = new File(strFullDirectoryName);
			dir.mkdirs();
			File excerptDir = dir;

			//temp directory
			dir = new File (excerptDir, tempName);
			dir.mkdirs();

			//temp directory
			strFullDirectoryName = namespaceTempDirectory(baseDirectory,collectionName, namespace);
			dir = new File(strFullDirectoryName);
			dir.mkdirs();

			//reference directory
			strFullDirectoryName = strFullDirectoryName + '/' + reference;
			dir = new File(strFullDirectoryName);
			dir.mkdirs();

			strFullDirectoryName = namespaceModelDirectory(baseDirectory,collectionName, namespace);
			dir = new File(strFullDirectoryName);
			dir.mkdirs();
		} catch (Exception ex) {
		}
	}

	public static String buildBaseDirectory() {
		return revisionBaseDir;
	}

	/**
	 * Returns "models/token_df.dat" without the "unstructured/" base, unlike
	 * getRevisionDocumentFrequencyModelPath, which gives "unstructured/models/df".
	 */
	public static String getTokenDocumentFrequencyModelPath() {
		return modelName + tokenDocumentFrequencyName;
	}

	public static String buildRevisionForwardIndexPath(String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(forwardName).toString();
	}

	/**
	 * Type "t" and collection "C" give "unstructured/collections/C/t/index". The forward, string,
	 * repository, mapping and navigation builders follow the same "unstructured/collections/C/..."
	 * pattern, the last four under "maintenance".
	 */
	public static String buildRevisionIndexPath(String type, String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(type).append("/").append(index).toString();
	}

	public static String buildRevisionStringPath(String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(maintenance).append('/').append(string).toString();
	}

	public static String buildRevisionRepositoryPath(String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(maintenance).append('/').append(repository).toString();
	}

	public static String buildRevisionMappingPath(String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(maintenance).append('/').append(mapping).toString();
	}

	public static String buildRevisionNavigationPath(String collectionName) {
		return new StringBuilder().append(revisionBaseDir + collectionsDir).append(collectionName).append('/')
		.append(maintenance).append('/').append(navigation).toString();
	}

	public static String buildRevisionObjectPath(String type,String collectionName, String objectName) {
		return revisionBaseDir + collectionsDir+ collectionName + '/'+ type + "/" + objectName;
	}

	public static String getRevisionRankingPath() {
		return revisionBaseDir + ranking;
	}

	public static String getSCCollectionCachePath() {
		return revisionBaseDir + scCacheName;
	}

	public static String getRevisionDocumentFrequencyModelPath() {
		return revisionBaseDir + modelName + documentFrequencyName;
	}

	public static String buildRevisionCollectionPath(String collectionName) {
		return revisionBaseDir + collectionsDir + collectionName;
	}

	/**
	 * Config paths sit outside the unstructured base: collection "C" gives "collectionConfig/C".
	 */
	public static String buildRevisionCollectionConfigPath(String collectionName) {
		return collectionConfigDir + collectionName;
	}

	/**
	 * Plain files are always accepted. A directory is accepted only when its normalized path
	 * contains or ends with the models, rankings, index, scc, navigation or openclass marker, and
	 * it is rejected again if it also contains or ends with the temp marker. Example:
	 * ".../C/t/index" is accepted, while ".../C/t/index/temp" and ".../C/maintenance/string" are
	 * not.
	 */
	public static FileFilter getBundleFilter() {
		return new FileFilter() {
			@Override
			public boolean accept( File file ) {
				boolean rc = true;
				if( file.isDirectory()) {
					rc = false;
					String absPath = FileUtils.normalizePath(file.getAbsolutePath());
					// bundled data dirs, excluding temp dirs
					if(
						absPath.indexOf(MODEL_DIR) >=0 || absPath.endsWith(MODEL_PREFIX)
						|| absPath.indexOf(RANKING_DIR) >=0 || absPath.endsWith(RANKING_PREFIX)
						|| absPath.indexOf(INDEX_DIR) >=0 || absPath.endsWith(INDEX_PREFIX)
						|| absPath.indexOf(SCC_DIR) >=0 || absPath.endsWith(SCC_PREFIX)
						|| absPath.indexOf(NAVIGATION_DIR) >=0 || absPath.endsWith(NAVIGATION_PREFIX)
						|| absPath.indexOf(OPENCLASS_DIR) >=0 || absPath.endsWith(OPENCLASS_PREFIX)
					) {
						rc = true;
						if( absPath.indexOf(TEMP_DIR)>=0 ||absPath.endsWith(TEMP_PREFIX)) {
							rc = false;
						}
					}
					// Every directory decision is printed to standard output; files are not
					// printed.
					System.out.println("UDS.bundleFilter( "+absPath+" ) = "+rc );

				}
				return rc;
			} 
		};
	}
}
