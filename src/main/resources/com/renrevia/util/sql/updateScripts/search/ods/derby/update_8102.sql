-- The search analytics (ODS) schema on Apache Derby, version 8102: applied by
-- com.renrevia.analytics.UpdateDBSchema to a database older than 8102 (an empty one counts as 2000).
-- UpdateDBSchema records each applied script in REP_ODS_VERSION.
CREATE TABLE REP_ODS_VERSION (
  version INTEGER NOT NULL,
  upgradeFile VARCHAR(512)
);
-- the day dimension, filled by com.renrevia.analytics.util.TimeDimGenerator
CREATE TABLE REP_GLBL_TIME (
  time_id INTEGER NOT NULL PRIMARY KEY,
  time_desc VARCHAR(32),
  time_day_id DATE,
  time_month_id INTEGER,
  time_month_desc VARCHAR(32),
  time_quarter_id INTEGER,
  time_quarter_desc VARCHAR(32),
  time_year_id INTEGER,
  time_week_id INTEGER,
  time_week_desc VARCHAR(64),
  time_day INTEGER,
  day_of_week_id INTEGER,
  day_of_week_desc VARCHAR(16),
  first_day_id DATE,
  last_day_id DATE,
  quarter VARCHAR(4),
  month VARCHAR(8)
);
-- the hours of a day, joined with REP_GLBL_TIME into REP_GLBL_HOUR by TimeDimGenerator
CREATE TABLE REP_GLBL_TEMP_HOUR (
  hour_id INTEGER NOT NULL PRIMARY KEY,
  hour_desc VARCHAR(16)
);
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (0, '00:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (1, '01:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (2, '02:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (3, '03:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (4, '04:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (5, '05:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (6, '06:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (7, '07:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (8, '08:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (9, '09:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (10, '10:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (11, '11:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (12, '12:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (13, '13:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (14, '14:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (15, '15:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (16, '16:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (17, '17:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (18, '18:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (19, '19:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (20, '20:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (21, '21:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (22, '22:00');
INSERT INTO REP_GLBL_TEMP_HOUR (hour_id, hour_desc) VALUES (23, '23:00');
CREATE TABLE REP_GLBL_HOUR (
  hour_id BIGINT NOT NULL PRIMARY KEY,
  hour_desc VARCHAR(64),
  time_id INTEGER
);
-- one row a question asked (question_id and request_id are keys the ETL gives out, see REP_SEQUENCES)
CREATE TABLE REP_QUESTION_INSTANCE (
  question_id INTEGER NOT NULL,
  request_id INTEGER NOT NULL,
  int_session_id VARCHAR(64),
  question VARCHAR(512),
  normalized_question VARCHAR(512),
  question_type VARCHAR(32),
  ip_address VARCHAR(64),
  locale VARCHAR(16),
  query_source VARCHAR(64),
  time_id INTEGER,
  start_time TIMESTAMP,
  end_time TIMESTAMP,
  rating VARCHAR(64),
  feedback VARCHAR(1024),
  cluster_name VARCHAR(256),
  cluster_id INTEGER,
  PRIMARY KEY (request_id)
);
-- the answers given to a question
CREATE TABLE REP_ANSWERS (
  request_id INTEGER NOT NULL,
  question_id INTEGER NOT NULL,
  answer_id INTEGER NOT NULL,
  name VARCHAR(256),
  answer_type VARCHAR(64),
  url VARCHAR(1024),
  collection_name VARCHAR(128),
  document_id VARCHAR(128),
  score DOUBLE,
  position INTEGER,
  purpose VARCHAR(64),
  click_thru CHAR(1) DEFAULT '0',
  text VARCHAR(256),
  document_location VARCHAR(512)
);
-- the concepts matched in questions (com.renrevia.analytics.Concepts)
CREATE TABLE REP_QUESTION_CONCEPTS (
  concept_id INTEGER NOT NULL,
  concept_name VARCHAR(256),
  concept_stem VARCHAR(256),
  question_id INTEGER,
  concept_occurrences INTEGER,
  concept_complex INTEGER DEFAULT 0
);
-- the tables the analytics ETL (com.renrevia.analytics.LoadLogFilesTask, through TableRecord and
-- DataAccumulator) writes and reads besides REP_QUESTION_INSTANCE and REP_ANSWERS:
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
-- the report dimensions, their labels (anti_dimension 1: the label of a question that fits no
-- other) and the concepts (REP_QUESTION_CONCEPTS.concept_id) that give a question a label: read by
-- com.renrevia.analytics.ReportLabelProcessor, which writes each question's labels
CREATE TABLE REP_DIMENSION_DETAIL (
  dimension VARCHAR(128) NOT NULL
);
CREATE TABLE REP_REPORT_LABEL (
  label_id INTEGER NOT NULL PRIMARY KEY,
  dimension VARCHAR(128) NOT NULL,
  report_label VARCHAR(128) NOT NULL,
  anti_dimension INTEGER
);
CREATE TABLE REP_REPORT_ENTRIES (
  dimension VARCHAR(128) NOT NULL,
  label_id INTEGER NOT NULL,
  concept_id INTEGER NOT NULL
);
CREATE TABLE REP_DIMENSION_LABEL (
  request_id INTEGER,
  question_id INTEGER NOT NULL,
  dimension VARCHAR(128),
  report_label VARCHAR(128)
);
