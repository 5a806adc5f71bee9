/*
 * Presents length consecutive ints of an int array, starting at offset, as the token positions of
 * one document, each standing for a range whose start and stop are equal. TokenEntryLite builds
 * these over its packed list with the shared flag set. setValues lets one instance be pointed at
 * new data instead of allocating another.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.Arrays;

/**
 * @see ComputedMatchLite
 * @see TokenEntryLite
 */
public class TokensLite
    extends EntryRangeSetLite
implements Serializable, Cloneable, ByteCacheReferenceCountedValue
{
    private static final long serialVersionUID = 8100L;

    static
    {
        String versionInfo = "$Id: TokensLite.java 42649 2012-06-18 16:26:55Z dev@build.example $";
    }

    /**
     * Creates a clone of this TokensLite object.
     * @return a clone of the current match.
     */
    public Object clone(){
        TokensLite result = new TokensLite();

        if(values == null){
            result.values = null;
        }else{
            // The copy keeps the full array length and the same offset, so indices line up with
            // the source; only the viewed slice is filled, and the clone is never flagged as
            // shared.
            result.values = new int[values.length];
            System.arraycopy(values, offset, result.values, offset, length);
        }
        result.offset = offset;
        result.length = length;
        result.isSharedData = false;

        return result;
    }

    private TokensLite()
    {
    }

    public TokensLite( int[] base_values, int base_offset, int len, boolean is_shared )
    {
        this.values = base_values;
        this.offset = base_offset;
        this.length = len;
        this.isSharedData = is_shared;
    }

    public void setValues( int[] base_values, int base_offset, int len, boolean is_shared )
    {
        // Repoints this instance at another slice without copying, so values stays the caller's
        // array.
        this.values = base_values;
        this.offset = base_offset;
        this.length = len;
        this.isSharedData = is_shared;
    }

    public void setValues( TokensLite other )
    {
        this.values = other.values;
        this.offset = other.offset;
        this.length = other.length;
        this.isSharedData = other.isSharedData;
    }

    public int getOffSet( int idx )
    {
        // When values is null or offset + idx is past the array's end, the call and a stack trace
        // are logged and -1 is returned instead of throwing.
        int i = offset + idx;
        if(values == null || i >= values.length){
            System.out.println("getOffSet(" + idx + ") called on tokenset with " +
                    "values.length=" + (values == null ? -1 : values.length) +
                    " length=" + length + " offset=" + offset);
            Exception ex = new Exception();
            Execution.context().log().logStackTrace(ex);
            return -1;
        }
        return values[i];
    }

    public int getStart( int idx )
    {
        return getOffSet(idx);
    }

    public int getStop( int idx )
    {
        return getOffSet(idx);
    }

    public int size()
    {
        return length;
    }

    public void sort()
    {
        if (values == null) return;
        // Sorts the slice in place within values, so any other object reading that same array sees
        // the new order.
        Arrays.sort(values, offset, offset+length);
    }

    public TIntArrayList decompile()
    {
        ExtendedTIntArrayList data = new ExtendedTIntArrayList(length << 1);
        // Each position becomes an equal start/stop pair, for example [3, 9] turns into [3,3,9,9];
        // if the array is too short for the slice, an empty list is returned.
        if (values != null && values.length >= offset + length)
        {
            for (int i = 0; i < length; ++i)
            {
                int off = values[offset + i];
                data.add(off);
                data.add(off);
            }
        }
        return data;
    }
}
