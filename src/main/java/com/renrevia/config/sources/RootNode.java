/*
 * Represents the root of the configuration graph. It holds a UUID and a counter used to mint node
 * ids, can clone its children into a fresh root, and writes the graph as XML once a topological
 * sort shows it has no cycle. Serialization is done by hand: it writes every node object, then a
 * null marker, then parent/name/child id triples ended by an empty string. Reading rebuilds an
 * id-to-node table and relinks the children in that same order.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Type;
import com.renrevia.util.sort.PartialOrdering;
import com.renrevia.util.sort.TopologicalSort;
import com.renrevia.util.uuid.UUIDGenerator;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A sub-class of DAG which represents the root of the directed acyclic
 * graph.
 */
public class RootNode extends DAG implements Externalizable {

	static {
		new String(
			"$Id: RootNode.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	/**
	 * This is fresh for each instance; nextId combines it with counter, and readExternal replaces
	 * both.
	 */
	private UUID uuid = (new UUIDGenerator()).getUUID();
	private int counter = 0;

	public RootNode() throws ConfigDAGException {
		super();
	}

	/**
	 * Construct a new RootNode with no attached node source.
	 */
	public RootNode(Type type) throws ConfigDAGException {
		super(null, type);
		// The root's id is its UUID string.
		id(uuid.toString());
	}

	public RootNode cloneRoot() throws ConfigDAGException {
		RootNode rc = new RootNode(type());
		Map m = children();
		for (Iterator it = childOrder().iterator(); it.hasNext();) {
			String name = (String) it.next();
			DAG child = (DAG) m.get(name);
			// Children are cloned in childOrder, so the copy keeps the same names and order, and
			// each clone is bound to the new root.
			DAG copy = child.clone(rc);
			rc.addChild(name, copy);
		}
		return rc;
	}

	@Override
	RootNode root() throws ConfigDAGException {
		return this;
	}

	void writeDelta(PrintWriter pw, DAG from)
		throws IOException, ConfigDAGException {

		// Figure out an order by which we must process the nodes
		// (without cycles)
		TopologicalSort ts = new TopologicalSort();
		Set seen = new HashSet();
		ArrayList work = new ArrayList();
		work.add(this);

		// Breadth-first walk; seen keeps a shared child from being queued twice, and every
		// parent-child edge is recorded as an ordering of child before parent.
		while (work.size() != 0) {
			DAG current = (DAG) work.remove(0);
			Collection deps = current.children().values();
			for (Iterator it = deps.iterator(); it.hasNext();) {
				DAG dep = (DAG) it.next();
				ts.addOrdering(new PartialOrdering(dep, current));
				if (!seen.contains(dep)) {
					seen.add(dep);
					work.add(dep);
				}
			}
		}
		ts.sort();
		// Nodes left unsorted indicate a cycle, so the method throws before any XML is printed.
		if (ts.getRemaining().size() != 0) {
			throw new ConfigDAGException("CONFIG_DAG_CYCLE");
		}

		HashMap ids = new HashMap();
		pw.println("<root>");
		Map c = children();
		for (Iterator it = childOrder().iterator(); it.hasNext();) {
			String name = (String) it.next();
			DAG dag = (DAG) c.get(name);
			// Each child gets a fresh attribute map at depth 1, but all children share one ids
			// map.
			dag.writeDelta(pw, name, new HashMap(), 1, this, from,
				ids);
		}
		pw.println("</root>");
	}

	String nextId() {
		// Ids take the form "<uuid>: 0", "<uuid>: 1", and so on; the post-increment means the
		// first call yields 0.
		return new String(uuid + ": " + (counter++));
	}

	void validateReferences() throws ConfigException {
		super.validate();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		try {
			out.writeObject(uuid);
			out.writeObject(new Integer(counter));

			out.writeObject(id());
			out.writeObject(type());

			List l = new ArrayList();
			buildChildList(l);
			for (Iterator it = l.iterator(); it.hasNext(); ) {
				DAG d = (DAG) it.next();
				out.writeObject(d);
			}
			// The null ends the node loop in readExternal.
			out.writeObject(null);

			// This flag tells the reader whether link records follow.
			if (children().size() > 0) {
				out.writeBoolean(true);
				writeChildIds(out);
			} else {
				out.writeBoolean(false);
			}
			// terminate the child list
			out.writeUTF("");
		} catch (ConfigDAGException ex) {
			// ConfigDAGException is wrapped because writeExternal may only throw IOException.
			IOException ex2 = new IOException("Externalizable Error");
			ex2.initCause(ex);
			throw ex2;
		}
	}

	@Override
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException {
		try {
			uuid = (UUID) in.readObject();
			counter = ((Integer) in.readObject()).intValue();

			id((String) in.readObject());
			type((Type) in.readObject());

			// The table is presized about 10% above counter.
			HashMap allDAGs = new HashMap((int)(counter * 1.1));
			allDAGs.put(id(), this);

			try {
				while (true) {
					DAG d = (DAG) in.readObject();
					if (d == null) break;
					// References are keyed by the id they point to rather than by their own id.
					if (d instanceof DAGReference) {
						allDAGs.put(((DAGReference) d).dagId(), d);
					} else {
						allDAGs.put(d.id(), d);
					}
				}

				if (in.readBoolean()) {
					int childIdCount = 0;
					// read child id links
					while (true) {
						// An empty parent id is the terminator written by writeExternal.
						String parent = in.readUTF();
						if (parent.equals("")) {
							break;
						}
						childIdCount++;
						String name = in.readUTF();
						String child = in.readUTF();
						DAG p = (DAG) allDAGs.get(parent);
						DAG c = (DAG) allDAGs.get(child);
						// Both ends are bound to this root before they are linked.
						c.init(this);
						p.init(this);
						p.addChild(name, c);
					}
				} else {
					in.readUTF();  // read the empty terminator when there are no child ids
				}
			} catch (EOFException ex) {
				// a truncated stream ends reading quietly
				return;
			}
		} catch (Throwable ex) {
			// Any failure is wrapped in an IOException, including a NullPointerException when an
			// id in the link records is missing from the table.
			IOException ex2 = new IOException("Externalizable Error");
			ex2.initCause(ex);
			throw ex2;
		}
	}

	@Override
	public void id(String newId) throws ConfigDAGException {
		// A null id prints a stack trace but is still passed on to the superclass.
		if (newId == null) {
			(new Exception()).printStackTrace();
		}
		super.id(newId);
	}
}
