/*
 * Checks schema version handling against the analytics datasource of the test installation. A bare
 * database reads as the base version and is brought to the newest script's version. A pinned
 * subclass fixes the version that script selection sees. A locked version table must raise an
 * error instead of passing for an empty database. The installation is set up once for the class,
 * so the first test needs no earlier test in this JVM to have updated the analytics database.
 */
package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateDBSchemaTest
{
    @BeforeClass
    public static void installation() {
        AnalyticsTestInstallation.use();
    }

    /** An UpdateDBSchema of the derby ODS scripts whose database is at the given version. */
    static class Pinned extends UpdateDBSchema
    {
        /**
         * Static so that pin can set it while the constructor arguments are evaluated; every
         * Pinned shares it, so the most recently built instance decides the version for all of
         * them.
         */
        static String version;

        Pinned(String version) throws ConfigException {
            // pin runs as an argument, ahead of the superclass constructor, which an assignment in
            // this constructor's body would not.
            super(pin(version), "REP_ODS_VERSION", "search", "ods", "derby");
        }

        private static String pin(String v) {
            version = v;
            return "analytics.datasource";
        }

        /**
         * Ignores the datasource and passes the pinned version to getVersionInfo to fill
         * versionInfo, so no database is read.
         */
        public void getDBVersionINfo(String ds, int[] versionInfo) {
            getVersionInfo(version, versionInfo);
        }
    }

    @Test
    public void anEmptyDatabaseIsBroughtToTheCurrentVersion() throws Exception {
        // Before the update the bare database reports 200000 and the ods scripts are pending;
        // afterwards it reports 810200 and nothing is pending.
        assertEquals("200000", UpdateDBSchema.getDBVersionINfo("analytics.datasource", "REP_ODS_VERSION"));
        assertEquals(Arrays.asList("ods"), UpdateDBSchema.anySearchAnalyticsUpdates());

        UpdateDBSchema.updateSearchODS();

        assertEquals("810200", UpdateDBSchema.getDBVersionINfo("analytics.datasource", "REP_ODS_VERSION"));
        assertTrue(UpdateDBSchema.anySearchAnalyticsUpdates().isEmpty());
    }

    @Test
    public void anUnconfiguredDatasourceIsLoggedNotThrown() throws Exception {
        // Passes as long as no exception escapes for the datasource this update uses.
        UpdateDBSchema.updateIMOLTP_OPER();
    }

    @Test
    public void onlyTheScriptsAfterTheDatabaseVersionAreSelected() throws Exception {
        // At 800300 only update_8102.sql is newer; at 810200 none is.
        List older = new Pinned("800300").getUpdateFiles();
        assertEquals(1, older.size());
        assertTrue(older.get(0).toString(), older.get(0).toString().contains("update_8102.sql"));
        assertTrue(new Pinned("810200").getUpdateFiles().isEmpty());
    }

    @Test
    public void aVersionQueryThatTimesOutIsNotTakenForAnEmptyDatabase() throws Exception {
        Datasource ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));
        Connection writer = ds.getConnection();
        Statement s = writer.createStatement();
        // Derby's lock wait timeout becomes one second, so a read blocked by the uncommitted row
        // below fails fast instead of waiting.
        s.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.waitTimeout', '1')");
        s.execute("create table HELD_VERSION (version integer, upgradeFile varchar(512))");
        s.execute("insert into HELD_VERSION values (810200, 'update_8102.sql')");
        writer.commit();
        // Left uncommitted, so writer holds its lock until the rollback in finally, which also
        // frees the table for later tests.
        s.execute("insert into HELD_VERSION values (810300, 'update_8103.sql')");
        try {
            // Reading the version table must block on that lock and time out, and the error has to
            // reach the caller as RenreviaRuntimeException.
            List pending = new UpdateDBSchema("analytics.datasource", "HELD_VERSION", "search", "ods", "derby").getUpdateFiles();
            fail("the locked version table was read as version 2000, pending " + pending);
        } catch (RenreviaRuntimeException expected) {
        } finally {
            writer.rollback();
            writer.close();
        }
    }
}
