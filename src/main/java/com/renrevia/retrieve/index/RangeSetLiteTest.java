/*
 * Exercises the range-set types of this package through JUnit assertions: tests build RangeSetLite
 * values, mostly by parsing "[start,end],..." strings, or wrap flat int arrays in TokensLite and
 * RangesLite, run one operation and compare its result with an expected parsed set through equals.
 * The binary operations are handed the shared static ComputedRangesLite `target`, and the
 * multi-set union and intersect are handed the static `targets` array. Many cases are run a second
 * time on unsorted input after sort() is called on both operands, expecting the same result as the
 * sorted case. Two static profile methods time enumerate and sequential on growing inputs, and
 * main runs only the sequential one.
 */
package com.renrevia.retrieve.index;

import com.renrevia.util.junit.RenreviaTestCase;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.util.ArrayList;

/**
 * Test case for RangeSetLite and its array-backed and computed forms; the expected values in each
 * assertion are the behaviour these operations must keep.
 */
public class RangeSetLiteTest extends RenreviaTestCase {
    /**
     * Single computed set passed as the third argument to every binary operation in this class;
     * each assertion compares its result before the next call is made with the same object, so no
     * test depends on a result staying intact after a later call.
     */
    static ComputedRangesLite target = new ComputedRangesLite();
    /**
     * Number of ComputedRangesLite objects put into `targets`; the multi-set union and intersect
     * tests run on at most six input sets with these ten.
     */
    static int MAX_LIST_SIZE = 10;
    /**
     * Array shared by every instance of this class, handed whole to the multi-set union and
     * intersect.
     */
    static ComputedRangesLite targets[] = new ComputedRangesLite[MAX_LIST_SIZE];

    /**
     * The name argument is passed straight to RenreviaTestCase.
     */
    public RangeSetLiteTest(String arg0) {
        super(arg0);
        // Every construction replaces all ten entries of the static `targets` array with new
        // ComputedRangesLite objects, while `target` is created only once, when the class is
        // initialised.
        for (int i = 0; i < MAX_LIST_SIZE; i++) {
            targets[i] = new ComputedRangesLite();
        }
    }

    /**
     * equals is expected to compare the sequence of ranges, not their covered positions: rs_1 and
     * rs_2 both start at 1 but differ in count and ends.
     */
    public void test_equals() {
        RangeSetLite rs_1 = RangeSetLite.fromString("[1,3],[4,8]");
        RangeSetLite rs_2 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");

        // Same ranges in the same order
        RangeSetLite rs_3 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");
        // Two separate parses of the same string must compare equal, so equals is based on content
        // rather than identity.
        assertEquals(rs_2, rs_3);

        // rs_1 has two ranges and rs_2 three, so they are expected to differ.
        assertEquals(false, rs_1.equals(rs_2));
    }

    /**
     * search(start) is expected to follow the java.util.Arrays.binarySearch convention: the index
     * of a range with that start, or minus the insertion point minus one.
     */
    public void test_search1() {
        RangeSetLite rs;
        rs = RangeSetLite.fromString("[1,3],[3,5],[5,8]");
        // Start 3 belongs to [3,5], which sits at index 1.
        assertEquals(1, rs.search(3));
        // No range starts at 4; it would be inserted before [5,8] at index 2, giving -(2) - 1 =
        // -3.
        assertEquals(-3, rs.search(4));
    }

    /**
     * search(start, end) matches on both bounds, ordering ranges by start and then by end.
     */
    public void test_search2() {
        RangeSetLite rs;
        rs = RangeSetLite.fromString("[1,3],[3,5],[3,7],[5,8]");
        // [3,5] is found at index 1.
        assertEquals(1, rs.search(3, 5));
        // [3,6] would go between [3,5] and [3,7], insertion point 2, so -2 - 1 = -3.
        assertEquals(-3, rs.search(3, 6));
        // [4,6] would go after [3,7] and before [5,8], insertion point 3, so -3 - 1 = -4.
        assertEquals(-4, rs.search(4, 6));

        // Same ranges with [3,7] before [3,5]; after sort() the searches must give the same
        // answers as on the ordered list above.
        rs = RangeSetLite.fromString("[1,3],[3,7],[3,5],[5,8]");
        rs.sort();
        assertEquals(1, rs.search(3, 5));
        assertEquals(-3, rs.search(3, 6));
        assertEquals(-4, rs.search(4, 6));

    }

    /**
     * Ranges are inserted out of order and with repeated starts; the expected result shows insert
     * keeps them ordered by start, then end.
     */
    public void test_insert() {
        ComputedRangesLite rs = new ComputedRangesLite();
        // Insert order is [1,9],[1,10],[4,11],[3,11],[3,10],[4,10]; each insert must place its
        // range so that the final list matches the ordered string below.
        rs.insert(1, 9);
        rs.insert(1, 10);
        rs.insert(4, 11);
        rs.insert(3, 11);
        rs.insert(3, 10);
        rs.insert(4, 10);

        // Ordered by start and then end, so [3,10] comes before [3,11] and [4,10] before [4,11].
        RangeSetLite result = RangeSetLite.fromString("[1,9],[1,10],[3,10],[3,11],[4,10],[4,11]");
        // A ComputedRangesLite is compared with a parsed set, so equality is expected to hold
        // across the two implementations.
        assertEquals(result, rs);

        // sort() on an already ordered set must leave it unchanged.
        rs.sort();
        assertEquals(result, rs); // still the same!
    }

    /**
     * swapUndefWithEmpty maps a list of sets to one in which null entries become the shared EMPTY
     * set.
     */
    public void test_swapUndefWithEmpty() {
        // A null list gives an empty ArrayList rather than null.
        assertEquals(new ArrayList(), RangeSetLite.swapUndefWithEmpty(null));

        RangeSetLite rs1 = RangeSetLite.fromString("[2,3],[4,8]");
        RangeSetLite rs2 = RangeSetLite.fromString("[3,5],[4,7]");
        RangeSetLite rs3 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");

        ArrayList rsl = new ArrayList();
        rsl.add(rs1);
        rsl.add(rs2);
        rsl.add(rs3);

        // A list with no null entries comes back equal to the input, element by element.
        assertEquals(rsl, RangeSetLite.swapUndefWithEmpty(rsl));

        rsl = new ArrayList();
        rsl.add(rs1);
        rsl.add(null);

        ArrayList result = new ArrayList();
        result.add(rs1);
        // The null at index 1 of rsl is expected to be replaced by ComputedRangesLite.EMPTY, with
        // rs1 left in place.
        result.add(ComputedRangesLite.EMPTY);

        assertEquals(result, RangeSetLite.swapUndefWithEmpty(rsl));
    }

