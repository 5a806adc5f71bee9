/*
 * Builds a copy of the example installation under target/, leaving out development/content, and
 * makes it the install and base directory before the analytics configuration is added and the
 * schema is created. The test logs one ended and one unended request through RPLogEvents and
 * SearchEventMessage, then rotates the log store so the events reach a file. It runs
 * LoadLogFilesTask twice and reads the analytics tables through rows.
 */
package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.event.message.SearchEventMessage;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.requestprocessor.RPLogEvents;
import com.renrevia.response.CustomTextResult;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A question logged as the request processor logs it reaches the analytics tables through the ETL
 * task (loadLogFiles), which reads it from the instance's log files; a second run loads nothing
 * twice.
 * The instance runs on a copy of the example installation without its data (target/), so its log
 * holds this test's requests only.
 */
public class LoadLogFilesTaskTest
{
    @BeforeClass
    public static void installation() throws Exception {
        Path example = new File("example").toPath();
        // nanoTime makes the copy folder new on each run.
        Path copy = new File("target/loadlogfiles-test/" + System.nanoTime()).toPath();
        try (Stream<Path> paths = Files.walk(example)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
                Path p = it.next();
                // startsWith also matches the development/content folder itself, so neither it nor
                // anything under it is copied.
                if (p.startsWith(example.resolve("development/content")))
                    continue;
                // Files.walk visits a folder before its contents, so a file's parent folder
                // already exists in the copy when the file is copied.
                Path target = copy.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("com.renrevia.infra.installDirectory", copy.toAbsolutePath().toString());
        System.setProperty("com.renrevia.infra.baseDirectory", copy.toAbsolutePath().toString());
        // This must come after the two properties above: use() only fills install and base
        // directories that are still unset, so the copy stays in effect while use() still sets the
        // configuration URL.
        AnalyticsTestInstallation.use();
        UpdateDBSchema.updateSearchODS();
    }

    /**
     * Returns the first column of every result row as a string, in result order; the connection is
     * rolled back and closed in finally, even when the query fails.
     */
    private static List rows(String sql) throws Exception {
        Datasource ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));
        Connection conn = ds.getConnection();
        try {
            List rows = new ArrayList();
            ResultSet rs = conn.createStatement().executeQuery(sql);
            while (rs.next())
                rows.add(rs.getString(1));
            return rows;
        } finally {
            conn.rollback();
            conn.close();
        }
    }

    /** The event info of an answered question, with the keys the Runtime role's Processor gives it. */
    private static SearchEventInfo question(String text) {
        // One answered question with a single CustomTextResult in the ANSWER section;
        // PURPOSES_STORE gives that section one page of up to 10 results, starting at page 0.
        SearchEventInfo info = new SearchEventInfo();
        info.put("REQUEST_TYPE", "AnswerQuestion");
        info.put("TRANSACTION_ID", Integer.valueOf(0));
        info.put("SESSION_ID", "1");
        info.put("IP_ADDRESS", "127.0.0.1");
        info.put("QUERY_SOURCE", "Web");
        info.put("LOCALE", "en-US");
        info.put("QUESTION_TEXT", text);
        info.put("TIMESTAMP", new Date());
        info.put("START_TIME", new Date());
        info.put("END_TIME", new Date());
        info.put("MATCHED_CONCEPTS", new ArrayList());
        info.put("MATCHED_INTENT_HIERARCHY", new HashMap());
        CustomTextResult answer = new CustomTextResult("We are open 9 to 5.", "Business hours answer",
                "http://127.0.0.1/hours.html", null);
        answer.setSectionName("ANSWER");
        answer.setId(3);
        info.put("SearchResults", Arrays.asList(new Object[] { answer }));
        Map page = new HashMap();
        page.put("max_per_page", "10");
        page.put("page_number", "0");
        Map purposes = new HashMap();
        purposes.put("ANSWER", page);
        info.put("PURPOSES_STORE", purposes);
        return info;
    }

    @Test
    public void aQuestionFromTheLogReachesTheTablesOnce() throws Exception {
        // a request as the request processor logs it: its event, the search events inside
        EventInstance request = RPLogEvents.startProcessRequest(0, "AnswerQuestion", "1", null, 1, 0L, 0L, 0, -1);
        SearchEventMessage.publishEvent(question("When are you open?"));
        // Ending the request with transaction 0 completes its event, so the task treats it as
        // finished.
        RPLogEvents.endEvent(request);
        // an unfinished request is left for a later run
        RPLogEvents.startProcessRequest(1, "AnswerQuestion", "1", null, 2, 0L, 0L, 1, 0);
        SearchEventMessage.publishEvent(question("Do you ship abroad?"));
        // the events are written to the log file the task reads
        Execution.context().log().getLogStore().rotate();

        TaskStatus status = new TaskStatus();
        // The task is run with no arguments and reads the rotated log file.
        new LoadLogFilesTask().run(status, new String[0]);
        assertTrue(status.isSuccess());
        // Only the ended request's question is loaded; "Do you ship abroad?" belongs to request 1,
        // which was never ended.
        assertEquals(Arrays.asList("When are you open?"), rows("select question from REP_QUESTION_INSTANCE"));
        assertEquals(Arrays.asList("Business hours answer"),
                rows("select a.text from REP_ANSWERS a, REP_QUESTION_INSTANCE q where a.question_id = q.question_id"));
        assertEquals(Arrays.asList("AnswerQuestion"), rows("select request_type from REP_REQUEST_INFO"));
        // The join checks that the loaded question is also queued in REP_REPORT_WORK under the
        // same question id.
        assertEquals(Arrays.asList("When are you open?"),
                rows("select q.question from REP_QUESTION_INSTANCE q, REP_REPORT_WORK w where q.question_id = w.question_id"));

        // A new TaskStatus, so the second run's success is judged on its own.
        status = new TaskStatus();
        new LoadLogFilesTask().run(status, new String[0]);
        assertTrue(status.isSuccess());
        // count(*) is read through getString, hence "1": reading the same log again adds no
        // question or answer rows.
        assertEquals(Arrays.asList("1"), rows("select count(*) from REP_QUESTION_INSTANCE"));
        assertEquals(Arrays.asList("1"), rows("select count(*) from REP_ANSWERS"));
    }
}
