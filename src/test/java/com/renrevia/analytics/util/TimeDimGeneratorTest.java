/*
 * Generates the time dimension with TimeDimGenerator.main for a range of years and counts the rows
 * of REP_GLBL_TIME and REP_GLBL_HOUR. The schema is created once before the test, and query
 * returns the first column of the first row as a string.
 */
package com.renrevia.analytics.util;

import static org.junit.Assert.assertEquals;

import com.renrevia.analytics.AnalyticsTestInstallation;
import com.renrevia.analytics.UpdateDBSchema;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimeDimGeneratorTest
{
    @BeforeClass
    public static void schema() throws Exception {
        AnalyticsTestInstallation.use();
        UpdateDBSchema.updateSearchODS();
    }

    private static String query(String sql) throws Exception {
        Datasource ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));
        Connection conn = ds.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            conn.rollback();
            conn.close();
        }
    }

    @Test
    public void theDaysAndHoursOfTheRangeReplaceThoseOfAnEarlierRun() throws Exception {
        TimeDimGenerator.main(new String[] { "2023", "to", "2024" });
        // 2023 to 2024 inclusive gives 365 + 366 = 731 days.
        assertEquals("731", query("select count(*) from REP_GLBL_TIME"));

        TimeDimGenerator.main(new String[] { "2024", "to", "2024" });
        // A second run for 2024 alone leaves 366 rows, so the 2023 days of the first run are gone.
        assertEquals("366", query("select count(*) from REP_GLBL_TIME"));
        // 366 days × 24 hours = 8784 hour rows.
        assertEquals(String.valueOf(366 * 24), query("select count(*) from REP_GLBL_HOUR"));
        // hour_id 2024022923 is the last hour of the leap day, 29 February 2024.
        assertEquals("2024-02-29 23:00", query("select hour_desc from REP_GLBL_HOUR where hour_id = 2024022923"));
        // The first quarter of 2024 has 31 + 29 + 31 = 91 days.
        assertEquals("91", query("select count(*) from REP_GLBL_TIME where quarter = 'Q1'"));
    }
}
