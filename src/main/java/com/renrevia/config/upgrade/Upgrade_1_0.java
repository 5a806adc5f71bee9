/*
 * Applies a tree of upgrade instructions to a configuration node tree in place, and writes
 * progress to a log writer as it goes. `upgrade` walks the instruction's children in order and
 * dispatches each operation to its private handler; a nested `step` is handled by calling
 * `upgrade` again on that step. Most handlers turn each `key` child into target nodes through
 * `getKeys` and `Upgrade.expandKey`, then find those nodes with `Upgrade.findNode`. Offset 0 gives
 * the node itself and -1 gives the node whose children hold it. `setLogPrintWriter` must be called
 * before `upgrade`, because every path writes to `pw` without a null check.
 */
package com.renrevia.config.upgrade;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * @see IUpgrade
 */
public class Upgrade_1_0 implements IUpgrade {

    /**
     * Created lazily by the first `transform` call and then kept for all later ones. The
     * `synchronized (this)` block guards its creation.
     */
    private TransformerFactory tf = null;

    /**
     * Receives every log line from the handlers; it stays null until `setLogPrintWriter` is
     * called.
     */
    private PrintWriter pw = null;

    public void setLogPrintWriter(PrintWriter pw) {
        this.pw = pw;
    }

    /**
     * Each child of `instruction` runs in document order, and the changes go directly into `src`,
     * which is also the return value. A `step` child has its own children run by this same method.
     * When a step fails, `UpgradeException` and `ConfigException` pass through unchanged. This
     * means an outer step does not wrap an inner step's failure a second time. Any other
     * `Throwable` becomes `UPGRADE_FAILED` with the step description. Operations with unknown
     * names are logged and skipped, not treated as errors.
     */
    public Node upgrade(Node src, Node instruction) throws ConfigException, UpgradeException {
        Node n = null;
        List l = instruction.getChildren();
        for (int i = 0; i < l.size(); i++) {
            n = (Node) l.get(i);
            String operation = n.getName();
            if (operation.equals("step")) {
                String step = n.getAttribute("description");
                
                try {
                    pw.println("Starting step " + step);
                    upgrade(src, n);
                    pw.println("Completed step " + step);
                } catch (Throwable t) {
                    // rethrow upgrade and config errors as they are, wrap everything else
                    pw.println("Upgrade step \"" + step + "\" failed. Stop!");
                    if (t instanceof UpgradeException) {
                        throw (UpgradeException) t;
                    } else if (t instanceof ConfigException) {
                        throw (ConfigException) t;
                    }
                    throw new UpgradeException("UPGRADE_FAILED", new Object[] { step }, t);
                }
            } else if (operation.equals("create")) {
                create(src, n);
            } else if (operation.equals("delete")) {
                pw.println("delete " + n.toString());
                delete(src, n);
            } else if (operation.equals("move")) {
                pw.println("move " + n.toString());
                move(src, n);
            } else if (operation.equals("rename")) {
                pw.println("rename " + n.toString());
                rename(src, n);
            } else if (operation.equals("transform")) {
                pw.println("transform " + n.toString());
                transform(src, n);
            } else {
                pw.println("unknown operation: " + operation);
            }
        }
        return src;
    }

    private void create(Node src, Node createInst) throws ConfigException, UpgradeException {
        String optionalAttr = createInst.getAttribute("optional");
        // `Boolean.valueOf` returns true only for the text "true" in any letter case. A missing
        // attribute or any other value makes the operation required.
        boolean optional = (optionalAttr != null) ? Boolean.valueOf(optionalAttr).booleanValue() : false;

        String data = createInst.child("data").toString();
        // When the operation is required, a key that cannot be expanded makes `getKeys` throw.
        // When it is optional, an empty list is allowed.
        List keys = getKeys(src, createInst, !optional);

        if (!optional && (keys == null || keys.size() == 0)) {
            throw new UpgradeException("MISSING_UPGRADE_ELEMENT", new Object[] { "key", createInst.toString() });
        }
        if (data == null) {
            throw new UpgradeException("MISSING_UPGRADE_ELEMENT", new Object[] { "data", createInst.toString() });
        }
        for (int ix = 0; ix < keys.size(); ix++) {
            String key = (String) keys.get(ix);
            Node n = Upgrade.findNode(pw, src, key, 0);
            // The data is parsed again for every key, so each target gets its own new node
            // instances and no node is shared between two parents.
            NodeBuilder parser = new NodeBuilder();
            try {
                Node instruction = (Node) parser.process(new StringReader(data));
                List c = instruction.getChildren();
                // Only the children of the parsed root are attached; the root element itself is
                // dropped. For example, data `<data><a/><b/></data>` adds `a` and `b` to each
                // target node.
                for (int i = 0; i < c.size(); i++) {
                    n.addChild((Node) c.get(i));
                }
            } catch (IOException ex) {
                throw new UpgradeException("BAD_DATA", new Object[] { createInst.toString() }, ex);
            } catch (NodeBuilderException ex) {
                throw new UpgradeException("BAD_DATA", new Object[] { createInst.toString() }, ex);
            }
        }
    }

