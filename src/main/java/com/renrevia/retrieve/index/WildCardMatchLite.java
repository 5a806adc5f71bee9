/*
 * Represents a match that carries only a min and a max count and no documents or positions. Every
 * data accessor returns zero, null or the shared empty range set. equals and clone compare and
 * copy only min and max, and toString prints them as WORD(min,max). addReference and
 * removeReference track the reference count and report a 16-byte cost only when it crosses between
 * 0 and 1.
 */
package com.renrevia.retrieve.index;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

public class WildCardMatchLite extends MatchLite
{

    private static final long serialVersionUID = 8100L;

    static
    {
        String versionInfo = "$Id: WildCardMatchLite.java 42649 2012-06-18 16:26:55Z dev@build.example $";
    }

    int min = 1;
    int max = 1;

    public WildCardMatchLite(int minValue, int maxValue)
    {
        this.min = minValue;
        this.max = maxValue;
    }

    public Object clone(){
        return new WildCardMatchLite(this.getMin(), this.getMax());
    }

    public boolean equals( Object obj )
    {
        // Two instances are equal when min and max match; nothing else is compared.
        if (this == obj) return true;
        if (this == null) return false;
        if (!(obj instanceof WildCardMatchLite))
            return false;
        else
        {
            WildCardMatchLite that = (WildCardMatchLite) obj;
            return this.getMin() == that.getMin() && this.getMax() == that.getMax();
        }
    }

    public String toString( String prefix )
    {
        StringBuffer sb = new StringBuffer();
        if(prefix != null) sb.append(prefix);
        sb.append("WORD(").append(getMin()).append(",").append(getMax()).append(")");
        return sb.toString();
    }

    public String toString()
    {
        return toString(null);
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    public long getIndexByteCount()
    {
        return 0;
    }

    public long getByteCount()
    {
        // 16 bytes are reported only while exactly one reference exists, so the size is charged at
        // the first reference and released at the last.
        if (referenceCount != 1)
        {
            return 0;
        }
        return 16;
    }

    public long addReference()
    {
        long bytes = 0;

        // Number of references updated
        referenceCount++;

        // Going from 0 to 1 returns 16; any later increase returns 0.
        if (referenceCount == 1)
        {
            bytes = getByteCount();
        }

        return bytes;
    }

    public long removeReference()
    {
        long bytes = 0;

        // Throw an exception if the reference count would drop below 0.
        if (referenceCount <= 0)
        {
            throw new IllegalStateException( "Reference count dropped below 0." );
        }

        // The cost is read before decrementing, while the count is still 1. For example, two adds
        // followed by two removes return 16, 0, 0, 16.
        if (referenceCount == 1)
        {
            bytes = getByteCount();
        }

        referenceCount--;

        return bytes;
    }

    public TIntObjectHashMap decompile()
    {
        return null;
    }

    public int getDocumentCount()
    {
        return 0;
    }

    public RangeSetLite getRangeSet( int pos )
    {
        // Every position yields the same shared empty range set.
        return ComputedRangesLite.EMPTY;
    }

    public RangeSetLite getRangeSet( int pos, TokensLite tokenTarget, RangesLite rangeTarget)
    {
        // The target objects are ignored and the shared empty set is returned.
        return ComputedRangesLite.EMPTY;
    }

    public int getDocId( int pos )
    {
        return 0;
    }

    public int getNextPos( int pos )
    {
        return 0;
    }

    public int getRangeCount( int pos )
    {
        return 0;
    }

    public int getRangeStart( int pos, int r )
    {
        return 0;
    }

    public int getRangeStop( int pos, int r )
    {
        return 0;
    }

    public MatchType getMatchType()
    {
        return null;
    }

    public TIntArrayList getDocIds()
    {
        return null;
    }

    public int getRangeCountByDocId( int docid )
    {
        return 0;
    }

    public void setMin( int new_min )
    {
        min = new_min;
    }

    public void setMax( int new_max )
    {
        max = new_max;
    }
}
