/*
 * SQL text for the content map: lookups of collections, document types and content-source types,
 * listed in full or by ID, plus per-collection document queries, each ? bound to an ID.
 */
package com.renrevia.contentmap;

public class ContentSQL {
    
    // Collection SQLs
    public static String GetCollections_SQL = 
          "select collection_id, collection_name "
        + "from collection";
       
    public static String GetDocTypes_SQL = 
          "select doc_type_id, doc_type_name "
        + "from doc_type";

    
    public static String GetCSTypes_SQL = 
          "select cs_type_id, cs_type_name "
        + "from cs_type";

    /**
     * Each by-ID query takes the ID as its single parameter and selects only the name column.
     */
    public static String GetCollectionNameByID_SQL = 
          "select collection_name "
        + "from collection where collection_id = ?";
    
    public static String GetDocTypeNameByID_SQL = 
          "select doc_type_name "
        + "from doc_type where doc_type_id = ?";

    public static String GetCSTypeNameByID_SQL = 
          "select cs_type_name "
        + "from cs_type where cs_type_id = ?";

    /**
     * Selects the metadata columns of the documents in one collection that are not deleted and
     * are allowed for indexing.
     */
    public static String GetDocsForCollection_SQL = 
          "select doc_id, doc_type_id, cs_type_id, fetch_url, "
        + "display_url, checksum, status_code, doc_size_k "
        + "from doc_meta_info where collection_id = ? and is_deleted = 0 and indexing_allowed = 1";
       
    /**
     * Uses the same filter as GetDocsForCollection_SQL, so the count matches the rows that query
     * returns.
     */
    public static String GetDocCountForCollection_SQL =
          "select count(*) "
        + "from doc_meta_info where collection_id = ? and is_deleted = 0 and indexing_allowed = 1";

    /**
     * Reads doc_data instead of doc_meta_info and applies no deleted or indexing filter.
     */
    public static String GetPrepedDocsForCollection_SQL =
          "select doc_id "
        + "from doc_data where collection_id = ?";
    
}
