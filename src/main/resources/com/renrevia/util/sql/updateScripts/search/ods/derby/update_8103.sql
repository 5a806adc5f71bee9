-- The tables the analytics ETL (com.renrevia.analytics.LoadLogFilesTask, through TableRecord and
-- DataAccumulator) writes and reads besides REP_QUESTION_INSTANCE and REP_ANSWERS, version 8103.
-- the last value given out of each generated key (REP_SEQUENCES.sequence_name is TABLE.column)
CREATE TABLE REP_SEQUENCES (
  sequence_name VARCHAR(128) NOT NULL PRIMARY KEY,
  sequence_value INTEGER
);
INSERT INTO REP_SEQUENCES (sequence_name, sequence_value) VALUES ('REP_SESSION.session_id', 0);
INSERT INTO REP_SEQUENCES (sequence_name, sequence_value) VALUES ('REP_REQUEST_INFO.request_id', 0);
INSERT INTO REP_SEQUENCES (sequence_name, sequence_value) VALUES ('REP_QUESTION_INSTANCE.question_id', 0);
-- one row a session of the instance (int_session_id) that asked
CREATE TABLE REP_SESSION (
  session_id INTEGER NOT NULL PRIMARY KEY,
  int_session_id VARCHAR(64),
  ip_address VARCHAR(64),
  department VARCHAR(128)
);
-- one row a request loaded from the log
CREATE TABLE REP_REQUEST_INFO (
  request_id INTEGER NOT NULL PRIMARY KEY,
  session_id INTEGER,
  transaction_id VARCHAR(32),
  prior_transaction_id VARCHAR(32),
  request_type VARCHAR(64),
  originating_page VARCHAR(1024),
  start_time TIMESTAMP,
  end_time TIMESTAMP,
  processing_time BIGINT,
  date_loaded TIMESTAMP
);
-- the answer's text and document location as the log gives them
ALTER TABLE REP_ANSWERS ADD COLUMN text VARCHAR(256);
ALTER TABLE REP_ANSWERS ADD COLUMN document_location VARCHAR(512);
-- the questions and requests each run loaded (date_loaded is the run's start)
CREATE TABLE REP_REPORT_WORK (
  date_loaded TIMESTAMP,
  request_id INTEGER,
  question_id INTEGER
);
-- best and worst answer score of each purpose of a question
CREATE TABLE REP_RESULT_SUMMARY (
  request_id INTEGER NOT NULL,
  question_id INTEGER NOT NULL,
  summary_id INTEGER NOT NULL,
  purpose VARCHAR(64),
  best_score DOUBLE,
  worst_score DOUBLE,
  searched INTEGER
);
-- the tokens and concepts (SYNSET) of a question, read by Concepts and Clustering
CREATE TABLE REP_ANNOTATIONS (
  request_id INTEGER NOT NULL,
  question_id INTEGER NOT NULL,
  annotation_type VARCHAR(32),
  value VARCHAR(256),
  name VARCHAR(256),
  score INTEGER,
  offset INTEGER,
  custom_skip CHAR(1)
);
-- the custom concepts of a question
CREATE TABLE REP_CUSTOM_CONCEPTS (
  question_id INTEGER NOT NULL,
  concept_name VARCHAR(256)
);
