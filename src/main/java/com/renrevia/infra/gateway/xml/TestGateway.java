/*
 * Drives performance runs through the Gateway request path. Profiling is suspended while the
 * ontology loads and a sample sentence warms up language analysis, then cleared and resumed.
 * Messages delimited by "</message>" are read one at a time, each is processed by the shared
 * Processor, and the responses are written inside a "<messages>" element. Elapsed time and a
 * profiler snapshot are taken after the last message.
 */
package com.renrevia.infra.gateway.xml;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.request.Response;
import com.renrevia.util.perf.ProfilerEvents;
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

/**
 * This class is used to perform performance testing. It differs from the normal
 * Gateway by better handling of the input & output, and supports the ProfilerEvents.
 */
public class TestGateway extends Gateway
{
   /**
    * Set in main before the read loop; process dereferences it, so process cannot be called before
    * main has created it.
    */
   static Processor rp = null;

   public static final void main(String[] args) throws Exception
   {
      int cnt = 1;
      // Keeps the ontology load and the warm-up sentence out of the recorded profiler events.
      ProfilerEvents.suspend();

      if (args.length != 2)
      {
         usage();
         System.exit(1);
      }

      SessionAccess.set(new Session("0"));

      long start = System.currentTimeMillis();
      TestGateway.initOntology();
      long end = System.currentTimeMillis();
      System.err.println("Ontology init took " + (end - start));

      ProfilerEvents.clear();
      ProfilerEvents.resume();

      // read and process the questions, results will be stored in file.
      BufferedReader in = null;
      PrintWriter out = null;
      try
      {
         rp = new Processor();
         in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]),
               "UTF-8"));
         out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
               new FileOutputStream(args[1]), "UTF-8")));
         out.println("<messages>");

         String questionXML = null;
         start = System.currentTimeMillis();
         // A null return means no further "<message" text remains, which ends the loop.
         while ((questionXML = TestGateway.snarfNextMessage(in)) != null)
         {
            Response response = TestGateway.process(questionXML);
            out.println(response.toString());
            out.println();
            cnt++;
         }
         end = System.currentTimeMillis();

         out.println("</messages>");

         ProfilerEvents.snapshot();

         System.err.println("Cnt = " + cnt + " time = " + (end - start)
               + " thruput = " + (cnt / (end - start)));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            // Flushing comes before closing so that buffered responses reach the file; an
            // IOException while closing is ignored.
            if (out != null)
               out.flush();
            if (in != null)
               in.close();
            if (out != null)
               out.close();
         }
         catch (IOException ioe)
         {
         }
      }
   }

   private static void initOntology() throws OntologyException, SentenceException
   {
      OntologyService o = Execution.context().ontology();

      // Forces the ontology data to load before the timed loop starts.
      o.getData();

      Sentence s = Execution.context().languageanalysis().newSentence(
            "This is a test sentence.");

      System.out.println(s.toString());
   }

   /**
    * Appends each line plus "\n" until a line containing "</message>" or the end of input; for the
    * lines "<message>", "<q/>", "</message>" it returns those three lines, each ending in a
    * newline. Text without "<message", such as trailing blank lines, gives null.
    */
   public static String snarfNextMessage(BufferedReader reader) throws IOException
   {
      StringBuffer sb = new StringBuffer();
      String line = null;
      while ((line = reader.readLine()) != null)
      {
         sb.append(line).append("\n");
         if (line.indexOf("</message>") >= 0)
            break;
      }

      String msg = sb.toString();
      if (msg.indexOf("<message") < 0)
         return null;
      return msg;
   }

   public static Response process(String questionXML) throws RequestProcessorException,
         NodeBuilderException, IOException, RenreviaSecurityException,
         NodeDecodingException
   {
      // Goes through Gateway.createInput, so a missing principal or host is filled in the same way
      // as in Gateway.
      return rp.process(TestGateway.createInput(questionXML));
   }
}
