-- The example's report dimension "Topic" for the analytics ETL (ReportLabelProcessor, run by
-- TaskRunner run loadLogFiles): a question whose concepts include one of a label's concepts gets
-- that label, a question with none gets "Other". Run once after UpdateDBSchema, in ij:
--   connect 'jdbc:derby:example/development/content/analytics;user=analytics;password=analytics';
--   run 'example/data/analytics/report_labels.sql';
-- The concepts of the example dictionary, as REP_QUESTION_CONCEPTS counts them (the ETL adds one
-- to concept_occurrences each time a question names one).
INSERT INTO REP_QUESTION_CONCEPTS (concept_id, concept_name, concept_stem, concept_occurrences) VALUES (1, 'printer', 'printer', 0);
INSERT INTO REP_QUESTION_CONCEPTS (concept_id, concept_name, concept_stem, concept_occurrences) VALUES (2, 'router', 'router', 0);
INSERT INTO REP_QUESTION_CONCEPTS (concept_id, concept_name, concept_stem, concept_occurrences) VALUES (3, 'battery', 'battery', 0);
INSERT INTO REP_QUESTION_CONCEPTS (concept_id, concept_name, concept_stem, concept_occurrences) VALUES (4, 'password', 'password', 0);
INSERT INTO REP_QUESTION_CONCEPTS (concept_id, concept_name, concept_stem, concept_occurrences) VALUES (5, 'account', 'account', 0);
INSERT INTO REP_DIMENSION_DETAIL (dimension) VALUES ('Topic');
INSERT INTO REP_REPORT_LABEL (label_id, dimension, report_label, anti_dimension) VALUES (1, 'Topic', 'Devices', NULL);
INSERT INTO REP_REPORT_LABEL (label_id, dimension, report_label, anti_dimension) VALUES (2, 'Topic', 'Accounts', NULL);
INSERT INTO REP_REPORT_LABEL (label_id, dimension, report_label, anti_dimension) VALUES (3, 'Topic', 'Other', 1);
INSERT INTO REP_REPORT_ENTRIES (dimension, label_id, concept_id) VALUES ('Topic', 1, 1);
INSERT INTO REP_REPORT_ENTRIES (dimension, label_id, concept_id) VALUES ('Topic', 1, 2);
INSERT INTO REP_REPORT_ENTRIES (dimension, label_id, concept_id) VALUES ('Topic', 1, 3);
INSERT INTO REP_REPORT_ENTRIES (dimension, label_id, concept_id) VALUES ('Topic', 2, 4);
INSERT INTO REP_REPORT_ENTRIES (dimension, label_id, concept_id) VALUES ('Topic', 2, 5);
