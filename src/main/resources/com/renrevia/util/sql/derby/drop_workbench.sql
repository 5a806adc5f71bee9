-- Drops the business workbench inbox schema (Apache Derby). Errors of missing tables are ignored
-- by DBInterface (drop runs with ignoreDBError).
DROP TABLE BWB_BROKEN_LINKS;
DROP TABLE BWB_INBOX;
DROP TABLE BWB_TASK_SEQUENCE;
