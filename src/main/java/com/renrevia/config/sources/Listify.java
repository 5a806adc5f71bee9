/*
 * Implements a stack-machine instruction that pops a fixed number of values from the top of the
 * stack (index 0) and pushes them back as a single list.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Instruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Build a list from the top count elements on the stack
 */
class Listify extends Instruction {
	private static final long serialVersionUID = 8100L;  //$JL-SERIAL$

	static {
		new String("$Id: Listify.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	private int count;

	Listify(int count) {
		this.count = count;
	}

	@Override
	public void execute(java.util.List stack, Map storage, int mode)
		throws ConfigException {

		List result = new ArrayList(count);
		for (int i = 0; i < count; i++) {
			// Index 0 is the top, so the newest value comes first: after pushing a then b the
			// stack is [b, a], and L(2) pushes the list [b, a].
			result.add(stack.remove(0));
		}
		stack.add(0, result);
	}

	@Override
	public String toString() {
		return "L(" + count + ")\n";
	}

}
