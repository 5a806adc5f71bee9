/*
 * Replays recorded XML requests from a file against a client and writes every response to one
 * output file. main parses options and calls doWork, which first reads the whole input into
 * per-host lists and then starts one Runner thread per host. At most MAX_ACTIVE_THREADS runners
 * are started at a time: the active counter is both the count and the monitor that the starting
 * loop waits on. The runners share the output writer and two flags, so the first request is
 * processed alone before the others go ahead.
 */
package com.renrevia.infra.client;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.xml.Gateway;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.request.Request;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.perf.ProfilerEvents;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * Reads XML requests for one or more questions from an xml file grouped
 * by host name and distributes those requests among multiple threads.
 *
 * If a request appears in the xml file with no host or the host is empty, the host
 * 'UNKONWN' is assigned to that question.
 */

public class XMLReplayClient extends Gateway implements ISentenceConstants{

	/**
	 * Upper bound on runners alive at once; main resets it to 10 and then lets a numeric -t value
	 * replace it.
	 */
	public static int MAX_ACTIVE_THREADS = 10;

	/**
	 * Count of runners started but not yet finished, and the lock that distributeWork waits on
	 * when the limit is reached.
	 */
	MutableInteger active    = new MutableInteger(0);
	/**
	 * Shared by all runners: set once the first request has been answered, so later requests no
	 * longer wait for initialization.
	 */
	MutableBoolean isInitialized = new MutableBoolean(false);
	MutableBoolean isIntializing = new MutableBoolean(false);

	/**
	 * Tally of how often each type value appears in the input, keyed by type string, filled by
	 * snarfNextMessage.
	 */
	HashMap        requestTypes  = new HashMap();
	/**
	 * Host key to the list of raw request strings for that host, in file order; each list becomes
	 * the work queue of one Runner.
	 */
	HashMap        requestGroups = new HashMap();

	/**
	 * Request types to replay; while empty, loadRequests keeps every type.
	 */
	HashSet allowedRequests = new HashSet();

	String inputFile;
	String outputFile;
	boolean resetSession = false;


	public XMLReplayClient(String inputFile, String outputFile) {

		this.inputFile  = inputFile;
		this.outputFile = outputFile;

	}


	/**
	 * Loading must finish before distribution, because each Runner is handed a complete host list
	 * when it is built.
	 */
	private void doWork(String clientType, Properties clientProps) throws Exception {

		loadRequests();

		distributeWork(clientType, clientProps);
	}



	/**
	 * Distribute the request groups among 1 or more threads.
	 */
	private void distributeWork(String clientType, Properties clientProps) throws Exception {
		// One writer shared by all runners; they lock on it per response so responses from
		// different threads don't interleave.
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8")));

		ArrayList threads = new ArrayList(requestGroups.size());

		for (Iterator itKeys = requestGroups.keySet().iterator(); itKeys.hasNext();){
			String key = (String)itKeys.next();
			ArrayList requests = (ArrayList)requestGroups.get(key);

			// Every Runner, and so every Client, is built here on the calling thread before any
			// thread starts; a client that can't connect throws out of this loop.
			Runner run = new Runner(clientType, clientProps, writer, key, requests, active,
			                        isInitialized, isIntializing, resetSession);
			threads.add(run);
		}


		int i = 0;
		while (i < threads.size()){

			synchronized (active) {

				// The counter is raised before start rather than inside the thread, so a burst of
				// starts can't overshoot the limit; with a limit of 10 and 25 hosts, the 11th
				// start waits until a runner's exit calls notify.
				if (active.value() < MAX_ACTIVE_THREADS) {
					active.set(active.value() + 1);
					System.err.println("DEBUG: Starting new thread: active="+active.value());

					Runner run = (Runner)threads.get(i);
					run.setDaemon(true);
					run.start();

					i++;
				}
				else {
					System.err.println("Too many threads active");
					System.err.println("DEBUG: Remaining threads to go: "+ (threads.size()-i));
					active.wait();
				}
			}
		}

		// Joining every runner keeps the method from returning, and main from calling System.exit,
		// while requests are still in flight.
		for (int j = 0; j < threads.size(); j++){
			Runner run = (Runner)threads.get(j);
			run.join();
		}

		System.err.println("All threads complete");
	}


