/*
 * Carries the result of a service call as an XML node tree: either a session child plus one
 * argument child holding the return value, or a single failure child holding a Throwable. After
 * NodeBuilder rebuilds it through the instantiator, getSession and getValue decode their child on
 * first call and cache it, while getFailure decodes on each call. Start and end times are local
 * and are not written into the tree.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.request.Response;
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

/**
 * This object is the mechanism to translate a service performed on a remote
 * application back to the Local application requestor.
 */
public class ServiceResponse extends Node implements INameConstants, ILogConstants {

   static {
      String tmp = "$Id: ServiceResponse.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
   }

   private static final long serialVersionUID = 8100L;

   /**
    * Set at construction, so for a parsed response it marks the parse time.
    */
   protected long startTime = System.currentTimeMillis();

   protected long endTime = 0;

   protected Session session = null;

   protected Object rc = null;

   protected ServiceResponse() {
      super("serviceResponse");
   }

   /**
    * Creates a new ServiceResponse with a return value
    * 
    * @param session com.renrevia.infra.session.Session
    * @param rc java.lang.Object
    */
   public ServiceResponse(Session session, Object rc) throws NodeEncodingException {
      this();
      addChild(new SessionNode(session));
      addChild(new ArgumentNode(rc));
   }

   /**
    * Creates a new ServiceResponse with a Throwable
    * 
    * @param t java.lang.Throwable
    */
   public ServiceResponse(Throwable t) throws NodeEncodingException {
      // A failure response has no session or argument child, so getSession and getValue return
      // null for it.
      this();
      addChild(new FailureNode(t));
   }

   public long getStartTime() {
      return startTime;
   }

   /**
    * Records the endTime of the response
    */
   public void setEndTime() {
      endTime = System.currentTimeMillis();
   }

   public long getEndTime() {
      return endTime;
   }

   /**
    * Returns 0 until setEndTime runs, otherwise end minus start in milliseconds, such as 1250 -
    * 1000 = 250.
    */
   public long getDuration() {
      long rc = 0;
      if (endTime > 0) {
         rc = endTime - startTime;
      }
      return rc;
   }

   public int getMethodId() {
      return Integer.parseInt(getAttribute("methodId"));
   }

   /**
    * Unlike the request, there is no fallback: null is returned when there is no session child.
    */
   public Session getSession() throws SessionException, NodeDecodingException {
      if (session == null) {
         SessionNode node = (SessionNode) child("session");
         if (node != null) {
            session = node.getSession();
         }
      }
      return session;
   }

   /**
    * Returns the return value from the invoked service
    * 
    * @return java.lang.Object
    * @exception com.renrevia.util.xml.NodeDecodingException
    */
   public Object getValue() throws NodeDecodingException {
      // A null return value is not cached, so the argument child is looked up and decoded again on
      // each call.
      if (rc == null) {
         ArgumentNode node = (ArgumentNode) child("argument");
         if (node != null) {
            rc = node.getArgument();
         }
      }
      return rc;
   }

   /**
    * Returns the runtime exception from the invoked service
    * 
    * @return java.lang.Throwable
    * @exception com.renrevia.util.xml.NodeDecodingException
    */
   public Throwable getFailure() throws NodeDecodingException {
      // Not cached; each call decodes the failure child again and returns null when there is none.
      Throwable rc = null;
      FailureNode node = (FailureNode) child("failure");
      if (node != null) {
         rc = node.getFailure();
      }
      return rc;
   }

   /**
    * Maps response and failure elements in addition to session and argument; key elements are not
    * mapped and become plain nodes.
    */
   public static NodeProcessor instantiator = new NodeProcessor() {

      /**
       * Creates the node type matching the element name and copies the
       * children and attributes into it.
       */
      @Override
      public Object processNode(String name, java.util.Map attrs, java.util.List children) {
         Node retval = null;
         if (name.equals("serviceResponse")) {
            retval = new ServiceResponse();
         } else if (name.equals("response")) {
            retval = new Response();
         } else if (name.equals("session")) {
            retval = new SessionNode();
         } else if (name.equals("argument")) {
            retval = new ArgumentNode();
         } else if (name.equals("failure")) {
            retval = new FailureNode();
         } else {
            return new Node(name, attrs, children);
         }

         // Children are added before attributes; the casts require Serializable children and
         // String attribute keys and values.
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
    * Round-trips a value response and a failure response through their text form and prints what
    * the parsed copies decode to.
    */
   public static void main(String[] args) throws Exception {
      Session s = Session.createSession();

      ServiceResponse sr = new ServiceResponse(s, "Simple return value");
      System.out.println(s);
      System.out.println(sr);

      NodeBuilder parser = new NodeBuilder(instantiator);

      ServiceResponse sr2 = (ServiceResponse) parser.process(new StringReader(sr.toString()));
      System.out.println(sr.getSession());
      System.out.println(sr.getValue());
      System.out.println(sr2.getSession());
      System.out.println(sr2.getValue());

      ServiceResponse sr3 = new ServiceResponse(new RuntimeException("adafsd"));
      System.out.println(sr3);
      ServiceResponse sr4 = (ServiceResponse) parser.process(new StringReader(sr3.toString()));
      sr4.getFailure().printStackTrace();
      System.out.println(sr4.getSession());
      System.out.println(sr4.getValue());
   }
}
