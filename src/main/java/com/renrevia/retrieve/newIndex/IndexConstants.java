/*
 * Holds the shared file suffixes, subdirectory prefixes, labels and sizes, plus static builders
 * that turn a base directory, collection, namespace and object name into index file paths. Most
 * builders ask ContentFileStorage for a directory (forward, temp, reverse, excerpt, model or
 * collection) and append "/", a base name and one of the suffix constants.
 * globalStringTableFileName and deletedDocumentListFileName join onto dir directly instead. The
 * builders here only concatenate strings and keep no state, so each result depends on the
 * arguments and on what the ContentFileStorage helpers return.
 */
package com.renrevia.retrieve.newIndex;

/**
 * Contains constants definitions for acessing or indexing structures
 */
public class IndexConstants
{

  static
  {
    final String rcsid = "$Id: IndexConstants.java 42649 2012-06-18 16:26:55Z developer@company.example $";
  }

  /**
   * Suffixes are appended straight after the base name, so object "token" gives "token.dir",
   * "token.dat", "token.st", "token.cnt" or "token.map".
   */
  public static final String strDirectorySuffix = ".dir";
  public static final String strDataSuffix = ".dat";
  public static final String strStringTableSuffix = ".st";
  public static final String strCountSuffix = ".cnt";
  public static final String strMapSuffix = ".map";

  // subdirectories containing indexing structures
  public static final String strTempPrefix = "temp/";
  /**
   * Each prefix ends with a slash; strReversePrefix and strExcerptPrefix have the same value,
   * "runtime/".
   */
  public static final String strForwardPrefix = "forward/";
  public static final String strReversePrefix = "runtime/";
  public static final String strExcerptPrefix = "runtime/";
  public static final String strMaintenancePrefix = "maintenance/";


  // Index types, other names refers to arrays of indexing structures (eg. full text)
  public static final String strDocumentLabel = "document";
  /**
   * Labels serve as base names, e.g. strDocumentLabel plus strDirectorySuffix forms "document.dir"
   * in forwardDocumentDirectoryFileName.
   */
  public static final String strTokenLabel = "token";
  public static final String strStemLabel = "stem";
  public static final String strConceptLabel = "concept";
  public static final String strBlockLabel = "block";
  public static final String strMulticapLabel = "multicap";
  public static final String strOpenClass = "openclass";
  public static final String strNavigate = "navigation";
  public static final String strURLLabel = "url";
  public static final String strAuxInfoLabel = "auxillary_info";
  public static final String strEmbeddedLabel = "embedded";
  public static final String strDocStructLabel = "document_structure";

  /**
   * forwardMetaInfoFileName and forwardExtraDocDataFileName always pass strOldFullTextNamespace.
   * The builders that take no collection pass strEmpty for both collection and namespace.
   */
  public static final String strOldFullTextNamespace = "FullText";
  public static final String strOldReferenceNamespace = "Reference";
  public static final String strSpace = " ";
  public static final String strEmpty = "";

  // memory and buffered io sizes
  static final int MAX_MEMORY = 536870912;
  /**
   * MAX_MEMORY above equals 512 * 1024 * 1024. The count sizes are package-private like it, so
   * only classes in this package can read them, while BUFFERED_IO_SIZE, 8192 or 8 * 1024, is
   * public.
   */
  static final int INITIAL_COUNT_SIZE = 200000;
  static final int COUNT_SIZE_INCREMENT = 10000;
  public static final int BUFFERED_IO_SIZE = 8192;

  // some sizes used for mapping summary binary file
  static final int TOKEN_RECORD_SIZE = 4;
  /**
   * Record sizes differ per index type: token records are the smallest at 4, while URL,
   * auxiliary-info and embedded records share 18; all of them are package-private.
   */
  static final int STEM_RECORD_SIZE = 8;
  static final int CONCEPT_RECORD_SIZE = 8;
  static final int BLOCK_RECORD_SIZE = 12;
  static final int URL_RECORD_SIZE = 18;
  static final int AUXINFO_RECORD_SIZE = 18;
  static final int EMBEDDED_RECORD_SIZE = 18;

  /**
   * Package-private constructor
   */
  IndexConstants()
  {
  }

