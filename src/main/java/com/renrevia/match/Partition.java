package com.renrevia.match;

public class Partition {
    static {
        String version = "$Id: Partition.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
    }

    /**
     * The partitions. This array has one more element than the number of
     * partitions. The 0th element is always the starting point of the range.
     * The last element is always one more than the end of the range.
     */
    private int[] partitions;
    /**
     * Index of the leftmost boundary moved by the last increment, or -1 when none moved.
     */
    private int changedPosition; // position in partitions where the run length
                                 // last changed

    private int[] minSizes; // minimum partition sizes
    private int[] maxSizes; // maximum partition sizes
    private int max;

    /**
     * size - number of partitions, min - starting point of the range to
     * partition, max - end of the range to partition (inclusive), minSizes -
     * minimum size of each of the partitions, maxSizes - maximum size of each
     * of the partitions
     */
    public Partition(int size, int min, int max, int[] minSizes, int[] maxSizes) {
        // Entry i is where partition i starts; the extra last slot marks one past the end.
        partitions = new int[size + 1];

        this.minSizes = minSizes;
        this.maxSizes = maxSizes;

        partitions[0] = min;
        partitions[size] = max + 1;
        for (int i = 1; i < partitions.length - 1; i++) {
            // Each boundary starts at its leftmost spot, the previous start plus that partition's
            // minimum size.
            partitions[i] = partitions[i - 1] + minSizes[i - 1];
            // Too large a sum of minimum sizes leaves no layout; partitions becomes null and
            // increment reports the end at once.
            if (partitions[i] > partitions[partitions.length - 1]) {
                // all partitions can't fit, return null on next increment
                partitions = null;
                break;
            }
        }
        this.max = max;
        // The leftmost layout can leave the last partition above its maximum size; increment then
        // moves on to the first layout that fits.
        if (partitions != null && size > 0 && partitions[size] - partitions[size - 1] > maxSizes[size - 1])
            increment();
    }

    /**
     * for the currently generated set of partitions, there are never any
     * partitions before changedPosition that will ever change
     */
    int getChangedPosition() {
        return changedPosition;
    }

    /**
     * Advances to the next set of partition positions.
     * 
     * @return The current partition vector, or null if there are no more
     *         partitions.
     */
    public int[] increment() {
        boolean foundNewPartition = false;
        while (!foundNewPartition) {
            if (partitions == null) {
                // finished
                return partitions;
            }
            boolean finished = true;
            changedPosition = -1;
            // Boundaries are scanned right to left, like an odometer: the rightmost one that can
            // move is bumped.
            for (int i = partitions.length - 2; i >= 1; i--) {
                // the partition position can increase until it is the same as
                // the one towards the right
                // or until adding one more to the partition would exceed the
                // max size
                if (!(partitions[i] < partitions[i + 1] && partitions[i] - partitions[i - 1] < maxSizes[i - 1]))
                    continue;
                changedPosition = i;
                partitions[i]++;
                // when a partition position is increased, the positions
                // after it are reset to their leftmost values
                boolean fits = true;
                for (int j = i + 1; fits && j < partitions.length - 1; j++) {
                    // After a bump every boundary to its right snaps back to its leftmost place,
                    // so every layout is visited once, in order.
                    partitions[j] = partitions[j - 1] + minSizes[j - 1];
                    if (partitions[j] > partitions[partitions.length - 1]) {
                        fits = false;
                        break;
                    }
                }

                if (fits) {
                    finished = false;
                    break;
                }
            }

            foundNewPartition = true;
            // No boundary could move, so the enumeration is over and every later call returns
            // null.
            if (finished)
                partitions = null;
            else if (partitions[partitions.length - 1] - partitions[partitions.length - 2] > maxSizes[partitions.length - 2])
                foundNewPartition = false;
        }
        // Returns the live internal array, which the next call overwrites.
        return partitions;
    }

    /**
     * return a reference to the partitions array
     */
    int[] getPartitions() {
        return partitions;
    }

    /**
     * Stringify. Separate partitions by a tab.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < partitions.length; i++) {
            sb.append(partitions[i]).append("\t");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Main for testing.
     */
    public static void main(String[] args) {
        // Five partitions over 0..2 whose second and fourth must be at least one long.
        Partition partition = new Partition(5, 0, 2, new int[] { 0, 1, 0, 1, 0 }, new int[] { 10, 10,
                10, 10, 10 });
        System.out.println(partition);
        while (partition.increment() != null) {
            System.out.println(partition);
        }
    }

}
