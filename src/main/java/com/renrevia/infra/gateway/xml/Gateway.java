/*
 * Reads XML request messages from a text stream, runs each through a request Processor, and writes
 * each Response's string form to a writer. Input lines are joined into one message until a blank
 * or '#' line ends it. createInput parses the message with the shared NodeBuilder and fills in a
 * principal and host details that the message leaves out. main installs a session before
 * processing, reads and writes files as UTF-8, and shuts the JVM down whether or not processing
 * failed.
 */
package com.renrevia.infra.gateway.xml;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.util.RuntimeUtil;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodeDecodingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Gateway
{
   private static final String resultLabel = "ResultGroup";

   private static final String resultValue = "data";

   /**
    * Shared by every call, so createInput synchronizes on it around each parse.
    */
   private static NodeBuilder parser = new NodeBuilder(Request.instantiator);

   public static void process(BufferedReader reader, PrintWriter writer)
         throws Exception
   {
      Processor rp = new Processor();
      String line = null;
      StringBuffer msg = new StringBuffer();
      // Lines that are not separators are appended with no newline between them, so the lines
      // "<a>", "<b/></a>", "" give the single message "<a><b/></a>". A message is processed only
      // when a blank or '#' line follows it.
      while ((line = reader.readLine()) != null)
         if (!line.startsWith("#") && (line.length() != 0))
         {
            // collect the message to send
            msg.append(line);
         }
         else if (msg.length() != 0)
         {
            // A separator with no collected text before it is skipped.
            Request request = createInput(msg.toString());
            System.out.println("request = " + request.toString());
            Response response = rp.process(request);
            writeOutput(line, response, writer);
            // A fresh buffer keeps the next message from starting with the text just processed.
            msg = new StringBuffer();
         }

      // Reached only after the reader is exhausted; an exception from parsing or processing skips
      // it.
      Execution.context().rundown();
   }

   /**
    * Create a request based on user input.
    * 
    * @param msg
    * @throws IOException
    */
   protected static Request createInput(String msg) throws NodeBuilderException,
         IOException, RenreviaSecurityException, NodeDecodingException
   {
      Request rc = null;

      msg = msg.trim();

      synchronized (parser)
      {
         // The cast relies on the instantiator handed to the parser building a Request for the
         // message's root element.
         rc = (Request) parser.process(new StringReader(msg));
      }

      // if user didn't provide a name, get one from system; a login names its own user.
      if (rc.getPrincipal() == null && !"Login".equals(rc.getType()))
         rc.setPrincipal(new SimplePrincipal(System.getProperty("user.name")));

      // if user didn't provide host info, provide some.
      if (rc.getUserHost() == null)
      {
         // Name and address are both filled in only when the host is absent, and the address is
         // replaced even if the message supplied one.
         rc.setUserHost(InetAddress.getLocalHost().getHostName());
         rc.setUserAddress(InetAddress.getLocalHost().getHostAddress());
      }

      return rc;
   }

   private static void writeOutput(String question, Response response,
         PrintWriter writer) throws IOException
   {

      writer.println(response.toString());
   }

   /**
    * Walks the tree depth first in document order and adds the "data" attribute of each element
    * named "ResultGroup" to the list it was given; children that are not Node objects are skipped.
    */
   private static final List findAnswers(Node node, List results)
   {
      if (node.getName().equals(resultLabel))
      {
         results.add(node.getAttribute(resultValue));
      }

      List children = node.getChildren();
      Iterator it = children.iterator();
      while (it.hasNext())
      {
         Object child = it.next();

         if (child instanceof Node)
         {
            results = findAnswers((Node) child, results);
         }
      }

      return results;
   }

   private static Map getAnswers(Node node)
   {
      Map answers = new HashMap();

      List children = node.getChildren();
      Iterator cIt = children.iterator();
      while (cIt.hasNext())
      {
         Object child = cIt.next();

         // The first text child ends the scan of this node, so element siblings that come after it
         // are not read.
         if (child instanceof String)
         {
            // we hit a leaf
            break;
         }

         if (child == null)
         {
            break;
         }

         String name = ((Node) child).getAttribute("name");
         if (name != null && name.length() > 0)
         {
            String txt = ((Node) child).getText();
            answers.put(name, txt);
         }

         // recurse through children and get the values of named elements.
         Map childresults = getAnswers((Node) child);
         // Nested results are merged after this child's own entry, so a descendant that has the
         // same name attribute replaces the outer value.
         answers.putAll(childresults);
      }

      return answers;
   }

   public static void usage()
   {
      System.err
            .println("java " + Gateway.class.getName() + " <question file> <results file>");
      System.err.println();
      System.err.println("question file - file with one question per line.");
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length != 2)
      {
         usage();
         System.exit(1);
      }

      SessionAccess.set(new Session("0"));

      try
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(
               new FileInputStream(args[0]), "UTF-8"));
         PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
               new FileOutputStream(args[1]), "UTF-8")));

         Gateway.process(in, out);

         in.close();
         out.flush();
         out.close();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      // Runs after the catch as well, so the JVM is shut down even when processing throws.
      RuntimeUtil.shutdownJVM();
   }
}
