package com.renrevia.admin;

import com.renrevia.util.xml.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The History class is designed to make it easy to save a history of strings as
 * an ordered list, and then write it to a single string
 */
public class History {
	private final static String _HISTORY_SEP = ":";
	private List _list = new ArrayList();

	static {
		String cvsid = new String(
				"$Id: History.java 42649 2012-06-18 16:26:55Z dev@company.example $");
	}

	public History() {
	}

	public History(String objects) {
		this();

		addFromString(objects);
	}

	/**
	 * add each "object" from the given string, split on the history
	 * separator
	 * 
	 * @param objects
	 */
	private void addFromString(String objects) {
		if (objects == null)
			return;

		// StringTokenizer skips empty tokens, so "a::b" or a leading or trailing colon yields only
		// the non-empty entries.
		StringTokenizer st = new StringTokenizer(objects, _HISTORY_SEP);
		while (st.hasMoreTokens()) {
			String object = st.nextToken();
			_list.add(object);
		}
	}

	/**
	 * Joins entries with ":" after XML-escaping each one, e.g. ["a","b"] gives "a:b"; an entry
	 * containing ":" would split differently on reload.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		Iterator it = _list.iterator();
		while (it.hasNext()) {
			String object = (String) it.next();
			if (buf.length() > 0)
				buf.append(_HISTORY_SEP);
			buf.append(XMLUtil.escapeXML(object));
		}

		return buf.toString();
	}

	/**
	 * gets the history as a list of print names instead of keys
	 */
	public String toString(String separator) {
		// Any failure, including building PrintNames from the current config, falls back to the
		// plain colon-joined key form.
		try {

			PrintNames pn = new PrintNames();

			StringBuffer buf = new StringBuffer();
			Iterator it = _list.iterator();
			while (it.hasNext()) {
				String object = (String) it.next();
				if (buf.length() > 0)
					buf.append(separator);
				buf.append(XMLUtil.escapeXML(pn.getPrintName(object)));
			}

			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return toString();
		}
	}

	/**
	 * Find all instancs of old-value in the History and replace with
	 * new-value.
	 */
	public void replaceValue(String oldvalue, String newvalue) {
		// Returns early when both values are equal, since otherwise the loop would keep finding
		// the replaced value and never end.
		if ((_list == null) || (oldvalue.equals(newvalue))) {
			return;
		}
		int loc = -1;

		// indexOf restarts from the front each pass, replacing one occurrence per pass until none
		// remain.
		while ((loc = _list.indexOf(oldvalue)) >= 0) {
			_list.set(loc, newvalue);
		}
	}

	/**
	 * Returns the live backing list, so changes made by callers alter this history.
	 */
	public List getHistory() {
		return _list;
	}

	/**
	 * return at the last object
	 */
	public String peek() {
		int size = _list.size();
		if (size == 0)
			return null;

		return (String) _list.get(size - 1);
	}

	/**
	 * Add an object to the end of the history, allowing redundant keys
	 * 
	 * @param object
	 */
	public void pushObject(String object) {
		pushObject(object, true);
	}

	/**
	 * Add an object to the end of the history, only if it is not already in the
	 * history (that is, allow redundent keys based on boolean value).
	 * 
	 * @param object
	 */
	public void pushObject(String object, boolean allowRedundant) {
		// Null objects are ignored, keeping every entry a non-null String for the casts elsewhere.
		if (object == null)
			return;

		if (!allowRedundant && _list.contains(object))
			return;

		int size = _list.size();
		_list.add(size, object);
	}

	/**
	 * Remove and return the last value.
	 */
	public String popObject() {
		int size = _list.size();
		if (size == 0)
			return null;

		return (String) _list.remove(size - 1);
	}

	public static void Test() {
		History h = new History();

		h.pushObject("one");
		h.pushObject("two");
		h.pushObject("three");
		System.out.println("1:2:3 = " + h.toString());
		System.out.println("3 = " + h.popObject());
		System.out.println("1:2 = " + h.toString());
		h.pushObject("one", false);
		System.out.println("1:2 = " + h.toString());
		System.out.println("2 = " + h.peek());
		h.pushObject("one", true);
		System.out.println("1:2:1 = " + h.toString());
		System.out.println("1 = " + h.peek());
		System.out.println("list = " + h.getHistory());
		h.addFromString("a:b:c");
		System.out.println("1:2:1:a:b:C = " + h.toString());
		h.replaceValue("one", "elvis");
		System.out.println("elvis:2:elvis:a:b:C = " + h.toString());

		
	}

	public static void main(String args[]) {
		Test();
	}

}
