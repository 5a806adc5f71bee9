/*
 * Holds a growable list of ranges, each with an id, a scope type byte, a weight, a start and a
 * stop, stored as five parallel arrays indexed by the same slot. append writes one slot across all
 * arrays and grows them together through ensureCapacity. size counts filled slots, while capacity
 * is the current array length.
 */
package com.renrevia.retrieve.index;

import java.io.Serializable;

public class WeightedRanges implements Serializable
{
    private static final long serialVersionUID = 8100L;

    static
    {
        String versionInfo = "$Id: WeightedRanges.java 42649 2012-06-18 16:26:55Z dev@build.example $";
    }

    protected int[] ids = null;
    protected byte[] scopeTypes = null;
    protected float[] weights = null;
    protected int[] starts = null;
    protected int[] stops = null;
    protected boolean hasSection = false;
    protected int size = 0;

    public final boolean hasSection()
    {
        return hasSection;
    }

    public final float getWeight( int idx )
    {
        return weights[idx];
    }

    public final ScopeType getScopeType( int idx )
    {
        return ScopeType.decode( scopeTypes[idx]);
    }

    public final int getScopeTypeID( int idx )
    {
        return scopeTypes[idx];
    }

    public final int getStart( int idx )
    {
        return starts[idx];
    }

    public final int getStop( int idx )
    {
        return stops[idx];
    }

    public final int getId( int idx )
    {
        return ids[idx];
    }

    public final int size()
    {
        return size;
    }

    public final int capacity()
    {
        return starts.length;
    }

    public final void append( int id, int start, int stop, byte type, float weight ){
        // Growth is requested once size + 1 reaches the array length: at capacity 4 and size 3,
        // ensureCapacity(4) changes nothing and slot 3 is written, and the next append grows the
        // arrays to 8.
        if (starts == null || size + 1 >= starts.length){
            ensureCapacity( size + 1);
        }

        if ( type == ScopeType.SECTION.getId() ){
            hasSection = true;
        }

        ids[size] = id;
        scopeTypes[size] = type;
        weights [size] = weight;
        starts[size] = start;
        stops[size] = stop;
        size++;
    }

    public final void clear(){
        // Only the count is reset; the arrays are kept for reuse and old values are overwritten by
        // later appends.
        size = 0;
    }

    public final void ensureCapacity( int count ){
        // The first allocation is exactly count slots. Later growth at least doubles, for example
        // capacity 5 and count 6 gives 10, and a count no larger than the current capacity does
        // nothing.
        if(starts == null){
            ids = new int[ count ];
            scopeTypes = new byte[ count ];
            weights = new float[ count ];
            starts = new int[ count ];
            stops = new int[ count ];
        }else if (count > starts.length){
            int[] _ids;
            float[] _weights;
            byte[] _scopeTypes;
            int[] _starts;
            int[] _stops;
            int newCapacity = Math.max( starts.length << 1, count );

            _ids = new int[ newCapacity ];
            System.arraycopy( ids, 0, _ids, 0, ids.length );
            ids = _ids;

            _weights = new float[ newCapacity];
            System.arraycopy( weights, 0, _weights, 0, weights.length );
            weights = _weights;

            _scopeTypes = new byte[ newCapacity ];
            System.arraycopy( scopeTypes, 0, _scopeTypes, 0, scopeTypes.length );
            scopeTypes = _scopeTypes;

            _starts = new int[ newCapacity ];
            System.arraycopy( starts, 0, _starts, 0, starts.length );
            starts = _starts;

            _stops = new int[ newCapacity ];
            System.arraycopy( stops, 0, _stops, 0, stops.length );
            stops = _stops;
        }
    }

    public final long getByteCount()
    {
        // Fixed instance overhead plus 17 bytes per slot across the five arrays.
        return (starts == null)? 48 : 48 + (starts.length * 17);
    }

}
