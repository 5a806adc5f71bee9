package com.renrevia.match.vil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** This class permutates VILData in order to return a list of pairs of permutations and locations which the 
 * permutations cover.  The results are ordered from the widest coverage of words to the 
 * narrowest coverage of words.  The pairs are represented in the Permutation class */

public class VILDataPermuter
{
/**
 *  Collects all contiguous permutations of the values in the VILData and sorts them by coverage,
 * widest first.  VILDatum that currently equals null (either because it is obsolete or its value
 * equals null) is not used in any permutation.
 *
 * @param data The VILData to permutate
 * @return Returns a list of Permutation objects
 */

public static List generatePermutations (VILData data)
{
	List results = new ArrayList ();

	getContiguousSubsets (results, data);

	results = sortResults (results);

	return results;
}

/**
 *  This method adds all contiguous permutations, including single values, to a list.  All
 * added objects are placed in a Permutation object, which also includes the locations of the permutation.
 * A permutation stops extending at the first VILDatum that currently equals null (either because it is
 * obsolete or its value equals null).
 *
 * @param results Results are stored here
 * @param data The VILData to permutate
 */

private static void getContiguousSubsets (List results, VILData data)
{
	int datumlen;
	int len = data.size ();

	for (int startNode = 0; startNode < len; startNode++) {

	    List lastResults = new ArrayList ();

		List datum = data.getValue (startNode);

		if (datum != null) {
		     datumlen = datum.size ();

		     for (int j = 0; j < datumlen; j++) {
		         String value = (String )datum.get (j);

		         // The span comes from the datum's ID range. For example ID 3 and end ID 5 give
		         // length 2, so the value covers positions startNode..startNode+2.
		         int length = data.getEndID (startNode) - data.getID (startNode);

			     Permutation p = new Permutation (VILData.createValue (value), startNode, startNode + length);

				lastResults.add (p);
		     }
		     results.addAll (lastResults);

			int i;

		     // Each following token multiplies the combinations: two values at the start and three
		     // at the next token give six two-token results. The end here is i, not the end ID of
		     // that datum.
		     for (i = startNode + 1; i < len; i++) {
				List newResults = new ArrayList ();
		         datum = data.getValue (i);
		         // A null value (obsolete or failed) ends extension, so permutations never span
		         // over a gap.
		         if (datum == null) break;
		         datumlen = datum.size ();

		         for (int j = 0; j < datumlen; j++) {
				    String value = (String )datum.get (j);

			        for (int k = 0; k < lastResults.size (); k++) {
						Permutation oldP = (Permutation )lastResults.get (k);
						List oldList = oldP.getList ();
						List newList = new ArrayList (oldList);
						newList.add (value);
			             Permutation p = new Permutation (newList, startNode, i);
					    newResults.add (p);
			        }

		         } // for j

		         results.addAll (newResults);
			     lastResults = new ArrayList (newResults);
		     } // for i
	    } // if datum != null
	} // for startNode

}

/**
 *  Sorts the given List of Permutation objects by length, so that the maximum coverage of words is first in the list.
 * @param l The List of Permutation objects
 * @return Returns the same list that was passed in, but sorted
 */

private static List sortResults (List l)
{
	if (l != null) {
	    Collections.sort (l, new Comparator () {
	         public int compare (Object o1, Object o2) {
                 Permutation p1 = (Permutation )o1;
                 Permutation p2 = (Permutation )o2;

                 // Ordering is by number of values only; Collections.sort is stable, so equal
                 // sizes keep the order in which they were generated.
                 return p2.getList ().size () - p1.getList ().size ();
             }

             public boolean equals (Object o1) {
                 return super.equals (o1);
             }
	    });
	}

	return l;
}

// ================================================================
// Inner Class Permutation
// ================================================================

public static class Permutation
{
	private List _values;
	private int _start;
	private int _end;

	public Permutation (List values, int start, int end)
	{
		_values = values;
		_start = start;
		_end = end;
	}

	public List getList ()
	{
		return _values;
	}

	public int getStart ()
	{
		return _start;
	}

	public int getEnd ()
	{
		return _end;
	}

	public String toString ()
	{
		StringBuffer buf = new StringBuffer ();
		List list = getList ();
		if ((list == null) || (list.size () == 0)) return "";
		int len = list.size ();
		for (int i = 0; i < len; i++) {
			if (i > 0) buf.append (' ');
			buf.append (list.get (i));}
		return buf.toString ();
	}

} // *** class Permutation ***


} // *** class VILDataPermuter ***
