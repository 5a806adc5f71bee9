package com.renrevia.workbench.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.swingx.sun.TableSorter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Quality Monitor's data: its database (workbench.datasource of the example installation,
 * MariaDB on 127.0.0.1:3307 started and loaded by .ci/mariadb-start.sh), a question set tested
 * with a test profile by the batch RunTest, and the answer hashes that tell answers apart.
 */
public class QualityMonitorTest
{
	@BeforeClass
	public static void example() throws Exception
	{
		ExampleInstallation.use();
	}

	@Test
	public void batchRunStoresResponsesAndAnswers() throws Exception
	{
		assertTrue("workbench.datasource not reachable (MariaDB on 127.0.0.1:3307: .ci/mariadb-start.sh)",
				WizardDB.isDatabaseAvailable());
		assertTrue("Quality Monitor schema missing", WizardDB.wasSchemaCreated());

		String name = "QualityMonitorTest " + System.currentTimeMillis();
		int setID = DBKit.getNextFolderID();
		DBKit.addFolder(setID, name, 3);
		DBKit.addChildFolder(WizardStrings.questionSetsNodeID, setID);
		int questionID = DBKit.getNextQuestionID();
		DBKit.addQuestion(questionID, "how do I reset my password");
		assertTrue(DBKit.addQuestionToSet(questionID, setID));
		DBKit.addTestProfile(WizardStrings.testProfilesNodeID, name, "", "en", null, null, null,
				null, false);
		TestProfile profile = DBKit.getProfileByName(name);
		assertNotNull(profile);
		try
		{
			new RunTest().run(name, name, 1, 0, 3, "ANSWER", null);

			int runID = DBKit.getLastRunIdForQuestionSet(setID);
			assertTrue(runID > 0);
			int responseID = DBKit.getResponseIdForQuestion(runID, questionID);
			assertTrue(responseID > 0);
			// a second run with no answer leaves a blank grade cell, which is not edited
			GradingPanel panel = new GradingPanel(new int[] { responseID, -1 });
			panel.setResponse(new int[] { responseID, -1 }, (String) DBKit.getRunPurposes(runID).get(0));
			JTable grades = gradingTable(panel);
			assertTrue(grades.editCellAt(0, 1));
			assertFalse(grades.editCellAt(0, 3));
			ArrayList answers = DBKit.getQuestionAnswers(questionID);
			assertEquals(1, answers.size());
			AnswerInfo answer = (AnswerInfo) answers.get(0);
			// the example's rule answers this question with its template answer
			assertTrue(answer.getGIML(), answer.getGIML().contains("Reset password"));
			assertEquals(DBKit.getMD5Hash(RunTest.getAnswerText(answer.getGIML())), answer.getHash());
			// runs that hold no response for the question compare as having the same answers
			TestRunInfo[] emptyRuns = { DBKit.getTestRun(RunTest.addRun(setID, profile.getProfileID(), name)),
					DBKit.getTestRun(RunTest.addRun(setID, profile.getProfileID(), name)) };
			assertFalse(new QuestionInfo(questionID, "how do I reset my password", false)
					.doRunAnswersDiffer(emptyRuns));
		}
		finally
		{
			DBKit.deleteQuestionSet(setID);
			DBKit.deleteTestProfile(profile.getProfileID());
		}
		assertEquals(-1, DBKit.getFolderIdByName(name));
	}

	@Test
	public void answersWithOtherTextHashApart() throws Exception
	{
		String one = "<answer type=\"template\"><name>Answer Template</name>"
				+ "<element id=\"text\" type=\"String\">Open  Settings</element></answer>";
		String two = one.replace("Settings", "Security");
		assertEquals("\nOpen Settings", RunTest.getAnswerText(one));
		assertFalse(DBKit.getMD5Hash(RunTest.getAnswerText(one))
				.equals(DBKit.getMD5Hash(RunTest.getAnswerText(two))));
		// the hash covers every encoded byte of text that is not ASCII
		String text = "Réinitialiser le mot de passe";
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), DBKit.getMD5Hash(text));
	}

	@Test
	public void gradingPanelOpensWhenTheDatabaseFails() throws Exception
	{
		assertTrue("workbench.datasource not reachable (MariaDB on 127.0.0.1:3307: .ci/mariadb-start.sh)",
				WizardDB.isDatabaseAvailable());
		WizardDB db = DBKit.getWizardDB();
		DBKit.getRunIdForResponse(-1);
		Field field = WizardDB.class.getDeclaredField("mConnection");
		field.setAccessible(true);
		final Connection connection = (Connection) field.get(db);
		// the connection stays open, but the database prepares no statement any more
		field.set(db, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement"))
						throw new SQLException("database down");
					return method.invoke(connection, args);
				}));
		DBKit.sPsGetResponseGIML = null;
		try
		{
			JTable grades = gradingTable(new GradingPanel(new int[] { -1 }));
			assertEquals(0, grades.getRowCount());
		}
		finally
		{
			field.set(db, connection);
		}
	}

	private static JTable gradingTable(GradingPanel pPanel)
	{
		return (JTable) ((JScrollPane) pPanel.getComponent(0)).getViewport().getView();
	}

	@Test
	public void testHistoryRendersMovedColumns() throws Exception
	{
		TestHistoryTable table = new TestHistoryTable();
		table.setQuestion(null);
		// the user drags the Passed column one to the left; the next question keeps that order
		table.getColumnModel().moveColumn(TestHistoryTable.PASSED_COLUMN, TestHistoryTable.PURPOSE_COLUMN);
		table.setQuestion(null);
		Vector row = new Vector(Arrays.asList(1, 2, "Profile", "2026-01-02 03:04:05", 40, "ANSWER",
				Boolean.TRUE, new int[] { 3 }, "1/1", "0/0", "0/0", "0/0"));
		table.setSorter(new TableSorter(new DefaultTableModel(new Vector(Arrays.asList(row)),
				TestHistoryTable.sColumnNameVector)));
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			table.prepareRenderer(table.getCellRenderer(0, column), 0, column);
		}
		assertEquals("ANSWER", table.getValueAt(0, TestHistoryTable.PASSED_COLUMN));
	}
}
