package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.event.message.SearchEventMessage;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.response.CustomTextResult;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search events published as the request processor publishes them
 * (SearchEventMessage.publishEvent) reach the analytics tables through SearchEventLoader.
 */
public class SearchEventLoaderTest
{
    @BeforeClass
    public static void schema() throws Exception {
        AnalyticsTestInstallation.use();
        UpdateDBSchema.updateSearchODS();
    }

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

    /** The event info of an answered question, with the keys Processor gives it. */
    private static SearchEventInfo question(int transactionId) {
        SearchEventInfo info = new SearchEventInfo();
        info.put("REQUEST_TYPE", "AnswerQuestion");
        info.put("TRANSACTION_ID", Integer.valueOf(transactionId));
        info.put("SESSION_ID", "s1");
        info.put("IP_ADDRESS", "127.0.0.1");
        info.put("QUERY_SOURCE", "Web");
        info.put("LOCALE", "en");
        info.put("QUESTION_TEXT", "how do I reset my password");
        info.put("TIMESTAMP", new Date());
        info.put("START_TIME", new Date());
        info.put("END_TIME", new Date());
        info.put("MATCHED_CONCEPTS", Arrays.asList(new String[] { "password", "reset" }));
        info.put("MATCHED_INTENT_HIERARCHY", new HashMap());
        CustomTextResult answer = new CustomTextResult("Use the reset link.", "Resetting a password",
                "http://127.0.0.1/reset.html", null);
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
    public void aQuestionItsAnswersConceptsAndRatingReachTheTables() throws Exception {
        SearchEventMessage.publishEvent(question(41));
        ODSReport report = SearchEventLoader.loadPending();
        assertEquals(1, report.getQuestionCount());
        assertEquals(0, report.getFailedQuestionCount());
        assertTrue(report.getReportAsText(),
                report.getReportAsText().contains("Total number of processed question requests:             1\n"));

        assertEquals(Arrays.asList("how do I reset my password"),
                rows("select question from REP_QUESTION_INSTANCE where question_id = 41"));
        assertEquals(Arrays.asList("Resetting a password"), rows("select name from REP_ANSWERS where question_id = 41"));
        // one row a concept, counting the questions it was matched in
        assertEquals(Arrays.asList("password", "reset"),
                rows("select concept_name from REP_QUESTION_CONCEPTS order by concept_name"));

        SearchEventInfo rate = new SearchEventInfo();
        rate.put("REQUEST_TYPE", "RateQuestion");
        rate.put("TRANSACTION_ID", Integer.valueOf(42));
        rate.put("SESSION_ID", "s1");
        rate.put("ORIGINAL_QUESTION_ID", Integer.valueOf(41));
        rate.put("SearchUserRatingName", "Helpful");
        rate.put("SearchUserRatingNumber", Integer.valueOf(4));
        SearchEventMessage.publishEvent(rate);
        report = SearchEventLoader.loadPending();
        assertEquals(1, report.getRatingCount());
        assertEquals(0, report.getFailedRatingCount());
        assertEquals(Arrays.asList("Helpful"), rows("select rating from REP_QUESTION_INSTANCE where question_id = 41"));
    }

    @Test
    public void transactionIdsRepeatedByNewSessionsGetRequestsOfTheirOwn() throws Exception {
        // each gateway process counts its transaction ids from 0 again
        SearchEventMessage.publishEvent(question(51));
        SearchEventMessage.publishEvent(question(51));
        ODSReport report = SearchEventLoader.loadPending();
        assertEquals(2, report.getQuestionCount());
        assertEquals(0, report.getFailedQuestionCount());
        assertEquals(Arrays.asList("2"), rows("select count(distinct request_id) from REP_ANSWERS where question_id = 51"));
    }
}
