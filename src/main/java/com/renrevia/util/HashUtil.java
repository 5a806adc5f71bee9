package com.renrevia.util;

import java.util.List;

/**
 * Static helpers for computing and combining hash codes.
 */
public final class HashUtil {
    // prevent instantiation
    private HashUtil () {
    }

    /**
     * seed for use in combining hashmaps, strings, etc.
     * 
     * @param obj
     *            object doing the seeding cannot be null
     * @return hash code of the object's class
     */
    public static int hashSeed (Object obj) {
        // seed won't be distinct, but also won't collide with many other hashes
        return obj.getClass().hashCode();
    }

    /**
     * bit-mixing hash of an int, derived from a Jenkins-style hash
     * 
     * @param key
     *            value to hash
     * @return mixed hash of key
     */
    public static int hashCode (int key) {
        // All arithmetic wraps at 32 bits, and >>> shifts in zeros, so negative keys mix like any
        // others.
        int hash = key;
        hash += (~(hash << 15));
        hash ^= (hash >>> 10);
        hash += (hash << 3);
        hash ^= (hash >>> 6);
        hash += (~(hash << 11));
        hash ^= (hash >>> 16);
        return hash;
    }

    private static final int FALSE_HASH = hashCode (0);
    private static final int TRUE_HASH = hashCode (1);

    /**
     * hashcode for boolean;
     * 
     * <pre>
     *     value ? hashCode(1) : hashCode(0)
     * </pre>
     * 
     * should not be used with Booleans, since overhead to unbox is the same as
     * the savings from not checking for null
     * 
     * @param value
     *            input boolean
     * @return value ? hashCode(1) : hashCode(0);
     */
    public static int hashCode (boolean value) {
        return value ? TRUE_HASH : FALSE_HASH;
    }

    /**
     * order-independent hashcode for a List; null items are skipped
     * 
     * @param list
     *            list to hash
     * @return xor combination of the item hash codes, starting from 1
     */
    public static int hashCodeOrderIndependent (List list) {
        // With XOR, equal items cancel: [x, x] hashes to 1, the same as an empty list.
        int hash = 1;
        // assume we have enough access for a for
        int i = 0;
        for (i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item != null)
                hash = combine (hash, item.hashCode());
        }
        return hash;
    }

    /**
     * returns a combination of a hash and a new int;
     * 
     * right now it is xor
     */
    public static int combine (int hash1, int hash2) {
        // Changing this changes every value from hash(...) and hashCodeOrderIndependent.
        return hash1 ^ hash2;
    }

    public static int hash (int hash, int val) {
        return combine (hash, hashCode (val));
    }

    public static int hash (int hash, boolean value) {
        return combine (hash, hashCode (value));
    }

    public static int hash (int hash, String value) {
        // A null value yields 0, dropping the incoming hash rather than keeping it.
        return value == null ? 0 : combine (hash, value.hashCode());
    }

    public static int hash (int hash, Object object) {
        return object == null ? 0 : combine (hash, object.hashCode());
    }

    public static int combineOrderDependent (int hash1, int hash2) {
        // Same step as List.hashCode, wrapping on overflow; for example combineOrderDependent(1,
        // 2) = 33.
        return (31 * hash1) + hash2;
    }
    
    public static int hashCode(List list) {
        return list.hashCode();
    }

    public static int hashOrderDependent (int hash, int val) {
        return combineOrderDependent (hash, HashUtil.hashCode (val));
    }

    public static int hashOrderDependent (int hash, boolean val) {
        return combineOrderDependent (hash, HashUtil.hashCode (val));
    }

    public static int hashOrderDependent (int hash, String val) {
        // A null val throws NullPointerException here, unlike hash(int, String).
        return combineOrderDependent (hash, val.hashCode());
    }

    public static int hashOrderDependent (int hash, Object object) {
        return combineOrderDependent (hash, object.hashCode());
    }
}
