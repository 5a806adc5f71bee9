/*
 * Runs a multi-threaded load test. It reads command-line options, loads questions from a UTF-8
 * file (one question per line), then starts Runner threads that each build an XML AnswerQuestion
 * request per question, send it through a Client and time the call. main must call processArgs,
 * then loadQuestions, then start: loadQuestions depends on the mode flags, and each Runner sizes
 * its timing array from the adjusted questionsPerThread. Runners share the question array, the
 * once-mode cursor and the finishedThreads list, which also serves as the monitor the main thread
 * waits on until every Runner has reported before it prints totals.
 */
package com.renrevia.infra.client;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.GatewayStatistics;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

// Main client class -- read in arguments and configure threads.

public class StressTestClient {
  static { String rc = new String("$Id: StressTestClient.java 42937 2012-06-29 01:25:35Z builder@vcs.example $"); }

  /**
   * Read by loadQuestions; every line of the file, including empty ones, becomes one question.
   */
  protected String questionFile = "questions.txt";
  protected int numThreads = 2;
  protected int maxErrors = 3;
  protected boolean random = false;
  protected boolean once = false;
  protected String initialQuestion = null;
  /**
   * Integer.MAX_VALUE stands for "not given on the command line". loadQuestions either replaces it
   * with the number of questions or caps it at that number, depending on the mode.
   */
  protected int questionsPerThread = Integer.MAX_VALUE;
  protected String clientType = "soap";
  /**
   * Passed unchanged to every Client. processArgs seeds SOAP defaults, which the first -o option
   * wipes before adding its own pairs.
   */
  protected Properties clientProps = new Properties();
  protected String[] questions = null;
  /**
   * Each Runner appends itself here when it ends, so the order is finish order, not thread index.
   * The list is also the lock and condition that start waits on.
   */
  protected ArrayList finishedThreads = new ArrayList();
  /**
   * 0 disables session reuse, so every request is sent without a session element.
   */
  protected int requestsPerSession = 0;
  protected long initialWaitTime = 0;
  /**
   * Position in onceOrder; it is read and advanced only inside the synchronized getNextOnceIndex.
   */
  protected int onceIndex = 0;
  protected int [] onceOrder = null;
  protected String request_lang = null;
  protected String result_language = null;
  protected String domain_group = null;
  protected String subject_map = null;
  protected String user_segment = null;
  
  /**
   * The order matters: the options decide how loadQuestions trims questionsPerThread, and start
   * needs the loaded questions.
   */
  public static void main(String [] args) {
    StressTestClient stc = new StressTestClient();
    stc.processArgs(args);
    stc.loadQuestions();
    stc.start();
  }

  /**
   * Always prints the syntax to stdout, never returns, and exits with status 1 when an error
   * message is given or 0 for a plain help request.
   */
  private void usage(String msg) {
    if (msg != null) {
      System.err.println(msg);
    }
    System.out.println("Usage: java "+StressTestClient.class.getName()+" " +
	"[(-t|--type]) client-type] "+
	"[(-c|--count) questions-per-thread] "+
	"[(-q|--questions) question-file] "+
	"[(-p|--parallel) number-of-threads] "+
	"[(-e|--errors) max-errors-per-thread] "+
	"[(-r|--random | -n|--once)] "+
	"[(-i|--initial-question) [question]] "+
	"{[(-o|--option) name value]...} "+
	"[(-s|--session-duration) requests-per-session] "+
	"[(-w|--initial-wait) wait-time-in-ms] "+
	"[(-rl|--result-lang) result langauges] "+
	"[(-d|--domain-group) domain group] "+
	"[(-sm|--subject-map) subject map] "+
    "[(-u|--user-segment) user segment] "+
	"[(-l|--language) language]" );
    if (msg != null) {
      System.exit(1);
    }
    else {
      System.exit(0);
    }
  }

