package com.renrevia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * A small utility that can extract user questions from RenreVia log files. 
 * Log files must use the default log format (this tool looks for a certain
 * regular expression). The log file is read line by line, so only the
 * extracted questions are kept in memory.
 *
 */
public class SimpleLogExtractor {
	/**
	 * Only the text after the last "The user asked: " on a line is captured, because the leading
	 * .* is greedy. The text must be non-empty.
	 */
	private static Pattern _QuestionPattern = Pattern.compile (".*The user asked: (.+)$");
	
	/**
	 * Extract the questions from the log file and return them in a list
	 * (a new list is created).
	 * 
	 * @param logFilename path to the log file (must be default RenreVia log format)
	 * 
	 * @return a list of questions (as java.lang.String) 
	 */
	public static List GetQuestions (String logFilename) {
		return GetQuestions (logFilename, Integer.MAX_VALUE);
	}
	
	/**
	 * Extract up to maxQuestions and return them in a list (a new list is created).
	 * This uses the last maxQuestions, so if there are 20,000 questions, and you
	 * specify the max is 10,000, this will extract just the last 10,000.
	 * 
	 * @param logFilename path to the log file (must be default RenreVia log format)
	 * 
	 * @param maxQuestions the maximum number of questions to return 
	 * 
	 * @return a list of questions (as java.lang.String)
	 */
	public static List GetQuestions (String logFilename, int maxQuestions) {
		List questions = new ArrayList();
	
		// Any read failure is printed and swallowed. Questions collected before the failure are
		// still returned, and the reader is not closed on that path.
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader (new FileInputStream (logFilename), "UTF-8"));
			
			String line = br.readLine();
			
			Matcher m = null;
			while (line != null) {
				m = _QuestionPattern.matcher(line);
				if (m.matches()) {
					questions.add (m.group(1));
				}
				
				line = br.readLine();
			}
			
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//cap the questions to the most recent if maxQuestions is set
		int questionsFound = questions.size();
		// Keeps the last maxQuestions entries. 20000 found with a max of 10000 keeps indices 10000
		// to 19999. The result is a view backed by the full list, so the whole list stays in
		// memory.
		if (questionsFound > maxQuestions) {
			// A maxQuestions of zero yields an empty list. A negative value makes subList throw.
			questions = questions.subList(questionsFound - maxQuestions, questionsFound);
		}
		
		return questions;
	}
	
	/**
	 * Extract the questions in the provided log file and write them to the specified
	 * output file.
	 *  
	 * @param logFilename path to the log file (must be default RenreVia log format)
	 * 
	 * @param outFilename the file to write any extracted questions to
	 */
	public static void ExtractQuestionsToFile (String logFilename, String outFilename) {
		ExtractQuestionsToFile(logFilename, Integer.MAX_VALUE, outFilename);
	}
	
	/**
	 * Extract the questions in the provided log file and writes as many as maxQuestions
	 * to outFilename.  The questions take from the end of the log file, so if there 
	 * are 20,000 questions, and you specify the max is 10,000, this will take the 
	 * last 10,000.
	 *  
	 * @param logFilename path to the log file (must be default RenreVia log format)
	 * 
	 * @param maxQuestions the maximum number of questions to return 
	 * 
	 * @param outFilename the file to write any extracted questions to
	 */
	public static void ExtractQuestionsToFile (String logFilename, int maxQuestions, String outFilename) {
	
		List questions = GetQuestions (logFilename, maxQuestions);
		String question = null;
		
		try {
			// Each question is written with a "\n" terminator in UTF-8, which overwrites
			// outFilename. A write failure is printed, and the file may be left partial.
			BufferedWriter bw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream (outFilename), "UTF-8"));
			
			Iterator it = questions.iterator();
			while (it.hasNext()) {
				question = (String) it.next();
				bw.write(question+"\n");
			}
			
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void main(String[] args) {
		
		//Handle command line arguments; handle some simple cases
		Options options = new Options();
		options.addOption("h", "help", false, "Prints this help message");
		options.addOption("o", "output", true, "Output file of questions");
		options.addOption("l", "logfile", true, "RenreVia log file containing questions to extract");
		options.addOption("m", "maxquestions", true, 
				"Maximum questions to extract from file.  " +
				"Questions will be taken from the end of the log file (for the most recent questions).");
		// Fewer than two arguments only prints usage, because -l and -o each need a value.
		if (args.length < 2) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Simple Log Extractor", options);
			
			System.exit(0);
		}
		
		String logfile = null;
		String out = null;
		int maxQuestions = Integer.MAX_VALUE;
		
		//parse the command line args, show usage if necessary
		try {
			CommandLineParser parser = new PosixParser();
			CommandLine cmd = parser.parse( options, args);
			
			if (cmd.hasOption("h")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Simple Log Extractor", options);
				System.exit(0);			
			}
			
			if (cmd.hasOption("l")) {
				logfile = cmd.getOptionValue("l");
				System.out.println("Extracting from log file: " + logfile);
			} else {
				System.err.println("Error: -l option is required (we need a log file to extract questions from!)");
				// Exits with status 0 even on this error.
				System.exit(0);
			}
			
			if (cmd.hasOption("o")) {
				out = cmd.getOptionValue("o");
			} else {
				System.err.println("Error: -o option is required for output file.\n");
				System.exit(0);
			}
			
			if (cmd.hasOption("m")) {
				// A non-numeric value throws here. The catch below prints help but then continues
				// with the default maximum.
				maxQuestions = Integer.valueOf(cmd.getOptionValue("m"));
			}
		} catch (Exception e) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Simple Log Extractor", options);		
		}
		
		// If parsing failed, logfile and out may still be null at this point.
		ExtractQuestionsToFile (logfile, maxQuestions, out);
		
		System.out.println("Extracted questions are in: " + out);
	}

}
