-- Log catalog schema for Apache Derby (embedded), one database per log set under <log dir>/dbms.
-- Read by com.renrevia.util.sql.DBInterface.adminLogCatalogSchema as <resource prefix>/create_log.sql
-- (resource prefix "derby"). Column order follows the INSERT statements of
-- com.renrevia.log.store.access.CatalogBuildingContext: the cursors read LOG_EVENT rows by position.

CREATE TABLE LOG_DB_VERSION (
    version VARCHAR(32) NOT NULL
);
INSERT INTO LOG_DB_VERSION (version) VALUES ('1.0');

-- One row per log set (instance) in the catalog.
CREATE TABLE LOG_SET (
    set_id        INTEGER NOT NULL,
    instance_name VARCHAR(255) NOT NULL,
    set_uuid      VARCHAR(128),
    CONSTRAINT pk_log_set PRIMARY KEY (set_id)
);

-- Log files (.bin) already catalogued.
CREATE TABLE LOG_FILES (
    set_id   INTEGER NOT NULL,
    jvm_id   INTEGER NOT NULL,
    file_seq INTEGER NOT NULL
);
CREATE INDEX ix_log_files ON LOG_FILES (set_id, jvm_id, file_seq);

-- One row per event (27 columns). Module, code and jvm are ids of the catalog string tables.
CREATE TABLE LOG_EVENT (
    set_id              INTEGER NOT NULL,
    jvm_id              INTEGER NOT NULL,
    event_id            INTEGER NOT NULL,
    parent_jvm_id       INTEGER,
    parent_id           INTEGER,
    date_started        TIMESTAMP NOT NULL,
    evt_module          INTEGER,
    code                INTEGER,
    file_seq            INTEGER,
    block_no            INTEGER,
    evt_version         VARCHAR(32),
    attribute           INTEGER,
    evt_status          INTEGER,
    top_in_module       INTEGER,
    key1Value           VARCHAR(255),
    key2Value           VARCHAR(255),
    key3Value           VARCHAR(255),
    search_words        VARCHAR(512),
    keysList            VARCHAR(4000),
    code_name           VARCHAR(255),
    module_name         VARCHAR(255),
    date_finished       TIMESTAMP NOT NULL,
    is_parent           INTEGER DEFAULT 0,
    parent_uuid         VARCHAR(255),
    restart_pair        VARCHAR(255),
    evt_stats_status    INTEGER,
    log_extra_keyValues VARCHAR(4000)
);
CREATE INDEX ix_log_event_id ON LOG_EVENT (set_id, jvm_id, event_id);
CREATE INDEX ix_log_event_parent ON LOG_EVENT (set_id, parent_id);
CREATE INDEX ix_log_event_date ON LOG_EVENT (set_id, date_started);
CREATE INDEX ix_log_event_file ON LOG_EVENT (set_id, jvm_id, file_seq);

-- Key values of the events.
CREATE TABLE LOG_EVENT_KEY (
    set_id         INTEGER NOT NULL,
    jvm_id         INTEGER NOT NULL,
    file_seq       INTEGER,
    event_id       INTEGER NOT NULL,
    event_key      INTEGER,
    key_name       VARCHAR(255),
    key_value      VARCHAR(255),
    date_started   TIMESTAMP,
    evt_module     INTEGER,
    orig_key_value VARCHAR(255)
);
CREATE INDEX ix_log_event_key_id ON LOG_EVENT_KEY (set_id, jvm_id, event_id);
CREATE INDEX ix_log_event_key_value ON LOG_EVENT_KEY (event_key, key_value);

-- Keys to be propagated from a delegating event to the delegated one.
CREATE TABLE LOG_PROPAGATE_KEYS (
    set_id          INTEGER NOT NULL,
    from_jvm_id     INTEGER NOT NULL,
    from_event_id   INTEGER NOT NULL,
    to_jvm_id       INTEGER NOT NULL,
    to_event_id     INTEGER NOT NULL,
    to_date_started TIMESTAMP
);

-- Every ancestor of every event.
CREATE TABLE LOG_ALL_PARENTS (
    set_id          INTEGER NOT NULL,
    jvm_id          INTEGER NOT NULL,
    event_id        INTEGER NOT NULL,
    parent_jvm_id   INTEGER,
    parent_event_id INTEGER,
    evt_module      INTEGER,
    code            INTEGER,
    date_started    TIMESTAMP,
    keysList        VARCHAR(4000)
);
CREATE INDEX ix_log_all_parents ON LOG_ALL_PARENTS (set_id, parent_jvm_id, parent_event_id);

-- Closed events and parent events of a set (kept for the older catalog statements).
CREATE TABLE LOG_CLOSED_EVENTS (
    set_id      INTEGER NOT NULL,
    jvm_id      INTEGER NOT NULL,
    event_id    INTEGER NOT NULL,
    file_seq    INTEGER,
    date_closed TIMESTAMP
);

CREATE TABLE LOG_PARENT_EVENTS (
    set_id    INTEGER NOT NULL,
    jvm_id    INTEGER NOT NULL,
    event_id  INTEGER NOT NULL,
    file_seq  INTEGER
);
