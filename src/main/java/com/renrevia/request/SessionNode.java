package com.renrevia.request;

import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * SessionNode class  stores session information in Node-tree.
 * As it, it provides an interface for getting and setting the
 * session information.
 *
 * @see com.renrevia.request.INameConstants
 */

public class SessionNode extends BinaryNode implements INameConstants
{
  static private final String cvsid = "$Id: SessionNode.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";

  private static final long serialVersionUID = 8100L;

  /**
   * Elements named "session" become SessionNode, so a parsed tree supports getSession(); any other
   * element becomes a plain Node. Children are attached first, then every attribute is copied as a
   * string.
   */
  public static NodeProcessor instantiator = new NodeProcessor ( ) {
      public Object processNode(String name, Map attrs, List children)
          throws Exception
      {
          if ( name.equals("session") ) {
              Node retval = new SessionNode();
              for ( Iterator it = children.iterator(); it.hasNext(); ) {
                  retval.addChild((Serializable) it.next());
              }
              for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
                  Map.Entry e = (Map.Entry) it.next();
                  retval.putAttribute((String) e.getKey(), (String) e.getValue());
              }
              return retval;
          }
          return new Node(name, attrs, children);
      }
  };

  public SessionNode()
  {
      super("session");
  }

  /**
   * This constructor instantiates SessionNode with an input session object.
   *
   * @param    session      a  Session
   *
   */

  public SessionNode(Session session) throws NodeEncodingException
  {
    super("session", session);
    setIdAttribute(session);
  }

  /**
   * This method returns the session stored in this node. If none is stored,
   * a session is built from the "id" attribute (or a new one is created)
   * and stored as the actual object of this node.
   *
   * @return     session information.
   *
   * @exception  SessionException
   */

  public Session getSession() throws NodeDecodingException, SessionException
  {
    // This overridden get() also rewrites the id and extId attributes from the stored session.
    Session rc = (Session) get();
    if (rc == null) {
        String sessionNodeId = getAttribute("id");
        // A missing, empty or whitespace-only id yields a brand new session instead of one built
        // from the id.
        if (sessionNodeId == null || sessionNodeId.trim().equals("")) {
            rc = Session.createSession();
        }
        else {
            rc = new Session(sessionNodeId, true);
        }
        set(rc);
    }
    return rc;
  }

  protected Object get() throws NodeDecodingException
  {
    // Only a Session value refreshes the attributes; any other value is returned untouched.
    Object rc = super.get();
    if (rc != null && rc instanceof Session) {
      Session s = (Session)rc;
      setIdAttribute(s);
    }
    return rc;
  }

  public String getSessionId()
  {
      String rc = null;
      Object o = null;
      try {
          // super.get() is used so that reading the id never rewrites attributes. A decoding
          // failure yields a null id.
          o = super.get();
      }
      catch (NodeDecodingException ex) {
        // ignore
      }
      if (o != null && o instanceof Session) {
        Session s = (Session) o;
        rc = s.getSessionId();
      }
      return rc;
  }

/**
 * This method sets the id and extId attributes.
 */
  protected void setIdAttribute(Session s)
  {
    if (s != null) {
        // extId is written only when the session has one; an extId attribute already on the node
        // is otherwise left as it was.
        putAttribute("id", s.getSessionId().toString());
        String tmp = s.getExternalId();
        if (tmp != null) {
          putAttribute("extId", tmp);
        }
    }
  }

/**
 * This method provides main function to the SessionNode class.
 *
 * @param    args[]      an array of String type
 *
 */

  public static void main(String args[]) throws Exception
  {
    if (args.length == 0) {
        Session s = new Session("1123");
        QuestionHistory qh = new QuestionHistory();
        qh.addEntry(new QuestionEntry(100, "my question"));
        s.setValue("qh", qh);
        SessionNode sn = new SessionNode(s);
        System.out.println ( sn.getSession() );
        System.out.println("sn.toString( ) = [" + sn.toString( ) + "]");
        SessionNode sn2 = new SessionNode();
        // sn2 is given only sn's text, so the session it prints is what survives the text round
        // trip.
        sn2.setText(sn.getText());
        System.out.println ( sn2.getSession() );
    }
    else {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        NodeBuilder nb = new NodeBuilder(instantiator);
        // The cast holds only when the file's root element is "session".
        SessionNode sn = (SessionNode) nb.process(br);
        Session s = (Session) sn.get();
        s.dump();
    }
  }

}
