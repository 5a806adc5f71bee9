-- Drops the content store schema (Apache Derby). Errors of missing tables are ignored by
-- DBInterface (drop runs with ignoreDBError).
DROP TABLE cs_type;
DROP TABLE doc_type;
DROP TABLE sitegraph;
DROP TABLE collection_statistics;
DROP TABLE crawler_state;
DROP TABLE starting_point;
DROP TABLE doc_supertitle;
DROP TABLE doc_attribute;
DROP TABLE doc_data;
DROP TABLE doc_meta_info;
DROP TABLE collection;
