/*
 * Replays every recorded trace in the trace folder and compares each new response with the
 * recorded one. It writes an aligned plain-text status summary and an XML report with one test
 * element per trace and one step element per request. main reads the command-line options that
 * choose where each output goes, runs the comparison, then can mail the status text with the XML
 * report attached. Comparison walks both response trees recursively, skips some subtrees, and
 * treats null collections and empty-string entries loosely.
 */
package com.renrevia.test.runtime;

import com.renrevia.request.Response;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.XMLUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * A simple routine for replaying a series of test traces
 */
public class Test {
    /**
     * Each file name ending in the request suffix names a trace, so "login-rq.xml" is replayed as
     * "login"; tests run in whatever order File.list returns, which is not guaranteed.
     */
    private static void test(PrintWriter status, PrintWriter report) throws Exception {
        File dir = new File(Trace.base);
        String[] files = dir.list();
        report.println("<report>");
        for(int i = 0; i < files.length; i++) {
            String file = files[i];
            if(file.endsWith(Trace.REQUEST_SUFFIX)) {
                test(status, report, file.substring(0, file.length() - Trace.REQUEST_SUFFIX.length()));
            }
        }
        report.println("</report>");
    }
    /**
     * Responses are matched by index, so the recorded response trace must hold at least as many
     * messages as the replay returns. Results are gathered first and printed afterwards, because
     * the padding needs the longest description.
     */
    private static boolean test(PrintWriter status, PrintWriter report, String test) throws Exception {
        List newResults = Trace.replay(test); // new result from actually running the test
        List oldResults = Trace.getMessages(test, Trace.RESPONSE); // old (expected) result
        List requests = Trace.getMessages(test, Trace.REQUEST); // all the requests

        status.println("");
        status.println("Test: " + test);
        ArrayList descriptions = new ArrayList();
        ArrayList outcomes = new ArrayList();
        int maxSize = 0;
        boolean ok = true;
        for(int i = 0; i < newResults.size(); i++) {
            Response newResult = (Response) newResults.get(i);
            Response oldResult = (Response) oldResults.get(i);
            boolean same = compare(newResult, oldResult);

            String desc = getDescription(oldResult);
            descriptions.add(desc);
            maxSize = Math.max(desc.length(), maxSize);
            
            if(!same) {
                outcomes.add("Fail");
                ok = false;
            }
            else outcomes.add("OK");
        }
        
        report.println("  <test name=\"" + test + "\" success=\"" + ok + "\">");
        for(int i = 0; i < descriptions.size(); i++) {
            String desc = (String) descriptions.get(i);
            String outcome = (String) outcomes.get(i);
            boolean stepSuccess = !outcome.equals("Fail");
            status.print("  " + desc);
            // The padding aligns the arrows: with a longest description of 10 characters, "Start
            // Page" gets 1 space and "Login" gets 6, then " => ".
            for(int j = 0; j < maxSize - desc.length() + 1; j++) status.print(" ");
            status.println(" => " + outcome);
            // The description is escaped because question text can hold quotes or angle brackets;
            // the messages are printed as their raw XML, in the order request, old, new that Step
            // indexes.
            report.println("    <step name=\"" + XMLUtil.escapeXML(desc) + "\" success=\"" + stepSuccess + "\">");
            report.println(requests.get(i));
            report.println(oldResults.get(i));
            if(!stepSuccess) report.println(newResults.get(i));
            report.println("    </step>");
        }
        if(ok) status.println("Test completed successfully");
        else status.println("Test failed");
        report.println("  </test>");
        return ok;
    }

    /**
     * given a response node, produce a request description... (ie. the question, 
     * the facet to toggle etc
     */
    private static String getDescription(Node result) {
        Node params = result.child("params");
        String type = getParam(params, "type");
        if(type.equals("EmptyRequest")) return "Start Page";
        else if(type.equals("AnswerQuestion")) return "Ask \"" + getParam(params, "Question") + "\"";
        else if(type.equals("Navigate")) return "Toggle Facet \"" + getParam(params, "Facet") + "\"";
        else return type;
    }

    /**
     * Returns the text of the child param with the given name, or null if there is none
     */
    private static String getParam(Node params, String name) {
        List children = params.getChildren();
        for(int i = 0; i < children.size(); i++) {
            Node param = (Node) children.get(i);
            if(param.getAttribute("name").equals(name)) return param.getText();
        }
        return null;
    }

    /**
     * Key sets are compared, and removing an element from a key set removes that mapping from its
     * map.
     */
    private static boolean equalsSize(Map a, Map b) {
        return equalsSize(a==null?null:a.keySet(), b==null?null:b.keySet());
    }

    /**
     * approximate comparison: a null collection counts as empty, and empty
     * string entries are removed before the sizes are compared
     */
    private static boolean equalsSize(Collection a, Collection b) {
        // Both arguments are changed in place: every "" element is removed. So a = ["", x] and b =
        // [x] both end with size 1 and compare equal.
        if(a != null) while(a.contains("")) a.remove("");
        if(b != null) while(b.contains("")) b.remove("");
        if(a == null && b == null) return true;
        else if(a == null && b.size() == 0) return true;
        else if(b == null && a.size() == 0) return true;
        else return a.size() == b.size();
    }

