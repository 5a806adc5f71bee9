package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A Lite match class that contains token (or word) entries.
 *
 */

public class TokenEntryLite
    extends EntryLite
    implements Serializable, Cloneable, ByteCacheReferenceCountedValue
{
    private static final long serialVersionUID = 8100L;

    /**
     * Creates a clone of this TokenEntryLite object.
     * @return a clone of the current match.
     */
    public Object clone(){
        // The clone receives a clone of data rather than the same list reference, copies docCount
        // and token, and is always marked dirty.
        TokenEntryLite result = new TokenEntryLite();

        if(data == null){
            result.data = null;
        }else{
            result.data = (ExtendedTIntArrayList) this.data.clone();
        }
        result.docCount = this.docCount;
        result.token = this.token;

        result.dirty = true;
        return result;
    }

    static
    {
        String versionInfo = "$Id: TokenEntryLite.java 42649 2012-06-18 16:26:55Z dev@build.example $";
    }

    /**
     * This constructor creates a match that starts in the empty state
     */
    public TokenEntryLite()
    {
        // An empty entry has no packed list, no documents and token -1; the accessors below return
        // null or -1 while data is null.
        data     = null;
        docCount = 0;
        token = -1;
        dirty    = true;
    }

    /**
     * This constructor converts a decompiled range set into an array
     * of packed ints.
     */
    public TokenEntryLite( TIntObjectHashMap map)
    {
        // A null map leaves data null and docCount 0.
        if (map != null)
        {
            // First we run through the set to determine how many ints will be
            // needed to store this match.
            int[] doc_ids = map.keys();
            // Sorting the keys puts documents into the packed list in ascending id order.
            Arrays.sort( doc_ids );
            int size = 0;
            int num_of_ints;
            docCount = doc_ids.length;
            for (int doc_pos = 0; doc_pos < doc_ids.length; ++doc_pos)
            {
                int doc_id = doc_ids[doc_pos];
                TIntArrayList rs = (TIntArrayList) map.get( doc_id );
                num_of_ints = (rs == null) ? 0 : rs.size();
                // Each document takes two slots, for its id and count, plus one slot per
                // start/stop pair; for example a pair list [3,3,9,9] needs 2 + 2 = 4 ints.
                size += 2 + (num_of_ints >>> 1);
            }
            data = new ExtendedTIntArrayList(size);

            for (int doc_pos = 0; doc_pos < doc_ids.length; ++doc_pos)
            {
                int doc_id = doc_ids[doc_pos];
                TIntArrayList rs = (TIntArrayList) map.get( doc_id );
                num_of_ints = (rs == null) ? 0 : rs.size();

                data.add( doc_id );
                // The stored count is the number of pairs, and only even indices (the starts) are
                // copied, so {7: [3,3,9,9]} packs to [7, 2, 3, 9].
                data.add( num_of_ints >>> 1 );

                for (int i = 0; i < num_of_ints; i += 2)
                {
                    data.add( rs.get( i ) );
                }
            }
        }
    }

    public String toString( String prefix )
    {
        String nl = System.getProperty("line.separator");
        int pos = 0;

        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append( getMatchType().getName() );
        sb.append(nl);
        sb.append(prefix).append( "  Doc Count: " ).append( getDocumentCount() ).append(nl);
        sb.append(prefix).append( "  Suppress:  " ).append( getSuppress() ).append(nl);
        if (isEmpty())
            sb.append(prefix).append( "  " ).append( "[Empty]" ).append(nl);
        else
        {
            // Walks documents by getNextPos until it returns a negative position, printing each
            // doc id followed by its positions, each with a trailing comma.
            for (pos = 0; pos >= 0; pos = getNextPos(pos))
            {
                sb.append( prefix ).append( "  " );
                sb.append( Integer.toString(getDocId( pos )) ).append( " -> " );
                for (int r = 0; r < getRangeCount(pos); ++r)
                    sb.append( getOffset( pos, r ) ).append( "," );
                sb.append( nl );
            }
        }

        return sb.toString();
    }

    public MatchType getMatchType()
    {
        return TOKEN_ENTRY;
    }

    public RangeSetLite getRangeSet( int pos )
    {
        // pos must be a document id slot; the check keeps pos + 1, the count slot, inside the
        // list. The result is built on the array from data.getData(), starting at the first
        // position, and is flagged as shared.
        if ((data != null) && (pos < (data.size() - 1)))
        {
            return new TokensLite( data.getData(), pos + 2, data.get( pos + 1), true );
        }
        else
        {
            return null;
        }
    }

    public RangeSetLite getRangeSet( int pos, TokensLite tokenTarget, RangesLite rangeTarget)
    {
        if ((data != null) && (pos < (data.size() - 1)))
        {
            // Fills the caller's reusable tokenTarget instead of allocating a new one; rangeTarget
            // is not used for token entries.
            tokenTarget.setValues(data.getData(), pos + 2, data.get( pos + 1), true );
            return tokenTarget;
        }
        else
        {
            return null;
        }
    }

    public int getRangeCount( int pos )
    {
        if ((data != null) && (pos < (data.size() - 1)))
        {
            return data.get( pos + 1 );
        }
        else
        {
            return -1;
        }
    }

    public int getOffset( int pos, int r )
    {
        // r is also checked against the document's count, so an index past its positions returns
        // -1 instead of reading the next document's id.
        if (((data != null) && (pos < (data.size() - 1))) && r < getRangeCount(pos) )
        {
            return data.get( pos + 2 + r );
        }
        else
        {
            return -1;
        }
    }

    /**
     * A token occupies one position, so the start and stop of range r are the same offset.
     */
    public int getRangeStart( int pos, int r )
    {
        return getOffset(pos, r);
    }

    public int getRangeStop( int pos, int r )
    {
        return getOffset(pos, r);
    }

    public TIntObjectHashMap decompile()
    {
        TIntObjectHashMap result = new TIntObjectHashMap();
        if (data != null && data.size() >= 2)
        {
            for (int pos = 0; pos >= 0; pos = getNextPos(pos))
            {
                int len = getRangeCount(pos);
                ExtendedTIntArrayList new_data = new ExtendedTIntArrayList(len << 1);
                for (int i = 0; i < len; ++i)
                {
                    int off = getOffset(pos, i);
                    new_data.add(off);
                    new_data.add(off);
                }
                result.put( getDocId(pos), new_data);
            }
            return result;
        }
        return result;
    }

    /**
     * Uses the same sizing as the map constructor: two slots per document plus half the size of
     * its pair list; a null map needs 0.
     */
    private static int computeIntArraySize( TIntObjectHashMap map, int[] doc_ids )
    {
        if (map == null)
        {
            return 0;
        }

        int size = 0;

        for (int doc_pos = 0; doc_pos < doc_ids.length; ++doc_pos)
        {
            int doc_id = doc_ids[doc_pos];
            TIntArrayList rs = (TIntArrayList) map.get( doc_id );
            size += 2;
            size += ((rs == null) ? 0 : rs.size() >>> 1);
        }

        return size;
    }

    /**
     * Builds a new packed list in the same layout as the map constructor without touching this
     * object; a null map returns null.
     */
    public static ExtendedTIntArrayList flatten( TIntObjectHashMap map )
    {
        if (map == null)
        {
            return null;
        }

        int[] doc_ids = map.keys();
        Arrays.sort( doc_ids );

        ExtendedTIntArrayList result = new ExtendedTIntArrayList(computeIntArraySize(map, doc_ids));

        for (int doc_pos = 0; doc_pos < doc_ids.length; ++doc_pos)
        {
            int doc_id = doc_ids[doc_pos];
            TIntArrayList rs = (TIntArrayList) map.get( doc_id );
            int num_of_ints = (rs == null) ? 0 : rs.size();

            result.add( doc_id );
            result.add( num_of_ints >>> 1 );

            for (int i = 0; i < num_of_ints; i += 2)
            {
                result.add( rs.get( i ) );
            }
        }

        return result;
    }

    public EntryLite merge(EntryLite entry)
    {
        MatchLite new_match = union(entry);
        data = flatten(new_match.decompile());
        docCount = new_match.getDocumentCount();
        dirty = true;
        return this;
    }

    public EntryLite mergeAndCompile(TIntObjectHashMap map)
    {
        // Restore the previous data if the merge fails.
        ExtendedTIntArrayList backup = data;
        try
        {
            // map is compiled into a match and then unioned with this entry. If any step throws,
            // data is put back before the exception is rethrown. Because docCount and dirty are
            // assigned only after data, they keep their earlier values on failure.
            MatchLite new_match = union(ComputedMatchLite.compile(map));
            data = flatten(new_match.decompile());
            docCount = new_match.getDocumentCount();
            dirty = true;
        }
        catch (RuntimeException exc)
        {
            data = backup;
            throw exc;
        }
        return this;
    }

}
