/*
 * Keeps variable bindings as a tree, where a node may bind a variable name to a Range and its
 * children are alternative continuations. Each path from the root to a leaf is one complete
 * assignment. forEach walks the tree depth-first, putting each node's binding into one shared map
 * on the way down, calling the procedure at every leaf, and taking the binding out on the way
 * back. equals, find and print are built on that walk. join grafts another tree under every leaf,
 * and copy duplicates the node structure.
 */
package com.renrevia.match;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectProcedure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VariableInstantiation {
    static {
        new String("$Id: VariableInstantiation.java 42649 2012-06-18 16:26:55Z dev@example.com $");
    }

    /**
     * A null set marks a leaf. Because equals here takes a VariableInstantiation and hashCode is
     * not overridden, this set tells nodes apart by identity.
     */
    THashSet children = null;
    String variable;
    Range range;

    public interface Procedure {
        public void execute(Map map) throws MatchException;
    }

    /**
     * It has no variable and no children, so isEmpty is true for it and forEach calls the
     * procedure once with an empty map.
     */
    public static final VariableInstantiation EMPTY = new VariableInstantiation();

    public VariableInstantiation() {}

    public VariableInstantiation(String var, int start, int end) {
        setInstantiation(var, start, end);
    }

    public VariableInstantiation(String var, Range range) {
        this.variable = var;
        this.range = range;
    }

    /**
     * Compares the sets of leaf assignments rather than the tree shapes. Each map is copied
     * because forEach reuses and changes one map. This method overloads Object.equals rather than
     * overriding it.
     */
    public boolean equals(VariableInstantiation vi) throws MatchException {
        final Set set1 = new THashSet();
        final Set set2 = new THashSet();
        forEach(new Procedure() {
            public void execute(Map m) {
                set1.add(new HashMap(m));
            }
        });
        vi.forEach(new Procedure() {
            public void execute(Map m) {
                set2.add(new HashMap(m));
            }
        });
        return set1.equals(set2);
    }

    /**
     * Keeps one child per level, taken from the set's iteration order, which reduces the tree to a
     * single path. The set is cleared and then the child is re-added.
     */
    public void trimToOne() {
        if (children == null) return;
        VariableInstantiation child = (VariableInstantiation) children.iterator()
            .next();
        child.trimToOne();
        children = null;
        addChild(child);
    }

    public void forEach(Procedure p) throws MatchException {
        forEach(p, new THashMap());
    }

    protected void forEach(Procedure p, Map m) throws MatchException {
        // The binding is added before the children are visited and removed after them, so sibling
        // subtrees never see each other's bindings.
        if (this.variable != null) m.put(this.variable, this.range);

        // A node with no children is a leaf, and it fires the procedure once with every binding on
        // its path.
        if (this.size() == 0) {
            p.execute(m);
        } else {
            Iterator i = this.children.iterator();
            while (i.hasNext()) {
                VariableInstantiation vi = (VariableInstantiation) i.next();
                vi.forEach(p, m);
            }
        }

        if (this.variable != null) m.remove(this.variable);
    }

    /**
     * Gathers the distinct ranges bound to var across all assignments. The exception is ignored
     * because this procedure does not throw it.
     */
    public Set find(final String var) {
        final Set ranges = new HashSet();
        try {
            forEach(new Procedure() {
                public void execute(Map m) {
                    if (m.containsKey(var)) ranges.add(m.get(var));
                }
            });
        } catch (MatchException e) {}
        return ranges;
    }

    public int size() {
        return children == null ? 0 : children.size();
    }

    public Range getRange() {
        return range;
    }

    public String getVariable() {
        return variable;
    }

    /**
     * A leaf has a null children set, so calling this on a leaf throws NullPointerException.
     */
    public VariableInstantiation[] getChildren() {
        return (VariableInstantiation[]) children.toArray(new VariableInstantiation[0]);
    }

    public boolean isEmpty() {
        return variable == null && children == null;
    }

    /**
     * Clears a matching binding here and in every descendant. The nodes stay in place, so the
     * number of leaves does not change.
     */
    public void remove(String v) {
        if (variable != null && variable.equals(v)) {
            variable = null;
            range = null;
        }

        if (children != null) {
            Iterator i = children.iterator();
            while (i.hasNext())
                ((VariableInstantiation) i.next()).remove(v);
        }
    }

    void setInstantiation(String var, int start, int end) {
        this.variable = var;
        this.range = new SimpleRange(start, end);
    }

    public void addChild(VariableInstantiation vi) {
        if (children == null) children = new THashSet();
        children.add(vi);
    }

    /**
     * Adds vi under every current leaf by recursing until it reaches a node without children. All
     * those leaves share the same vi object; it is not copied. Joining X onto a tree with two
     * leaves yields twice as many assignments as X has.
     */
    public void join(final VariableInstantiation vi) {
        if (vi == this) return;
        final VariableInstantiation localVI = vi;
        if (size() == 0)
            addChild(vi);
        else if (children != null) children.forEach(new TObjectProcedure() {
            public boolean execute(Object a) {
                ((VariableInstantiation) a).join(localVI);
                return true;
            }
        });
    }

    public VariableInstantiation copy() {
        // Builds new nodes and new child sets, while the variable name and the Range objects stay
        // shared with the source.
        final VariableInstantiation vi = new VariableInstantiation(variable, range);
        if (children != null) children.forEach(new TObjectProcedure() {
            public boolean execute(Object a) {
                vi.addChild(((VariableInstantiation) a).copy());
                return true;
            }
        });
        return vi;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // A node binding x to [0,1] with one child binding y to [2,3] prints as x[0,1]{ y[2,3] }.
        if (variable != null) sb.append(variable).append(this.range);
        if (size() > 0) {
            sb.append("{ ");
            if (children != null) children.forEach(new TObjectProcedure() {
                public boolean execute(Object a) {
                    sb.append(a.toString() + " ");
                    return true;
                }
            });
            sb.append("}");
        }
        // A node with no binding and no children prints as Match.
        if (sb.length() == 0) sb.append("Match");
        return sb.toString();
    }

    /*
     * This method does a correct 'toString' of the instantiations.  Since
     * this method is normally for testing/debugging it has not been cleaned up.
     */
    public void print() {
        try {
            // Prints one line per assignment, for example [x->[0,1]][y->[2,3]], with the keys in
            // the map's iteration order.
            forEach(new VariableInstantiation.Procedure() {
                public void execute(Map m) {
                    Iterator i = m.keySet().iterator();
                    while (i.hasNext()) {
                        Object k = i.next();
                        System.out.print("[" + k + "->" + m.get(k) + "]");
                    }
                    System.out.println();
                }
            });
        } catch (MatchException e) {}
    }
}
