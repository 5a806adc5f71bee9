package com.renrevia.request;

import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.io.StringReader;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 *
 * UserNode Class
 *
 * @see com.renrevia.request.INameConstants
 */
public class UserNode extends Node implements INameConstants
{
  static private final String cvsid = "$Id: UserNode.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";
  private static final long serialVersionUID = 8100L;

  /**
   * The names "user", "name" and "principal" map to their node classes, so getPrincipal() can cast
   * children. Anything else becomes a plain Node.
   */
  public static NodeProcessor instantiator = new NodeProcessor ( ) {

      public Object processNode(String name, Map attrs, List children)
          throws Exception
      {
          Node retval;

          if ( name.equals("user") )
              retval = new UserNode();
          else if ( name.equals("name") )
              retval = new NamePrincipalNode();
          else if ( name.equals("principal") )
              retval = new PrincipalNode();
          else
              return new Node(name, attrs, children);

          for ( Iterator it = children.iterator(); it.hasNext(); )
              retval.addChild((Serializable) it.next());

          for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
              Map.Entry e = (Map.Entry) it.next();
              retval.putAttribute((String) e.getKey(), (String) e.getValue());
          }

          return retval;
      }
  };

    /**
     * This caches the principal node. It is set by the constructors or on the first getPrincipal()
     * call.
     */
    protected PrincipalNode pn;

    /**
     * This constructor initializes the name of this node as "user".
     */
    public UserNode()
    {
        super("user");
    }

    /**
     * This constructor instantiates UserNode with a user name,
     * stored as a name principal.
     *
     * @param    name     a  String
     *
     */
    public UserNode(String name)
        throws NodeEncodingException
    {
        this();
        // A null or empty name leaves the node without a principal child, and getPrincipal() then
        // returns null.
        if ( name != null && name.length() > 0 ) {
            try {
                pn = new NamePrincipalNode(name);
            }
            catch (RenreviaSecurityException ex) {
                // The security failure is reported as an encoding failure of this class.
                throw new NodeEncodingException(getClass().getName(),ex);
            }
            set(pn);
        }
    }

    /**
     * This constructor instantiates UserNode with an input principal
     * value.
     *
     * @param    principal      a  Principal
     *
     */
    public UserNode(Principal principal)
        throws NodeEncodingException
    {
        this();
        if ( principal != null ) {
            pn = PrincipalNode.build(principal);
            set(pn);
        }
    }

    /**
     * This method sets a new child node for this node and
     * removes the old one.
     *
     * @param    node       a  Node.
     *
     */
    private void set(Node node)
    {
        // try to replace node in the list of children
        for ( ListIterator it = getChildren().listIterator();
            it.hasNext();
        ) {
            // At most the first matching child is removed, and the new node is always appended at
            // the end.
            Node n = (Node) it.next();
            if ( getName().equals(n.getName()) ) {
                it.remove();
                break;
            }
        }
        addChild(node);
    }

    /**
     * This method retrieves the principal associated with a given
     * user.
     *
     * @return   a Principal.
     *
     * @exception  NodeDecodingException
     */
    public Principal getPrincipal()
        throws NodeDecodingException
    {
        Principal rc = null;
        try {
            // A "principal" child takes precedence over a "name" child. The result is cached in
            // pn, so later changes to the children are not seen.
            if ( pn == null ) {
                pn = (PrincipalNode) child("principal");
                if ( pn != null )
                    rc = pn.getPrincipal();
                else {
                    pn = (PrincipalNode) child("name");
                    if ( pn != null )
                        rc = pn.getPrincipal();
                }
            }
            else
                rc = pn.getPrincipal();
            return rc;
        }
        catch (RenreviaSecurityException ex) {
            // The security failure is reported as a decoding failure of this class.
            throw new NodeDecodingException(getClass().getName(),ex);
        }
    }

    /**
     * This method provides main function to the UserNode class.
     *
     * @param    args[]     an array of String type
     *
     */
    public static void main(String args[]) throws Exception
    {
        NodeBuilder parser = new NodeBuilder(instantiator);

        // The checks below parse, serialize and reparse each node, then compare the principals
        // from the two passes.
        String in = "<user><name>abc def</name></user>";

        // create a UserNode from a name string
        UserNode un = new UserNode("12345");
        String in2 = un.toString();
        System.out.print ("u = " + un.toString());

        UserNode u = (UserNode) parser.process(new StringReader(in));

        String out = u.toString();
        System.out.println ("in  = " + in);
        System.out.print ("out = " + out);
        Principal p = u.getPrincipal();
        System.out.println ("p = " + p + "\n");

        UserNode u1 = (UserNode) parser.process(new StringReader(in2));
        String out1 = u1.toString();
        Principal p1 = u1.getPrincipal();
        System.out.print ("u = " + out1);
        System.out.println ("p = " + p1 + "\n");

        UserNode u2 = (UserNode) parser.process(new StringReader(out));
        Principal p2 = u2.getPrincipal();
        System.out.print ("u = " + u2.toString());
        System.out.println ("p = " + p2 + "\n");
        // out is u serialized, so p and p2 come from the same name "abc def".
        System.out.println ("check for equality " + p.equals(p2));

        UserNode u3 = (UserNode) parser.process(new StringReader(out1));
        Principal p3 = u3.getPrincipal();
        System.out.print ("u = " + u3.toString());
        System.out.println ("p = " + p3 + "\n");
        System.out.println ("check for equality " + p1.equals(p3));
        // p comes from "abc def" and p3 from "12345", so these principals differ.
        System.out.println ("check for inequality " + p.equals(p3));
    }
}