	/**
	 * Load requests from the given xml file into a HashMap of array lists grouped by user host.
	 */

	private void loadRequests() throws Exception {
		BufferedReader in = null;
		try {

			in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));

			// Counts only requests that createInput built, so a bad record is logged and skipped
			// without ending the load.
			int cnt = 0;
			String requestXML = null;
			while((requestXML = snarfNextMessage(in, requestTypes)) != null) {

				String key = null;
				try {

					if (cnt == 0) {
						System.err.println("Creating request from XML");
					}
					Request request = createInput(requestXML);
					cnt++;

					if (cnt % 100 == 0) {
						System.err.println("Created " + cnt + " requests");
					}

					// If X number of request types are specified, use them.  Otherwise, try
					// all questions.
					if (allowedRequests.size()>0 && !allowedRequests.contains(request.getType())) {
						continue;
					}

					// Requests are grouped by user host, so all requests from one host run in
					// order on one thread.
					key = request.getUserHost();

					if (key == null || key.length() == 0) {
						key = "UNKONWN";
					}

					ArrayList requestList = (ArrayList)requestGroups.get(key);
					if (requestList==null) {
						requestList = new ArrayList();
						requestGroups.put(key, requestList);
					}

					requestList.add(requestXML);


				}
				catch (Exception ex) {
					ex.printStackTrace();
					System.err.println("Continuing.  Request cnt ="+cnt);
				}
			}


		}
		finally {
			if (in != null) {
				in.close();
			}
		}

	}


	// snarf a question from the file
	private String snarfNextMessage(BufferedReader reader, HashMap requestTypes) throws IOException {
		// Reads one question record; the input is line-based, with the opening tag on its own line
		// and a line starting with the closing tag ending the record. Lines are joined with no
		// separator.
		StringBuffer sb = new StringBuffer();
		String line;
		String temp;
		boolean inSession = false;

		line = null;
		line = reader.readLine();
		if(line == null)
			return null;

		// Any record start that isn't an opening question tag ends the whole program with status
		// 1, rather than trying to resync.
		if (!line.trim().startsWith("<question ")) {
			System.err.println("Request xml file doesn't have balanced <question></question> tags.");
			System.err.println("Current line: " + line);
			System.exit(1);
		}


		// start reading xml into a builder until a </question> tag is encountered
		while((line = reader.readLine()) != null) {
			temp = line.trim();

			// A line like <param name="type">search</param> adds one to the tally for "search"; an
			// empty value is skipped because index must be above zero.
			if (requestTypes != null && temp.indexOf("<param name=\"type\">") > -1) {
				temp = temp.substring("<param name=\"type\">".length());
				int index = temp.indexOf("</param>");
				if (index > 0) {
					String type = temp.substring(0, index);

					MutableInteger cnt = (MutableInteger)requestTypes.get(type);
					if (cnt == null) {
						cnt = new MutableInteger(0);
						requestTypes.put(type, cnt);
					}
					cnt.set(cnt.value()+1);
				}
			}

			// When resetSession is set, the session start tag is kept and the inner lines of a
			// multi-line session element are left out of the record.
			if (resetSession) {
				// Strip out the contents of any session element
				int index = temp.indexOf("<session ");
				if (index >= 0) {
					index = temp.indexOf(">", index);
					int endindex = temp.indexOf("</session");
					if (endindex >= 0) {
						line = temp.substring(0, index+1);
						line = line + temp.substring(endindex);
					} else {
						line = temp.substring(0, index+1);
					}
					sb.append(line);
					inSession = true;
				}
				index = temp.indexOf("</session");
				if (index >= 0 && inSession) {
					line = temp.substring(index);
					inSession = false;
				}
			}

			// The closing line ends the loop without being appended.
			if(temp.startsWith("</question>"))
				break;
			else if (!inSession)
				sb.append(line);
		}

		return sb.toString();
	}

	/**
	 * Touches the ontology and five sentence annotation types once so they are loaded, then prints
	 * heap use and string-table sizes. Any exception is printed and swallowed.
	 */
	@SuppressWarnings("unused")
	private void initOntology() throws OntologyException, SentenceConfigException {
		try {

			Execution.context().ontology().getData();
			Sentence sentence = Execution.context().languageanalysis().newSentence("test");



			int annotationType = sentence.type("STEM");
			sentence.get(annotationType);
			annotationType = sentence.type("LABEL");
			sentence.get(annotationType);
			annotationType = sentence.type("UNKNOWN");
			sentence.get(annotationType);
			annotationType  = sentence.type("SYNSET");
			sentence.get(annotationType);
			annotationType  = sentence.type("OPEN_CLASS_SYNSET");
			sentence.get(annotationType);



			// View resource usage
			MemoryUtil.runGC();
			long memInUse = MemoryUtil.usedMemory();
			long heapSize = Runtime.getRuntime().totalMemory();
			System.err.println("\n\n**************************************************\n\n");
			System.err.println("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
			System.err.println("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
			System.err.println("StringTable sizes:                ");

			ArchExecution context = ArchExecution.context();
			StringTable.TableType[] types = context.stringtable().types();
			for(int i = 0; i < types.length; ++i)
				System.err.println("Stringtable[" + types[i].toString() + "]: " + MemoryUtil.formatSizeLong(context.stringtable().size(types[i])));

			System.err.println("\n\n**************************************************\n\n");


		}
		catch(Exception e) {
			System.err.println("...Encountered Exception: ");
			e.printStackTrace();
		}

	}


	/**
	 * Works through one host's requests in order on its own thread, sharing the active counter,
	 * the two init flags and the output writer with every other Runner.
	 */
	private class Runner extends Thread {

		Client client;
		PrintWriter output;
		ArrayList requests;
		String name;
		MutableInteger count;
		MutableBoolean isInitialized;
		MutableBoolean isInitializing;
		boolean resetSession;

		public Runner(String clientType, Properties clientProps, PrintWriter output,
		              String name, ArrayList requests, MutableInteger count,
		              MutableBoolean isInitialized, MutableBoolean isInitializing,
		              boolean resetSession)
		{
			this.output = output;
			this.name = name;
			this.requests = requests;
			this.count = count;
			this.isInitialized = isInitialized;
			this.isInitializing = isInitializing;
			this.resetSession = resetSession;

			try {
				this.client = new Client(clientType, clientProps);
			}
			catch (ClientException ex) {
				ex.printStackTrace();
				throw new RuntimeException("Unable to connect to client.\nReason: " + ex.toString());
			}

		}

		@Override
		public void run(){
			// a thread of its own: the client (its session, the transport) needs an execution context
			ArchExecution.assureContext();

			// Total is kept only for the progress line; the list shrinks as requests are removed
			// from its front.
			int size = requests.size();

			while(requests.size()>0){

				// The three locks are always taken in this order, only to print a consistent
				// snapshot of the shared state.
				synchronized(count) {
					synchronized(isInitialized) {
						synchronized(isInitializing) {
							System.err.println("DEBUG: thread="+Thread.currentThread().getName()+"  "+
													 "request left="   +requests.size()+"  "+
													 "request total="  +size+"  "+
													 "active="         +count.value()+"  "+
													 "initialized="    +isInitialized.value()+"  "+
													 "initializing="   +isInitializing.value()
													 );
						}
					}
				}

				String requestXML = (String)requests.remove(0);
				String responseXML = null;
				try {

					// The first request initializes the server; other threads wait for it
					synchronized(isInitialized) {
						if (!isInitialized.value()) {

							synchronized(isIntializing) {
								if (isInitializing.value() || isInitialized.value()) {
									isInitialized.wait();
								}
								else {
									isIntializing.set(true);
									try {
										responseXML = client.process(requestXML);
									}
									catch (Exception ex) {
										isIntializing.set(false);
										throw ex;
									}
									synchronized(output) {
										output.println(responseXML);
										output.println();
										output.flush();
									}

									isInitialized.set(true);
									isInitializing.set(false);
									isInitializing.notifyAll();
									isInitialized.notifyAll();
									// continue skips the normal path below, since this request's
									// response has already been written.
									continue;
								}
							}
						}
					}

					System.err.println("DEBUG: thread="+Thread.currentThread().getName()+"  "+
							"placing requests on queue");

					responseXML = client.process(requestXML);


					// Run GC a few times and then take a profiler snapshot
					MemoryUtil.runGC();
					MemoryUtil.runGC();
					MemoryUtil.runGC();
					ProfilerEvents.snapshot();

					System.err.println("DEBUG: thread="+Thread.currentThread().getName()+"  "+
							"done placing requests on queue");
					synchronized(output) {
						output.println(responseXML);
						output.println();
						output.flush();
					}
				}
				catch (Exception ex) {
					// A failed request is printed and dropped; the thread goes on with the next
					// one.
					ex.printStackTrace();
				}
			}

			// Lowering the count and notifying under the same lock wakes distributeWork, so it can
			// start a waiting runner.
			synchronized(count) {
				count.set(count.value() - 1);
				System.err.println("Thread exiting: active="+count.value());
				count.notify();
			}
		}

	}



	public static void usage(){
		usage(null);
	}


	public static void usage(String msg) {

		if (msg!=null) {
			System.err.println(msg);
		}


		// Prints the command form and always exits with status 1.
		System.err.println("java " + XMLReplayClient.class.getName() + " [-t max-concurrent-threads] [-t client-type] [{-p name=value}...] <request-file> <results-file>");
		System.err.println();
		System.err.println("  request-file: xml requests");
		System.err.println("  results-file:  A filename to which the XML results will be written.");
		System.exit(1);

	}

	public static final void main(String[] args) throws Exception {

		String inputFile  = "";
		String outputFile = "";
		String clientType = "transport";
		Properties clientProps = new Properties();

		// Reset here so that a -t value that fails to parse leaves the default of 10.
		MAX_ACTIVE_THREADS = 10;


		System.err.println("==================================");
		System.err.println("Got Here");
		System.err.println("==================================");

		// Don't profile the server startup and initialization
		ProfilerEvents.suspend();


		int i;

		// Get Options
		for(i = 0; i < args.length; i++) {
			// -t is overloaded: "-t 4" sets the thread limit, while "-t transport" or a bare final
			// -t sets the client type.
			if(args[i].equals("-t") && !(i + 1 < args.length && args[i + 1].matches("\\d+")) ) {
				i++;
				if(i >= args.length)
					usage("-t option needs additional argument!");

				clientType = args[i];
			}
			else if(args[i].equals("-p")) {
				i++;
				if(i >= args.length)
					usage("-p option needs additional argument!");

				int idx = args[i].indexOf("=");
				// A -p pair without '=' or with nothing before it is ignored; "-p host=a=b" sets
				// host to "a=b".
				if (idx > 0) {
					clientProps.setProperty(args[i].substring(0, idx), args[i].substring(idx+1) );
				}
			}
			else if(args[i].equals("-t") ) {
				i++;
				if(i >= args.length)
					usage("-t option needs additional argument!");

				try {
					MAX_ACTIVE_THREADS = Integer.valueOf( args[i]);
				}
				catch (NumberFormatException ex) {
					System.err.println("bad number of concurrent threads, will default to 10");
				}
			}
			else break;
		}

		if(args.length - i != 2)
			usage("Wrong number of arguments");

		inputFile    = args[i++];
		outputFile    = args[i++];

		// Session "0" is set on the main thread before any Runner, and so any Client, is built.
		SessionAccess.set(new Session("0"));
		XMLReplayClient gw = new XMLReplayClient(inputFile, outputFile);
		gw.doWork(clientType, clientProps);

		System.exit(0);

	}


}