    /**
     * enumerate(2, 3, target) is checked on tokens and on ranges, each held as a parsed set, as a
     * RangesLite over a bare array at offset 0, and as one over an array with two leading ints at
     * offset 2; every form must give the same output.
     */
    public void test_enumerate() {
        // Expand from Tokens (without weights)
        RangeSetLite rs_out = RangeSetLite.fromString("[1,3],[2,4],[3,5],[4,6]");
        // Six consecutive token positions; with arguments 2 and 3 the expected output is every
        // span of three neighbouring positions, [1,3] through [4,6].
        int[] data = { 1, 2, 3, 4, 5, 6 };
        // Copy of the data with two extra ints in front, holding 0 and the token count, so the
        // same values can be read from offset 2 in a window that ends at the array's end.
        int[] entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);

        // The boolean passed here is true; the getByteCount and getIndexByteCount tests show how
        // it changes the reported sizes.
        RangeSetLite ts = new TokensLite(data, 0, data.length, true);
        assertEquals(rs_out, ts.enumerate(2, 3, target));
        // Same six tokens read from offset 2 of entry_data must enumerate to the same four spans.
        ts = new TokensLite(entry_data, 2, data.length, true);
        assertEquals(rs_out, ts.enumerate(2, 3, target));

        // Enumerate from RangeSetLite (without weights)
        RangeSetLite rs_in = RangeSetLite.fromString("[1,3],[2,3],[3,4],[3,5],[3,6],[4,5],[4,6],[4,8],[5,8],[7,8],[9,10]");
        // Expected output for enumerate(2, 3) on the eleven input ranges; every expected range
        // starts at an input start and ends at an input end, for example [1,5] from [1,3] and
        // [5,8].
        rs_out = RangeSetLite.fromString("[1,5],[1,8],[1,10],[2,5],[2,8],[2,10],[3,10],[4,10]");
        assertEquals(rs_out, rs_in.enumerate(2, 3, target));

