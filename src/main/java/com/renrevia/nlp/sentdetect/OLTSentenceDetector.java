/*
 * Splits text into sentences with the OLT analysis library, for a language fixed at construction
 * from a config map's "language" entry or a given Language. detectSentences is synchronized per
 * instance. Each call gets an analyzer from OLTEnvironmentManager, opens the text, collects
 * sentences section by section, then destroys the analyzer. OLT failures are turned into
 * SentenceDetectorException. main reads a file and a language name from the command line and
 * prints the numbered sentences and their total.
 */
package com.renrevia.nlp.sentdetect;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.util.OLTEnvironmentException;
import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTAnalyzer;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;
import com.oracle.OLT.OLTResult;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OLTSentenceDetector implements IQSentenceDetector, ILogConstants {
	static {
		new String("$Id: OLTSentenceDetector.java 2012.07.02 alex.doe@corp.example $");
	}
  
	private Language language;
	private OLTLanguage oltLanguage;

	public OLTSentenceDetector(Map config) throws SentenceDetectorException,
			OLTEnvironmentException, OLTException {

		language = (Language) config.get("language");
		oltLanguage = OLTEnvironmentManager.getOLTLanguage(language);

	}

  
	public OLTSentenceDetector(Language language) throws SentenceDetectorException,
    OLTEnvironmentException, OLTException {
	  
	    this.language = language;
	    oltLanguage = OLTEnvironmentManager.getOLTLanguage(language);
	    
	  }

	public synchronized String[] detectSentences(String text) throws SentenceDetectorException {

		String[] sentences = null;
		List<String> sentList = new ArrayList<String>();
		// Only null short-circuits; an empty string still goes through the analyzer.
		if (text == null) return new String[] {};
		OLTAnalyzer oltAnalyzer = null;

		try {

			// A failure to get an analyzer is only logged here; the null check below then throws,
			// and the caller receives a SentenceDetectorException.
			try {
				 oltAnalyzer = OLTEnvironmentManager.getOLTAnalyzer(oltLanguage);
			} catch (OLTEnvironmentException oee) {
				Execution.context().log().event(4,"OLTSENTENCE_DETECTOR_UNABLE_TO_GET_ANALYZER");
			}
			Execution.context().log().event(4,"OLT_SENTENCE_DETECTOR_STARTED");

			if (oltAnalyzer == null)
				throw new OLTException(OLTResult.ERR_FATAL);
			oltAnalyzer.openString(text);
			// Sections are processed until one reports a zero byte count, appending each section's
			// sentences in order.
			while (oltAnalyzer.processSection(4096).getByteCount() > 0) {
				String[] temp = null;
				temp = oltAnalyzer.getSentences();
				for (int i = 0; i < temp.length; i++) {
					sentList.add(temp[i]);
				}
			}
			Execution.context().log().event(4,"OLT_SENTENCE_DETECTOR_COMPLETED");
			sentences = sentList.toArray(new String[sentList.size()]);
			oltAnalyzer.destroy();
			return sentences;
		} catch (OLTException oe) {
			oe.printStackTrace();
			// The analyzer is destroyed on this error path too, and a failure while destroying it
			// is only printed.
			if (oltAnalyzer != null) {
				try {
					oltAnalyzer.destroy();
				} catch (Exception de) {
					de.printStackTrace();
				}
			}
			// The whole input text travels as the message argument alongside the cause.
			throw new SentenceDetectorException("OLTSENTENCE_DETECTOR_UNABLE_TO_PROCESS_SENTENCE", new Object[] { text }, oe);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("USAGE: run.sh com.renrevia.nlp.sentdetect.OLTSentenceDetector <FILEPATH> <lang>");
			System.exit(1);
		}
		try {
			// Open the file that is the first
			// command line parameter
			FileInputStream fstream = new FileInputStream(args[0]);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String temp, txt = new String();

			while ((temp = br.readLine()) != null) {

				// Each line is appended with "\n", so line breaks reach the detector and the text
				// ends with one.
				txt += temp + "\n";
			}

			List<String> aliases = new ArrayList<String>();
			Language iqLang;
			String iqLangName;
			iqLangName = args[1];
			aliases.add(iqLangName);

			iqLang = new Language(iqLangName, aliases, null, iqLangName,
					Boolean.valueOf(true), -1);

			OLTSentenceDetector detector = new OLTSentenceDetector(iqLang);
			String[] sentences = detector.detectSentences(txt);

			// print all the sentences
			for (int i = 0; i < sentences.length; i++) {

				System.out.println(i + ": " + sentences[i]);
			}
			System.out.println("TOTAL Sentences found " + sentences.length);

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
}
