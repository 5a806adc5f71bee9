/*
 * Benchmarks question answering by reading questions one per line from a file, wrapping each in an
 * XML request message, running it through a Processor and timing it. main calls run(String[]),
 * which parses the command line, warms up through initialize() unless a query cache is being
 * saved, then starts worker threads that each execute run(int). Each worker loops readQuestion
 * then process(Question), writes responses to the output file, and ends with a timing.csv file and
 * a trace report of averages, memory and per-bucket times. Workers share the questions list and
 * the currentQuestion field, which TimingListener fills from scoring events, and the launching
 * thread waits on signal until the last worker sets finished.
 */
package com.renrevia.infra.gateway.file;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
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
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.impl.scoring.IncrementalScoringEvaluator;
import com.renrevia.retrieve.index.impl.scoring.IncrementalScoringQuery;
import com.renrevia.retrieve.index.impl.scoring.ScoringDebugListener;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.RuntimeUtil;
import com.renrevia.util.Statistics;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.perf.ProfilerEvents;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Builds requests through the inherited createInput of the XML Gateway and adds the command line,
 * threading and timing around it.
 */
public class ProfilingGateway extends com.renrevia.infra.gateway.xml.Gateway implements ISentenceConstants {

    /**
     * Holds one benchmark question: the raw line, its XML request, and the measurements filled in
     * after it is processed.
     */
    static class Question {
        String                  question;
        String                  questionXML;
        /**
         * Wall-clock milliseconds spent in process(Question) for this question, set by run(int).
         */
        long                    processingTime;
        /**
         * Zero-based bucket index, count / bucketSize at the time the question was asked.
         */
        int                     bucket;
        /**
         * Scoring timing properties captured by TimingListener, keyed by the names in
         * IncrementalScoringQuery.TIMING_PROPERTIES; stays null if no "TimingResults" event
         * arrived while this was the current question.
         */
        Map                     timing;

        /**
         * Returns the raw, possibly truncated question text, which is what the initialization
         * trace prints.
         */
        @Override
        public String toString() {
            return question;
        }
    }

    /**
     * Created in init(); every Question is executed through this one instance.
     */
    Processor                   processor           = null;
    PrintStream                 trace               = null;

    /**
     * Number of worker threads started by run(String[]); no option changes it, so one worker runs
     * unless this field is set otherwise.
     */
    int                         threadCount         = 1;
    /**
     * Incremented as each worker starts and decremented in its finally block; the worker that
     * brings it to zero or below sets finished.
     */
    int                         activeThreadCount   = 0;
    int                         bucketSize          = 1;
    int                         questionLimit       = 200;
    /**
     * Set by -s; it skips initialize() and the statistics section of run(int).
     */
    boolean                     saveQueryCache      = false;
    boolean                     preloadQueryCache   = false;
    /**
     * Monitor guarding finished: the last worker sets the flag and notifies under it, and
     * run(String[]) waits on it.
     */
    Object                      signal              = new Object();
    boolean                     finished            = false;

    File                        initFile;
    File                        questionFile;
    File                        outFile;

    boolean                     closeTrace          = false;

    /**
     * Milliseconds spent in initialize(); stays 0 when saveQueryCache skips warm-up.
     */
    long                        init                = 0;

    /**
     * Every question asked by any worker is appended here, in order, and later read to compute the
     * statistics and timing.csv rows.
     */
    List                        questions           = new ArrayList();
    /**
     * The question being processed right now, read by TimingListener to know where to store
     * timing; it is null during warm-up and after the loop, so events then are dropped.
     */
    Question                    currentQuestion     = null;

    /**
     * Receives scoring debug events and keeps only the properties of the one labelled
     * "TimingResults", attaching them to currentQuestion.
     */
    class TimingListener extends ScoringDebugListener.Adapter {

        @Override
        public void scoringProperties(ScoringDebugListener.PropertiesEvent e) {
            // The null check drops events fired outside a benchmarked question; a second
            // "TimingResults" event for the same question replaces the first.
            if (currentQuestion != null && e.getLabel().equals("TimingResults")) {
                currentQuestion.timing = e.getProperties();
            }
        }
    }