        data = rs_in.decompile().toNativeArray();
        entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);

        // Native array (end > size)
        RangeSetLite rs = new RangesLite(data, 0, data.length, true);
        // The RangesLite over the flat pairs must enumerate to the same output as the parsed set
        // it came from.
        assertEquals(rs_out, rs.enumerate(2, 3, target));

        // Native array (end == size)
        rs = new RangesLite(entry_data, 2, data.length, true);
        assertEquals(rs_out, rs.enumerate(2, 3, target));

        // Enumerate from RangeSetLite (without weights) with range contained-sorted
        rs_in = RangeSetLite.fromString("[1,3],[2,3],[3,4],[3,6],[3,5],[4,6],[4,8],[4,5],[5,8],[7,8],[9,10]");
        // Here [3,6] precedes [3,5] and [4,8] precedes [4,5]; data is taken before sort(), so the
        // arrays below hold the unsorted order.
        data = rs_in.decompile().toNativeArray();
        // Sorting puts the ranges back in the order of the earlier case, which is why the same
        // rs_out is expected.
        rs_in.sort();
        assertEquals(rs_out, rs_in.enumerate(2, 3, target));

        entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);
        // Native array (end > size)
        rs = new RangesLite(data, 0, data.length, true);
        // The array-backed set must also be sorted before enumerate to give rs_out.
        rs.sort();
        assertEquals(rs_out, rs.enumerate(2, 3, target));

        // Native array (end == size)
        rs = new RangesLite(entry_data, 2, data.length, true);
        rs.sort();
        assertEquals(rs_out, rs.enumerate(2, 3, target));

        // Let's cover all enumerate cases (without weights)
        // rs->left->right (jdx = 0)
        rs_in = RangeSetLite.fromString("[1,2],[3,5],[4,5],[6,7],[8,9],[8,10],[10,11]");
        // With arguments 1 and 4 the expected output is only five ranges, each ending at 9, 10 or
        // 11, taken from the last three input ranges.
        rs_out = RangeSetLite.fromString("[1,9],[1,10],[3,11],[4,10],[4,11]");

        // Result from the parsed set; the two array-backed forms below must match it.
        assertEquals(rs_out, rs_in.enumerate(1, 4, target));
        data = rs_in.decompile().toNativeArray();
        entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);

        // end > size
        rs = new RangesLite(data, 0, data.length, true);
        assertEquals(rs_out, rs.enumerate(1, 4, target));

        // end == size
        rs = new RangesLite(entry_data, 2, data.length, true);
        assertEquals(rs_out, rs.enumerate(1, 4, target));

        // rs->right->left (jdx = 1)
        rs_in = RangeSetLite.fromString("[1,5],[3,3],[4,5],[6,7],[8,9],[8,10],[10,11]");
        // The first and second input ranges differ from the previous case, and the expected output
        // changes from [1,9],[1,10],[3,11] to [1,10],[1,11],[3,9].
        rs_out = RangeSetLite.fromString("[1,10],[1,11],[3,9],[3,10],[4,11]");
        assertEquals(rs_out, rs_in.enumerate(1, 4, target));
        data = rs_in.decompile().toNativeArray();
        entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);

        // end > size
        rs = new RangesLite(data, 0, data.length, true);
        assertEquals(rs_out, rs.enumerate(1, 4, target));

        // end == size
        rs = new RangesLite(entry_data, 2, data.length, true);
        assertEquals(rs_out, rs.enumerate(1, 4, target));

        // Special case to catch rs->left == rs->right (jdx = 0)
        rs_in = RangeSetLite.fromString("[12,13]");
        // Parsing an empty string gives a set with no ranges.
        rs_out = RangeSetLite.fromString("");
        // A single range is expected to give an empty result from enumerate(2, 3).
        assertEquals(rs_out, rs_in.enumerate(2, 3, target));
    }

    /**
     * union merges two sets into one ordered list; a range present in both inputs, here [3,5],
     * appears once.
     */
    public void test_union() {
        RangeSetLite rs_1 = RangeSetLite.fromString("[1,3],[3,5],[4,8],[4,9]");
        RangeSetLite rs_2 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");
        RangeSetLite rs_both = RangeSetLite.fromString("[1,3],[1,5],[3,5],[4,8],[4,9],[4,10]");
        // rs_1 has four ranges and rs_2 three, with [3,5] shared, so six are expected.
        assertEquals(rs_both, rs_1.union(rs_2, target));

        rs_1 = RangeSetLite.fromString("[1,3],[3,5],[4,9],[4,8]");
        rs_2 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");
        // [4,9] precedes [4,8] before sorting; after sort() both inputs give the same union as
        // above.
        rs_1.sort();
        rs_2.sort();
        assertEquals(rs_both, rs_1.union(rs_2, target));

    }

    /**
     * The static union over a list merges every set, keeps each distinct range once and keeps
     * start-then-end order.
     */
    public void test_union_multi() {
        RangeSetLite rs_1 = RangeSetLite.fromString("[1,3],[3,5],[4,8],[4,9]");
        RangeSetLite rs_2 = RangeSetLite.fromString("[1,5],[3,5],[4,10]");
        RangeSetLite rs_3 = RangeSetLite.fromString("[1,3],[1,4],[4,5]");

        RangeSetLite result = RangeSetLite.fromString("[1,3],[1,4],[1,5],[3,5],[4,5],[4,8],[4,9],[4,10]");

        ArrayList list = new ArrayList();
        list.add(rs_1);
        list.add(rs_2);
        list.add(rs_3);

        // The eight expected ranges are the distinct ranges of the three sets: [1,3] and [3,5]
        // each appear in two inputs.
        assertEquals(result, RangeSetLite.union(list, targets));

        list = new ArrayList();
        list.add(rs_1);
        list.add(rs_2);
        list.add(rs_3);
        list.add(ComputedRangesLite.EMPTY);
        list.add(rs_2);
        list.add(rs_3);

        // Repeating rs_2 and rs_3 and adding EMPTY must not change the result, so repeats collapse
        // and an empty set adds nothing.
        assertEquals(result, RangeSetLite.union(list, targets));
    }

    public void test_blur() {

        // Both are sorted
        RangeSetLite left = RangeSetLite.fromString("[0,9],[0,10],[11,20],[22,25]");
        // blur keeps a subset of the left ranges chosen by comparing them with the right ones.
        RangeSetLite right = RangeSetLite.fromString("[0,2],[5,7],[9,11],[22,25]");

        // Of the four left ranges only [0,9] and [22,25] are expected to remain.
        RangeSetLite expected = RangeSetLite.fromString("[0,9],[22,25]");

        // Left is the receiver; right is the argument.
        assertEquals(expected, left.blur(right, target));

        // Left not sorted, sorted before use
        left = RangeSetLite.fromString("[0,10],[0,9],[11,20],[22,25]");
        // [0,10] and [0,9] are swapped in left; both sets are sorted before blur.
        right = RangeSetLite.fromString("[0,2],[5,7],[9,11],[22,25]");
        left.sort();
        right.sort();
        assertEquals(expected, left.blur(right, target));

        // Left without the last range
        left = RangeSetLite.fromString("[0,9],[0,10],[11,20]");
        // Without [22,25] on the left only [0,9] remains, even though right still holds [22,25].
        right = RangeSetLite.fromString("[0,2],[5,7],[9,11],[22,25]");

        expected = RangeSetLite.fromString("[0,9]");
        // Expected [0,9] alone, so the result contains only ranges taken from the left set.
        assertEquals(expected, left.blur(right, target));

        // Left not sorted, sorted before use
        left = RangeSetLite.fromString("[0,10],[0,9],[11,20]");
        right = RangeSetLite.fromString("[0,2],[5,7],[9,11],[22,25]");
        left.sort();
        right.sort();
        assertEquals(expected, left.blur(right, target));
    }

    public void test_overlap() {
        // 1 - Second is empty
        RangeSetLite left = RangeSetLite.fromString("[0,10],[11,13],[14,23]");
        // A ComputedRangesLite built with no ranges acts as the empty set; overlap with it must be
        // empty from either side.
        RangeSetLite right = new ComputedRangesLite();
        RangeSetLite expected = new ComputedRangesLite();
        assertEquals(expected, left.overlap(right, target));
        // Every case below is also checked with the operands swapped, so overlap is expected to be
        // symmetric.
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 2 - First is empty
        left = new ComputedRangesLite();
        right = RangeSetLite.fromString("[0,100]");
        expected = new ComputedRangesLite();

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 3 - Both are empty
        left = new ComputedRangesLite();
        right = new ComputedRangesLite();
        expected = new ComputedRangesLite();

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 4 - Same but only one range every time
        left = RangeSetLite.fromString("[0,10]");
        right = RangeSetLite.fromString("[0,10]");
        expected = RangeSetLite.fromString("[0,10]");

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 5 - Only one range every time but non-equality
        left = RangeSetLite.fromString("[0,10]");
        // overlap yields the shared part of two ranges: [0,10] and [6,12] share positions 6
        // through 10.
        right = RangeSetLite.fromString("[6,12]");
        expected = RangeSetLite.fromString("[6,10]");

        // The result is compared with a set holding the single range [6,10].
        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 6 - Only one range every time - second starts before first
        left = RangeSetLite.fromString("[10,20]");
        right = RangeSetLite.fromString("[5,15]");
        expected = RangeSetLite.fromString("[10,15]");

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 7 - Multiple ranges - Verify loop on both sets
        left = RangeSetLite.fromString("[0,10],[15,17],[15,20],[21,30]");
        // Overlap is taken pairwise: [0,10] with [8,11] gives [8,10], [15,17] and [15,20] with
        // [12,19] give [15,17] and [15,19], [15,20] with [18,22] gives [18,20], and [21,30] with
        // [18,22] gives [21,22].
        right = RangeSetLite.fromString("[8,11],[12,19],[18,22]");
        // The pairs that share no position, such as [0,10] with [12,19], add nothing.
        expected = RangeSetLite.fromString("[8,10],[15,17],[15,19],[18,20],[21,22]");

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 8 - Same test but this time left is not sorted
        left = RangeSetLite.fromString("[0,10],[15,20],[15,17],[21,30]");
        right = RangeSetLite.fromString("[8,11],[12,19],[18,22]");
        // left has [15,20] before [15,17] until it is sorted; the result must then equal the
        // sorted case.
        left.sort();
        right.sort();

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 9 - First is much wider than second
        left = RangeSetLite.fromString("[0,100]");
        // Each right range lies inside [0,100], so each comes back unchanged.
        right = RangeSetLite.fromString("[1,10],[20,50],[51,52]");
        expected = RangeSetLite.fromString("[1,10],[20,50],[51,52]");

        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right

        // 10 - Short case
        left = RangeSetLite.fromString("[0,10]");
        // One range strictly inside the other gives the inner range.
        right = RangeSetLite.fromString("[2,6]");
        expected = RangeSetLite.fromString("[2,6]");
        assertEquals(expected, left.overlap(right, target));
        assertEquals(expected, right.overlap(left, target)); // flip left and right
    }

    public void test_blurWithOverlap() {
        // Both are sorted
        RangeSetLite left = RangeSetLite.fromString("[0,30],[10,30],[20,30],[40,50]");
        // blurWithOverlap keeps a subset of the left ranges; a new TLongArrayList is passed as its
        // third argument on each call.
        RangeSetLite right = RangeSetLite.fromString("[5,15],[21,29],[29,35]");

        // From four left ranges only [0,30] and [20,30] are expected.
        RangeSetLite expected = RangeSetLite.fromString("[0,30],[20,30]");

        assertEquals(expected, left.blurWithOverlap(right, target, new TLongArrayList()));

        // More ranges on the left
        left = RangeSetLite.fromString("[0,30],[10,30],[10,40],[20,30],[40,50]");
        right = RangeSetLite.fromString("[5,15],[21,29],[29,35]");

        // Adding [10,40] changes the kept ranges from [0,30],[20,30] to [0,30],[10,30],[10,40].
        expected = RangeSetLite.fromString("[0,30],[10,30],[10,40]");
        assertEquals(expected, left.blurWithOverlap(right, target, new TLongArrayList()));

        // Left not sorted, sorted before use
        left = RangeSetLite.fromString("[0,30],[10,40],[10,30],[20,30],[40,50]");
        right = RangeSetLite.fromString("[5,15],[21,29],[29,35]");
        // [10,40] precedes [10,30] in left until sorting; the result must match the sorted case.
        left.sort();
        right.sort();
        assertEquals(expected, left.blurWithOverlap(right, target, new TLongArrayList()));

        // Ranges on the left sharing the same start
        left = RangeSetLite.fromString("[0,10],[0,20],[0,30],[40,50]");
        right = RangeSetLite.fromString("[5,15],[21,29]");
        // Of three left ranges starting at 0, [0,20] and [0,30] are kept and [0,10] is not, and
        // [40,50] is dropped.
        expected = RangeSetLite.fromString("[0,20],[0,30]");
        assertEquals(expected, left.blurWithOverlap(right, target, new TLongArrayList()));
    }

    /**
     * intersect keeps the ranges present with the same start and end in both sets, not positions
     * that merely overlap.
     */
    public void test_intersect() {
        // All are sorted
        RangeSetLite left = RangeSetLite.fromString("[1,2],[1,9],[1,11],[2,6],[2,8],[2,10],[3,5],[3,10],[7,15]");
        RangeSetLite right = RangeSetLite.fromString("[1,2],[1,3],[1,9],[2,5],[2,8],[2,10],[3,5],[3,10],[5,8]");
        // Of nine left ranges, six appear exactly in right; [1,11], [2,6] and [7,15] do not.
        RangeSetLite expected = RangeSetLite.fromString("[1,2],[1,9],[2,8],[2,10],[3,5],[3,10]");

        // Left is the receiver; the result order follows start then end.
        assertEquals(expected, left.intersect(right, target));

        // Not sorted in the source, sorted before use
        left = RangeSetLite.fromString("[1,2],[1,11],[1,9],[2,10],[2,6],[2,8],[3,5],[3,10],[7,15]");
        right = RangeSetLite.fromString("[1,2],[1,3],[1,9],[2,8],[2,5],[2,10],[3,5],[3,10],[5,8]");
        // Both inputs have pairs out of order before sorting; the result must equal the sorted
        // case.
        left.sort();
        right.sort();
        assertEquals(expected, left.intersect(right, target));
    }

    /**
     * The static intersect over a list keeps ranges present exactly in every set.
     */
    public void test_intersect_multi() {
        RangeSetLite rs1 = RangeSetLite.fromString("[1,2],[1,9],[1,11],[2,6],[2,8],[2,10],[3,5],[3,10],[7,15]");
        RangeSetLite rs2 = RangeSetLite.fromString("[1,2],[1,3],[1,9],[2,5],[2,8],[2,10],[3,5],[3,10],[5,8]");
        RangeSetLite rs3 = RangeSetLite.fromString("[1,8],[2,5],[2,8],[2,10],[3,7],[5,8]");
        // rs1 and rs2 share six ranges; of those only [2,8] and [2,10] are also in rs3.
        RangeSetLite expected = RangeSetLite.fromString("[2,8],[2,10]");

        ArrayList rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // The ten ComputedRangesLite objects in `targets` are passed alongside the list.
        assertEquals(expected, RangeSetLite.intersect(rsets, targets));

        // Same sets listed twice
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // Listing each set twice must not change the result.
        assertEquals(expected, RangeSetLite.intersect(rsets, targets));

    }

    /**
     * subtract removes from left every range that appears with the same bounds in right.
     */
    public void test_subtract() {
        // All are sorted
        RangeSetLite left = RangeSetLite.fromString("[1,2],[1,9],[1,11],[2,6],[2,8],[2,10],[3,5],[3,10],[7,15]");
        RangeSetLite right = RangeSetLite.fromString("[1,2],[1,3],[1,9],[2,5],[2,8],[2,10],[3,5],[3,10],[5,8]");
        // [1,11], [2,6] and [7,15] are the left ranges with no exact match on the right; the same
        // three ranges excluded from the intersect result.
        RangeSetLite expected = RangeSetLite.fromString("[1,11],[2,6],[7,15]");

        assertEquals(expected, left.subtract(right, target));

        // Not sorted in the source, sorted before use
        left = RangeSetLite.fromString("[1,2],[1,11],[1,9],[2,10],[2,6],[2,8],[3,5],[3,10],[7,15]");
        right = RangeSetLite.fromString("[1,2],[1,3],[1,9],[2,5],[2,8],[2,10],[3,5],[3,10],[5,8]");
        // Both inputs are sorted first; the result must equal the sorted case.
        left.sort();
        right.sort();

        assertEquals(expected, left.subtract(right, target));
    }

    /**
     * without removes positions rather than whole ranges; the bounds are inclusive, so the
     * remaining pieces stop one short of the removed range.
     */
    public void test_without() {
        RangeSetLite left = RangeSetLite.fromString("[0,20]");
        RangeSetLite right = RangeSetLite.fromString("[5,12]");

        // Removing 5 through 12 from 0 through 20 leaves 0 through 4 and 13 through 20.
        RangeSetLite expected = RangeSetLite.fromString("[0,4],[13,20]");

        assertEquals(expected, left.without(right, target));

        // Another case
        left = RangeSetLite.fromString("[0,10],[20,25],[30,32]");
        // [5,12] trims [0,10] to [0,4], [18,22] trims [20,25] to [23,25], and [30,32] removes
        // [30,32] entirely.
        right = RangeSetLite.fromString("[5,12],[18,22],[30,32]");
        expected = RangeSetLite.fromString("[0,4],[23,25]");

        assertEquals(expected, left.without(right, target));

        // Overlapping case
        left = RangeSetLite.fromString("[0,10],[20,25],[30,32]");
        // [5,8] and [8,12] share position 8; together they must remove 5 through 12 as one block,
        // giving the same result as before.
        right = RangeSetLite.fromString("[5,8],[8,12],[18,22],[30,32]");
        expected = RangeSetLite.fromString("[0,4],[23,25]");

        assertEquals(expected, left.without(right, target));

        // What about with right fully contained within left?
        left = RangeSetLite.fromString("[0,40]");
        right = RangeSetLite.fromString("[5,12],[18,22],[30,32]");
        // Three separate removals split [0,40] into four pieces, each ending one before a removed
        // start or starting one after a removed end.
        expected = RangeSetLite.fromString("[0,4],[13,17],[23,29],[33,40]");
        assertEquals(expected, left.without(right, target));

        // How about overlapping ranges on the right
        left = RangeSetLite.fromString("[0,40]");
        // Overlapping right ranges [18,19],[18,21],[20,22] must together remove 18 through 22, and
        // [30,31],[30,32] remove 30 through 32, so the expected pieces match the previous case.
        right = RangeSetLite.fromString("[5,12],[18,19],[18,21],[20,22],[30,31],[30,32]");
        expected = RangeSetLite.fromString("[0,4],[13,17],[23,29],[33,40]");
        assertEquals(expected, left.without(right, target));

        // Finally what about unsorted right contained within left?
        left = RangeSetLite.fromString("[0,40]");
        // [18,21] precedes [18,19] until sorted; the result must equal the sorted case.
        right = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        left.sort();
        right.sort();
        assertEquals(expected, left.without(right, target));
    }

    /**
     * within joins a left range l and a right range r into [l.start, r.end]; every expected pair
     * below fits r.start minus l.end being at most the integer argument.
     */
    public void test_within() {
        RangeSetLite left = RangeSetLite.fromString("[1,3],[3,4]");
        RangeSetLite right = RangeSetLite.fromString("[5,9]");
        RangeSetLite expected_0 = RangeSetLite.fromString("");
        RangeSetLite expected_1 = RangeSetLite.fromString("[3,9]");
        RangeSetLite expected_2 = RangeSetLite.fromString("[1,9],[3,9]");

        // With 0: [3,4] ends at 4 and [5,9] starts at 5, a difference of 1, so nothing is joined.
        assertEquals(expected_0, left.within(right, 0, target));
        // With 1: the difference of 1 for [3,4] and [5,9] is allowed, giving [3,9]; [1,3] gives 5
        // - 3 = 2, too large.
        assertEquals(expected_1, left.within(right, 1, target));
        // With 2: [1,3] with [5,9] also qualifies, adding [1,9].
        assertEquals(expected_2, left.within(right, 2, target));

        // Another set of test cases
        left = RangeSetLite.fromString("[1,3],[3,4]");
        right = RangeSetLite.fromString("[4,6],[5,9]");
        // With 0: only [3,4] with [4,6] has difference 4 - 4 = 0.
        expected_0 = RangeSetLite.fromString("[3,6]");
        // With 1: [1,3] with [4,6] (4 - 3 = 1) and [3,4] with [5,9] (5 - 4 = 1) are added.
        expected_1 = RangeSetLite.fromString("[1,6],[3,6],[3,9]");
        // With 2: [1,3] with [5,9] (5 - 3 = 2) is added; the output is ordered by start, then end.
        expected_2 = RangeSetLite.fromString("[1,6],[1,9],[3,6],[3,9]");

        assertEquals(expected_0, left.within(right, 0, target));
        assertEquals(expected_1, left.within(right, 1, target));
        assertEquals(expected_2, left.within(right, 2, target));
    }

    /**
     * sequential takes a list of sets, one mandatory flag per entry, an integer limit and the
     * target; the cases show each entry's positions having to follow the previous entry's
     * positions directly.
     */
    public void test_sequential_multi() {
        // Largest int value, passed as the limit in every case after the first.
        int len = Integer.MAX_VALUE;

        ArrayList rsets;
        RangeSetLite expected;
        RangeSetLite rs1, rs2, rs3, rs4;

        // Simple case with one rangeset
        int[] data = { 1 };
        int[] entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);
        // A TokensLite holding the single position 1.
        RangeSetLite ts = new TokensLite(data, 0, data.length, true);

        rsets = new ArrayList();
        rsets.add(ts);
        expected = RangeSetLite.fromString("[1,1]");
        // One set, flagged mandatory, with limit 1: the single position becomes [1,1].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1}), 1, target));

        // Basic case
        rs1 = RangeSetLite.fromString("[1,1]");
        // Position 1 in rs1 followed by position 2 in rs2 forms [1,2]; 1 followed by 1 does not.
        rs2 = RangeSetLite.fromString("[1,1],[2,2]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        // All mandatory
        expected = RangeSetLite.fromString("[1,2]");
        // Flags 1,1 mark both sets mandatory.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,2]");
        // Here the flags 0,0 give the same result, since the only complete chain already uses both
        // sets.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0}), len, target));

        // Contiguous cases
        rs1 = RangeSetLite.fromString("[1,1],[2,2]");
        rs2 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        // All mandatory
        expected = RangeSetLite.fromString("[1,2],[2,3]");
        // Chains 1 then 2 and 2 then 3 give [1,2] and [2,3].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,2],[2,3]");
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0}), len, target));

        // Separate cases
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        rs2 = RangeSetLite.fromString("[3,4],[14,15]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        // All mandatory
        expected = RangeSetLite.fromString("[1,4],[11,15]");
        // [1,2] is followed by [3,4] and [11,13] by [14,15], giving [1,4] and [11,15].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,4],[11,15]");
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0}), len, target));

        // Simple case with none mandatory ranges
        rs1 = RangeSetLite.fromString("[2,2]]");
        // 4 does not directly follow 2, so no chain links the two sets.
        rs2 = RangeSetLite.fromString("[4,4]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        // All mandatory
        expected = RangeSetLite.fromString("");
        // With both mandatory, the missing link leaves the result empty.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[2,2],[4,4]");
        // With neither mandatory, each position is kept on its own.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0}), len, target));

        // Contiguous case with 3 mandatories
        rs1 = RangeSetLite.fromString("[1,1]");
        rs2 = RangeSetLite.fromString("[1,1],[2,2]");
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // All mandatory
        expected = RangeSetLite.fromString("[1,3]");
        // 1, then 2, then 3 gives [1,3].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,3]");
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Contiguous case with 3 mandatories (2 - 3 - 4)
        rs1 = RangeSetLite.fromString("[1,1],[2,2]");
        rs2 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3],[4,4]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // All mandatory
        expected = RangeSetLite.fromString("[1,3],[2,4]");
        // Chains 1-2-3 and 2-3-4 give [1,3] and [2,4]; rs1 holds no 3 to start a third chain.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,3],[2,4]");
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Contiguous case with 4 mandatories (1 - 2 - 3 - 3)
        rs1 = RangeSetLite.fromString("[1,1]");
        rs2 = RangeSetLite.fromString("[1,1],[2,2]");
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");
        rs4 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        rsets.add(rs4);
        // All mandatory
        expected = RangeSetLite.fromString("");
        // The fourth set would need position 4 after 1-2-3 but holds at most 3, so with all four
        // mandatory nothing matches.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1, 1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,3]");
        // With none mandatory the chain 1-2-3 from the first three sets still gives [1,3].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0, 0, 0}), len, target));

        // Separate cases with 3 mandatories
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        rs2 = RangeSetLite.fromString("[3,4],[14,15]");
        rs3 = RangeSetLite.fromString("[5,6],[14,15]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // All mandatory
        expected = RangeSetLite.fromString("[1,6]");
        // [1,2], [3,4] and [5,6] chain to [1,6]; [11,13] with [14,15] cannot be followed by rs3,
        // whose next range also starts at 14, so it is dropped when all are mandatory.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,6],[11,15]");
        // With none mandatory the partial chain [11,15] is also kept.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Case with a gap between the ranges
        rs1 = RangeSetLite.fromString("[1,1]");
        rs2 = RangeSetLite.fromString("[2,2]");
        rs3 = RangeSetLite.fromString("[4,4]");
        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        rsets.add(rs3);
        // All mandatory
        expected = RangeSetLite.fromString("");
        // 1 then 2 then 4 has a gap at 3, so nothing matches when all are mandatory.
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1, 1}), len, target));
        // None mandatory
        expected = RangeSetLite.fromString("[1,2],[4,4]");
        // With none mandatory the chain 1-2 and the lone 4 remain as [1,2] and [4,4].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Special case to catch when only offset with 0
        rs1 = RangeSetLite.fromString("[0,0]");
        // rs2 holds three ranges that start at 1 and end at 1, 3 and 5, plus [3,3] and [5,5].
        rs2 = RangeSetLite.fromString("[1,1],[1,3],[1,5],[3,3],[5,5]");

        rsets = new ArrayList();
        rsets.add(rs1);
        rsets.add(rs2);
        expected = RangeSetLite.fromString("[0,5]");
        // Only [0,5] is expected, not [0,1] or [0,3].
        assertEquals(expected, RangeSetLite.sequential(rsets, new TIntArrayList(new int[] {1, 1}), len, target));

    }

    /**
     * Same sequential entry point, with WildCardMatchLite entries mixed in; each is built from two
     * ints and takes a mandatory flag like any other entry.
     */
    public void test_sequential_wild() {
        int len = Integer.MAX_VALUE;

        ArrayList list;
        RangeSetLite result;
        RangeSetLite rs1, rs2, rs3;
        WildCardMatchLite w1, w2, w3;

        // Simple case with one range and one WildCardMatch
        int[] data = { 1 };
        int[] entry_data = new int[data.length + 2];
        entry_data[0] = 0;
        entry_data[1] = data.length;
        System.arraycopy(data, 0, entry_data, 2, data.length);
        RangeSetLite ts1 = new TokensLite(data, 0, data.length, true);

        list = new ArrayList();
        // Wildcard built with arguments 1 and 1, placed after the single token.
        w2 = new WildCardMatchLite(1, 1);
        list.add(ts1);
        list.add(w2);
        // First mandatory
        result = RangeSetLite.fromString("[1,1]");
        // Token mandatory, wildcard not, limit 1: the result is just the token's position.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 0}), 1, target));

        // All mandatory and not valid
        result = RangeSetLite.fromString("");
        // With the wildcard also mandatory and limit 1, the expected result is empty.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1}), 1, target));

        // Simple case with (1, 0, 1)
        rs1 = RangeSetLite.fromString("[1,1]");
        w2 = new WildCardMatchLite(1, 1);
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");

        // All mandatory
        result = RangeSetLite.fromString("[1,3]");
        list = new ArrayList();
        list.add(rs1);
        list.add(w2);
        list.add(rs3);
        // Position 1, one wildcard position at 2, then 3 from rs3: [1,3].
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1, 1}), len, target));

        // Simple case with (0, 0, 0)
        rs1 = RangeSetLite.fromString("[1,1]");
        // Wildcard built with arguments 0 and 1.
        w2 = new WildCardMatchLite(0, 1);
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");

        // None mandatory
        result = RangeSetLite.fromString("[0,1],[1,3]");
        list = new ArrayList();
        list.add(rs1);
        list.add(w2);
        list.add(rs3);
        // Nothing mandatory: the expected result is [0,1] and [1,3].
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Simple case with (1, 0, 0)
        rs1 = RangeSetLite.fromString("[1,1]");
        w2 = new WildCardMatchLite(0, 1);
        rs3 = RangeSetLite.fromString("[1,1],[2,2],[3,3]");

        result = RangeSetLite.fromString("[1,3]");
        list = new ArrayList();
        list.add(rs1);
        list.add(w2);
        list.add(rs3);
        // Marking only the first set mandatory removes [0,1] from the previous result, leaving
        // [1,3].
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 0, 0}), len, target));

        // Simple case with (1, 0, 1) but the range values separated and weights != 1
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        w2 = new WildCardMatchLite(1, 2);
        rs3 = RangeSetLite.fromString("[5,6],[14,15]");

        // All mandatory
        result = RangeSetLite.fromString("[1,6]");
        list = new ArrayList();
        list.add(rs1);
        list.add(w2);
        list.add(rs3);
        // [1,2] ends at 2 and [5,6] starts at 5, leaving positions 3 and 4 for the wildcard built
        // with 1 and 2: [1,6]; [11,13] then [14,15] leaves no room for it, so that chain is
        // dropped.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1, 1}), len, target));

        // Simple case with (0, 0, 0) but the range values separated and weights != 1
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        w2 = new WildCardMatchLite(0, 2);
        rs3 = RangeSetLite.fromString("[5,6],[14,15]");

        // None mandatory
        result = RangeSetLite.fromString("[1,6],[11,15]");
        list = new ArrayList();
        list.add(rs1);
        list.add(w2);
        list.add(rs3);
        // With the wildcard built with 0 and 2 and nothing mandatory, [11,15] is also kept.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {0, 0, 0}), len, target));

        // Case with multiple WildCardMatch
        w1 = new WildCardMatchLite(1, 2);
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        w2 = new WildCardMatchLite(1, 2);
        rs2 = RangeSetLite.fromString("[4,6],[15,16]");
        w3 = new WildCardMatchLite(1, 2);

        // All mandatory
        result = RangeSetLite.fromString("[0,8],[9,18]");
        list = new ArrayList();
        list.add(w1);
        list.add(rs1);
        list.add(w2);
        list.add(rs2);
        list.add(w3);
        // Wildcards at both ends widen each chain: the expected starts 0 and 9 lie up to two
        // positions before 1 and 11, and the ends 8 and 18 lie two after 6 and 16.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1, 1, 1, 1}), len, target));

        // None mandatory
        w1 = new WildCardMatchLite(0, 2);
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        w2 = new WildCardMatchLite(0, 2);
        rs2 = RangeSetLite.fromString("[4,6],[15,16]");
        w3 = new WildCardMatchLite(0, 2);

        result = RangeSetLite.fromString("[0,8],[9,18]");
        list = new ArrayList();
        list.add(w1);
        list.add(rs1);
        list.add(w2);
        list.add(rs2);
        list.add(w3);
        // With nothing mandatory and wildcards built with 0 and 2, the expected result is the
        // same.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {0, 0, 0, 0, 0}), len, target));

        // One mandatory
        w1 = new WildCardMatchLite(0, 2);
        rs1 = RangeSetLite.fromString("[1,2],[11,13]");
        w2 = new WildCardMatchLite(1, 2);
        rs2 = RangeSetLite.fromString("[4,6],[15,16]");
        w3 = new WildCardMatchLite(0, 2);

        result = RangeSetLite.fromString("[0,8],[9,18]");
        list = new ArrayList();
        list.add(w1);
        list.add(rs1);
        list.add(w2);
        list.add(rs2);
        list.add(w3);
        // Only the middle wildcard is mandatory; the expected result is again [0,8],[9,18].
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {0, 0, 1, 0, 0}), len, target));

        // Check contiguous case
        rs1 = RangeSetLite.fromString("[0,0]");
        w1 = new WildCardMatchLite(1, 2);
        rs2 = RangeSetLite.fromString("[2,2],[4,4]");
        result = RangeSetLite.fromString("[0,2]");

        list = new ArrayList();
        list.add(rs1);
        list.add(w1);
        list.add(rs2);
        // 0, one wildcard position at 1, then 2 gives [0,2]; reaching 4 would need three wildcard
        // positions.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1, 1}), len, target));

        // Check WildCardMatches with multiple mandatory ranges
        rs1 = RangeSetLite.fromString("[5,5],[13,13],[23,23]");
        w1 = new WildCardMatchLite(1, 1);
        rs2 = RangeSetLite.fromString("[15,16]");
        w2 = new WildCardMatchLite(1, 1);
        // Each position in rs1 is followed by two single wildcard positions: 5 gives [5,7] and 23
        // gives [23,25], while 13 takes 14, then [15,16] from the optional rs2, then 17, giving
        // [13,17].
        result = RangeSetLite.fromString("[5,7],[13,17],[23,25]");

        list = new ArrayList();
        list.add(rs1);
        list.add(w1);
        list.add(rs2);
        list.add(w2);
        // rs2 is the only entry not flagged mandatory.
        assertEquals(result, RangeSetLite.sequential(list, new TIntArrayList(new int[] {1, 1, 0, 1}), len, target));
    }

    public void test_getByteCount() {
        // *************************************
        // Ranges only
        // *************************************
        RangeSetLite r = RangeSetLite.fromString("[0,20]");
        // [0,20] parsed from a string reports 80.
        assertEquals(4l * 20l, r.getByteCount());

        // Flat start,end pairs, so data is {0, 20} here.
        int[] data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        RangeSetLite ts = new TokensLite(data, 0, data.length, true);
        // With the boolean true both array-backed types report 25 in every case of this test,
        // whatever the data.
        assertEquals(1 * 25l, ts.getByteCount());

        // Offset 2 with length data.length - 2 is a window of zero ints here, yet the expected
        // count is the same 25, so the window does not change the value.
        ts = new TokensLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, ts.getByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        // With false the count depends on the data: 41 for these two ints, 49 for four and 81 for
        // twelve, growing by four per int.
        assertEquals(1 * 41l, ts.getByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(1l * 41l, ts.getByteCount());

        // ************
        // Native Array
        // ************
        RangeSetLite rs = new RangesLite(data, 0, data.length, true);
        // RangesLite reports the same counts as TokensLite for the same arguments.
        assertEquals(1 * 25l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, rs.getByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        // Both windows report 41, like the TokensLite cases.
        assertEquals(1 * 41l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(1l * 41l, rs.getByteCount());

        // Simple case
        r = RangeSetLite.fromString("[0,4],[13,20]");
        // Two ranges covering fewer positions still report 80, the same as [0,20].
        assertEquals(4l * 20l, r.getByteCount());

        data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        ts = new TokensLite(data, 0, data.length, true);
        assertEquals(1 * 25l, ts.getByteCount());

        ts = new TokensLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, ts.getByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        // Four ints of data: 8 more than the 41 for two ints.
        assertEquals(1l * 49l, ts.getByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(1l * 49l, ts.getByteCount());

        // ************
        // Native Array
        // ************
        rs = new RangesLite(data, 0, data.length, true);
        assertEquals(1l * 25l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, rs.getByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        // Same value for RangesLite.
        assertEquals(49l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(49l, rs.getByteCount());

        // Case with overlapping ranges
        r = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        // The six overlapping ranges report 120.
        assertEquals(4l * 30l, r.getByteCount());

        data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        ts = new TokensLite(data, 0, data.length, true);
        assertEquals(1l * 25l, ts.getByteCount());

        ts = new TokensLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, ts.getByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        // Twelve ints: 32 more than the 49 for four ints.
        assertEquals(1l * 81l, ts.getByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(1l * 81l, ts.getByteCount());

        // ************
        // Native Array
        // ************
        rs = new RangesLite(data, 0, data.length, true);
        assertEquals(1l * 25l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(1l * 25l, rs.getByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        // RangesLite matches TokensLite again.
        assertEquals(81l, rs.getByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(81l, rs.getByteCount());
    }

    /**
     * getIndexByteCount is 0 for parsed sets; for the array-backed types every expected value
     * below equals four times the length argument, whatever the boolean.
     */
    public void test_getIndexByteCount() {
        // *************************************
        // Ranges only
        // *************************************
        RangeSetLite r = RangeSetLite.fromString("[0,20]");
        // Parsed sets report 0.
        assertEquals(0l, r.getIndexByteCount());

        int[] data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        RangeSetLite ts = new TokensLite(data, 0, data.length, true);
        // Length 2 gives 8.
        assertEquals(8l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, true);
        // Offset 2 with length 0 gives 0.
        assertEquals(0l, ts.getIndexByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        assertEquals(8l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(0l, ts.getIndexByteCount());

        // ************
        // Native Array
        // ************
        RangeSetLite rs = new RangesLite(data, 0, data.length, true);
        assertEquals(8l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(0l, rs.getIndexByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        assertEquals(8l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(0l, rs.getIndexByteCount());

        // Simple case
        r = RangeSetLite.fromString("[0,4],[13,20]");
        assertEquals(0l, r.getIndexByteCount());

        data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        ts = new TokensLite(data, 0, data.length, true);
        // Length 4 gives 16.
        assertEquals(16l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, true);
        // Length 2 from offset 2 gives 8.
        assertEquals(8l, ts.getIndexByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        assertEquals(16l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(8l, ts.getIndexByteCount());

        // ************
        // Native Array
        // ************
        rs = new RangesLite(data, 0, data.length, true);
        assertEquals(16l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(8l, rs.getIndexByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        assertEquals(16l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(8l, rs.getIndexByteCount());

        // Case with overlapping ranges
        r = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        assertEquals(0l, r.getIndexByteCount());

        data = r.decompile().toNativeArray();

        // ************
        // Tokens
        // ************
        ts = new TokensLite(data, 0, data.length, true);
        // Length 12 gives 48.
        assertEquals(48l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, true);
        // Length 10 gives 40.
        assertEquals(40l, ts.getIndexByteCount());

        ts = new TokensLite(data, 0, data.length, false);
        assertEquals(48l, ts.getIndexByteCount());

        ts = new TokensLite(data, 2, data.length - 2, false);
        assertEquals(40l, ts.getIndexByteCount());

        // ************
        // Native Array
        // ************
        rs = new RangesLite(data, 0, data.length, true);
        // RangesLite reports the same as TokensLite for the same length.
        assertEquals(48l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, true);
        assertEquals(40l, rs.getIndexByteCount());

        rs = new RangesLite(data, 0, data.length, false);
        assertEquals(48l, rs.getIndexByteCount());

        rs = new RangesLite(data, 2, data.length - 2, false);
        assertEquals(40l, rs.getIndexByteCount());
    }

    /**
     * Reference counting starts at 0 on a new parsed set and moves by one per addReference or
     * removeReference call.
     */
    public void test_getReferenceCount() {
        RangeSetLite r = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        assertEquals(0, r.getReferenceCount());
        r.addReference();
        assertEquals(1, r.getReferenceCount());
        r.addReference();
        assertEquals(2, r.getReferenceCount());
        r.removeReference();
        assertEquals(1, r.getReferenceCount());
    }

    /**
     * isReferenced is true exactly while the count is above 0.
     */
    public void test_isReferenced() {
        RangeSetLite r = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        assertEquals(false, r.isReferenced());
        r.addReference();
        assertEquals(true, r.isReferenced());
        r.removeReference();
        assertEquals(false, r.isReferenced());
    }

    /**
     * The return value is non-zero only when the count crosses zero: it moves 0 to 1, then 1 to 2,
     * then back 2 to 1 and 1 to 0.
     */
    public void test_add_remove_reference() {
        RangeSetLite r = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        // The first reference returns 120, the same value getByteCount reports for this set.
        assertEquals(30l * 4l, r.addReference());
        // The second reference returns 0.
        assertEquals(0l, r.addReference());
        // Dropping back to one reference returns 0.
        assertEquals(0l, r.removeReference());
        // Releasing the last reference returns 120 again.
        assertEquals(30l * 4l, r.removeReference());
    }

    public void test_compile_decompile() {
        // Six ranges as flat start,end pairs, in the same order as the string below.
        int[] data = { 5, 12, 18, 21, 18, 19, 20, 22, 30, 31, 30, 32 };
        // Twelve ints from offset 0, with the boolean false.
        RangeSetLite rs = new RangesLite(data, 0, 12, false);
        RangeSetLite result = RangeSetLite.fromString("[5,12],[18,21],[18,19],[20,22],[30,31],[30,32]");
        // An array-backed set must compare equal to the parsed set with the same ranges.
        assertEquals(result, rs);

        assertEquals(true, equalArray(data, result.decompile().toNativeArray()));
    }

    /**
     * Times enumerate on TokensLite sets of 1 to 2000 consecutive positions and prints each time,
     * running average and maximum; main does not call it.
     */
    public static void profile_enumerate() {
        int max_loop = 2000;
        RangeSetLite rs_in;
        RangeSetLite rs_out;
        long max = 0;
        long tot = 0;
        long avg = 0;
        // Filled one position per pass, so pass i reads the first i values 1 through i.
        int[] data = new int[max_loop];

        for (int i = 1; i <= max_loop; i++) {
            data[i - 1] = i;
            // Each pass builds a new TokensLite over the first i values of the same array.
            rs_in = new TokensLite(data, 0, i, false);
            long millis = System.currentTimeMillis();
            // Arguments 0 and i for a set of i tokens.
            rs_out = rs_in.enumerate(0, i, target);
            millis = System.currentTimeMillis() - millis;

            if (millis > max)
                max = millis;

            tot += millis;
            avg = (tot / (i + 1));

            // One line per pass with the pass count, time, average, maximum and the result's
            // string form.
            System.out.println("Count Millis Avg Max Res = " + i + " " + millis + " " + avg + " " + max + " " + rs_out);
        }
    }

    /**
     * Times sequential on a list that grows by one TokensLite per pass, up to 50 entries.
     */
    public static void profile_sequential() {
        int max_loop = 50;
        int len = Integer.MAX_VALUE;
        RangeSetLite rs;
        int[] data = new int[max_loop];
        // One flag per possible entry, all set to 1.
        int[] mandatory_flags = new int[max_loop];

        ArrayList list = new ArrayList();
        long max = 0;
        long tot = 0;
        long avg = 0;

        // Each pass adds a set of the first i positions, so the list holds i sets of growing size.
        for (int i = 1; i <= max_loop; i++) {
            data[i - 1] = i;
            mandatory_flags[i - 1] = 1;
            // The sets added in earlier passes keep the same data array that later passes keep
            // filling.
            rs = new TokensLite(data, 0, i, false);
            list.add(rs);
            long millis = System.currentTimeMillis();
            // The flag list is built from the full 50-int array on every pass, while the list
            // holds only i sets.
            RangeSetLite.sequential(list, new TIntArrayList(mandatory_flags), len, target);
            millis = System.currentTimeMillis() - millis;

            if (millis > max)
                max = millis;

            tot += millis;
            avg = (tot / (i + 1));
            // The printed line shows the pass count, average and maximum, not the single pass
            // time.
            System.out.println("[NEW] Count Millis Avg Max = " + i + " " + avg + " " + max);
        }

    }

    /**
     * Running the class directly runs only the sequential profile.
     */
    public static void main(String[] args) {
        profile_sequential();
    }

}
