/*
 * Stack instruction that pops count value/key pairs from the top (index 0) and pushes a HashMap
 * built from them. It pairs with MapNode, which pushes each key before its value.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Instruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pop value-key pairs from the stack and push a map
 * built from those elements.
 */
class Mapify extends Instruction {
	private static final long serialVersionUID = 8100L;  //$JL-SERIAL$

	static {
		new String("$Id: Mapify.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	private int count;

	Mapify(int count) {
		this.count = count;
	}

	@Override
	public void execute(java.util.List stack, Map storage, int mode)
		throws ConfigException {

		Map result = new HashMap();
		for (int i = 0; i < count; i++) {
			// The value is on top because its key was pushed first: a stack [v2, k2, v1, k1] run
			// through M(2) yields {k2=v2, k1=v1}.
			Object value = stack.remove(0);
			Object key = stack.remove(0);
			// A repeated key keeps the value popped last, which is the one pushed earlier.
			result.put(key,value);
		}
		stack.add(0, result);
	}

	@Override
	public String toString() {
		return "M(" + count + ")\n";
	}

}
