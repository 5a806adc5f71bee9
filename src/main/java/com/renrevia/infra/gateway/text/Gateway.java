/*
 * A command-line driver that sends each question to a Processor as an "AnswerQuestion" request. It
 * prints every request and response to standard output or to a UTF-8 file. main gathers questions
 * from arguments and question files, then handles them in order under one session. Transaction ids
 * start at 0 and increase by one per question. The "query" child of each response is attached to
 * the next request, so later questions carry the query state of earlier ones. The static helpers
 * extract result groups and named values from a response tree.
 */
package com.renrevia.infra.gateway.text;

import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Gateway for testing the Lucid kernel directly.
 */
public class Gateway {


    static { new String("$Id: Gateway.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }


    /**
     * The node name findAnswers looks for and the attribute it collects from such nodes.
     */
    private static final String resultLabel = "ResultGroup";
    private static final String resultValue = "data";

    /**
     * Reads the file as UTF-8 and appends each trimmed line to questions, skipping blank lines and
     * lines that start with "#". For example, "  # note" is skipped because it starts with "#"
     * once trimmed. Tabs inside a line are kept for main to split.
     */
    public static void addQuestions(
        String    name,
        ArrayList questions)
            throws Exception  {
        String line = null;

        BufferedReader reader =
            new BufferedReader(
            new InputStreamReader(
            new FileInputStream(name), "UTF-8"));

        while( (line = reader.readLine()) != null )  {
            line = line.trim();

            if ( ! line.startsWith("#") && line.length() != 0 ) {
                questions.add(line);
            }
        }
    }


    /**
     * Only the response is written; the question argument is not used.
     */
    private static void writeOutput(
        String question,
        Response response,
        PrintWriter writer)
        throws IOException  {
        // print out full Response.
        writer.println(response.toString());
    }



    /**
     * Walks the tree depth first, visiting each node before its children. It collects the "data"
     * attribute of every node named ResultGroup, including nested ones, in document order. The
     * same list is filled and returned, so the caller may pass a list that already holds entries.
     */
    private static final List findAnswers(
        Node node,
        List results)  {
        // check for result group (atom)
        if ( node.getName().equals(resultLabel) )  {
            results.add(node.getAttribute(resultValue));
        }

        // check through child elements.
        List children = node.getChildren();

        Iterator it = children.iterator();

        while( it.hasNext() )  {
            Object child = it.next();

            if ( child instanceof Node)  {
                results = findAnswers( (Node)child, results );
            }

        }

        return results;
    }

    /**
     * Maps each child's "name" attribute to its text and merges in the results of recursing into
     * that child. A child whose name is missing or empty is not recorded itself, but its
     * descendants still are.
     */
    private static Map getAnswers(Node node)  {

        Map answers = new HashMap();

        // go through all child nodes
        List children = node.getChildren();

        Iterator cIt = children.iterator();

        while( cIt.hasNext() )  {
            Object child = cIt.next();

            // A text child or a null child ends the scan of this node, so any later siblings are
            // not read.
            if ( child instanceof String )  {
                break;
            }
            if (child == null)  {// this check is to prevent getText() from throwing null pointer
                break;
            }

            // Values from nested children overwrite the parent's value of the same name.
            String name    = ((Node)child).getAttribute("name");
            if (name != null ){
                if (name.length() > 0){
                    String txt = ((Node)child).getText();
                    answers.put(name, txt);
                }
            }

            Map childresults = getAnswers( (Node)child);

            answers.putAll(childresults);
        }

        return answers;
    }

    /**
     * Exits with status 0 when msg is null and 1 otherwise; no code after a call runs.
     */
    public static void usage(String msg) {
        System.err.println(msg);
        System.err.println(
            "java " + Gateway.class.getName()

                + " (-f <question-file>" + " | " + "\"question\" {...} ) [-t <properties-file>] [-o <outfile>] [-l <language>]");
        System.err.println();
        System.exit(msg == null?0:1);
    }

    public static void main(String[] args) throws Exception {

        // Text logging is switched on before any request is built, so processing logs reach the
        // text log store.
        Execution.context().log().getLogStore().enableTextLoging();


        PrintWriter           out       = new PrintWriter(System.out);
        ArrayList             questions = new ArrayList();
        Properties            t         = null;

        Language              lang      = null;


        // Each option takes the next argument by advancing i. When that argument is missing, usage
        // exits before args[i] is read. -f may repeat and its questions add up, while -o, -t and
        // -l keep only their last value. Any other argument is itself a question.
        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].equals("-f") ) {
                if ( (++i) >= args.length ) {
                    usage("-f argument need name of file containing quesitons as next argument");
                }

                addQuestions(args[i], questions);
            }
            else if ( args[i].equals("-o") ) {
                if ( (++i) >= args.length ) {
                    usage("-o argument need name of file to receive output");
                }
                out =
                    new PrintWriter(
                    new BufferedWriter(
                    new OutputStreamWriter(
                    new FileOutputStream(args[i]), "UTF-8")));
            }
            else if ( args[i].equals("-t") ) {
                if ( (++i) >= args.length ) {
                    usage("-t argument need name of template file");
                }
                t = new Properties();
                t.load(new FileInputStream(args[i]));
            }
            else if ( args[i].equals("-l") ) {
                if ( (++i) >= args.length ) {
                    usage("-l argument need name of language");
                }
                lang = Language.decode(args[i]);
            }
            else {
                questions.add(args[i]);
            }
        }