  /**
   * Scans options left to right, consuming option values with ++i. Any unknown token ends the
   * process through usage, and a non-numeric count, thread, error, session or wait value throws
   * NumberFormatException from parseInt.
   */
  private void processArgs(String [] args) {
    clientType = "soap";
    clientProps.setProperty("url","http://localhost:9999/soapgw/servlet/rpcrouter");
    clientProps.setProperty("urn","/com/renrevia/infra/gateway/soap/DeploymentDescriptor");
    // Stays true until the first -o, so the built-in url and urn are dropped only when the user
    // supplies properties of their own.
    boolean defaultConfig = true;
    for (int i=0; i<args.length; i++) {
      if (args[i].equals("-?") || args[i].equals("-h") || args[i].equals("--help")) {
	usage(null);
      }
      else if (args[i].equals("-t") || args[i].equals("--type")) {
	if (i+1 < args.length) {
	  clientType = args[++i];
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-q") || args[i].equals("--questions")) {
	if (i+1 < args.length) {
	  questionFile = args[++i];
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-i") || args[i].equals("--initialQuestion")) {
	// The question value is optional. If the next token is missing or starts with "-", the
	// question becomes "test" and that token is still parsed as an option, e.g. "-i -p 4" gives
	// "test" and four threads.
	if (i+1 < args.length && !(args[i+1].startsWith("-"))) {
	  initialQuestion = args[++i];
	}
	else {
	  initialQuestion = "test";
	}
      }
      else if (args[i].equals("-r") || args[i].equals("--random")) {
	random = true;
      }
      else if (args[i].equals("-n") || args[i].equals("--once")) {
	once = true;
      }
      else if (args[i].equals("-c") || args[i].equals("--count")) {
	if (i+1 < args.length) {
	  questionsPerThread = Integer.parseInt(args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-p") || args[i].equals("--parallel")) {
	if (i+1 < args.length) {
	  numThreads = Integer.parseInt(args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-e") || args[i].equals("--errors")) {
	if (i+1 < args.length) {
	  maxErrors = Integer.parseInt(args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-o") || args[i].equals("--option")) {
	// Needs both a name and a value. For args "-o url x" with i=0, the check 2 < 3 passes.
	if (i+2 < args.length) {
	  if (defaultConfig) {
	    clientProps.clear();
	    defaultConfig = false;
	  }
	  // Java evaluates arguments left to right, so the first ++i picks the property name and the
	  // second the value.
	  clientProps.setProperty(args[++i], args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-s") || args[i].equals("--session-duration")) {
	if (i+1 < args.length) {
	  requestsPerSession = Integer.parseInt(args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-w") || args[i].equals("--initial-wait")) {
	if (i+1 < args.length) {
	  initialWaitTime = Long.parseLong(args[++i]);
	}
	else {
	  usage("Option <"+args[i]+"> requires additional argument. Stop!");
	}
      }
      else if (args[i].equals("-l") || args[i].equals("--language")) {
	 if (i+1 < args.length) {
		 request_lang = args[++i];
	  }
	else {
		 usage("Option <"+args[i]+"> requires additional argument. Stop!");
	  }
      }
      else if (args[i].equals("-rl") || args[i].equals("--result-lange")) {
           if (i+1 < args.length) {
              result_language = args[++i];
           }
          else {
               usage("Option <"+args[i]+"> requires additional argument. Stop!");
            }
        } 
      else if (args[i].equals("-d") || args[i].equals("--domain-group")) {
           if (i+1 < args.length) {
              domain_group = args[++i];
           }
          else {
               usage("Option <"+args[i]+"> requires additional argument. Stop!");
            }
        }
      else if (args[i].equals("-sm") || args[i].equals("--subject-map")) {
           if (i+1 < args.length) {
              subject_map = args[++i];
           }
          else {
               usage("Option <"+args[i]+"> requires additional argument. Stop!");
            }
        } 
      else if (args[i].equals("-u") || args[i].equals("--user-segment")) {
           if (i+1 < args.length) {
              user_segment = args[++i];
           }
          else {
               usage("Option <"+args[i]+"> requires additional argument. Stop!");
            }
        }
      else {
	usage("Unsupported option <"+args[i]+"> found. Stop!");
      }
    }
    // Echoes the effective settings so that each run's output records how it was configured.
    System.out.println("************************Configuration*************************");
    System.out.println("questionFile                     = "+questionFile);
    System.out.println("numThreads                       = "+numThreads);
    System.out.println("maxErrors                        = "+maxErrors);
    System.out.println("requestsPerSession               = "+requestsPerSession);
    System.out.println("random                           = "+random);
    System.out.println("once                             = "+once);
    System.out.println("questionsPerThread               = "+questionsPerThread);
    System.out.println("initialQuestion                  = "+initialQuestion);
    System.out.println("clientType                       = "+clientType);
    System.out.println("clientProps                      = "+clientProps);
    System.out.println("initialWaitTime                  = "+initialWaitTime);
    System.out.println("langauge                         = "+ request_lang);
    System.out.println("resultLanguages                  = "+ result_language);
    System.out.println("domainGroup                      = "+ domain_group);
    System.out.println("subjectMap                       = "+ subject_map);
    System.out.println("userSegment                      = "+ user_segment);
    System.out.println("**************************************************************");
  }

  /**
   * Reads the whole file into memory first, then adjusts questionsPerThread so that later indexing
   * stays within the array. Any failure while opening or reading is rethrown as
   * RenreviaRuntimeException with code LOAD_QUESTION_FAILED.
   */
  private void loadQuestions() {
    BufferedReader br = null;
    String line = null;
    ArrayList tmp = new ArrayList();
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(questionFile), "UTF-8"));
      while ((line = br.readLine()) != null) {
  	tmp.add(line);
      }
    }
    catch (Throwable t) {
      throw new RenreviaRuntimeException("LOAD_QUESTION_FAILED", t);
    }
    questions = (String []) tmp.toArray(new String[0]);
    // Random mode draws with replacement, so an explicit count larger than the file is kept; only
    // the "not given" default is replaced by the file length.
    if (random) {
      if (questionsPerThread == Integer.MAX_VALUE) {
  	questionsPerThread = questions.length;
  	System.err.println("Set questions per thread to "+questionsPerThread);
      }
    }
    else {
      // Sequential mode reads questions[i] directly, so the count is capped at the file length to
      // keep the index in range.
      if (questionsPerThread > questions.length) {
  	questionsPerThread = questions.length;
  	System.err.println("Set questions per thread to "+questionsPerThread);
      }
    }
    // In once mode every question is handed out at most once across all threads, in the order held
    // by onceOrder.
    if (once) {
      onceOrder = new int [questions.length];
      if (random) {
  	SecureRandom r = new SecureRandom();
  	TIntArrayList tracker = new TIntArrayList(questions.length);
  	for (int i=0; i<questions.length; i++) {
  	  tracker.add(i);
  	}
  	// Repeatedly picks a random position among the indices not yet used and removes it. For 3
  	// questions: pick 1 from [0,1,2], then 0 from [0,2], then the remaining 2, giving the order
  	// [1,0,2].
  	for (int i=questions.length; i>0; i--) {
  	  int idx = r.nextInt(i);
  	  int value = tracker.remove(idx);
  	  onceOrder[questions.length - i] = value;
  	}
      }
      else {
	for (int i=0; i<questions.length; i++) {
	  onceOrder[i] = i;
	}
      }
      // Needed for once with random, where the earlier branch may have kept a larger explicit
      // count.
      if (questionsPerThread > questions.length) {
	questionsPerThread = questions.length;
	System.err.println("Set questions per thread to "+questionsPerThread);
      }
    }
  }

  /**
   * Each call creates a fresh Client, so no connection is shared between requests or threads.
   */
  protected Client getClient() throws ClientException {
    return new Client(clientType, clientProps);
  }

  /**
   * A question line is tab-separated: the first token is the question text and the following
   * tokens are name/value pairs. For "hello\tfoo\tbar" the request carries Question=hello, foo=bar
   * and user-agent.parameters.foo=bar. A trailing name without a value is skipped because the loop
   * needs i+1 < length.
   */
  protected static void buildRequest(StringBuffer sb, String question, String session, String outputLanguages, String inputLang, String domainGroup, String subjectMap, String userSegment ) {
    String[] tokens = question.split("\t");
    // Empties the buffer so that a caller can reuse one StringBuffer for every request.
    sb.delete(0,Integer.MAX_VALUE);
        sb.append("<message type=\"request\">");
        sb.append("    <transaction>");
        sb.append("    </transaction>");
        sb.append("    <interface>");
        sb.append("    </interface>");
        sb.append("    <params>");
        sb.append("        <param name=\"type\">AnswerQuestion</param>");
        if(tokens.length>1){
          sb.append("        <param name=\"Question\">"+XMLUtil.escapeXML(tokens[0])+"</param>");
        }
        else {
          sb.append("        <param name=\"Question\">"+XMLUtil.escapeXML(question)+"</param>");
        }
        sb.append("        <param name=\"TransactionId\">0</param>");
        if(tokens.length>1){                                              
            for(int i=1;(i+1)<tokens.length;i=i+2){ 
                String paramName = tokens[i];
                sb.append("        <param name=\"" + paramName + "\">" + tokens[i+1]+ "</param>") ;
                // Names that already start with "user-agent." are emitted once and get no
                // "user-agent.parameters." copy.
                if(!paramName.startsWith("user-agent.")){
                    sb.append("        <param name=\"user-agent.parameters." + tokens[i]+ "\">" + tokens[i+1]+ "</param>") ;
                }
            }
                                                                                      
        }
        sb.append("    </params>");
        // session is an XML fragment cut from an earlier response and is appended verbatim after
        // the params.
        if (session != null) {
	    sb.append("    ").append(session);
	}
	// The constraint wrapper appears only if at least one constraint is set; the same condition
	// guards the closing tag, so the two tags stay paired.
	if(inputLang != null || outputLanguages != null || domainGroup != null || subjectMap != null || userSegment !=null)
	    sb.append("    <constraint>");
	if(inputLang != null)
	    sb.append(" <language>").append(inputLang).append("</language>");
	if(outputLanguages != null)
	    sb.append(" <result_language>").append(outputLanguages).append("</result_language>");
	if(domainGroup != null)
	    sb.append(" <domainGroup>").append(domainGroup).append("</domainGroup>");
	if(subjectMap != null)
	    sb.append(" <QuestionType>").append(subjectMap).append("</QuestionType>");
	if(userSegment != null)
	    sb.append(" <segment>").append(userSegment).append("</segment>");
	if(inputLang != null || outputLanguages != null || domainGroup != null || subjectMap != null || userSegment !=null)
	    sb.append(" </constraint>");
        sb.append("</message>");
    }

  /**
   * Optionally sleeps, sends an optional warm-up question, resets gateway statistics, runs the
   * Runner threads to completion and prints the report.
   */
  private void start() {
    if (initialWaitTime > 0) {
      Instance.getInstance();
      System.out.println("Sleeping "+initialWaitTime+" ms...");
      try {
	Thread.currentThread().sleep(initialWaitTime);
      }
      catch (InterruptedException ex) {
	// An interrupted sleep ends the run by throwing ThreadDeath, with the InterruptedException
	// attached as its cause.
	ThreadDeath dt = new ThreadDeath();
	dt.initCause(ex);
	throw dt;
      }
      System.out.println("Done sleeping.");
    }
    // Sent once, without a session and outside the timing. If it fails, start returns before any
    // Runner is launched.
    if (initialQuestion != null) {
      StringBuffer sb = new StringBuffer();
      buildRequest(sb, initialQuestion, null,result_language,request_lang,domain_group,subject_map,user_segment);
      System.out.println("Asking initial question: "+initialQuestion);
      try {
	Client c = getClient();
	c.process(sb.toString());
	c.finalize();
      }
      catch (ClientException ex) {
	ex.printStackTrace();
	return;
      }
      System.out.println("Done asking initial question.");
    }
    GatewayStatistics gatewayStatistics = null;
    // Statistics are collected only when the context's gateway is a Gateway. Any exception here is
    // logged and leaves gatewayStatistics null, so the gateway section of the report is skipped.
    try {
      IGateway igw = ArchExecution.context().getInstance().gateway();
      if (igw instanceof Gateway) {
	System.out.println("Resetting gateway statistics...");
	gatewayStatistics = igw.getStatistics();
	gatewayStatistics.reset();
      }
    }
    catch (Exception ex) {
      System.out.println("Ignoring exception to reset gateway statistics.");
      ex.printStackTrace();
    }
    // The lock is held while the threads start. Each Runner's finally block needs the same lock to
    // register itself and can proceed only once wait() releases it, and the size check in the loop
    // means a notify sent before waiting is not lost.
    synchronized (finishedThreads) {
      for (int i=0; i<numThreads; i++) {
	new Runner(i).start();
      }
  
      int lastFinishedThreadIndex = 0;
  
      while (finishedThreads.size() < numThreads) {
	try {
	  finishedThreads.wait();
	}
	catch (InterruptedException ex) {}
  
	// A single wake-up may cover several finished threads, so every entry past the last printed
	// one is reported.
	while (lastFinishedThreadIndex < finishedThreads.size()) {
	  Runner r = (Runner)finishedThreads.get(lastFinishedThreadIndex++);
	  System.out.println(r.getName() + " finished at " + new Date(r.getEndTime()));
	}
      }
      
      System.out.println("");
      System.out.println("Run finished: ");
      System.out.println("========================================");
      System.out.println("Thread Statistics:");
      System.out.println("----------------------------------------");
      long average = 0L;
      int questionCount = 0;
      for (int i=0; i<numThreads; i++) {
	Runner r = (Runner)finishedThreads.get(i);
	r.statistics();
	average += r.getQuestionAverageTime();
	questionCount += r.getQuestionCount();
      }
      // An unweighted mean of per-thread averages, using integer division. For example, thread
      // averages of 100 ms over 10 questions and 300 ms over 1 question give 200.
      average = average / numThreads;
      
      System.out.println("Total: ");
      System.out.println("   Question Average: " + average);
      System.out.println("   Question Count: " + questionCount);
      if (gatewayStatistics != null) {
	System.out.println("");
	System.out.println("Gateway Request Statistics: ");
	System.out.println("----------------------------------------");
	System.out.println(gatewayStatistics.dump());
      }
    }
  }
  
  /**
   * Returns the next index from onceOrder, or -1 once all have been handed out. Synchronizing on
   * the client instance ensures that no two Runners get the same index.
   */
  protected synchronized int getNextOnceIndex() {
    int rc;
    if (onceIndex >= questions.length) {
      rc = -1;
    }
    else {
      rc = onceOrder[onceIndex++];
    }
    return rc;
  }

  /**
   * One worker thread. It asks up to questionsPerThread questions, optionally carrying a session
   * between requests, and records per-request times and counters for statistics.
   */
  class Runner extends Thread implements INameConstants {
    private static final String SESSION_START_TAG1 = "<session ";
    private static final String SESSION_START_TAG2 = "<session>";
    private static final String SESSION_END_TAG = "</session>";

    public Runner(int idx) {
      super("StressTestThread-" + idx);
    }

    /**
     * Per-thread generator, used only in random mode without once.
     */
    Random r = new Random(hashCode() << 32 | hashCode());
    int errorCount = 0;
    long startTime = System.currentTimeMillis();
    /**
     * Stays at Long.MAX_VALUE until run's finally block records the real end time.
     */
    long endTime = Long.MAX_VALUE;
    long elapsed = 0;
    long average = 0;
    long questionAverage = 0;
    long total = 0;
    /**
     * Sized when the Runner is constructed, which happens after loadQuestions has adjusted
     * questionsPerThread.
     */
    int [] times = new int [questionsPerThread];
    int maxTime = 0;
    int minTime = Integer.MAX_VALUE;
    boolean running = true;
    int sessionSize = 0;
    int questionCount = 0;
    public void run() {
      StringBuffer sb = new StringBuffer();
      String session = null;
      try {
        startTime = System.currentTimeMillis();
        endTime = Long.MAX_VALUE;
	for (int i=0; i<questionsPerThread; i++) {
	  String question = getNextQuestion(i);
	  // Only once mode yields null, when the shared cursor is exhausted. The return still passes
	  // through finally, so the thread is counted as finished.
	  if (question == null) {
	    return;
	  }
	  // Incremented before the request is sent, so failed requests are counted too.
	  questionCount++;
	  sessionSize++;
	  buildRequest(sb, question, session,result_language,request_lang,domain_group,subject_map,user_segment);
	  System.out.println(Thread.currentThread().getName() + ": asking #" + i + ": " + question);
	  try {
	    Client c = getClient();
	    long qstart = System.currentTimeMillis();
	    String rc = c.process(sb.toString());
	    // sessionSize is raised before each request. With requestsPerSession=3, the responses to
	    // requests 1 and 2 supply the session, request 3 drops it and resets the counter, and
	    // request 4 starts a new session. With 0, every request is sent without a session.
	    if (sessionSize < requestsPerSession) {
	      session = extractSession(rc);
	    }
	    else {
	      session = null;
	      if (requestsPerSession > 0) {
		System.out.println(Thread.currentThread().getName() + ": created new session after " + sessionSize + " requests");
	      }
	      sessionSize = 0;
	    }
	    c.finalize();
	    // Measures process, session extraction and finalize; it excludes building the request and
	    // creating the client.
	    int qelapsed = (int)(System.currentTimeMillis() - qstart);
	    times[i] = qelapsed;
	    if (qelapsed > maxTime) {
	      maxTime = qelapsed;
	    }
	    if (qelapsed < minTime) {
	      minTime = qelapsed;
	    }
	    total += qelapsed;
	    // Writes one tab-separated line to stderr per successful request: thread, index, question
	    // and milliseconds.
	    System.err.println(Thread.currentThread().getName() + "\t" + i + "\t" + question + "\t" + qelapsed );
	  }
	  catch (ClientException ex) {
	    ex.printStackTrace();
	    // Failed requests are neither timed nor added to total. The thread stops at the
	    // (maxErrors+1)th failure, e.g. on the fourth failure when maxErrors is 3.
	    errorCount++;
	    if (errorCount > maxErrors) {
	      return;
	    }
	  }
	}
      }
      finally {
        // Runs on every exit path: normal completion, no questions left, too many errors, or an
        // unchecked exception.
        endTime = System.currentTimeMillis();
        elapsed = (endTime - startTime);
        // a thread may finish without asking anything (e.g. no questions left in once mode)
        average = questionCount > 0 ? elapsed / questionCount : 0;
	questionAverage = questionCount > 0 ? total / questionCount : 0;
        running = false;
	synchronized (finishedThreads) {
	  finishedThreads.add(this);
	  // Wakes the main thread blocked in start so that it can recheck how many threads have
	  // finished.
	  finishedThreads.notify();
	}
      }
    }

    /**
     * Returns the text from the first "<session " (or, failing that, "<session>") through the
     * first "</session>", end tag included, or null if either tag is missing.
     */
    protected String extractSession(String xmlResponse) {
      String xmlSession = null;
      int start = xmlResponse.indexOf(SESSION_START_TAG1);
      if (start == -1) {
	start = xmlResponse.indexOf(SESSION_START_TAG2);
      }
      int end = xmlResponse.indexOf(SESSION_END_TAG);
      if ((start > -1) && (end > -1)) {
	xmlSession = xmlResponse.substring(start, end+SESSION_END_TAG.length());
      }
      return xmlSession;
    }

    protected String getNextQuestion(int index) {
      String rc = null;
      // once takes precedence over random. Otherwise random draws with replacement and sequential
      // mode uses the loop index directly.
      if (once) {
	int idx = getNextOnceIndex();
	if (idx < 0) {
	  // none left
	}
	else {
	  rc = questions[idx];
	}
      }
      else if (random) {
	rc = questions[r.nextInt(questions.length)];
      }
      else {
	rc = questions[index];
      }
      return (rc);
    }

    public int getErrorCount() {
      return (errorCount);
    }

    public long getEndTime() {
      return endTime;
    }

    public long getElapsedTime() {
      return (elapsed);
    }

    public long getAverageTime() {
      return (average);
    }

    public long getQuestionAverageTime() {
      return (questionAverage);
    }

    public int getQuestionCount() {
      return (questionCount);
    }

    /**
     * Prints nothing but a warning while the thread is running. Overhead is elapsed time minus the
     * summed request times, and the minimum remains Integer.MAX_VALUE if no request succeeded.
     */
    public void statistics() {
      if (running) {
	System.out.println(getName() + " is still running!");
      }
      else {
	System.out.println(getName() + ":");
	System.out.println("\tElapsed time: " + elapsed);
	System.out.println("\tOverhead/Rounding error: " + (elapsed - total));
	System.out.println("\tOverall Average time: " + average);
	System.out.println("\tQuestion Average time: " + questionAverage);
	System.out.println("\tQuestion Count: " + questionCount);
	System.out.println("\tQuestion Maximum:  " + maxTime);
	System.out.println("\tQuestion Minimum:  " + minTime);
	System.out.println("\tError count:  " + errorCount);
      }
    }
  }
}