    private void delete(Node src, Node delInst) throws ConfigException, UpgradeException {
        String optionalAttr = delInst.getAttribute("optional");
        boolean optional = (optionalAttr != null) ? Boolean.valueOf(optionalAttr).booleanValue() : false;

        List keys = getKeys(src, delInst, !optional);
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            // The inner catch decides whether a failed lookup matters. For a required delete it
            // becomes `REQUIRED_ELEMENT_MISSING`; for an optional one it is ignored and the loop
            // moves on. The outer catch lets any `UpgradeException` through and replaces every
            // other `Throwable` with `UNKNOWN_ERROR`.
            try {
                try {
                    delete(src, key);
                } catch (UpgradeException ex) {
                    // a failed delete is only an error when the element is required
                    if (!optional) {
                        throw new UpgradeException("REQUIRED_ELEMENT_MISSING", new Object[] { key,
                                delInst.toString() }, ex);
                    }
                }
            } catch (Throwable t) {
                UpgradeException ue = null;
                if (t instanceof UpgradeException) {
                    ue = (UpgradeException) t;
                } else {
                    ue = new UpgradeException("UNKNOWN_ERROR", new Object[] { key, delInst.toString() });
                }
                throw ue;
            }
        }
    }

    private void rename(Node src, Node renameInst) throws ConfigException, UpgradeException {
        // Collects each `map` child as an old-name to new-name pair, keyed by the nodes' `name`
        // attribute. Children with other names are ignored.
        Properties map = new Properties();
        List l = renameInst.getChildren();
        List keys = getKeys(src, renameInst, true);

        for (int i = 0; i < l.size(); i++) {
            Node n = (Node) l.get(i);
            if (n.getName().equals("map")) {
                map.setProperty(n.getAttribute("from"), n.getAttribute("to"));
            }
        }

        // A rename with no `map` entries would do nothing, so it is rejected before any node is
        // touched.
        if (map.size() == 0) {
            throw new UpgradeException("NO_RENAME_MAPPING", new Object[] { renameInst.toString() });
        }

        for (int i = 0; i < keys.size(); i++) {
            // rename keys need to identify end node, ex.: category[letters].name or category[letters]
            String key = (String) keys.get(i);
            try {
                // A key ending in "]" selects one node, and having no mapping for its `name` is an
                // error. Any other key renames every child of the parent-level node whose element
                // name equals the key's last path element. Children with no mapping are only
                // logged.
                if (key.endsWith("]")) {
                    Node r = Upgrade.findNode(pw, src, key, 0);
                    String on = r.getAttribute("name");
                    String nn = map.getProperty(on);
                    if (nn == null) {
                        throw new UpgradeException("NO_RENAME_MAP", new Object[] { key, renameInst.toString() });
                    }
                    r.putAttribute("name", nn);
                } else {
                    Node r = Upgrade.findNode(pw, src, key, -1);
                    String test = null;
                    Iterator it = new Key(key).pathIterator();
                    // After this loop, `test` holds the last element of the key's path.
                    while (it.hasNext()) {
                        test = (String) it.next();
                    }
                    pw.println(r);
                    List nl = r.getChildren();
                    for (int k = 0; k < nl.size(); k++) {
                        Node nc = (Node) nl.get(k);
                        if (nc.getName().equals(test)) {
                            String on = nc.getAttribute("name");
                            String nn = map.getProperty(on);
                            if (nn == null) {
                                pw.println("not renames " + key + "." + nc.getName() + "[" + on + "]");
                            } else {
                                nc.putAttribute("name", nn);
                            }
                        }
                    }

                }
            } catch (UpgradeException ex) {
                throw ex;
            } catch (Throwable t) {
                throw new UpgradeException("UNKNOWN_ERROR", new Object[] { key, renameInst.toString() }, t);
            }
        }
    }

    private Node delete(Node src, String key) throws UpgradeException {

        // The parent-level node is found first. The target is then removed by matching it with
        // `equals` against the parent's child list.
        Node p = Upgrade.findNode(pw, src, key, -1);
        Node d = Upgrade.findNode(pw, src, key, 0);

        List pc = p.getChildren();
        for (int k = 0; k < pc.size(); k++) {
            Node pcn = (Node) pc.get(k);
            if (((Object) pcn).equals(d)) {
                pc.remove(k);
                // Only the first matching child is removed. If nothing matches, the tree is left
                // unchanged, but the node found is still returned.
                break;
            }
        }

        return d;
    }

    private void move(Node src, Node moveInst) throws ConfigException, UpgradeException {
        String from = moveInst.child("source").getText();
        String to = moveInst.child("destination").getText();
        if (from == null) {
            throw new UpgradeException("MISSING_UPGRADE_ELEMENT", new Object[] { "from", moveInst.toString() });
        }
        if (to == null) {
            throw new UpgradeException("MISSING_UPGRADE_ELEMENT", new Object[] { "to", moveInst.toString() });
        }

        try {
            // The source node is detached before it is added under the destination, so it never
            // sits in two places in the tree. Only `UpgradeException` is wrapped, as
            // `UPGRADE_MOVE_FAILED`.
            Node n = delete(src, from);
            Node t = Upgrade.findNode(pw, src, to, 0);
            t.addChild(n);
        } catch (UpgradeException ex) {
            throw new UpgradeException("UPGRADE_MOVE_FAILED", ex);
        }
    }

    private void transform(Node src, Node transformInst) throws ConfigException, UpgradeException {
        Transformer t = null;
        int i;
        List keys = getKeys(src, transformInst, true);
        try {

            // The `xsl:stylesheet` child is written out as text and compiled once. The resulting
            // `Transformer` is then used for every key of this instruction.
            String stylesheetXml = transformInst.child("xsl:stylesheet").toString();

            synchronized (this) {
                if (tf == null) {
                    tf = TransformerFactory.newInstance();
                }

            }

            pw.println(stylesheetXml);

            StreamSource s = new StreamSource(new StringReader(stylesheetXml));
            t = tf.newTransformer(s);
        } catch (TransformerException ex) {
            throw new UpgradeException("XSL_PROBLEM", new Object[] { transformInst.toString() }, ex);
        }

        for (i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            StringWriter sw = new StringWriter();
            // Each target node is written out as XML, run through the stylesheet, and the output
            // text is parsed into a new node. Errors during the transform become `XSL_ERROR`;
            // errors during parsing or replacement become `XML_ERROR`.
            Node on = Upgrade.findNode(pw, src, key, 0);
            pw.println("oldNode = " + on);
            try {
                StreamSource s = new StreamSource(new StringReader(on.toString()));
                StreamResult r = new StreamResult(sw);
                t.transform(s, r);
                sw.flush();
            } catch (Throwable th) {
                throw new UpgradeException("XSL_ERROR", new Object[] { key, on, transformInst.toString() }, th);
            }

            try {
                pw.println("here 0");
                NodeBuilder nb = new NodeBuilder();
                pw.println("here 1 " + sw.toString());

                Node nn = (Node) nb.process(new StringReader(sw.toString()));
                pw.println("here 2");

                // The parent is looked up before the delete, because after removal the key may no
                // longer resolve. The new node is then added under that same parent in place of
                // the old one.
                Node p = Upgrade.findNode(pw, src, key, -1);
                pw.println("newNode = " + nn);
                delete(src, key);
                p.addChild(nn);

            } catch (Throwable th) {
                throw new UpgradeException("XML_ERROR", new Object[] { key, sw.toString(), transformInst.toString() }, th);
            }
        }
    }

    /**
     * Expands the text of every `key` child against `root` and joins the results in document
     * order. Duplicates are kept, and an instruction with no `key` children gives an empty list.
     */
    private List getKeys(Node root, Node inst, boolean throwException) throws UpgradeException {
        List rc = new ArrayList();
        List c = inst.getChildren();
        for (int i = 0; i < c.size(); i++) {
            Node n = (Node) c.get(i);
            if (n.getName().equals("key")) {
                rc.addAll(Upgrade.expandKey(root, n.getText(), throwException));
            }
        }
        return rc;
    }
}