  /**
   * Utility forward index functions for building filenames
   */
  public static String forwardDocumentDirectoryFileName (final String dir, final String collection, final String namespace)
  {
    // Each builder wraps its concatenation in new String, so every call returns a fresh String
    // object; here the result is the forward directory plus "/document.dir".
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/" +
                      IndexConstants.strDocumentLabel + IndexConstants.strDirectorySuffix);
  }

  /**
   * The base comes from namespaceExcerptDirectory rather than the forward directory, so object
   * "token" gives "<excerpt dir>/token.dat".
   */
  public static String forwardObjectExcerptDataFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDataSuffix);
  }

  /**
   * Data and directory files for one object share a base name and differ only in suffix, e.g.
   * "<forward dir>/token.dat" and "<forward dir>/token.dir".
   */
  public static String forwardObjectDataFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDataSuffix);
  }

  public static String forwardObjectDirFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDirectorySuffix);
  }

  /**
   * Passes strEmpty for both collection and namespace, so the result varies only with dir and
   * object; the mapping, xref, local count and count builders below work the same way.
   */
  public static String forwardObjectStringTableFileName (final String dir, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, IndexConstants.strEmpty, IndexConstants.strEmpty) + "/" + object + IndexConstants.strStringTableSuffix);
  }


  /**
   * Skips ContentFileStorage and joins onto dir directly: dir "/data" and object "stem" give
   * "/data/content/collections/stem.st".
   */
  public static String globalStringTableFileName (final String dir, final String object)
  {
    return new String(dir + "/content/collections/" + object + IndexConstants.strStringTableSuffix);
  }

  public static String forwardObjectMappingFileName (final String dir, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, IndexConstants.strEmpty, IndexConstants.strEmpty) + "/" + object + IndexConstants.strMapSuffix);
  }

  /**
   * Takes no object name, so the result is always "multicap_xref.map" in the forward directory
   * resolved for dir.
   */
  public static String forwardObjectXrefFileName (final String dir)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, IndexConstants.strEmpty, IndexConstants.strEmpty) + "/" + "multicap_xref" +
                      IndexConstants.strMapSuffix);
  }

  /**
   * Inserts "_local" before the suffix, so object "token" gives "token_local.cnt" next to the
   * "token.cnt" built by forwardObjectCountFileName.
   */
  public static String forwardObjectLocalCountFileName (final String dir, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, IndexConstants.strEmpty, IndexConstants.strEmpty) + "/" + object + "_local" + IndexConstants.strCountSuffix);
  }

  /**
   * Utility forward index functions for building counts only filenames
   */
  public static String forwardObjectCountFileName (final String dir, final String object)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, IndexConstants.strEmpty, IndexConstants.strEmpty) + "/" + object + IndexConstants.strCountSuffix);
  }


  /**
   * The temp builders share namespaceTempDirectory and add a fixed tag before the suffix: object
   * "token" gives "token.dir", "token_vector.dat", "token_document.dat" or "token_dv.dir".
   */
  public static String tempObjectDirectoryFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceTempDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDirectorySuffix);
  }

  /**
   * The entry number is appended in decimal, so object "token" and entry 3 give "<temp
   * dir>/token_3.dat", and each entry gets its own file.
   */
  public static String tempObjectDataEntryFileName (final String dir, final String collection, final String namespace, final String object, final int entry)
  {
    return new String(ContentFileStorage.namespaceTempDirectory(dir, collection, namespace) + "/" + object + "_" + entry + IndexConstants.strDataSuffix);
  }

  public static String tempObjectVectorFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceTempDirectory(dir, collection, namespace) + "/" + object + "_vector" + IndexConstants.strDataSuffix);
  }

  public static String tempObjectDocumentFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceTempDirectory(dir, collection, namespace) + "/" + object + "_document" + IndexConstants.strDataSuffix);
  }

  public static String tempObjectDVDirectoryFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceTempDirectory(dir, collection, namespace) + "/" + object + "_dv" + IndexConstants.strDirectorySuffix);
  }



  /**
   * The reverse builders resolve through namespaceReverseDirectory and use the bare object name;
   * the old variants below add the namespace and a dash in front of it.
   */
  public static String reverseObjectDirectoryFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceReverseDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDirectorySuffix);
  }

  public static String reverseObjectDataFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceReverseDirectory(dir, collection, namespace) + "/" + object + IndexConstants.strDataSuffix);
  }


  /**
   * The concept name gets a "_df" tag and sits in the model directory: concept "stem" gives
   * "<model dir>/stem_df.dat".
   */
  public static String documentFrequencyDataFileName (final String dir, final String collection, final String namespace, final String concept)
  {
    return new String(ContentFileStorage.namespaceModelDirectory(dir, collection, namespace) + "/" + concept + "_df" + IndexConstants.strDataSuffix);
  }

  /**
   * Example: namespace "FullText" and object "token" give "<reverse dir>/FullText-token.dir";
   * oldReverseObjectDataFileName gives the matching ".dat" file.
   */
  public static String oldReverseObjectDirectoryFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceReverseDirectory(dir, collection, namespace) + "/" + namespace + "-" + object + IndexConstants.strDirectorySuffix);
  }

  public static String oldReverseObjectDataFileName (final String dir, final String collection, final String namespace, final String object)
  {
    return new String(ContentFileStorage.namespaceReverseDirectory(dir, collection, namespace) + "/" + namespace + "-" + object + IndexConstants.strDataSuffix);
  }

  /**
   * Excerpt names use the namespace as the base name: namespace "FullText" gives "<excerpt
   * dir>/FullText-excerpt.dat".
   */
  public static String excerptDataFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + namespace +"-excerpt" + IndexConstants.strDataSuffix);
  }

  /**
   * The temp excerpt variants put the same name one level deeper under "temp/", e.g. "<excerpt
   * dir>/temp/FullText-excerpt.dat"; the info and directory builders below follow the same
   * pairing.
   */
  public static String excerptTempDataFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + "temp/"+namespace +"-excerpt" + IndexConstants.strDataSuffix);
  }

  /**
   * The info file carries the directory suffix: "<excerpt dir>/FullText-excerpt_info.dir".
   */
  public static String excerptInfoFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + namespace +"-excerpt_info" + IndexConstants.strDirectorySuffix);
  }

  public static String excerptTempInfoFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + "temp/" + namespace +"-excerpt_info" + IndexConstants.strDirectorySuffix);
  }

  public static String excerptDirectoryFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + namespace +"-excerpt" + IndexConstants.strDirectorySuffix);
  }

  public static String excerptTempDirectoryFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceExcerptDirectory(dir, collection, namespace) + "/" + "temp/" + namespace +"-excerpt" + IndexConstants.strDirectorySuffix);
  }

  /**
   * Resolves to "reference.dat" in the forward directory of the namespace.
   */
  public static String referenceTemporaryFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/reference" +IndexConstants.strDataSuffix);
  }

  public static String forwardCollectionIdFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/collectionId" +IndexConstants.strDataSuffix);
  }

  /**
   * Always resolves in the "FullText" namespace whatever namespace the caller works with, so all
   * namespaces of a collection share one meta_info.dat; forwardExtraDocDataFileName does the same.
   */
  public static String forwardMetaInfoFileName (final String dir, final String collection)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, IndexConstants.strOldFullTextNamespace) + "/meta_info"+IndexConstants.strDataSuffix);
  }

  public static String forwardExtraDocDataFileName (final String dir, final String collection)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, IndexConstants.strOldFullTextNamespace) + "/extra_doc_data"+IndexConstants.strDataSuffix);
  }

  /**
   * These are per-namespace forward copies of doc_type_info, doc_timestamp and recency_ranking;
   * docTypeInfoFileName, docTimestampFileName and recencyRankingFileName below build the same base
   * names in the collection directory instead.
   */
  public static String forwardDocTypeInfoFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/doc_type_info"+IndexConstants.strDataSuffix);
  }

  public static String forwardDocTimestampFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/doc_timestamp"+IndexConstants.strDataSuffix);
  }

  public static String forwardDocRecencyRankingFileName (final String dir, final String collection, final String namespace)
  {
    return new String(ContentFileStorage.namespaceForwardDirectory(dir, collection, namespace) + "/recency_ranking"+IndexConstants.strDataSuffix);
  }

  public static String docTypeInfoFileName (final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/doc_type_info" + IndexConstants.strDataSuffix);
  }

  /**
   * The directory and data files for document structure share the base "document_structure" under
   * the collection directory, e.g. "<collection dir>/document_structure.dir".
   */
  public static String docStructDirectoryFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/" +
        IndexConstants.strDocStructLabel + IndexConstants.strDirectorySuffix);
  }

  public static String docStructDataFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/" +
        IndexConstants.strDocStructLabel + IndexConstants.strDataSuffix);
  }

  public static String docTimestampFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/doc_timestamp"+IndexConstants.strDataSuffix);
  }

  public static String recencyRankingFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/recency_ranking"+IndexConstants.strDataSuffix);
  }

  /**
   * Mirrors forwardCollectionIdFileName, but places collectionId.dat in the collection directory
   * rather than in the forward directory of a namespace.
   */
  public static String collectionIdFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/collectionId" +IndexConstants.strDataSuffix);
  }

  /**
   * Example: "<collection dir>/active_docs.dat".
   */
  public static String activeDocumentListFileName(final String dir, final String collection)
  {
    return new String(ContentFileStorage.collectionDirectory(dir, collection) + "/active_docs" + IndexConstants.strDataSuffix);
  }

  /**
   * Built from dir alone, without ContentFileStorage: dir "/data" gives "/data/deleted_docs.dat".
   */
  public static String deletedDocumentListFileName(final String dir, final String collection)
  {
    return new String(dir + "/deleted_docs" + IndexConstants.strDataSuffix);
  }

}
