-- Business workbench inbox schema for Apache Derby (embedded): the tasks of bwb.inbox.Inbox
-- (config businessWorkbench.inboxDatasource). Read by com.renrevia.util.sql.DBInterface
-- (-create workbench) as <resource prefix>/create_workbench.sql with the resource prefix "derby".
-- Statements end with ";" at the end of a line.

-- One row per task: its type (bwb.inbox.TaskType) and status (TaskStatus) ids.
CREATE TABLE BWB_INBOX (
    task_id        INTEGER NOT NULL,
    status_type_id INTEGER NOT NULL,
    task_type_id   INTEGER NOT NULL,
    last_mod       TIMESTAMP,
    creation       TIMESTAMP,
    CONSTRAINT pk_bwb_inbox PRIMARY KEY (task_id)
);

-- The detail of a BROKEN_LINK task (BrokenLinkTask): the URL that could not be reached.
CREATE TABLE BWB_BROKEN_LINKS (
    task_id INTEGER NOT NULL,
    url     VARCHAR(4000),
    CONSTRAINT pk_bwb_broken_links PRIMARY KEY (task_id)
);

-- The task id sequence (util.sql.Sequence: one row, the next id).
CREATE TABLE BWB_TASK_SEQUENCE (
    id INTEGER NOT NULL
);
INSERT INTO BWB_TASK_SEQUENCE (id) VALUES (1);
