/*
 * Produces stack-machine instructions that rebuild a map node. For each child it pushes the key,
 * then appends the child's own instructions, and it finishes with a Mapify that folds those pairs
 * into one map. Child names are written in sorted order.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class MapNode extends DAGgregate {
	private static final long serialVersionUID = 8100L;  //$JL-SERIAL$

	static {
		new String("$Id: MapNode.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	MapNode(RootNode root) throws ConfigDAGException {
		super(root);
	}

	@Override
	String attr() {
		return "name";
	}

	@Override
	DAG template(RootNode root) throws ConfigDAGException {
		return new MapNode(root);
	}

	@Override
	void instructions(List list) throws ConfigException {
		Map children = children();
		for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// The key goes down first so the child's value ends up above it, which matches Mapify
			// popping the value before the key.
			list.add(new Push(e.getKey()));
			((DAG) e.getValue()).instructions(list);
		}
		list.add(new Mapify(children.size()));
	}

	@Override
	protected List getWriteOrder() throws ConfigDAGException {
		// TreeSet sorts the names by natural order and drops duplicates, so the write order does
		// not follow insertion order.
		return new ArrayList(new TreeSet(childOrder()));
	}
}
