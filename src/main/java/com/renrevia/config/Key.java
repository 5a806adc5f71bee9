package com.renrevia.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
  * A class representing an XML-syntax configuration key, used by the Configuration Service.
  *
  * XML key sequences are a simple way of describing data in a port of the universal database of configuration
  * information used by the configuration service. The key includes the name of each element in a control sequence
  * starting from the configuration root.
*/

public class Key
  implements Serializable {

    private static final long serialVersionUID =8100;


    //
    // -- private member variables describing the key sequence
    //

    private List path = new ArrayList();
    private List args = new ArrayList();



    //
    // -- constructors
    //


  /**
    * Create a key elt relative to the root.
    *
    * @param key An XPath expression.
    * @todo Handle escaped square bracket and period characters (e.g. \] or \.)
  */
    public Key(String key) {

        // Delimiters are returned as tokens so that brackets can be matched. "a[x].b" gives path
        // [a, null, b] and args [x].
        StringTokenizer st = new StringTokenizer(key, ".[]", true);
        StringBuffer sb;
        String s;

        while (st.hasMoreTokens()) {

            s = st.nextToken();
            if (s.equals(".")) {
                continue;
            } else if (s.equals("[")) {
                // A null in the path marks a selector slot; its argument, if any, is stored
                // separately in args.
                path.add(null);

                sb = new StringBuffer();
                while (true) {
                    // An unclosed "[" runs out of tokens and throws NoSuchElementException.
                    s = st.nextToken();
                    if (s.equals("]")) {
                        break;
                    } else {
                        sb.append(s);
                    }
                }
                // An empty "[]" adds a slot without an argument, so the path may have more nulls
                // than args; later constructors can supply the missing selectors.
                if (sb.length() != 0) {
                    // There is an argument.

                    args.add(sb.toString());
                }
            } else {
                path.add(s);
            }
        }
    }



    //
    // -- constructor to create a key elt as a child of the current one
    //

  /**
    * Constructor used to create a key elt as a child of the current one.
  */
    public Key(Key parent, Key subkey) {

        // Parent components and arguments come first, so the child key is the concatenation of the
        // two.
        path.addAll(parent.path);
        path.addAll(subkey.path);
        args.addAll(parent.args);
        args.addAll(subkey.args);

    }



    //
    // -- constructor to create a key elt from a key & string selector
    //

  /**
    * Create a Key elt from a key & string selector.
    *
    * @param template An XPath template with query terms.
    * @param selector A String describing the additional XPath qualifier.
  */
    public Key(String template, String selector) {

        this(new Key(template), selector);

    }



    //
    // -- constructor to create a key elt from a key & string selector
    //

    public Key(Key template, String selector) {

        // The path list is shared with the template rather than copied, while args is a new list.
        path = template.path;
        args.addAll(template.args);
        args.add(selector);

    }



    //
    // -- constructor to create a key elt from a key & object selector
    //

    public Key(Key template, Object[] selectors) {

        // Path is shared here as well. Selectors are appended after the template's own args and
        // fill empty slots in order.
        path = template.path;
        args.addAll(template.args);

        for (int i = 0; i < selectors.length; i++) {
            args.add(selectors[i]);
        }

    }



    //
    // -- get iterators to the key path & arguments
    //

  /**
    * Return an XPath iterator
  */
    public ListIterator pathIterator() {
        return path.listIterator();
    }



  /**
    * Method to iterate over the elements in an XPath expression
  */
    public ListIterator argsIterator() {
        return args.listIterator();
    }



    //
    // -- print the Key in String format
    //

  /**
    * Describe the XPath expression as an XML element name
  */
    public String toString() {
        StringBuffer        sb = new StringBuffer();
        Iterator argsIterator = args.iterator();
        Iterator it           = path.iterator();
        Object              o;

        while (it.hasNext()) {
            o = it.next();
            // Each null slot consumes the next argument in order. A slot with no argument left
            // prints as "[]".
            if (o == null) {
                sb.append("[");

                if (argsIterator.hasNext()) {
                    sb.append(argsIterator.next());
                }

                sb.append("]");
            } else {
                // Brackets attach directly to the previous name, with no dot: "a[x].b".
                if (sb.length() != 0) {
                    sb.append(".");
                }
                sb.append(o);
            }
        }

        return sb.toString();
    }



    //
    // -- traverse down the metadata hierarchy and get the correct entry
    //    if a key component is not found, a ConfigKeyException is thrown
    //

    public Entry metadata(Entry root)
        throws ConfigException {
        Iterator it = path.iterator();

        // Walks the metadata tree: a name selects a child of the type, and a null slot moves into
        // the item entry of a MAP or LIST.
        while (it.hasNext() && (root != null)) {
            Object component = it.next();
            Type   t         = root.type();

            if (component != null) {
                // This assumes a non-null type; an entry created without a type would throw
                // NullPointerException here.
                root = t.child((String) component);
            } else {
                root = root.item();
            }
        }

        // Any failed step leaves root null, and the whole key is reported as the problem.
        if (root == null) {
            throw new ConfigKeyException(this);
        } else {
            return root;
        }
    }

    /**
     * Adopts both lists without copying; used only for keys built fresh by subKey.
     */
    private Key(List path, List args) {
        this.path = path;
        this.args = args;
    }


//______________________________________________________________
//
//  subKey
//
// return a subKey of this Key, with
//   path equal to this.path[0...me)
//   args equal to the args in this.args that
//     fall within the equal range
//______________________________________________________________

  /**
    * Return the XPath described by the current object up to some multiple of its current depth.
    * @param me &#62;0 Limit the returned expression to me elements, &#60;=0 means omit the last -me elements.
  */
    public Key subKey( int me )
    {
        // We need to compute the length of key we want to share.
        // If me is greater than 0, it is the length of the key to share;
        // otherwise it is subtracted from the full length, so 0 shares the whole key.
        //

        int limit = me <= 0 ?  this.path.size() + me  : me;

        ArrayList packedArgs = new ArrayList();
        ArrayList packedPath = new ArrayList();

        // Pack the vector...
        //
        Iterator itPath = this.path.iterator();
        Iterator itArgs = this.args.iterator();
        while ( itPath.hasNext() && limit>0 )
        {
            Object component = itPath.next();
            if ( component == null )
            {
                // Arguments are taken in step with the null slots, so a kept slot brings along its
                // argument. This assumes every slot has one, or itArgs.next throws.
                packedArgs.add( itArgs.next() );
            } // if
            packedPath.add( component );
            limit--;
        } // while
        return new Key(packedPath, packedArgs);
    }

    private static void testSubKey()
    {
        Key k = new Key("instance[default].applications[0].application");

        System.out.println("k = <"+k+">");

        Key s0 = k.subKey( 0 );
        System.out.println("s0 = <"+s0+">");

        Key s1 = k.subKey( -1 );
        System.out.println("s1 = <"+s1+">");

        Key s2 = k.subKey( -2 );
        System.out.println("s2 = <"+s2+">");

        Key s3 = k.subKey( -3 );
        System.out.println("s3 = <"+s3+">");

        Key s4 = k.subKey( -4 );
        System.out.println("s4 = <"+s4+">");

    }

//______________________________________________________________
//
//  topLevel
//
// return a true if my instance represents a top-level
// configuration path.
//______________________________________________________________

  /**
    * @exclude
  */
    public boolean isTopLevel()
    {
        // True only for a single path component, such as "ui" but not "ui.baseURL" or "ui[x]".
        return path.size() == 1;
    }

    private static void testIsTopLevel( String[] args )
    {
        for( int i=0; i<args.length; i++ )
        {
            Key k = new Key(args[i]);
            System.out.println(args[i] + ".topLevel( )=" + k.isTopLevel());
        }
    }

} // class Key
