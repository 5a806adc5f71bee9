/*
 * Runs a batch of natural-language questions through the request processor from the command line
 * and reports timing and memory use. main parses the options, builds the shared Processor, then
 * calls initOntology. That method loads the dictionary data and answers up to two questions from
 * the input file as a warm-up. The timed pass then reads the same file again, one line per
 * question. snarfNextMessage wraps each line into an AnswerQuestion request, and process sends it
 * to rp. The responses go inside a messages element in the results file, and the statistics,
 * including per-bucket average times, go to stderr and stdout.
 */
package com.renrevia.infra.gateway.file;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.request.Request;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.request.Response;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.UnstructuredDataServiceImpl;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.RuntimeUtil;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.perf.ProfilerEvents;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;

/**
 * Gateway main driver branch
 */

@SuppressWarnings("ucd")
public class Gateway extends com.renrevia.infra.gateway.xml.Gateway implements ISentenceConstants
{
	/**
	 * Shared processor used by every process call; main assigns it before initOntology, and any
	 * caller of process or processFile must see it set first.
	 */
	static Processor rp = null;

	public static final void main (String args[])
		throws Exception
	{
		ArchExecution ctxt;
		ctxt = ArchExecution.context();
		ctxt.log().getLogStore().enableTextLoging();
		long start, end, init, elapsed;
		elapsed = 0;
		int cnt = 0;
		int bucketSize = 1;
		Language lang = null;

		if (args.length < 2) {
			usage();
			System.exit(1);
		}

		// Each of "-l" and "-b" consumes the argument after it, and the first other argument ends
		// the loop with argIndex pointing at it. For example, with "-l en -b 10 q.txt r.txt",
		// argIndex becomes 4 and bucketSize 10. A non-numeric value after "-b" is still consumed,
		// and bucketSize keeps its previous value.
		int argIndex = 0;
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-l")) {
				i++;
				argIndex = i+1;
				lang = Language.decode(args[i]);
			} else if (args[i].equals("-b")) {
				i++;
				try {
					argIndex = i+1;
					bucketSize = Integer.parseInt(args[i]);
				}
				catch (NumberFormatException e) {
					// it is not the bucket size
				}
			} else {
				argIndex = i;
				break;
			}
		}

		TDoubleArrayList bucketTimes;
		// Despite its name, this holds the number of positional arguments left. With three of
		// them, the last is parsed as the bucket size and overrides "-b"; for example, "q.txt
		// r.txt 5" gives bucketSize 5.
		int lastArgIndex = args.length - argIndex;
		if (lastArgIndex > 2) {
			try {
				bucketSize = Integer.parseInt(args[args.length - 1]);
			}
			catch (NumberFormatException e) {
				// it is not the bucket size
			}
		}
		System.out.println("Parameters");
		System.out.println("bucketSize = " + bucketSize);
		System.out.println("language = " + lang);
		System.out.println("input = " + args[argIndex]);
		System.out.println("output = " + args[argIndex+1]);

		bucketTimes = new TDoubleArrayList();
		ProfilerEvents.suspend();
				
		// Only the forms input/output and input/output/bucket-size are accepted.
		if (lastArgIndex < 2 || lastArgIndex > 3) {
			usage();
			System.exit(1);
		}

		SessionAccess.set(new Session("0"));

		/**
		 * Load the ontology.
		 */
		
		start = System.currentTimeMillis();
		// The init time covers constructing the processor, loading the ontology and the warm-up
		// questions.
		rp = new Processor();
		initOntology(args, argIndex, lang);
		end = System.currentTimeMillis();
		init = end - start;

		// Profiling was suspended during initialization; clearing before resuming limits the
		// profile to the timed pass.
		ProfilerEvents.clear();
		ProfilerEvents.resume();

		BufferedReader in = null;
		PrintWriter out = null;


		try {

			in = new BufferedReader (new InputStreamReader (
				new FileInputStream (args[argIndex]), "UTF-8"));
			out = new PrintWriter (new BufferedWriter (new OutputStreamWriter (
				new FileOutputStream (args[argIndex+1]), "UTF-8")));
			
			ProfilerEvents.snapshot();
			out.println ("<messages>");
			int count = 0;
			String questionXML = null;
			long maxMem = 0;
			// A question that throws is logged and skipped. Its time is not added to elapsed or to
			// a bucket, and it does not advance cnt.
			while ((questionXML = snarfNextMessage (in)) != null) {
				System.err.println ("Asking question " + ++count + "\n" + questionXML);
				Response response;

				start = System.currentTimeMillis();
				ProfilerEvents.snapshot();

				try {
					response = process (lang, questionXML);
					end = System.currentTimeMillis();

					// cnt counts only successful answers, so buckets group successes. With
					// bucketSize 10, answers 0 to 9 fall into bucket 0, and the eleventh success
					// (cnt 10) opens bucket 1. Because cnt grows by one each time, the bucket
					// index is at most the list size, so a single add is enough.
					final int bucket = cnt / bucketSize;
					if (bucketTimes.size() <= bucket) {
						bucketTimes.add(0);
					}
					long throughput = end-start;
					bucketTimes.set(bucket, bucketTimes.get(bucket) +  throughput);

					elapsed += end - start;
					out.println (response.toString());
					out.println();
					// Sampled without a GC after each answer, so maxMem is the highest used memory
					// seen between questions, garbage included.
					long memTemp = MemoryUtil.usedMemory();
					if (memTemp > maxMem) {
						maxMem = memTemp;
					}
					cnt ++;
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println ("Error encountered, skipping question.");
				}
			}

			out.println ("</messages>");
			ProfilerEvents.snapshot();

			// Processing time is the sum of per-question times only, excluding initialization,
			// failed questions and file output.
			double seconds = (elapsed / 1000.0);
			System.err.println ("Running GC\n");
			// Collecting first makes memInUse reflect live data rather than uncollected garbage.
			MemoryUtil.runGC();

			long memInUse;
			long heapSize;
			memInUse = MemoryUtil.usedMemory();
			heapSize = Runtime.getRuntime().totalMemory();
			// just dump what we need
			System.err.println ("\n\n**************************************************\n\n");
			System.err.println ("Total initialization time = " + MemoryUtil.format(init / 1000.0)
				+ "s (" + init + "ms).");
			System.err.println ("Total processing time = " + seconds + "s (" + elapsed + "ms).");
			System.err.println ("Total transactions = " + cnt);
			System.err.println ("ThroughPut = " + MemoryUtil.format((cnt / seconds)) + " trans/sec (" +
				MemoryUtil.format((seconds / cnt)) + " sec/trans).");
			System.err.println ("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
			System.err.println ("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
			System.err.println ("Max Size (total):                 " + MemoryUtil.formatSizeLong(maxMem));
			System.err.println ("StringTable sizes:                " );
			StringTable.TableType[] types = ctxt.stringtable().types();

			for (int i = 0; i < types.length; i++){
				System.err.println("Stringtable[" + types[i].toString() + "]: " +
						MemoryUtil.formatSizeLong(ctxt.stringtable().size(types[i])));
			}

			// The cast gives access to the implementation's collection table. Ids run from 1
			// through maxCollectionId inclusive, and empty slots are skipped.
			UnstructuredDataServiceImpl uds = (UnstructuredDataServiceImpl)ctxt.getUDS();
			for (int collectionId=1; collectionId<=uds.maxCollectionId; collectionId++) {
				CollectionDataStore cds = uds.collectionDataStores[collectionId];
				if (cds != null) {
					long calculatedSize = cds.calculatedSize();
					System.err.println("CollectionDataStore size for " + uds.getCollectionName(collectionId) +
						" : " + MemoryUtil.formatSizeLong(calculatedSize));
				}
			}

			System.err.println ("\n\n**************************************************\n\n");

			// Every bucket except the last holds exactly bucketSize answers, so its average in
			// seconds is total milliseconds over bucketSize*1000. For example, 2500 ms in a bucket
			// of 10 prints 0.25.
			for (int i=0; i<bucketTimes.size()-1; i++) {
				System.out.println("Bucket " + i*bucketSize + "-" + ((i+1) * bucketSize - 1) + ": " +
					(bucketTimes.get(i) / (bucketSize * 1000)));
			}

			// The last bucket may be partial. With cnt 25 and bucketSize 10, count2 is 5, the
			// label reads "20-24", and the divisor is 5000; a remainder of 0 means the last bucket
			// is full.
			int count2 = cnt % bucketSize;
			if (count2 == 0) {
				count2 = bucketSize;
			}
			System.out.println("Bucket " + (bucketTimes.size()-1)*bucketSize + "-" + (cnt-1) + ": " +
				(bucketTimes.get(bucketTimes.size()-1) / (count2 * 1000)));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Flushing before closing pushes buffered XML to the file even if closing the
				// reader throws.
				if (out != null) out.flush();
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ioe) {
				// nothing to do here
			}
		}
		ctxt.rundown();
		System.exit(0);

		// just in case we hang around
		RuntimeUtil.shutdownJVM();
	}

	/**
	 * Printed when fewer than two arguments are given, or when the positional count is not two or
	 * three.
	 */
	public static void usage() {
		System.err.println ("java " + Gateway.class.getName() + " [-l <language>] [-b <bucket-size>] <question-file> <results-file>");
		System.err.println ();
		System.err.println ("  question-file: A file with one question per line.");
		System.err.println ("  results-file:  A filename to which the XML results will be written.");
	}

	/**
	 * Prints the document count, loads the ontology data, and creates a sentence whose five
	 * annotation types are fetched so their objects already exist before memory is measured. It
	 * then reports memory and string table sizes, initializes the intents and answers up to two
	 * warm-up questions. Opening the output stream truncates the results file, which main reopens
	 * afterwards. Any exception is printed and swallowed, so main continues to the timed pass.
	 */
	private static void initOntology (String args[], int argIndex, Language lang)
		throws OntologyException, SentenceConfigException
	{
		// perform initialization
		Sentence sentence;
		int annotationType;

		BufferedReader in = null;
		PrintWriter out = null;

		ArchExecution ctxt;
		ctxt = ArchExecution.context();

		try {

			/*
			* Load the ontology and UDS
			*/
			
			System.err.println ("Total Document Count = " + 
				ctxt.getUDS().getTotalDocumentCount());

			// initialize the dictionary
			ctxt.ontology().getData();

			sentence = ctxt.languageanalysis().newSentence("test");

			/*
			* Load the ontology and UDS done.
			* Start memory dump
			*/

			// be sure to get a few objects to force them to be created.
			annotationType = sentence.type ("STEM");
			sentence.get (annotationType);
			annotationType = sentence.type ("LABEL");
			sentence.get (annotationType);
			annotationType = sentence.type ("UNKNOWN");
			sentence.get (annotationType);
			annotationType = sentence.type ("SYNSET");
			sentence.get (annotationType);
			annotationType = sentence.type ("OPEN_CLASS_SYNSET");
			sentence.get (annotationType);

			// measure memory at the point when the engine is ready to answer questions

			long memInUse;
			long heapSize;
			MemoryUtil.runGC();
			memInUse = MemoryUtil.usedMemory();
			heapSize = Runtime.getRuntime().totalMemory();
			// just dump what we need
			System.err.println ("\n\n**************************************************\n\n");
			System.err.println ("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
			System.err.println ("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
			System.err.println ("StringTable sizes:                " );
			StringTable.TableType[] types = ctxt.stringtable().types();
			for (int i = 0; i < types.length; i++){
				System.err.println("Stringtable[" + types[i].toString() + "]: " +
						MemoryUtil.formatSizeLong(ctxt.stringtable().size(types[i])));
			}


			in = new BufferedReader (new InputStreamReader (
				new FileInputStream (args[argIndex]), "UTF-8"));
			out = new PrintWriter (new BufferedWriter (new OutputStreamWriter (
				new FileOutputStream (args[argIndex+1]), "UTF-8")));
			
			/*
			* Initialize all "intents"
			*/
			
			ctxt.intents ();

			// warm up with at most two questions
			String questionXML = null;
			// The line is read before count < 2 is tested, so a third line is consumed but not
			// processed. This reader is separate from main's, so the timed pass starts again at
			// the first question.
			for (int count = 0; (questionXML = snarfNextMessage (in)) != null && count < 2; count++) {
				System.err.println("Initializing with question = [" + questionXML + "].");
				process(lang, questionXML);
			}
			
			in.close();
			out.close();

		} catch (Exception e) {
			System.err.println ("...Encountered Exception: ");
			e.printStackTrace();
		}
	}

	/**
	 * Reads exactly one line and returns null at end of input. The line is XML-escaped into the
	 * Question param, the transaction and interface elements stay empty, and TransactionId is
	 * always 0. An empty line yields a request with an empty question.
	 */
	public static String snarfNextMessage (BufferedReader reader) throws IOException{
		final StringBuffer sb = new StringBuffer();
		String line = null;
		line = reader.readLine();
		if (line == null) return null;
		
		sb.append("<message type=\"request\">");
		sb.append("    <transaction>");
		sb.append("    </transaction>");
		sb.append("    <interface>");
		sb.append("    </interface>");
		sb.append("    <params>");
		sb.append("        <param name=\"type\">AnswerQuestion</param>");
		sb.append("        <param name=\"Question\">" + XMLUtil.escapeXML(line) + "</param>");
		sb.append("        <param name=\"TransactionId\">0</param>");
		sb.append("    </params>");
		sb.append("</message>");
		
		return sb.toString();
	}

	public static Response process(String questionXML) 
		throws RequestProcessorException, NodeBuilderException, IOException, 
		RenreviaSecurityException, NodeDecodingException {
		return process (null, questionXML);
	}

	/**
	 * The principal is named after the "user.name" system property. The language is set on the
	 * request only when lang is non-null, otherwise it is left as createInput produced it. rp must
	 * already be assigned.
	 */
	public static Response process (Language lang, String questionXML) 
		throws RequestProcessorException, NodeBuilderException, IOException, 
		RenreviaSecurityException, NodeDecodingException {
		Request input = createInput (questionXML);
		Principal principal = new SimplePrincipal (System.getProperty ("user.name"));
		input.setPrincipal (principal);
		if (lang != null) input.setLanguage(lang.getName());
		return rp.process (input);
	}

	/**
	 * Returns the parsed request without the principal or language that process attaches.
	 */
	public static Request createRequest(String questionXML) 
		throws IOException, RenreviaSecurityException, NodeDecodingException, NodeBuilderException {
		return createInput(questionXML);
	}
	
	public static void processFile(File questions) 
		throws RequestProcessorException, NodeBuilderException, IOException, 
		RenreviaSecurityException, NodeDecodingException {
		processFile (null, questions);
	}

	/**
	 * Answers every line of the file through process and discards the responses, so it serves only
	 * to run questions ahead of real use.
	 */
	public static void processFile(Language lang, File questions) 
		throws RequestProcessorException, NodeBuilderException, IOException, 
		RenreviaSecurityException, NodeDecodingException {
		System.out.println("Processing initialization questions from file " + questions);

		BufferedReader in = new BufferedReader (new InputStreamReader (new FileInputStream (questions), "UTF-8"));
		String questionXML = null;
		while ((questionXML = snarfNextMessage (in)) != null) {
			System.out.println("Asking initialization question " + questionXML);
			process (lang, questionXML);
		}
	}
}
