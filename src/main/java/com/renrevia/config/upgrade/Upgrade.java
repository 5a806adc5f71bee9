/*
 * Upgrades a configuration store from one version to another. The constructor reads index.xml in
 * the configuration directory to find the configuration file and the synch point id. upgrade()
 * loads an instruction document that is packaged as a class resource named after the two versions,
 * and parses the configuration file. It then runs an IUpgrade class chosen by the instruction's
 * version attribute, validates the result and saves it through the running instance's
 * configuration, logging to a UTF-8 file. expandKey and findNode resolve dotted keys with
 * bracketed ids, such as a.b[x].c, against a Node tree; expandKey also widens empty brackets to
 * every matching entry.
 */
package com.renrevia.config.upgrade;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.sources.RootNode;
import com.renrevia.config.sources.StringSource;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class Upgrade
{
    /**
     * The file of the last entry element in index.xml, resolved against the configuration
     * directory; it is null if that entry has no file element.
     */
    protected File configFile;

    /**
     * Defaults to -1 when index.xml has no synchPoint elements. When there are several, the last
     * one wins.
     */
    protected int synchPoint; // [synch point id]

    
    public static void main(String args[])
        throws Exception
    {
        // With fewer than three arguments, the usage text is printed and the process exits with
        // status 0. Otherwise the exit status is 0 only if upgrade returned true, and the log file
        // defaults to config-upgrade.log.
        if (args == null || args.length < 3)
        {
            usage(null);
            System.exit(0);
        }

        boolean status;

        if ( args.length >= 4 )
            status = upgrade(args[0], args[1], args[2], args[3]);
        else
            status = upgrade(args[0], args[1], args[2], "config-upgrade.log");

        System.exit((status) ? 0 : 1);
    }


    public static void usage(String msg)
    {
        if (msg != null && msg.length() > 0)
            System.err.println(msg);

        System.out.println("java " + Upgrade.class.getName() +
            " config-directory from-version to-version [log-file]");
    }


    /**
     * Returns true only when the upgrader produced a tree that validated and was saved. A null
     * result returns false with nothing logged. Only ConfigException, including UpgradeException,
     * is caught and logged; other exceptions propagate after the log writer closes in finally.
     */
    public static boolean upgrade(String configDir, String fromVersion, String toVersion, String logFile)
        throws Exception
    {
        boolean rc = false;
        Upgrade u = null;
        PrintWriter pw = null;
        // Built before the try block, so a failure while reading index.xml propagates before any
        // log file is created.
        u = new Upgrade(configDir);

        Node dst = null;

        try
        {

            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8")); // [log to file]

            NodeBuilder parser = new NodeBuilder();

            // For fromVersion "A" and toVersion "B" the resource is upgrade-A-to-B.xml, looked up
            // in this class's package.
            BufferedReader br = new BufferedReader(new InputStreamReader(Upgrade.class.getResourceAsStream("upgrade-" +
            fromVersion + "-to-" + toVersion + ".xml"), "UTF-8"));

            Node instruction = (Node)parser.process(br);

            br.close();

            br = new BufferedReader(new InputStreamReader(new FileInputStream(u.getConfigFile()), "UTF-8"));
            Node src = (Node)parser.process(br);

            br.close();

            String version = instruction.getAttribute("version");

            // The version, from and to attributes must each be present and not blank after
            // trimming.
            if (version == null || (version = version.trim()).length() == 0)
                throw new UpgradeException("No version detected in upgrade instructions!");

            String from = instruction.getAttribute("from");
            if (from == null || (from = from.trim()).length() == 0)
                throw new UpgradeException("No from version detected in upgrade instructions!");

            String to = instruction.getAttribute("to");
            if (to == null || (to = to.trim()).length() == 0)
                throw new UpgradeException("No to version detected in upgrade instructions!");

            // A version of "x.y" selects the class com.renrevia.config.upgrade.Upgrade_x_y. It
            // must have an accessible no-argument constructor and implement IUpgrade, or the cast
            // fails.
            String uClass = Upgrade.class.getName() + "_" + version.replace('.', '_');

            Class upgradeClass = Class.forName(uClass);

            IUpgrade upgrader = (IUpgrade)upgradeClass.newInstance();

            upgrader.setLogPrintWriter(pw);

            dst = upgrader.upgrade(src, instruction);

            if (dst != null)
            {
                // The result is written out as XML text and read back through StringSource, so it
                // is validated against the schema before being saved at the synch point read from
                // index.xml.
                Source s = new StringSource(dst.toString(), new RootNode());
                s.validate();
                Instance.getInstance().config().save(s, u.getSynchPoint());
                Execution.context().log().rundown();
                rc = true;
            }
        }
        catch (com.renrevia.config.ConfigException ex)
        {
            // Writes a banner, the stack trace and, if the upgrader already produced a tree, its
            // XML, so a failed validation or save can be inspected in the log.
            pw.println("################################################################################");
            pw.println("########## UNABLE TO UPGRADE CONFIGURATION                            ##########");
            pw.println("################################################################################");
            pw.println("########## CAUSE:                                                      #########");
            pw.println("################################################################################");
            ex.printStackTrace(pw);
            pw.println("################################################################################");

            if ( dst != null )
            {
                pw.println("########## XML:                                                        #########");
                pw.println("################################################################################");
                pw.println(dst.toString());
                pw.println("################################################################################");
            }
            rc = false;
        }
        finally
        {
            if ( pw != null )
                pw.close();
        }

        return rc;
    }

    static List expandKey(Node root, String key)
      throws UpgradeException
    {
      return expandKey(root, key, true);
    }

    /**
     * Splits the key on '.', '[' and ']', keeping the delimiters. Each name is added to path; each
     * bracket pair adds a null marker to path and its content, or null if empty, to args. For
     * example, "a.b[x].c" gives path [a, b, null, c] and args [x]. The tree walk then returns a
     * list of concrete keys. A key that is fully given and found yields a single-element list that
     * rebuilds it, such as "a.b[x].c".
     */
    static List expandKey(Node root, String key, boolean throwException)
        throws UpgradeException
    {
        List rc = new ArrayList();
        // For example, key "" with a non-null root returns [""].
        if ( (key != null && key.length() == 0) && root != null )
        {
          // special scenario to support value at root
          rc.add(key);
          return rc;
        }

        List path = new ArrayList();
        List args = new ArrayList();

        StringTokenizer st = new StringTokenizer(key, ".[]", true /* delimeters are tokens */ );

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            if ( token.equals(".") ) continue;
            if ( token.equals("[") )
            {
                path.add(null);
                StringBuffer sb = new StringBuffer();

                // Tokens up to the closing bracket are joined, so "a[x.y]" keeps "x.y" as one id.
                // An unclosed '[' makes nextToken throw NoSuchElementException.
                while ((token = st.nextToken()).equals("]") == false)
                    sb.append(token);

                if ( sb.length() != 0 )
                    args.add(sb.toString());
                else
                    args.add(null);

                continue;
            }
            else
            {
                path.add(token);
            }
        }

        ListIterator itP  = path.listIterator();
        ListIterator itA  = args.listIterator();
        String       used = "";
        Node         node = root;

        int    idxA = 0;
        int    idxP = 0;

        while ( node != null && itP.hasNext() )
        {
            String p = (String)itP.next();
            idxP++;
            if ( p == null ) continue;
            String a = null;
            if ( used.length() > 0 ) used = used + ".";
            // Looks ahead one element: if it is a bracket marker, the next arg belongs to this
            // name. previous() steps back so that the marker is then skipped as a null.
            if ( itP.hasNext() )
            {
              String tmp = (String)itP.next();
              if ( tmp == null )
              {
                a = (String)itA.next();
                idxA++;
                // Empty brackets hand over to the expanding overload. For "a.b[].c" at b, it
                // receives prefix "a.", name "b", path [c] and args []; idxP + 1 skips the marker.
                if ( a == null || a.length() == 0 )
                  return expandKey(node, used, p, rc, path.subList(idxP + 1, path.size()), args.subList(idxA, args.size()));
              }
              itP.previous();
            }
            used = used + p;
            if ( a == null )
            {
                List c = node.getChildren();
                int i = 0;
                for (; i < c.size(); i++)
                {
                    Node n = (Node)c.get(i);
                    if (p.equals(n.getName()))
                    {
                        node = n;
                        break;
                    }
                }
                // A missing name either throws or, in lenient mode, ends the walk with a null node
                // so that an empty list is returned.
                if (i == c.size())
                  if ( throwException )
                    throw new UpgradeException("Unable to find key", new Object[] {key, used});
                  else
                  {
                    node = null;
                    break;
                  }
            }
            else
            {
                used = used + "[" + a + "]";
                try
                {
                    // numeric ids select by index, others by name
                    Integer.parseInt(a);
                    // parseInt is only a test. The id is then compared to the index attribute as
                    // text, so "007" does not match index="7".
                    List c = node.getChildren();
                    int i = 0;
                    for (; i < c.size(); i++)
                    {
                        Node n = (Node)c.get(i);

                        if (p.equals(n.getName()))
                        {
                            String idx = n.getAttribute("index");
                            if ( idx != null && idx.equals(a) )
                            {
                              node = n;
                              break;
                            }
                        }
                    }
                    if (i == c.size())
                        if ( throwException )
                          throw new UpgradeException("Unable to find key", new Object[] {key, used});
                        else
                        {
                          node = null;
                          break;
                        }
                }
                catch ( NumberFormatException ex )
                {
                  List c = node.getChildren();
                  int i = 0;
                  for (; i < c.size(); i++)
                  {
                    Node n = (Node)c.get(i);

                    if (p.equals(n.getName()))
                    {
                        String nameA = n.getAttribute("name");
                        if ( nameA != null && nameA.equals(a) )
                        {
                          node = n;
                          break;
                        }
                    }
                  }
                  if (i == c.size())
                      if ( throwException )
                        throw new UpgradeException("Unable to find key", new Object[] {key, used});
                      else
                      {
                        node = null;
                        break;
                      }
                }
            }
        }
        // A null node, including a null root, throws in strict mode and gives an empty list in
        // lenient mode.
        if (node == null)
        {
            if ( throwException )
              throw new UpgradeException("Unable to find key", new Object[] {key});
        }
        else
        {
            if ( used.length() > 0 )
              rc.add(used);
        }

        return rc;
    }

    /**
     * Gathers every child with the given name and keys it as prefix + name + "[id]", where id is
     * the name attribute or, failing that, the index attribute; with neither, the text "null" goes
     * in the brackets. Because a HashMap is used, duplicate ids collapse and output order does not
     * follow document order.
     */
    private static List expandKey(Node node, String prefix, String name, List rc, List path, List args)
      throws UpgradeException
    {
      HashMap nodesByKey    = new HashMap();
      List    l      = node.getChildren();
      for ( int i = 0; i < l.size(); i++ )
      {
        Node   n      = (Node)l.get(i);
        String nn     = n.getName();
        if ( nn.equals(name) )
        {
          String aggId = n.getAttribute("name");
          if ( aggId == null || aggId.length() == 0 )
            aggId = n.getAttribute("index");
          String key = prefix + name + "[" + aggId + "]";
          nodesByKey.put(key, n);
        }
      }

      Iterator it = nodesByKey.entrySet().iterator();

      while ( it.hasNext() )
      {
        Map.Entry e = (Map.Entry)it.next();

        String nn = (String)e.getKey();
        Node   n  = (Node)e.getValue();

        // Rebuilds the rest of the key from path and args. Markers become brackets that hold the
        // next arg, and another empty pair stays "[]", so the recursive call expands it in turn.
        StringBuffer sb = new StringBuffer();
        Iterator argsIterator = args.iterator();
        Iterator pathIterator = path.iterator();

        while ( pathIterator.hasNext() )
        {
          Object o = pathIterator.next();

          if ( o == null )
          {
            sb.append("[");
            if ( argsIterator.hasNext() )
            {
              String a = (String)argsIterator.next();
              if ( a != null && a.length() > 0 )
              {
                sb.append(a);
              }
            }

            sb.append("]");
          }
          else
          {
            if ( sb.length() != 0 )
              sb.append(".");
            sb.append(o);
          }
        }

        // Resolved leniently under each candidate. With nothing left of the key, sb is "" and the
        // call returns [""], so "a.b[]" yields "a.b[x]" for each child b[x].
        List keys = expandKey(n, sb.toString(), false);

        if ( keys != null && keys.size() > 0 )
        {
          Iterator itKeys = keys.iterator();
          while ( itKeys.hasNext() )
          {
            String x = nn;
            String k = (String)itKeys.next();
            // Joins the candidate key and each resolved remainder with a dot. For example,
            // "a.b[x]" and "c" give "a.b[x].c". Candidates whose remainder cannot be found are
            // removed.
            if ( x.length() > 0 && k.length() > 0 )
              x = x + ".";
            x = x + k;
            rc.add(x);
          }
        }
        else
            it.remove();

      }
      return rc;
    }

    /**
     * Narrows the key with Key.subKey, then walks the tree as expandKey does, but with no bracket
     * expansion and always in strict mode. An empty sub-key returns root. Any failure, including
     * one thrown by Key, is written to pw along with the key and subKey, then rethrown as "bad
     * key".
     */
    static Node findNode(PrintWriter pw, Node root, String key, int subKey)
        throws UpgradeException
    {
        Node rc = root;

        // For a key ending in "]", a negative subKey is lowered by one more, for example from -1
        // to -2.
        if ( key.endsWith("]") && subKey < 0 ) subKey--;
        try
        {

        Key  k  = new Key(key).subKey(subKey);

        if ( k.toString().length() == 0 ) return root;
        
        String        used = "";
        ListIterator itP  = k.pathIterator();
        ListIterator itA  = k.argsIterator();

        while ( rc != null && itP.hasNext() )
        {
            String p = (String)itP.next();
            if ( p == null ) continue;
            String a = null;
            if ( itP.hasNext() )
            {
              String tmp = (String)itP.next();
              if ( tmp == null )
              {
                a = (String)itA.next();
              }
              itP.previous();
            }
            if ( used.length() > 0 ) used = used + ".";
            used = used + p;
            if ( a == null )
            {
                List c = rc.getChildren();
                int i = 0;
                for (; i < c.size(); i++)
                {
                    Node n = (Node)c.get(i);
                    if (p.equals(n.getName()))
                    {
                        rc = n;
                        break;
                    }
                }
                if (i == c.size())
                    throw new UpgradeException("Unable to find key", new Object[] {key, used});
            }
            else
            {
                used = used + "[" + a + "]";
                try
                {
                    // numeric ids select by index, others by name
                    Integer.parseInt(a);
                    List c = rc.getChildren();
                    int i = 0;
                    for (; i < c.size(); i++)
                    {
                        Node n = (Node)c.get(i);

                        if (p.equals(n.getName()))
                        {
                            String idxA = n.getAttribute("index");
                            if ( idxA != null && idxA.equals(a) )
                            {
                              rc = n;
                              break;
                            }
                        }
                    }
                    if (i == c.size())
                        throw new UpgradeException("Unable to find key", new Object[] {key, used});
                }
                catch ( NumberFormatException ex )
                {
                  List c = rc.getChildren();
                  int i = 0;
                  for (; i < c.size(); i++)
                  {
                    Node n = (Node)c.get(i);

                    if (p.equals(n.getName()))
                    {
                        String nameA = n.getAttribute("name");
                        if ( nameA != null && nameA.equals(a) )
                        {
                          rc = n;
                          break;
                        }
                    }
                  }
                  if (i == c.size())
                      throw new UpgradeException("Unable to find key", new Object[] {key, used});
                }
            }
        }
        if ( rc == null )
        {
            throw new UpgradeException("Unable to find key", new Object[] {key});
        }


        }
        catch ( Throwable t )
        {
          pw.println("key = " + key + " subKey = " + subKey);
          throw new UpgradeException("bad key",t);
        }
        return rc;
    }


    /**
     * Reads configDir/index.xml as UTF-8. Each entry element sets fName from its name and
     * configFile from its file, so the last entry wins. Each synchPoint element sets sName and the
     * integer synchPoint from its id.
     */
    protected Upgrade(String configDir)
        throws UpgradeException
    {
        try
        {

            Reader fr = new BufferedReader(new InputStreamReader(new FileInputStream(configDir + File.separator + "index.xml"), "UTF-8"));
            NodeBuilder nb = new NodeBuilder();

            Node node = (Node)nb.process(fr);
            List list;

            String  fName = null;
            list = node.children("entry");
            for ( Iterator it = list.iterator(); it.hasNext(); )
            {
                Node entry = (Node)it.next();

                fName = entry.child("name").getText();

                Node   fNode = entry.child("file");

                // A relative file name is resolved against configDir, not against the working
                // directory.
                configFile = (fNode != null) ? new File((new File(configDir)), fNode.getText()) : null;

            }
            synchPoint = -1;
            String sName = null;
            list = node.children("synchPoint");

            for ( Iterator it = list.iterator(); it.hasNext(); )
            {
                Node   spn = (Node)it.next();

                String sp  = spn.child("id").getText();

                sName = spn.child("name").getText();
                // A non-numeric id throws NumberFormatException, which is wrapped below as
                // CONFIG_INDEX_READ_EXCEPTION.
                synchPoint = Integer.parseInt(sp);
            }

            if ( configFile == null )
                throw new UpgradeException("EMPTY_CONFIG_STORE");

            // The mismatch check runs only when both the last entry and the last synch point have
            // names.
            if ( fName != null && sName != null &&
                !fName.equals(sName) )
                throw new UpgradeException("SYNCH_POINT_ID_MISSMATCH", new Object[] { fName, sName });

            fr.close();
        }
        catch (NumberFormatException ioe)
        {
            throw new UpgradeException("CONFIG_INDEX_READ_EXCEPTION", ioe);
        }
        catch (IOException ioe)
        {
            throw new UpgradeException("CONFIG_INDEX_READ_EXCEPTION", ioe);
        }
        catch (NodeBuilderException nbe)
        {
            throw new UpgradeException("CONFIG_INDEX_READ_EXCEPTION", nbe);
        }
    }


    protected File getConfigFile()
    {
        return configFile;
    }


    // [return synch point id]
    protected int getSynchPoint()
    {
        return synchPoint;
    }
}