    /**
     * Traces to standard output.
     */
    public ProfilingGateway() {
        trace = System.out;
        init();
    }

    /**
     * Traces to the given stream; the -l option can later replace it with a log file.
     */
    public ProfilingGateway(PrintStream trace) {
        this.trace = trace;
        init();
    }

    /**
     * Shared by both constructors; the file fields stay null until processArgs sets them.
     */
    private void init() {
        processor = new Processor();
        outFile = null;
        questionFile = null;
        initFile = null;
    }

    /**
     * Declares the accepted options; -q and -o are required, so parsing fails without them, -s and
     * -plc take no value (setArgs(0)) and act as flags, and -b and -m take one value that
     * processArgs parses as an int.
     */
    public Options getOptions() {
        Options options = new Options();

        Option opt = new Option("i", "init-file", true, "Initialize with a set of questions from a file.");
        opt.setArgName("filename");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("q", "question-file", true, "The set of questions to process and benchmark.");
        opt.setArgName("filename");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("o", "output-file", true, "The file to write responses to.");
        opt.setArgName("filename");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "log-file", true, "The file to log gateway tracing output to");
        opt.setArgName("filename");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("s", "save-query-cache", true, "If specified, will save the Index Service query cache to disk after every question.");
        opt.setArgName("boolean");
        opt.setArgs(0);
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("plc", "preload-query-cache", true, "If specified, will preload the entire Index Service query cache (however much of it will fit in memory) from disk before asking questions.");
        opt.setArgName("boolean");
        opt.setArgs(0);
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("b", "bucket-size", true, "Set the bucket size");
        opt.setArgName("bucketSize");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("m", "max-question-length", true, "Maximum question length, in characters. Defaults to 200.");
        opt.setArgName("charCount");
        opt.setArgs(1);
        opt.setOptionalArg(false);
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    /**
     * Parses args with BasicParser and copies each option into the matching field, then prints the
     * effective settings. A non-numeric -b or -m value throws NumberFormatException, and a missing
     * required option throws ParseException; run(String[]) catches both and prints usage.
     */
    private void processArgs(String[] args) throws ParseException {
        CommandLineParser parser = new BasicParser();
        Options optionDefs = getOptions();
        CommandLine commandLine = parser.parse(optionDefs, args);

        // Options holds only the options recognised in args, so an empty array means no known
        // option was given.
        Option[] options = commandLine.getOptions();
        if (options.length < 1)
            throw new IllegalArgumentException("Not enough arguments");

        // Options are applied in command-line order; a repeated option keeps its last value.
        for (int i = 0; i < options.length; i++) {
            Option opt = options[i];
            String mode = opt.getOpt();

            if (mode.equals("i")) {
                initFile = new File(opt.getValue());
            } else if (mode.equals("q")) {
                questionFile = new File(opt.getValue());
            } else if (mode.equals("o")) {
                outFile = new File(opt.getValue());
            } else if (mode.equals("m")) {
                questionLimit = Integer.parseInt(opt.getValue());
            } else if (mode.equals("s")) {
                saveQueryCache = true;
            } else if (mode.equals("b")) {
                bucketSize = Integer.parseInt(opt.getValue());
            } else if (mode.equals("plc")) {
                preloadQueryCache = true;
            } else if (mode.equals("l")) {
                // If the log file cannot be opened, tracing falls back to standard output and the
                // failure is logged there.
                try {
                    trace = new PrintStream(new FileOutputStream(opt.getValue()));
                } catch (IOException e) {
                    trace = System.out;
                    trace("Failed to open log file " + opt.getValue() + ", " + e.toString());
                }
            }
        }

        trace.println();
        trace("Profiling Gateway initialized with the following parameters");
        trace("-----------------------------------------------------------");
        trace("  Init File:           " + initFile);
        trace("  Question File:       " + questionFile);
        trace("  Output File:         " + outFile);
        trace("  Bucket Size:         " + bucketSize);
        trace("  Max Question Length: " + questionLimit + " characters.");
        trace("  Preload Query Cache: " + preloadQueryCache);
        trace("  Save Cache:          " + saveQueryCache);
        // Saving a cache skips the statistics, so the note warns that no timings will be reported.
        if (saveQueryCache) {
            trace("");
            trace("  NOTE: This run will generate a query cache, thus performance");
            trace("        measurement is disabled.");
        }
        trace.println();
    }

