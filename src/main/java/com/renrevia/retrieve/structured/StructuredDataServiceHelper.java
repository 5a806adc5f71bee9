/*
 * Builds a full-document match from a list of record ids.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.ComputedRangesLite;
import com.renrevia.retrieve.index.MatchLite;

import gnu.trove.TIntArrayList;

public class StructuredDataServiceHelper
{

    static
    {
        new String("$Id: StructuredDataServiceHelper.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    static MatchLite createMatch(TIntArrayList ids)
    {
        // Sorts the caller's list in place, so ids are added in ascending order, all sharing one
        // range object holding (0, 0). An empty list yields a match with no documents.
        ids.sort();
        ComputedMatchLite match = new ComputedMatchLite();
        ComputedRangesLite ranges = new ComputedRangesLite();
        ranges.append(0, 0);
        for(int i = 0; i < ids.size(); i++)
            match.addDocument(ids.get(i), ranges);

        match.setFullDocMatch(true);
        return match;
    }
}
