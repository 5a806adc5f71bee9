/*
 * Records keys with the value saved for each, so that earlier values can be restored. Two parallel
 * lists, keys and stack, share an index, and every method adds or removes from both together.
 * push, pop and peek work on the top entry; pop and peek throw RollbackEmptyException when the
 * lists are empty. pop(key) unwinds to the newest entry for that key.
 */
package com.renrevia.admin;

import com.renrevia.config.ConfigException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of keys and their "previous" values. This is used to save
 * where a value was in order to handle rollbacks.
 */
class Rollback implements Serializable {
	private static final long serialVersionUID = 8100L;

	private static final boolean debug = false;
	protected List keys = new ArrayList(); // keys, in push order
	protected List stack = new ArrayList(); // rolledbackvalues[keyindex]

	static {
		String cvsid = new String(
				"$Id: Rollback.java 42649 2012-06-18 16:26:55Z dev@company.example $");
	}

	public Rollback() {
	}

	public void push(String key, String data) throws ConfigException {

		// Pushing the same key twice in a row keeps only the newer value. push(a,1) followed by
		// push(a,2) leaves the single entry (a,2). Non-adjacent repeats are kept.
		if (keys.size() > 0) {
			String lastKey = (String) keys.get(keys.size() - 1);
			if (lastKey.equals(key)) {
				pop();
			}
		}

		keys.add(key);
		stack.add(data);
	}

	public String[] pop() throws ConfigException {
		if (keys.size() > 0) {
			String key = (String) keys.remove(keys.size() - 1);
			String data = (String) stack.remove(stack.size() - 1);
			return new String[] { key, data };
		} else {
			throw new RollbackEmptyException();
		}
	}

	public String[] peek() throws ConfigException {
		if (keys.size() > 0) {
			String key = (String) keys.get(keys.size() - 1);
			String data = (String) stack.get(stack.size() - 1);
			return new String[] { key, data };
		} else {
			throw new RollbackEmptyException();
		}
	}

	/**
	 * Searches from the top, so the newest match wins, and that entry and everything above it are
	 * discarded. After pushes abc, abc.def and abc.def.xyz, pop("abc") returns "text" and empties
	 * both lists. If no entry has the key, RollbackKeyNotFoundException is thrown.
	 */
	public String pop(String key) throws ConfigException {
		for (int i = keys.size() - 1; i >= 0; i--) {
			if (key.equals((String) keys.get(i))) {
				String rc = (String) stack.get(i);

				keys.subList(i, keys.size()).clear();
				stack.subList(i, stack.size()).clear();

				return rc;
			}
		}
		throw new RollbackKeyNotFoundException(key);
	}

	public void print() {
		System.out
				.println("################################################################################");
		int i;
		for (i = 0; i < keys.size(); i++) {
			System.out.println("key[" + i + "] = " + keys.get(i));

			System.out.println("                 " + stack.get(i));
		}
		System.out
				.println("################################################################################");
	}

	public void clear() {
		keys.clear();
		stack.clear();
	}

	public static class Test {
		public static void main(String[] args) throws ConfigException {
			Rollback r = new Rollback();
			r.push("abc", "text");
			r.push("abc.def", "text.def");
			r.push("abc.def.xyz", "text.xyz");

			System.out.println(r.pop("abc.def.xyz"));
			System.out.println(r.pop("abc"));
			try {
				System.out.println(r.pop("abc"));
			} catch (RollbackKeyNotFoundException ex) {
				System.out.println(ex.toString());
			}

			r.push("abc", "text");
			System.out.println(r.pop("abc"));
			try {
				System.out.println(r.pop("abc"));
			} catch (RollbackKeyNotFoundException ex) {
				System.out.println(ex.toString());

			}
		}
	}
}
