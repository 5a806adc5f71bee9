package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Instruction;

import java.util.List;
import java.util.Map;

/**
 * Cause a value to be placed on the stack.
 */
class Push extends Instruction {
	private static final long serialVersionUID = 8100L;  //$JL-SERIAL$

	static {
		new String("$Id: Push.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	private Object value;
	
	Push(Object value) {
		this.value = value;
	}

	@Override
	public void execute(java.util.List stack, Map storage, int mode)
		throws ConfigException {
		// the add to the list is a push
		stack.add(0, value);
	}
	

	@Override
	public String toString() {
		// The trailing newline lets a listing of instructions print one per line.
		return "P(" + value + ")\n";
	}
}
