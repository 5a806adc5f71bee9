package com.renrevia.log.store.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.log.LogHistoryPurgeStatistics;
import com.renrevia.log.LogHistoryPurgeTask;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.retrieve.index.impl.scoring.ScoreLogEvents;

/**
 * The jobs of the log store against the booted example instance: events are written to the
 * binary log, catalogued and found again, a log file is converted to text with its message
 * texts, and the purge runs.
 */
public class LogStoreJobsTest
{
	/**
	 * One store for the whole class: the tests write into the same log sets, so their events and
	 * files add up across tests in any order.
	 */
	private static LogStore store;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		store = Execution.context().log().getLogStore();
	}

	@Test
	public void writtenEventIsCataloguedAndFound()
	{
		EventInstance event = LogEvents.startLogExtraction("StoreTestEnv", "StoreTestGroup");
		LogEvents.endEvent(event);
		// the writes are queued: flush them before the file is rotated and catalogued
		store.flushLog();
		store.buildCatalog(LogStore.CURRENT_LOG_SET, true);

		assertTrue("the written event is found in the catalog",
				count("code=LOG_EXTRACTION:&&key EnvironmentName storetestenv") > 0);
	}

	@Test
	public void binaryLogIsConvertedToTextWithTheMessageTexts() throws Exception
	{
		// an event with no arguments, as a search without components records it, is read back and
		// so is the event written after it
		ScoreLogEvents.recordNoSearchComponents();
		LogEvents.endEvent(LogEvents.startLogExtraction("ConvertEnv", "ConvertGroup"));
		store.flushLog();
		store.rotate();
		// the files of this JVM are named <jvm id><sequence>.bin; after the rotation the last one is
		// the new active file and the one before it holds the event
		final String jvm = Execution.context().getJvmId().toString();
		// Only this JVM's files are listed, so files of other runs in the same folder don't shift
		// the index below.
		File[] bins = store.getLogFileDirectory(LogStore.CURRENT_LOG_SET).listFiles((d, n) -> n.startsWith(jvm) && n.endsWith(".bin"));
		java.util.Arrays.sort(bins);
		assertTrue(bins.length >= 2);
		// With one file, index length - 2 would be -1; the assert above guards it.
		File newest = bins[bins.length - 2];
		File external = store.getLogFileDirectory(LogStore.EXTERNAL_LOG_SET);
		// The external set's folder may not exist on a new data folder.
		external.mkdirs();
		// REPLACE_EXISTING lets a rerun, or another test that copied the same file, copy it again.
		Files.copy(newest.toPath(), new File(external, newest.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		// A new folder name per run, so text from an earlier run is never read back.
		File out = new File("target/logs-converted-" + System.currentTimeMillis());
		store.convertToText(out, false);
		StringBuilder text = new StringBuilder();
		for (File f : out.listFiles())
			text.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// The message is passed as the assert's text so a failure shows the whole converted
		// output.
		assertTrue(text.toString(), text.indexOf("Event NO_SEARCH_COMPONENTS") >= 0);
		assertTrue(text.toString(), text.indexOf("Log extraction: EnvironmentName=ConvertEnv, SynchGroupName=ConvertGroup") >= 0);
	}

	@Test
	public void purgeRunsAndReportsItsStatistics() throws Exception
	{
		// "-r 30" sets a retention of 30 days, which the summary below reports.
		LogHistoryPurgeStatistics statistics = new LogHistoryPurgeTask().runLogPurge(new String[] {"-r", "30"});
		assertNotNull(statistics);
		// the files written by this run are younger than the retention: none is purged
		assertEquals(0, statistics.getNumberFilesDeleted());
		assertEquals(0, statistics.getNumberFilesDeleteFailed());
		assertTrue(statistics.getPurgeSummaryInfo().indexOf("older than 30 days") >= 0);
	}

	@Test
	public void externalCatalogFollowsTheFilesOfTheSet() throws Exception
	{
		LogEvents.endEvent(LogEvents.startLogExtraction("TwiceEnv", "TwiceGroup"));
		store.flushLog();
		store.rotate();
		final String jvm = Execution.context().getJvmId().toString();
		File[] bins = store.getLogFileDirectory(LogStore.CURRENT_LOG_SET).listFiles((d, n) -> n.startsWith(jvm) && n.endsWith(".bin"));
		java.util.Arrays.sort(bins);
		File rotated = bins[bins.length - 2];
		File external = store.getLogFileDirectory(LogStore.EXTERNAL_LOG_SET);
		external.mkdirs();
		// the set's first build of this JVM goes first: on a new data folder it catalogs no file
		store.buildCatalog(LogStore.EXTERNAL_LOG_SET, false);
		File copy = new File(external, rotated.getName());
		Files.copy(rotated.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

		store.buildCatalog(LogStore.EXTERNAL_LOG_SET, false);
		// Key values are compared in lower case: "TwiceEnv" is catalogued as "twiceenv".
		int rows = countExternalKeyRows("twiceenv");
		assertTrue(rows > 0);
		// building again loads no file a second time
		store.buildCatalog(LogStore.EXTERNAL_LOG_SET, false);
		assertEquals(rows, countExternalKeyRows("twiceenv"));
		// a file removed from the set leaves the catalog with the next build
		assertTrue(copy.delete());
		store.buildCatalog(LogStore.EXTERNAL_LOG_SET, false);
		assertTrue(countExternalKeyRows("twiceenv") < rows);
	}

	/**
	 * Counts the rows of one key value straight from the external set's database. The query
	 * changes nothing; rollback ends its transaction before the connection is closed, even when
	 * the query throws.
	 */
	private static int countExternalKeyRows(String value) throws Exception
	{
		Connection conn = store.getDatasource(LogStore.EXTERNAL_LOG_SET).getConnection();
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM LOG_EVENT_KEY WHERE key_value = ?");
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
		finally
		{
			conn.rollback();
			conn.close();
		}
	}

	/**
	 * Runs a catalog query and returns the number of events it finds. expand must run before
	 * getCount, and the cursor is closed before returning.
	 */
	private static int count(String query)
	{
		FindEvent find = new FindEvent(query);
		find.cursor.expand();
		int count = find.cursor.getCount();
		find.cursor.close();
		return count;
	}

	@Test
	public void queryClausesFilterTheCatalog()
	{
		LogEvents.endEvent(LogEvents.startLogExtraction("FilterEnv", "FilterGroup"));
		LogEvents.recordLogStoreFailedBuildCatalogForSet("FilterSet");
		store.flushLog();
		store.buildCatalog(LogStore.CURRENT_LOG_SET, true);

		// key values are catalogued in lower case: the event is found by the lower-case value, a
		// value nobody logged finds nothing
		assertTrue(count("&&key EnvironmentName filterenv") > 0);
		assertEquals(0, count("&&key EnvironmentName NoSuchEnvironment"));
		// codes are joined by OR
		assertTrue(count("code=LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET,LOG_EXTRACTION") > 0);
		// status F selects the failed events: the recorded failure is one
		assertTrue(count("status F") > 0);
		// clauses are ANDed: a failed LOG_EXTRACTION does not exist
		assertEquals(0, count("code=LOG_EXTRACTION:status F"));
	}

	@Test
	public void statusAndModuleClausesTakeTheEqualsSignAsTimeAndCodeDo()
	{
		LogEvents.recordLogStoreFailedBuildCatalogForSet("EqualsSet");
		store.flushLog();
		store.buildCatalog(LogStore.CURRENT_LOG_SET, true);

		assertTrue(count("status=F") > 0);
		assertTrue(count("module=com.renrevia.log:code=LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET") > 0);
		assertEquals(0, count("module=com.renrevia.infra:code=LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET"));
	}

	@Test(expected = LogStoreException.class)
	public void codeUnknownToTheLogSetIsRejected()
	{
		// The query parses, but the code is checked against the log set, so the failure is a
		// LogStoreException rather than the parse error of the tests below.
		count("code=NO_SUCH_CODE");
	}

	@Test(expected = RenreviaRuntimeException.class)
	public void unknownQueryClauseIsRejected()
	{
		// Only the known clause names are accepted; the query is rejected as it is parsed.
		new FindEvent("color=red");
	}

	@Test(expected = RenreviaRuntimeException.class)
	public void unknownStatusLetterIsRejected()
	{
		// Only the letters the store knows are accepted after status; F is one of them.
		new FindEvent("status X");
	}
}