    /**
     * Orchestrates a whole run: parse arguments, time the warm-up, start threadCount workers
     * spaced 250 ms apart, then block until the last one signals completion before optionally
     * closing the trace.
     */
    public void run(String[] args) throws Exception {
        try {
            // With no arguments, or with any parse error, usage is printed and the method returns
            // without processing anything.
            if (args.length == 0) {
                System.err.println("[ERROR] args.length is zero");
                printUsage();
                return;
            } else {
                processArgs(args);
            }
        } catch (Exception e) {
            System.err.println("Error parsing arguments: " + e.toString());
            printUsage();
            return;
        }

        // Warm-up is timed into init only when not saving the query cache, matching the statistics
        // that report it.
        if (!saveQueryCache) {
            long start = System.currentTimeMillis();
            initialize();
            init = System.currentTimeMillis() - start;
        }

        // Each worker is given its index, which run(int) uses as the session id and to decide that
        // only worker 0 writes the output file.
        for (int i = 0; i < threadCount; i++) {
            final int threadNumber = i;
            final ProfilingGateway gateway = this;

            Runnable runner = new Runnable() {

                @Override
                public void run() {
                    try {
                        // The decrement sits in finally so a worker that fails still counts as
                        // completed; otherwise finished would never be set and the wait below
                        // would block.
                        activeThreadCount++;
                        trace("Starting questions in thread " + threadNumber);
                        try {
                            gateway.run(threadNumber);
                        } catch (Exception e) {
                            trace("Error running gateway: " + e.toString());
                        }
                    } finally {
                        trace("Completing question thread " + threadNumber);
                        // For example, with one worker the count goes 1 then 0, so that worker
                        // sets finished and wakes the waiting thread.
                        if ((--activeThreadCount) <= 0) {
                            trace("Final question thread completed.");
                            synchronized (signal) {
                                finished = true;
                                signal.notifyAll();
                            }
                        }
                    }
                }
            };

            Thread thread = new Thread(runner, "Question Thread " + i);

            trace("Starting question thread " + i);
            thread.start();

            try {
                // Spaces the thread starts 250 ms apart; an interrupted sleep just starts the next
                // thread sooner.
                Thread.sleep(250);
            } catch (Exception e) {
            }
        }

        // This waits until the last finishing thread has set the finished flag and notified.
        synchronized (signal) {
            // The loop also covers the case where finished was set before this thread reached
            // wait, because the flag is tested first.
            while (!finished)
                signal.wait();
        }

        // closeTrace is only read here; when it is false the trace stream is left open.
        if (closeTrace)
            trace.close();
    }

