/*
 * Represents a service invocation as an XML node tree that can be written out as text and parsed
 * back. The public constructor stores the target details as attributes, the transport as a text
 * child, and the session and each argument as child nodes, and keeps some of these values in plain
 * fields as well. A request rebuilt by the instantiator has only node content, so the getters read
 * attributes and children on first use and cache them in those fields. Start and end times are
 * local only and are not written into the node tree.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.request.SessionNode;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceRequest extends Node implements INameConstants, ILogConstants {
   static {
      String tmp = "$Id: ServiceRequest.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
   }

   private static final long serialVersionUID = 8100L;

   /**
    * Set when the object is created, so for a parsed request it is the parse time, not the
    * sender's creation time.
    */
   protected long startTime = System.currentTimeMillis();

   protected long endTime = 0;

   protected String delegationEventId = null;

   protected String transportName = null;

   protected String locatingAppName = null;

   /**
    * -1 means not yet read from the attribute; see getLocatingRevision.
    */
   protected int locatingRevision = -1;

   protected String appName = null;

   protected int revision = -1;

   protected Session session = null;

   protected String name = null;

   protected Object[] arguments = null;

   /**
    * Used by the instantiator, which adds attributes and children afterwards, so every cache field
    * starts empty.
    */
   protected ServiceRequest() {
      super("serviceRequest");
   }

   public ServiceRequest(String delegationEventId, String transportName, String locatingAppName, int locatingRevision,
         String appName, int revision, Integer methodId, Session session, String name, Object[] params)
         throws NodeEncodingException {
      this();

      // The delegation event id is kept only as an attribute, and getDelegationEventId reads it
      // from there on each call.
      putAttribute("delegationEventId", delegationEventId);
      this.transportName = transportName;
      // The transport name goes into a child element's text rather than an attribute, which is
      // where getTransportName looks for it.
      Node transportNode = new Node("transport");
      transportNode.setText(transportName);
      addChild(transportNode);
      this.locatingAppName = locatingAppName;
      putAttribute("locatingApplication", locatingAppName);
      this.locatingRevision = locatingRevision;
      // Revisions are stored as decimal text, so 0 becomes "0", and the getters parse them back.
      putAttribute("locatingRevision", "" + locatingRevision);
      this.appName = appName;
      putAttribute("application", appName);
      this.revision = revision;
      putAttribute("revision", "" + revision);
      putAttribute("serviceName", name);
      // A null methodId is written as the text null, which getMethodId cannot parse.
      putAttribute("methodId", "" + methodId);

      // The session is held only as a child node and the session field stays null, so getSession
      // decodes it from this node on first call.
      addChild(new SessionNode(session));
      // Arguments become argument children in array order, which getArguments uses to rebuild the
      // array; a null array adds none.
      if (params != null) {
         for (int i = 0; i < params.length; i++) {
            addChild(new ArgumentNode(params[i]));
         }
      }
   }

   public long getStartTime() {
      return startTime;
   }

   /**
    * Records the endTime of th request
    */
   public void setEndTime() {
      endTime = System.currentTimeMillis();
   }

   public long getEndTime() {
      return endTime;
   }

   /**
    * Returns 0 until setEndTime has run; for example, start 1000 and end 1250 give 250 ms.
    */
   public long getDuration() {
      long rc = 0;
      if (endTime > 0) {
         rc = endTime - startTime;
      }
      return rc;
   }

   /**
    * Parsed on every call and not cached; a non-numeric value makes Integer.parseInt throw
    * NumberFormatException.
    */
   public int getMethodId() {
      return Integer.parseInt(getAttribute("methodId"));
   }

   public String getDelegationEventId() {
      return getAttribute("delegationEventId");
   }

   public String getServiceName() {
      return getAttribute("serviceName");
   }

   public String getTransportName() {
      if (transportName == null) {
         Node transportNameNode = child("transport");
         if (transportNameNode != null) {
            transportName = transportNameNode.getText();
         }
      }
      return transportName;
   }

   /**
    * Returns the name of the application that's location service will be
    * used to find this service
    * 
    * @return String
    */
   public String getLocatingApplicationName() {
      if (locatingAppName == null) {
         locatingAppName = getAttribute("locatingApplication");
      }
      return locatingAppName;
   }

   /**
    * Returns the revision of the application that's location service will be
    * used to find this service
    * 
    * @return int
    */
   public int getLocatingRevision() {
      // A revision that really is -1 is never treated as cached, so the attribute is parsed again
      // on each call.
      if (locatingRevision == -1) {
         locatingRevision = Integer.parseInt(getAttribute("locatingRevision"));
      }
      return locatingRevision;
   }

   /**
    * Returns the name of the application that this service resides in
    * 
    * @return String
    */
   public String getApplicationName() {
      if (appName == null) {
         appName = getAttribute("application");
      }
      return appName;
   }

   /**
    * Returns the revision of the application that this service resides in
    * 
    * @return int
    */
   public int getRevision() {
      if (revision == -1) {
         revision = Integer.parseInt(getAttribute("revision"));
      }
      return revision;
   }

   /**
    * Decodes the session child on first use; if there is none, a new session is created and cached
    * but not added to the tree, so it is missing from the text form.
    */
   public Session getSession() throws SessionException, NodeDecodingException {
      if (session == null) {
         SessionNode node = (SessionNode) child("session");
         if (node != null) {
            session = node.getSession();
         }
      }

      if (session == null) {
         session = com.renrevia.infra.session.Session.createSession();
      }
      return session;
   }

   /**
    * Each argument child must be an ArgumentNode, as it is when the tree came from the constructor
    * or the instantiator; the decoded array is cached and returned again on later calls.
    */
   public Object[] getArguments() throws NodeDecodingException {
      if (arguments == null) {
         List args = children("argument");
         arguments = new Object[args.size()];
         Iterator it = args.iterator();
         int count = 0;
         while (it.hasNext()) {
            ArgumentNode an = (ArgumentNode) it.next();
            arguments[count++] = an.getArgument();
         }
      }
      return arguments;
   }

   /**
    * Passed to NodeBuilder so parsed elements come back as typed nodes that getSession and
    * getArguments can cast and decode.
    */
   public static NodeProcessor instantiator = new NodeProcessor() {

      /**
       * Creates the node type matching the element name and copies the
       * children and attributes into it.
       */
      @Override
      public Object processNode(String name, java.util.Map attrs, java.util.List children) {
         Node retval = null;
         if (name.equals("serviceRequest")) {
            retval = new ServiceRequest();
         } else if (name.equals("session")) {
            retval = new SessionNode();
         } else if (name.equals("argument")) {
            retval = new ArgumentNode();
         } else if (name.equals("key")) {
            retval = new KeyNode();
         } else {
            return new Node(name, attrs, children);
         }

         // Known types are created empty and then filled, children before attributes; each child
         // must be Serializable and each attribute key and value a String, or the casts fail.
         Iterator it = children.iterator();
         while (it.hasNext()) {
            retval.addChild((Serializable) it.next());
         }

         it = attrs.entrySet().iterator();
         while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            retval.putAttribute((String) e.getKey(), (String) e.getValue());
         }
         return retval;
      }
   };

   /**
    * Builds a request with two arguments, prints it, parses its text back through the instantiator
    * and prints the method id, session and arguments of the original and the copy.
    */
   public static void main(String[] args) throws Exception {
      Session s = Session.createSession();

      ServiceRequest sr = new ServiceRequest("instanceid", "LocalTransport", "default", 0, "default", 0, new Integer(1),
            s, "myservice", new Object[] { "this is a test", new Integer(100) });
      System.out.println(s);
      System.out.println(sr);
      NodeBuilder parser = new NodeBuilder(instantiator);

      ServiceRequest sr2 = (ServiceRequest) parser.process(new StringReader(sr.toString()));
      System.out.println(sr.getMethodId());
      System.out.println(sr.getSession());
      System.out.println(sr2.getMethodId());
      System.out.println(sr2.getSession());
      Object[] o = sr.getArguments();
      System.out.println(o.length);
      System.out.println(o[0]);
      System.out.println(o[1]);
   }
}
