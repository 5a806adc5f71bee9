/*
 * Builds patch and edition folders under a TemporaryFolder, runs the mergers, whose constructors
 * do all the work, and reads the results back. For each language, the first test checks that the
 * origin value wins over the _i18n value, that keys present only in the _i18n file are kept, and
 * that no _i18n file is written to the edition. The second runs XmlMerger with a patch path that
 * does not exist and checks that the edition file is unchanged.
 */
package com.renrevia.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PropertyMerger merges a patch folder (msg_i18n.properties, msg_i18n_fr.properties next to the
 * origin msg.properties / msg_fr.properties) into the edition folder; origin entries win. A failed
 * XmlMerger merge leaves the edition file as it was.
 */
public class PropertyMergerTest
{
	/**
	 * Each test gets a fresh folder, which the rule deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * FileWriter writes in the platform charset, which is fine because every text written here is
	 * ASCII.
	 */
	private static void write(File f, String text) throws IOException
	{
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	private static Properties load(File f) throws IOException
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		// Properties.load on an InputStream reads ISO-8859-1, which again fits the ASCII files.
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void mergesThePatchFolderIntoTheEdition() throws Exception
	{
		File patch = tmp.newFolder("patch");
		File edition = tmp.newFolder("edition");
		write(new File(patch, "msg_i18n.properties"), "greeting=Hello (patch)\nfarewell=Bye\n");
		write(new File(patch, "msg.properties"), "greeting=Hello\n");
		write(new File(patch, "msg_i18n_fr.properties"), "greeting=Bonjour (patch)\nfarewell=Au revoir\n");
		write(new File(patch, "msg_fr.properties"), "greeting=Bonjour\n");

		// The merge runs inside the constructor, and the instance is not kept.
		new PropertyMerger(patch.getPath(), edition.getPath());

		Properties en = load(new File(edition, "msg.properties"));
		// greeting comes from the origin msg.properties; farewell is missing there, so it comes
		// from msg_i18n.properties.
		assertEquals("Hello", en.getProperty("greeting"));
		assertEquals("Bye", en.getProperty("farewell"));
		Properties fr = load(new File(edition, "msg_fr.properties"));
		assertEquals("Bonjour", fr.getProperty("greeting"));
		assertEquals("Au revoir", fr.getProperty("farewell"));
		assertFalse(new File(edition, "msg_i18n.properties").exists());
	}

	@Test
	public void aFailedXmlMergeLeavesTheEditionFile() throws Exception
	{
		File war = tmp.newFile("resource.xml");
		write(war, "<resources><term id=\"a\"><entry lang=\"en\">A</entry></term></resources>");
		File edition = tmp.newFile("edition.xml");
		write(edition, "<resources><term id=\"b\"><entry lang=\"en\">B</entry></term></resources>");

		new XmlMerger(new File(tmp.getRoot(), "no-such-patch").getPath(), war.getPath(), edition.getPath());

		// The comparison is on the exact text, so any rewrite of the file, even a reformatting,
		// fails the test.
		assertEquals("<resources><term id=\"b\"><entry lang=\"en\">B</entry></term></resources>",
				new String(java.nio.file.Files.readAllBytes(edition.toPath()), "UTF-8"));
	}
}
