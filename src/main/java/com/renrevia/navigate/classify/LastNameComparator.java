/*
 * Orders person names by the word after the last space and, on a tie, by the word before the first
 * space.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Resources;

import java.util.Comparator;

public class LastNameComparator implements Comparator {
	static {
		String revision = "$Id: LastNameComparator.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	public int compare(Object o1, Object o2) {
		String n1 = ((String) o1).trim();
		String n2 = ((String) o2).trim();
		int p1 = n1.lastIndexOf(' ');
		int p2 = n2.lastIndexOf(' ');
		String l1 = (p1 == -1) ? n1 : n1.substring(p1 + 1);
		String l2 = (p2 == -1) ? n2 : n2.substring(p2 + 1);
		int c = l1.compareTo(l2);
		// Example: "Ann Lee" and "Bob Lee" tie on "Lee", so "Ann" against "Bob" decides; a
		// one-word name is compared whole. The comparison is case-sensitive.
		if (c == 0) {
			p1 = n1.indexOf(' ');
			p2 = n2.indexOf(' ');
			l1 = (p1 == -1) ? n1 : n1.substring(0, p1);
			l2 = (p2 == -1) ? n2 : n2.substring(0, p2);
		}
		return l1.compareTo(l2);
	}

	public String toString() {
		return Resources.get("LAST_NAME_COMPARATOR");
	}
}