        // usage exits with status 1 here, so the loop below always has at least one question.
        if ( questions.size() == 0 ) {
            usage("no questions found!");
        }

        // All questions share this one session for the whole run.
        SessionAccess.set(new Session("1"));

        int   transactionId = 0;
        Node  query         = null;
        Iterator it = questions.iterator();
        while ( it.hasNext() ) {
            String l = (String)it.next();
            // A tab separates the question from its optional question type. For example, "how
            // many\tcount" gives the question "how many" and the type "count". Any field after the
            // second is ignored.
            StringTokenizer st = new StringTokenizer(l,"\t");
            // Text before the first tab is the question and the optional second field is the
            // question type. A blank command-line argument is asked as an empty question.
            String q  = st.hasMoreTokens() ? st.nextToken() : "";
            String qt = null;
            if (st.hasMoreTokens()){
                qt = st.nextToken();
            }

            out.println("Question: " + q);
            if (qt != null){
                out.println("QuestionType: " + qt);
            }
            out.println("=================================");
            // The flush writes the header before processing starts, which matters when -o has
            // selected a buffered writer.
            out.flush();

            Request rq = null;

            // With -t, every request is built from the same template properties.
            if ( t != null ) {
                rq = new Request("AnswerQuestion", t);
            }
            else {
                rq = new Request("AnswerQuestion");
            }

            if (lang != null ){
                rq.setLanguage(lang.getName());
            }

            rq.put("Question",q);
            if (qt != null){
                rq.put("QuestionType", qt);
            }
            // The first request has no query; each later one carries the query from the previous
            // response.
            if ( query != null ) {
                rq.addChild(query);
            }

            // The post-increment sends the current value first: the first question gets "0" and
            // the second "1".
            rq.put("TransactionId", ""+transactionId++);

            out.println("Request: ");
            out.println("---------------------------------");
            out.println(rq.toString());
            out.flush();

            // A new Processor is created for each question, so the query carried between requests
            // is the only state they share here.
            Processor p = new Processor();

            final Response rp = p.process(rq);

            query = rp.child("query");


            out.println("Response: ");
            out.println("---------------------------------");
            out.println(rp.toString());
            out.flush();

         }
        // The execution context is run down once, after every question has been answered.
        Execution.context().rundown();
    }
}