    /**
     * Runs every question in questionFile through process(Question) on this thread, timing each
     * one, sorting it into buckets and tracking peak memory. Afterwards, unless saveQueryCache is
     * set, it writes timing.csv and prints the summary report. Exceptions are printed to the trace
     * and not rethrown.
     */
    void run(int threadNum) throws Exception {
        int count = 0;
        TDoubleArrayList bucketTimes = new TDoubleArrayList();

        trace("Started run() for thread " + threadNum);

        ((IncrementalScoringEvaluator) Execution.context().index().scorer()).addScoringListener(new TimingListener());

        // The cast above throws ClassCastException if the index scorer is not an
        // IncrementalScoringEvaluator, so that type is required.
        ProfilerEvents.suspend();

        // Each worker gets its own session, named by its thread number.
        SessionAccess.set(new Session(Integer.toString(threadNum)));

        long elapsed = 0;
        long start = System.currentTimeMillis();
        ProfilerEvents.clear();
        ProfilerEvents.resume();

        BufferedReader in = null;
        PrintWriter out = null;
        ArchExecution context = ArchExecution.context();

        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(questionFile), "UTF-8"));

            // Only worker 0 opens outFile, truncating it; other workers keep out null and write no
            // responses.
            if (threadNum == 0)
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8")));

            ProfilerEvents.snapshot();

            if (out != null)
                out.println("<messages>");

            Question q = null;

            long memTemp;
            long maxMem = 0;

            // readQuestion returns null at end of file, so every line, blank ones included,
            // becomes a question.
            while ((q = readQuestion(in)) != null) {
                trace("Asking question " + count);
                questions.add(q);
                // Set before process so TimingListener attaches the scoring timings of this
                // question to it.
                currentQuestion = q;
                ProfilerEvents.snapshot();
                // start is reset per question, so the earlier value only marks the run's beginning
                // and questionDuration covers process alone.
                start = System.currentTimeMillis();
                Response response = process(q);

                long questionDuration = System.currentTimeMillis() - start;
                // For example, with bucketSize 10 the questions at count 0 to 9 fall in bucket 0
                // and the one at count 13 in bucket 1.
                q.bucket = count / bucketSize;
                // One slot is appended whenever the current bucket index reaches the list size,
                // so the last slot is always the final bucket read by the bucket report.
                if (bucketTimes.size() <= q.bucket) {
                    bucketTimes.add(0);
                }

                q.processingTime = questionDuration;
                // Adds this question's milliseconds to its bucket's running total.
                bucketTimes.set(q.bucket, bucketTimes.get(q.bucket) + questionDuration);
                elapsed = elapsed + questionDuration;

                if (out != null) {
                    out.println(response.toString());
                    out.println();
                }

                // Used memory is sampled after each question, and the largest sample becomes the
                // reported Max Size.
                memTemp = MemoryUtil.usedMemory();

                if (memTemp > maxMem)
                    maxMem = memTemp;

                count++;
            }

            currentQuestion = null;

            if (out != null)
                out.println("</messages>");

            ProfilerEvents.snapshot();

            // Total processing seconds, summing only the per-question durations and excluding file
            // handling and warm-up.
            double seconds = (elapsed / 1000.0);

            // Statistics run only on a normal run; with saveQueryCache the method ends after the
            // closing tag.
            if (!saveQueryCache) {
                trace("Running GC\n");
                MemoryUtil.runGC();

                long memInUse = MemoryUtil.usedMemory();
                long heapSize = Runtime.getRuntime().totalMemory();
                // Times come from the shared questions list, so they cover every question added by
                // any worker.
                long[] times = new long[questions.size()];

                for (int i = 0; i < questions.size(); i++)
                    times[i] = ((ProfilingGateway.Question) questions.get(i)).processingTime;

                double averageTime = Statistics.mean(times);
                double medianTime = Statistics.median(times);
                double minTime = Statistics.min(times);
                double maxTime = Statistics.max(times);

                // timing.csv is created in the working directory, and an existing file there is
                // overwritten.
                PrintStream stats = new PrintStream(new FileOutputStream("timing.csv"));
                stats.print("Question Length,Processing Time (ms),");
                for (int i = 0; i < IncrementalScoringQuery.TIMING_PROPERTIES.length; i++) {
                    stats.print(IncrementalScoringQuery.TIMING_PROPERTIES[i]);
                    if (i < IncrementalScoringQuery.TIMING_PROPERTIES.length - 1)
                        stats.print(",");
                }
                stats.println();
                for (int i = 0; i < questions.size(); i++) {
                    Question entry = (Question) questions.get(i);
                    stats.print(entry.question.length() + "," + entry.processingTime + ",");
                    // A question without captured timing gets only its length, its time and a
                    // trailing comma; a property missing from the map prints as "null".
                    if (entry.timing != null) {
                        for (int j = 0; j < IncrementalScoringQuery.TIMING_PROPERTIES.length; j++) {
                            stats.print(entry.timing.get(IncrementalScoringQuery.TIMING_PROPERTIES[j]));
                            if (j < IncrementalScoringQuery.TIMING_PROPERTIES.length - 1)
                                stats.print(",");
                        }
                    }
                    stats.println();
                }
                stats.close();

                synchronized (trace) {
                    trace("\n\n**************************************************\n\n");
                    trace("Total initialization time = " + MemoryUtil.format(init / 1000.0) + "s (" + init + "ms)." );
                    trace("Total processing time = " + seconds + "s (" + elapsed + "ms)." );
                    trace("Total transactions = " + count);
                    // Throughput divides count by seconds, and the reverse gives seconds per
                    // transaction; for example, 50 questions in 25 s report 2 trans/sec and 0.5
                    // sec/trans.
                    trace("ThroughPut = " + MemoryUtil.format(count / seconds) + " trans/sec (" + MemoryUtil.format(seconds / count) + " sec/trans).");
                    trace.println();
                    trace("  Average: " + averageTime + " ms");
                    trace("  Median:  " + medianTime + " ms");
                    trace("  Min:     " + minTime + " ms");
                    trace("  Max:     " + maxTime + " ms");
                    trace.println();
                    trace("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
                    trace("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
                    trace("Max Size (total):                 " + MemoryUtil.formatSizeLong(maxMem));

                    trace("StringTable sizes:                ");

                    StringTable.TableType[] types = context.stringtable().types();
                    for (int i = 0; i < types.length; i++)
                        trace("Stringtable[" + types[i].toString() + "]: " + MemoryUtil.formatSizeLong(context.stringtable().size(types[i])));

                    trace("\n\n**************************************************\n\n");

                    // Every bucket but the last is full, so its millisecond total divided by
                    // bucketSize * 1000 gives average seconds per question; with bucketSize 10,
                    // bucket 0 prints as "Bucket 0-9".
                    for (int i = 0; i < bucketTimes.size() - 1; i++)
                        trace("Bucket " + (i * bucketSize) + "-" + (((i + 1) * bucketSize) - 1) + ": " + (bucketTimes.get(i) / (bucketSize * 1000)));

                    // The last bucket holds count % bucketSize questions, or a full bucketSize
                    // when that is zero; for example, count 25 with bucketSize 10 gives "Bucket
                    // 20-24" averaged over 5, and count 20 gives "Bucket 10-19" averaged over 10.
                    int remainder = count % bucketSize;
                    if (remainder == 0)
                        remainder = bucketSize;
                    trace("Bucket " + ((bucketTimes.size() - 1) * bucketSize) + "-" + (count - 1) + ": " + (bucketTimes.get(bucketTimes.size() - 1) / (remainder * 1000)));
                }
            }
        } catch (Exception e) {
            // Any failure in reading, processing or reporting ends the loop; the stack trace goes
            // to the trace stream and the files are closed below.
            e.printStackTrace(trace);
        } finally {
            // out is flushed before closing so buffered responses and the closing tag reach disk.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Renders the option help into a string instead of printing it, so printUsage can send it
     * through trace.
     */
    public String getUsage() {
        Options options = getOptions();
        HelpFormatter hf = new HelpFormatter();
        OutputStream os = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(os);

        // Formats help 80 columns wide with padding 2 and 2; the final true makes HelpFormatter
        // generate the usage line from the options.
        hf.printHelp(pw, 80, "java " + ProfilingGateway.class.getName(), "", options, 2, 2, "", true);
        pw.flush();
        String s = os.toString();

        try {
            os.close();
        } catch (IOException e) {
        }
        return s;
    }

    public void printUsage() {
        trace(getUsage());
    }

    /**
     * Warm-up before timing: loads ontology data, analyses a sample sentence and asks for five
     * annotation types, then runs any questions in initFile through process with their responses
     * dropped. Exceptions are traced and swallowed, so the benchmark still runs after a failed
     * warm-up.
     */
    private void initialize() throws OntologyException, SentenceConfigException {
        BufferedReader in = null;
        PrintWriter out = null;

        ArchExecution context = ArchExecution.context();

        try {
            trace("Initialization -- loading ontology.");
            // The returned data is discarded; the call is made only so the ontology is loaded
            // before timing starts.
            context.ontology().getData();

            // A one-word sentence, "test", is built so the annotation lookups below run once
            // before any measured question.
            Sentence sentence = context.languageanalysis().newSentence("test");

            int annotationType = sentence.type("STEM");
            sentence.get(annotationType);
            annotationType = sentence.type("LABEL");
            sentence.get(annotationType);
            annotationType = sentence.type("UNKNOWN");
            sentence.get(annotationType);
            annotationType = sentence.type("SYNSET");
            sentence.get(annotationType);
            annotationType = sentence.type("OPEN_CLASS_SYNSET");
            sentence.get(annotationType);

            // Warm-up questions are optional; without -i only the ontology and sentence steps run.
            if (initFile != null) {
                trace("Initialization -- loading initialization questions.");
                in = new BufferedReader(new InputStreamReader(new FileInputStream(initFile), "UTF-8"));
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8")));

                Question q = null;
                // Keeping currentQuestion null means no scoring timing is attached during warm-up.
                currentQuestion = null;

                while ((q = readQuestion(in)) != null) {
                    trace("Initializing with question = [" + q + "].");
                    process(q);
                }
            }

            // Garbage collection runs before measuring so the reported memory reflects what
            // warm-up retained.
            MemoryUtil.runGC();

            long memInUse = MemoryUtil.usedMemory();
            long heapSize = Runtime.getRuntime().totalMemory();

            trace("\n\n**************************************************\n\n");
            trace("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
            trace("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));

            trace("StringTable sizes:                ");
            StringTable.TableType[] types = context.stringtable().types();
            for (int i = 0; i < types.length; i++)
                trace("Stringtable[" + types[i].toString() + "]: " + MemoryUtil.formatSizeLong(context.stringtable().size(types[i])));

            trace("\n\n**************************************************\n\n");
        } catch (Exception e) {
            trace("Exception during initialization: " + e.toString());
            e.printStackTrace(trace);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Builds a Request from the question's XML through the inherited createInput, tags it with a
     * principal named after the JVM user, and returns the processor's response.
     */
    public Response process(Question q) throws RequestProcessorException, NodeBuilderException, IOException, RenreviaSecurityException, NodeDecodingException,
            IndexException {
        // The principal comes from the user.name system property, so every request in a run
        // carries the same identity.
        Principal principal = new SimplePrincipal(System.getProperty("user.name"));
        Request request = createInput(q.questionXML);
        request.setPrincipal(principal);

        return processor.process(request);
    }

    /**
     * Processes every question in the file without timing and discards the responses.
     */
    public void process(File questions) throws RequestProcessorException, NodeBuilderException, IOException, RenreviaSecurityException, NodeDecodingException,
            IndexException {
        trace("Processing all questions from file " + questions.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(questions), "UTF-8"));
        Question q = null;

        while ((q = readQuestion(in)) != null)
            process(q);

        trace("Completed processing all questions from file " + questions.getAbsolutePath());
    }

    /**
     * Synchronized on this gateway so the thread-name prefix and the message from one call stay on
     * the same line when workers trace at the same time.
     */
    private synchronized void trace(String msg) {
        trace.print("[" + Thread.currentThread().getName() + "] ");
        trace.println(msg);
    }

    /**
     * Turns the next line of the reader into a Question, or returns null at end of input.
     */
    public Question readQuestion(BufferedReader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line = null;

        // Each question is exactly one line, so a question cannot contain a line break.
        line = reader.readLine();

        if (line == null)
            return null;

        // Truncate overly long questions to the configured limit
        if (line.length() > questionLimit)
            line = line.substring(0, questionLimit);

        // With the default limit of 200, a 250-character line keeps only its first 200 characters,
        // and that shorter text is both recorded and sent.
        Question q = new Question();
        q.question = line;

        // The request is an AnswerQuestion message, and every question uses TransactionId 0.
        sb.append("<message type=\"request\">");
        sb.append("    <transaction/>");
        sb.append("    <interface/>");
        sb.append("    <params>");
        sb.append("        <param name=\"type\">AnswerQuestion</param>");
        // The question text is XML-escaped so markup characters in it cannot break the message.
        sb.append("        <param name=\"Question\">").append(XMLUtil.escapeXML(line)).append("</param>");
        sb.append("        <param name=\"TransactionId\">0</param>");
        sb.append("    </params>");
        sb.append("</message>");

        q.questionXML = sb.toString();
        return q;
    }

    /**
     * Entry point: runs the benchmark with tracing to standard output and exits with status 0, or
     * prints any Throwable and exits with status -1.
     */
    public final static void main(String[] args) {
        try {
            new ProfilingGateway(System.out).run(args);
            // Runs down the execution context only after all workers have finished, since run
            // returns only then.
            ArchExecution.context().rundown();
            System.exit(0);
            RuntimeUtil.shutdownJVM();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }
}