    /**
     * Node names must match; the four listed subtrees count as equal whatever they hold,
     * attributes must match key by key as strings, and children are compared by position.
     */
    private static boolean compare(Node a, Node b) {
        if(!a.getName().equals(b.getName())) return false;
        
        // these elements are not compared
        if(a.getName().equals("constraint") || a.getName().equals("params") || a.getName().equals("query") || a.getName().equals("session")) return true;
        
        // check to see if the attribute lists are the same size & values
        Map aAttrs = a.getAttributes(), bAttrs = b.getAttributes();
        if(!equalsSize(aAttrs, bAttrs)) return false;
        // Reaching here with a null map means the other was null or empty, so there is nothing
        // left to compare.
        if(aAttrs == null || bAttrs == null) {} // noop..
        else {
            for(Iterator i = aAttrs.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                String v1 = aAttrs.get(key).toString(); 
                Object bValue = bAttrs.get(key);
                String v2 = bValue == null ? null : bValue.toString(); 
                // A key missing from b gives v2 null, which counts as a mismatch.
                if(v2 == null || !v1.equals(v2)) return false;
            }
        }
        
        // compare the size of the child lists
        List aChildren = a.getChildren(), bChildren = b.getChildren();
        if(!equalsSize(aChildren, bChildren)) return false;

        // iterate through the children lists...
        for(int i = 0; i < aChildren.size(); i++) {
            // Indexes line up because equalsSize has already removed "" text entries from both
            // child lists.
            Object o1 = aChildren.get(i), o2 = bChildren.get(i);
            if(o1 instanceof String && !o1.equals(o2)) return false;
            if(o1 instanceof Node && !compare((Node) o1, (Node) o2)) return false;
        }
        return true;
    }
    
    /**
     * Defines -f, -m and -s, each taking a value; -f accepts many values, but main reads only the
     * first through getValue.
     */
    public static Options getTaskOptions() {
        Options options = new Options();
        Option file = new Option("f", "file", true, "Save report to file");
        file.setArgName("Filename");
        file.setRequired(false);
        file.setArgs(1024);
        options.addOption(file);
        Option mail = new Option("m", "mail", true, "Email report");
        mail.setArgName("To address");
        mail.setOptionalArg(false);
        mail.setRequired(false);
        options.addOption(mail);
        Option smtp = new Option("s", "smtp-server", true, "Smtp server");
        smtp.setArgName("smtp server");
        smtp.setOptionalArg(false);
        smtp.setRequired(false);
        options.addOption(smtp);
        return options;
    }

    /**
     * Options are handled in command-line order, so a later -f replaces the detail file chosen by
     * an earlier -m. Status goes to standard output unless -m sends it to a buffer.
     */
    public static void main(String args[])throws Exception { 
        PrintWriter pw = null, detail = null;
        File detailFile = null;
        StringWriter sw = null;
        boolean email = false;
        String to = null, smtp=null;

        // parse the command line argument
        if(args != null) {
            CommandLineParser parser = new BasicParser();
            Options optionDefinitions = getTaskOptions();
            CommandLine commandLine = parser.parse(optionDefinitions, args);
            Option options[] = commandLine.getOptions();
            for(int i = 0; i < options.length; i++) {
                String mode = options[i].getOpt();
                if(mode.equals("f") || mode.equals("file")) {
                    detailFile = new File(options[i].getValue());
                    detail = new PrintWriter(new FileWriter(detailFile));
                }
                else if(mode.equals("m") || mode.equals("mail")) {
                    sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    email = true;
                    to = options[i].getValue();
                    // An earlier -f file is reused as the attachment; otherwise a temporary one is
                    // made.
                    if(detailFile == null) {
                        detailFile = File.createTempFile("regression-detail", ".xml");
                        detail = new PrintWriter(new FileWriter(detailFile));
                        // The temporary attachment is removed when the JVM exits.
                        detailFile.deleteOnExit();
                    }
                }
                else if(mode.equals("s") || mode.equals("smtp-server")) {
                    smtp = options[i].getValue();
                }
            }
        }
        if(pw == null) pw = new PrintWriter(System.out);
        // With neither -f nor -m, the report still goes to a temporary file, which is kept after
        // exit.
        if(detailFile == null) {
            detailFile = File.createTempFile("regression-detail", ".xml");
            detail = new PrintWriter(new FileWriter(detailFile));
        }
        // Both writers are flushed so that the mailed text and the attached file hold all the
        // output.
        test(pw, detail);
        pw.flush();
        detail.flush();

        // very trivial emailing implementation...
        if(email) {
            Properties props=System.getProperties();
            // Sets the host on the shared system properties when -s was given; otherwise the
            // existing or default mail host is used.
            if(smtp != null) props.put("mail.smtp.host", smtp);
            // getDefaultInstance returns the JVM-wide default session, so properties set after its
            // first creation may not apply.
            Session session=Session.getDefaultInstance(props, null);
            Message msg=new MimeMessage(session);
            msg.setFrom(new InternetAddress("runtime-test@example.com"));
            // Strict parsing is off, so a comma-separated list of recipients is accepted.
            msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to,false));
            msg.setSubject("Regression results: " + new Date());
            msg.setSentDate(new Date());

            // Create part one: the text from the compare...
            MimeBodyPart mbp1 = new MimeBodyPart();
            // sw is set here because email is only turned on together with it.
            mbp1.setText(sw.getBuffer().toString());
            
            // Create part two: the temp file with the detail...
            MimeBodyPart mbp2=new MimeBodyPart();
            // The report is attached straight from its file, with XML content type and a fixed
            // attachment name.
            mbp2.setDataHandler( new DataHandler( new FileDataSource( detailFile)));
            mbp2.setHeader( "Content-Type", "text/xml");
            mbp2.setHeader( "Content-Disposition", "attachment; filename=regression.xml");
            
            // Create multi-part object with both parts..
            Multipart mp=new MimeMultipart();
            mp.addBodyPart( mbp1);
            mp.addBodyPart( mbp2);
            
            msg.setContent( mp);
            Transport.send(msg);
        }
    }
}
