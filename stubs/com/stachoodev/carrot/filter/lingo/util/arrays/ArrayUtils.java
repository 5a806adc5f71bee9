// Stand-in for com.stachoodev.carrot.filter.lingo.util.arrays.ArrayUtils of the Carrot2 Lingo
// clustering filter (old library, not served by any registry): array helpers.
package com.stachoodev.carrot.filter.lingo.util.arrays;

public class ArrayUtils
{
    /** A copy of the array; null for null. */
    public static int[] clone(int[] array)
    {
        return array == null ? null : array.clone();
    }
}
