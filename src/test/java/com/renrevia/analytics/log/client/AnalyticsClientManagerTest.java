/*
 * Exercises AnalyticsClientManager with the FILE and JMS log methods, set up through Properties
 * keys the class defines. Logged events go into a queue that drain and take read back, and with
 * FILE they are also written to a log file. A capacity property limits the queue, and getDropped
 * counts the events it refused. Each test calls initialize before logging.
 */
package com.renrevia.analytics.log.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrevia.analytics.messages.Concept;
import com.renrevia.analytics.messages.ConceptEvents;
import com.renrevia.analytics.messages.QuestionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyticsClientManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The text holds a tab, to check that the file format keeps it inside one field.
	 */
	private static QuestionEvent question(int id) {
		QuestionEvent q = new QuestionEvent();
		q.setTransactionId(id);
		q.setText("how do I reset\tmy password");
		q.setTimestamp(new Date(0));
		return q;
	}

	@Test
	public void eventsReachTheQueueAndTheFileOneLinePerItem() throws Exception {
		// The test does not create the events folder itself.
		File log = new File(folder.getRoot(), "events/analytics.log");
		Properties props = new Properties();
		props.setProperty(AnalyticsClientManager.LOG_FILE_PROPERTY, log.getPath());
		AnalyticsClientManager manager = new AnalyticsClientManager(AnalyticsClientManager.LogMethod.FILE, props);
		manager.initialize();
		assertSame(manager, AnalyticsClientManager.getInstance());

		manager.log(question(7));
		ConceptEvents concepts = new ConceptEvents();
		concepts.setQuestionId(7);
		for (String name : new String[] { "password", "reset" }) {
			Concept c = new Concept();
			c.setName(name);
			concepts.getConceptList().add(c);
		}
		manager.log(concepts);
		// The manager is closed before the queue is drained and the file is read.
		manager.close();

		List events = manager.drain();
		assertEquals(2, events.size());
		assertSame(concepts, events.get(1));

		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		// Two events give three lines: the question gives one line, and the ConceptEvents gives
		// one line per concept (password, reset), so 1 + 2 = 3.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("QuestionEvent\t"));
		// a tab inside a value does not split the field
		assertTrue(lines.get(0), lines.get(0).contains("\ttext=how do I reset my password"));
		assertTrue(lines.get(0), lines.get(0).contains("\ttransactionId=7"));
		assertTrue(lines.get(1), lines.get(1).startsWith("ConceptEvents\t") && lines.get(1).contains("\tname=password"));
		assertTrue(lines.get(2), lines.get(2).contains("\tname=reset"));
	}

	@Test
	public void aFullQueueDropsAndCounts() throws Exception {
		Properties props = new Properties();
		// With capacity 1, the second question is refused: getDropped is 1 and take returns
		// transaction 1, so a full queue keeps the older event.
		props.setProperty(AnalyticsClientManager.CAPACITY_PROPERTY, "1");
		AnalyticsClientManager manager = new AnalyticsClientManager(AnalyticsClientManager.LogMethod.JMS, props);
		manager.initialize();
		manager.log(question(1));
		manager.log(question(2));
		assertEquals(1, manager.getDropped());
		assertEquals(1, ((QuestionEvent) manager.take()).getTransactionId());
	}

	/**
	 * FILE without LOG_FILE_PROPERTY makes initialize throw IOException.
	 */
	@Test(expected = java.io.IOException.class)
	public void theFileMethodNeedsAFile() throws Exception {
		new AnalyticsClientManager(AnalyticsClientManager.LogMethod.FILE, new Properties()).initialize();
	}
}
