-- Quality Monitor (Workbench) schema for MySQL/MariaDB, version 8.1.3 (WizardDB.CURRENT_VERSION).
-- Read by com.renrevia.util.sql.DBInterface as <resource prefix>/create_workbench.sql with the
-- resource prefix "mysql" (the prefix WizardDB recognises as MySQL). Statements end with ";" at
-- the end of a line. Tables and columns are those the Quality Monitor's SQL uses
-- (workbench.wizard.WizardStrings, WizardDB); the GIML of answers and facets is stored as bytes.

CREATE TABLE CWB_VERSION (
    version VARCHAR(32) NOT NULL
);

-- Counters of the ids the Quality Monitor hands out itself (folders, questions, runs).
CREATE TABLE CWB_MAX_IDS (
    max_folder_id   INTEGER NOT NULL,
    max_question_id INTEGER NOT NULL,
    max_run_id      INTEGER NOT NULL
);

CREATE TABLE CWB_FOLDER_TYPES (
    type_id   INTEGER NOT NULL,
    type_name VARCHAR(64) NOT NULL,
    PRIMARY KEY (type_id)
);

CREATE TABLE CWB_FOLDER (
    folder_id    INTEGER NOT NULL,
    folder_label VARCHAR(255) NOT NULL,
    type_id      INTEGER NOT NULL,
    PRIMARY KEY (folder_id)
);

CREATE TABLE CWB_FOLDER_HIERARCHY (
    parent_folder_id INTEGER NOT NULL,
    child_folder_id  INTEGER NOT NULL,
    PRIMARY KEY (parent_folder_id, child_folder_id)
);

CREATE TABLE CWB_MANAGED_QUESTIONS (
    question_id INTEGER NOT NULL,
    question    VARCHAR(2000) NOT NULL,
    no_content  TINYINT(1) DEFAULT 0 NOT NULL,
    PRIMARY KEY (question_id)
);

CREATE TABLE CWB_FOLDER_QUESTIONS (
    folder_id   INTEGER NOT NULL,
    question_id INTEGER NOT NULL,
    PRIMARY KEY (folder_id, question_id)
);

CREATE TABLE CWB_RULES (
    rule_id     INTEGER NOT NULL AUTO_INCREMENT,
    rule_name   VARCHAR(255) NOT NULL,
    rule_domain VARCHAR(255) NOT NULL,
    PRIMARY KEY (rule_id)
);

CREATE TABLE CWB_QUESTION_RULES (
    question_id INTEGER NOT NULL,
    rule_id     INTEGER NOT NULL,
    PRIMARY KEY (question_id, rule_id)
);

CREATE TABLE CWB_TEST_PROFILES (
    profile_id     INTEGER NOT NULL AUTO_INCREMENT,
    folder_id      INTEGER NOT NULL,
    profile_name   VARCHAR(255) NOT NULL,
    domain_group   VARCHAR(1024) NULL,
    language       VARCHAR(64) NULL,
    question_type  VARCHAR(32) NULL,
    init_questions TEXT NULL,
    collections    VARCHAR(2000) CHARACTER SET utf8mb4 NULL,
    use_users_dict TINYINT(1) DEFAULT 0 NOT NULL,
    PRIMARY KEY (profile_id)
);

CREATE TABLE CWB_TEST_PROFILE_VARS (
    profile_id     INTEGER NOT NULL,
    variable_name  VARCHAR(32) NOT NULL,
    variable_value VARCHAR(1024) NULL,
    PRIMARY KEY (profile_id, variable_name)
);
CREATE INDEX IX_CWB_TEST_PROFILE_VARS_PID ON CWB_TEST_PROFILE_VARS (profile_id);

CREATE TABLE CWB_TEST_RUNS (
    run_id          INTEGER NOT NULL,
    question_set_id INTEGER NOT NULL,
    profile_id      INTEGER NOT NULL,
    start_time      DATETIME(3) NULL,
    end_time        DATETIME(3) NULL,
    run_description VARCHAR(1024) NULL,
    PRIMARY KEY (run_id)
);

CREATE TABLE CWB_QUESTION_RESPONSES (
    response_id   INTEGER NOT NULL AUTO_INCREMENT,
    run_id        INTEGER NOT NULL,
    question_id   INTEGER NOT NULL,
    test_date     DATETIME(3) NULL,
    response_time BIGINT NULL,
    head_giml     LONGTEXT NULL,
    tail_giml     LONGTEXT NULL,
    facet_giml    LONGBLOB NULL,
    PRIMARY KEY (response_id)
);

CREATE TABLE CWB_QUESTION_ANSWERS (
    question_id INTEGER NOT NULL,
    answer_hash VARCHAR(32) NOT NULL,
    answer_giml LONGBLOB NULL,
    grade       INTEGER NULL,
    note        VARCHAR(1024) NULL,
    PRIMARY KEY (question_id, answer_hash)
);
CREATE INDEX IX_CWB_QUESTION_ANSWERS_QID ON CWB_QUESTION_ANSWERS (question_id);
CREATE INDEX IX_CWB_QUESTION_ANSWERS_HASH ON CWB_QUESTION_ANSWERS (answer_hash);

CREATE TABLE CWB_RESPONSE_ANSWERS (
    answer_id   INTEGER NOT NULL AUTO_INCREMENT,
    question_id INTEGER NOT NULL,
    response_id INTEGER NOT NULL,
    purpose     VARCHAR(64) NOT NULL,
    answer_hash VARCHAR(32) NOT NULL,
    `rank`      INTEGER NOT NULL,
    PRIMARY KEY (answer_id)
);
CREATE INDEX IX_CWB_RESPONSE_ANSWERS_RID ON CWB_RESPONSE_ANSWERS (response_id);

-- The starting rows: the schema version, the id counters, the folder types the tree names
-- (type 0 the top node, 3 question sets; 2, 9 and 10 are named in the code) and the two fixed
-- folders under the top node (id -9999): Question Sets (-3) and Test Profiles (-2).
INSERT INTO CWB_VERSION (version) VALUES ('8.1.3');
INSERT INTO CWB_MAX_IDS (max_folder_id, max_question_id, max_run_id) VALUES (0, 0, 0);
INSERT INTO CWB_FOLDER_TYPES (type_id, type_name) VALUES (0, 'Workbench');
INSERT INTO CWB_FOLDER_TYPES (type_id, type_name) VALUES (3, 'Question Set');
INSERT INTO CWB_FOLDER (folder_id, folder_label, type_id) VALUES (-3, 'Question Sets', 3);
INSERT INTO CWB_FOLDER (folder_id, folder_label, type_id) VALUES (-2, 'Test Profiles', 2);
INSERT INTO CWB_FOLDER_HIERARCHY (parent_folder_id, child_folder_id) VALUES (-9999, -3);
INSERT INTO CWB_FOLDER_HIERARCHY (parent_folder_id, child_folder_id) VALUES (-9999, -2);
