package com.renrevia.retrieve.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

// ----- =========================================================
// ----- Class definition
// -----

/**
 * An <em>EncodedEntry</em> contains a list of the locations in the
 * collection of documents where the token represented by this entry can be
 * found.
 * 
 * <p>
 * To save space the data is packed into a single array of int values, one
 * block per document:
 * 
 * <pre>
 *    [doc value] ([entry count]) [int count] [entries...] ...
 * </pre>
 * 
 * <pre>
 *  doc value: the low 24 bits hold the doc id.
 *      if bit 31 is set then the next integer is the entry count,
 *      followed by the int count.
 *      if bit 31 is NOT set then the entry count is held in bits 24-30;
 *      if it is non-zero the next integer is the int count.
 *  An entry count of 0 indicates that the doc has no location data.
 *  
 *  entry: if bit 31 is set the entry takes two integers, the start in
 *      the low 31 bits and the stop in the next integer.
 *      if bit 31 is NOT set the start is held in bits 4-30 and the
 *      length in the low 4 bits (stop = start + length).
 * </pre>
 */
public class EncodedEntry extends MatchLite
{
    // ----- ---------------------------------------------
    // ----- Serialization methods
    // -----
    /** Identify specified serial version */
    private static final long serialVersionUID = 8100L;

    // ------ ---------------------------------------------
    // ------ Constants and instance variables
    // ------
	static final int INITIAL_SIZE = 5;
    static final int GROWTH_SIZE = 5;
    static final boolean DOUBLE_STRATEGY = true;
    static final int HAS_ENTRY_COUNT_INTEGER_MASK =  0x80000000;
    static final int ENTRY_MASK =  0x7f000000;
    static final int DOCUMENT_MASK =  0x00ffffff;
    static final int ENTRY_SHIFT =  24;
    static final int ENTRY_MAX_SIZE =  127;
    static final int IS_TWO_INTEGER_MASK =  0x80000000;
    static final int START_MASK =  0x7fffffff;
    static final int SINGLE_START_SHIFT =  4;
    static final int LENGTH_MASK =  0x0000000f;
    static final int LENGTH_MAX_SIZE =  15;
    static final int DOUBLE_START_MASK =  0x80000000;
    static final EncodedEntry EMPTY = new EncodedEntry(0);
    int docCount = 0;
    /** The integer representation of this vector. */
    int[] data = null;
    protected transient int tokenId = 0;

    /**
     * Construct a empty vector object.
     * 
     * @param size
     *            size (in ints) to pre allocate into vector.
     */
    public EncodedEntry( int size )
    {
        data = new int[size];
    }

    /**
     * Construct an empty EncodedEntry of initial size INITIAL_SIZE.
     */
    public EncodedEntry()
    {
        data = new int[INITIAL_SIZE];
    }

    /**
     * Construct a EncodedEntry.
     * 
     * @param tokId
     *            token id that this entry will represent.
     * @param theData
     *            an encoded set of integers representing this EncodedEntry.
     * @param theDocCount
     *            number of documents containing the tokId.
     */
    public EncodedEntry( int tokId, int[] theData, int theDocCount )
    {
        tokenId = tokId;
        data = theData;
        docCount = theDocCount;
    }

    // ----- ---------------------------------------------
    // ----- Get methods
    // -----
    /**
     * Retrieve the token id this vector represents.
     * 
     * @return token id of this entry.
     */
    public int getTokId()
    {
        return tokenId;
    }

    /**
     * Retrieve number of documents currently found in this vector.
     * 
     * @return integer number of documents.
     */
    public int getDocCount()
    {
        return docCount;
    }

    /**
     * Retrieve the data array, use with care.
     * @return data array, do not update, use dumpData to view contents of array.
     */
    public int[] getData()
    {
        return data;
    }

    /**
     * This will return the first doc that exists in the data array.<br>
     * 
     * @return position of result on success or -1 to indicate error or no
     *         document entry.
     */
    public int getFirstDocPos()
    {
        if ( ( this == EMPTY ) || ( docCount == 0 ) )
            return -1;
        return 0;
    }

    /**
     * This will return the next doc position.<br>
     * 
     * @param pos
     *            a valid document position obtained from to getFirstDocPos() or
     *            getNextPos().
     * @return next doc position or -1 when there are no more documents.
     */
    public int getNextDocPos( int pos )
    {
        // Bit 31 of a doc value means the entry count and int count sit in the two ints after it,
        // so the next block starts 3 + intCount ints further on. A doc written without location
        // data always has bit 31 clear, so it never reaches this branch.
        if ( ( data[pos] & HAS_ENTRY_COUNT_INTEGER_MASK ) != 0 ) // is bit 31 of data set?
        {
            // The int count gives the size of the range data only, not the header. With intCount 4
            // at pos 10 the next doc starts at 10 + 4 + 3 = 17.
            int nextPos = pos + data[pos + 2] + 3; // 3 = "doc" with bit 31 SET +
                                                   // entry count + int count,
                                                   // then intCount ints
            return ( nextPos < data.length ) ? nextPos : -1;
        }
        // no..., pickup entry count manually
        int eCount = ( data[pos] & ENTRY_MASK ) >> ENTRY_SHIFT;
        // A zero entry count means the block is the doc value alone, with no int count after it.
        if ( eCount == 0 )
        {
            // doc has no location data, move to next doc.
            int nextPos = pos + 1; // 1 = "doc" holding the entry count
            return ( nextPos < data.length ) ? nextPos : -1;
        }
        else
        {
            // Short form: one doc int, one int count, then the range ints. At pos 5 with an int
            // count of 3, the next doc starts at 5 + 1 + 1 + 3 = 10.
            int nextPos = pos + 1 + 1 + data[pos + 1]; // "doc" + int count,
                                                       // then intCount ints.
            return ( nextPos < data.length ) ? nextPos : -1;
        }
    }

    /**
     * Position must be at document level (normally made available form getNext
     * functions).
     * 
     * @param pos
     *            position of doc in result , obtained from getNextDocPos().
     * @return number of integers that are associated with the document.
     */
    public int getIntCount( int pos )
    {
        // Only valid for a doc whose entry count is non-zero. For a doc with no location data, pos
        // + 1 is already the next doc's value.
        if ( ( data[pos] & HAS_ENTRY_COUNT_INTEGER_MASK ) != 0 )
        {
            return data[pos + 2];
        }
        return data[pos + 1];
    }

    /**
     * Get number of entry points for the document.
     * 
     * @param pos
     *            position of document that is returned from getNextDocPos or
     *            getFirstDocPos.
     * @return number of entry points in document.
     */
    public int getEntryCount( int pos )
    {
        if ( ( data[pos] & HAS_ENTRY_COUNT_INTEGER_MASK ) != 0 )
        {
            return data[pos + 1];
        }
        return ( data[pos] & ENTRY_MASK ) >> ENTRY_SHIFT;
    }

    /**
     * Used to retrieve the first range from the data array, only use if you know
     * the doc had a non-zero range list.
     * 
     * @param pos
     *            position of document that is returned from getNextDocPos or
     *            getFirstDocPos.
     * @return first range pos of doc
     */
    public int getFirstRangePos( int pos )
    {
        // The ranges start right after the header. That is 3 ints into the block in the long form
        // and 2 ints in the short form. The result is meaningless when the entry count is 0.
        if ( ( data[pos] & HAS_ENTRY_COUNT_INTEGER_MASK ) != 0 )
        {
            return pos + 3;
        }
        return pos + 2;
    }

    /**
     * Move from one range to the next range of the same document.
     * 
     * @param pos
     *            position of a range as returned from getFirstRangePos or
     *            getNextRangePos
     * @return next range start position.
     */
    public int getNextRangePos( int pos )
    {
        // A range with bit 31 set takes two ints, start then stop. Otherwise start and length
        // share one int.
        if ( ( data[pos] & IS_TWO_INTEGER_MASK ) != 0 )
        {
            return pos + 2;
        }
        return pos + 1;
    }

    /**
     * @param pos
     *            doc position of document as returned from getFirstDocPos or
     *            getNextDocPos.
     * @return unique doc id
     */
    @Override
    public int getDocId( int pos )
    {
        return data[pos] & DOCUMENT_MASK;
    }

    /**
     * @param pos
     *            range position of range entry as returned from
     *            getFirstRangePos or getNextRangePos.
     * @return start of range
     */
    public int getRangeStart( int pos )
    {
        // Two-int form: the start fills the low 31 bits. One-int form: the start is in bits 4-30
        // and the low 4 bits are the length.
        if ( ( data[pos] & IS_TWO_INTEGER_MASK ) != 0 )
            return data[pos] & START_MASK;
        else
            return ( data[pos] & START_MASK ) >> SINGLE_START_SHIFT;
    }

    /**
     * @param pos
     *            range position of range entry as returned from
     *            getFirstRangePos or getNextRangePos.
     * @return stop of range. Stop is inclusive, so [10,20] has a range of 10,11
     *         ..19,20
     */
    public int getRangeStop( int pos )
    {
        if ( ( data[pos] & IS_TWO_INTEGER_MASK ) != 0 )
        {
            return data[pos + 1];
        }
        // One-int example: the value (100 << 4) | 3 decodes to start 100 and stop 103. A single
        // int only holds ranges up to 15 apart (LENGTH_MAX_SIZE).
        int start = ( data[pos] & START_MASK ) >> SINGLE_START_SHIFT;
        return start + ( data[pos] & LENGTH_MASK );
    }

    /**
     * This function prints out the raw encoded data.
     * 
     * @return string containing encoded data (in integer format).
     */
    public String dumpData()
    {
        StringBuffer sb = new StringBuffer();
        int printCounter = 0;
        // This walks the whole array, spare capacity included, so it can show ints that belong to
        // no doc.
        for (int i = 0; i < data.length; i++)
        {
            // After the first nine values, a line break and the current index are written before
            // every tenth value.
            if ( ++printCounter == 10 )
            {
                sb.append( "\n" + i + ":" );
                printCounter = 0;
            }
            sb.append( "\t" + data[i] );
        }
        return sb.toString();
    }

    /**
     * Output this vector as an int array.
     * 
     * @param fileName
     *            of the file to write the data out to
     */
    public void dump( String fileName )
    {
        try
        {
            DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( new File( fileName ) ), 4096 ) );
            // File layout: the doc count first, then every int of the array in big-endian order.
            // Nothing records the length, so a reader has to read until end of file.
            dos.writeInt( docCount ); // write out the document count
            for (int i = 0; i < data.length; i++)
            {
                dos.writeInt( data[i] ); // write out an integer from our array
            }
            dos.close();
        }
        catch (Exception ex)
        {
            // A failure is only logged and the partly written file stays on disk. If the write
            // fails, the stream is not closed.
            Execution.context().log().logStackTrace(ex);
        }
    }

    /**
     * This writes out the encoded data and returns the data in printable
     * format.<br>
     * dumpData differs from toString in that dumps whole array, even remaning
     * space (could be deleted/stale data).
     * 
     * @return positional string containing document and range information.
     */
    @Override
    public String toString()
    {
        // The shared EMPTY instance prints as an empty string, without even the header line.
        if ( this == EMPTY )
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append( "TokenId=" + tokenId + " docCount=" + docCount + "\n" );
        int pos = getFirstDocPos();
        while (pos >= 0)
        {
            sb.append( "\tDocValue=" + data[pos] + ", DocId=" + getDocId( pos ) );
            int eCount = getEntryCount( pos );
            sb.append( ", entryCount=" + eCount );
            // A doc with no ranges has no int count, so the loop skips straight to the next doc.
            if ( eCount == 0 )
            {
                pos = getNextDocPos( pos );
                continue;
            }
            int iCount = getIntCount( pos );
            sb.append( ", intCount=" + iCount + "\n\t\t" );
            int printCounter = 0;
            int start = 0;
            int end = 0;
            int rangePos = getFirstRangePos( pos );
            for (int i = 0; i < eCount; i++)
            {
                start = getRangeStart( rangePos );
                end = getRangeStop( rangePos );
                if ( ++printCounter == 20 )
                {
                    printCounter = 0;
                    sb.append( "\n\t\t" );
                }
                sb.append( "[" + start + "," + end + "]" );
                rangePos = getNextRangePos( rangePos );
            }
            pos = getNextDocPos( pos );
            sb.append( "\n" );
        }
        return sb.toString();
    }

    /**
     * simple loop throught the data array rather than using the
     * getFirst/getNextPos array access functions. toString uses the
     * getFirst/getNext functions.
     * 
     * @return String of data
     */
    public String toDirectString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "TokenId=" + tokenId + " docCount=" + docCount + "\n" );
        int pos = 0;
        // This assumes the array holds only encoded docs right to its end. Any spare capacity
        // would be decoded as more docs.
        while (pos < data.length)
        {
            sb.append( "\tDocValue=" + data[pos] + ", DocId=" + ( data[pos] & DOCUMENT_MASK ) );
            int eCount = 0;
            // is bit 31 set?
            if ( ( data[pos] & HAS_ENTRY_COUNT_INTEGER_MASK ) != 0 )
            {
                pos++;
                eCount = data[pos];
                pos++;
            }
            else
            {
                // no..., pickup entry count manually
                eCount = ( data[pos] & ENTRY_MASK ) >> ENTRY_SHIFT;
                pos++;
            }
            sb.append( ", entryCount=" + eCount );
            // pos has already moved past the doc value, so continuing here starts the next doc.
            if ( eCount == 0 )
                continue;
            int iCount = data[pos];
            pos++;
            sb.append( ", intCount=" + iCount + "\n\t\t" );
            int intCounter = 0;
            int printCounter = 0;
            int start = 0;
            int end = 0;
            for (int i = 0; i < eCount; i++)
            {
                // is bit 31 set?
                if ( ( data[pos] & IS_TWO_INTEGER_MASK ) != 0 )
                {
                    start = data[pos++] & START_MASK;
                    end = data[pos++];
                    intCounter += 2;
                }
                else
                {
                    // This subtracts 1 from the stop, unlike getRangeStop. A one-int range can
                    // therefore print a different stop here than in toString.
                    start = ( data[pos] & START_MASK ) >> SINGLE_START_SHIFT;
                    end = start + ( data[pos] & LENGTH_MASK ) - 1;
                    pos++;
                }
                if ( ++printCounter == 20 )
                {
                    printCounter = 0;
                    sb.append( "\n\t\t" );
                }
                sb.append( "[" + start + "," + end + "]" );
            }
            sb.append( "\n" );
        }
        return sb.toString();

    }

    /**
     * A union EncodedEntry is a result set that contains document and ranges
     * from a number of EncodedEntry ("IN" set in SQL speak).
     * 
     * 
     * @param input
     *            list of EncodedEntry; null or empty entries are skipped.
     * @param collectionId
     *            collection id used to build the unique ids of the result.
     * @return the union of the input entries, or RangeEntryLite.EMPTY.
     */
    public static MatchLite unionEE( List input, int collectionId )
    {
        // A null list and a list with nothing in it both give RangeEntryLite.EMPTY. The caller
        // gets the shared instance, not a new object.
        if ( input == null )
            return RangeEntryLite.EMPTY;
        // The initial size of 1024 is only a starting capacity for the result.
        RangeEntryLite result = new RangeEntryLite( 1024 );
        ComputedRangesLite range = new ComputedRangesLite();
        int inputSize = input.size();
        // These are parallel cursor arrays, one slot per input. A docPos of -1 marks an input as
        // finished or empty.
        int[] docPos = new int[inputSize];
        int[] rangePos = new int[inputSize];
        int[] entrySizes = new int[inputSize];
        int[] currentEntry = new int[inputSize]; // which of the entries are we
                                                 // checking
        int[] docs = new int[inputSize];
        int[] starts = new int[inputSize];
        int[] ends = new int[inputSize];
        // mark doc vectors as being done if their docPos entry is set
        // to -1.
        EncodedEntry[] vectors = new EncodedEntry[inputSize];
        int nonEmptyCount = 0;
        for (int i = 0; i < inputSize; i++)
        {
            vectors[i] = (EncodedEntry) input.get( i );
            // Every non-null element must be an EncodedEntry, or the cast above throws
            // ClassCastException. Null, EMPTY and zero-doc inputs start out finished.
            if ( ( vectors[i] != null ) && ( vectors[i] != EMPTY ) && ( vectors[i].getDocCount() != 0 ) )
            {
                nonEmptyCount++;
                docPos[i] = vectors[i].getFirstDocPos();
                // The first range is read only when the first doc has ranges.
                rangePos[i] = vectors[i].getFirstRangePos( docPos[i] );
                entrySizes[i] = vectors[i].getEntryCount( docPos[i] );
                currentEntry[i] = 0;
                docs[i] = vectors[i].getDocId( docPos[i] );
                if ( entrySizes[i] > 0 )
                {
                    starts[i] = vectors[i].getRangeStart( rangePos[i] );
                    ends[i] = vectors[i].getRangeStop( rangePos[i] );
                }
            }
            else
                docPos[i] = -1;
        }

        // if all the doc vectors are empty then return
        if ( nonEmptyCount == 0 )
            return RangeEntryLite.EMPTY;
        // Each pass of the outer loop emits one doc: the smallest doc id among the unfinished
        // inputs. This relies on each input listing its docs in rising id order.
        boolean moreDocs = true;
        while (moreDocs)
        {
            // find the lowest doc number
            int minDocId = Integer.MAX_VALUE;
            // The range list is reused across docs. It is emptied at the start of every pass.
            range.setSizeQuick( 0 );
            for (int i = 0; i < inputSize; i++)
            {
                // is this vector done (docPos == -1)
                if ( ( docPos[i] != -1 ) && ( docs[i] < minDocId ) )
                    minDocId = docs[i];
            }
            if ( minDocId == Integer.MAX_VALUE )
            {
                moreDocs = false;
                continue;
            }

            // gather up all the ranges that have minimum doc id into a single
            // list
            boolean moreRanges = true;
            while (moreRanges)
            {
                int minStart = Integer.MAX_VALUE;
                int minEnd = Integer.MAX_VALUE;
                // find the lowest entry start, add it to the range list if
                // we've got one
                for (int i = 0; i < inputSize; i++)
                {
                    // if the doc id is equal to the minimum doc id mark then
                    // lets pick the range that starts first
                    if ( ( docs[i] == minDocId ) && ( currentEntry[i] < entrySizes[i] ) )
                    {
                        // is this current entry start of range smaller than the
                        // current mins?
                        if ( starts[i] < minStart )
                        {
                            minStart = starts[i];
                            minEnd = ends[i];
                        }
                        else if ( ( starts[i] == minStart ) && ( ends[i] < minEnd ) )
                        {
                            // do we have a start match and min end is greater
                            // than range end?
                            minEnd = ends[i];
                        }
                    }
                }
                if ( minStart == Integer.MAX_VALUE )
                {
                    // we are done
                    moreRanges = false;
                    continue;
                }

                // add the range to the union of the ranges
                range.append( minStart, minEnd );
                // advance all the doc vectors that have the same doc id,
                // entry start & entry end
                for (int i = 0; i < inputSize; i++)
                {
                    // are we on the same doc and range and range size?...
                    if ( ( docs[i] == minDocId ) && ( currentEntry[i] < entrySizes[i] ) && ( starts[i] == minStart ) && ( ends[i] == minEnd ) )
                    {
                        currentEntry[i]++;
                        // done with all the entries, move to next doc
                        if ( currentEntry[i] >= entrySizes[i] )
                        {
                            // When a doc's ranges are used up, the input moves to its next doc,
                            // and the new doc's first range is read below.
                            docPos[i] = vectors[i].getNextPos( docPos[i] );
                            if ( docPos[i] != -1 )
                            {
                                // pickup stuff for this to save pickup later on
                                rangePos[i] = vectors[i].getFirstRangePos( docPos[i] );
                                entrySizes[i] = vectors[i].getEntryCount( docPos[i] );
                                currentEntry[i] = 0;
                                docs[i] = vectors[i].getDocId( docPos[i] );
                            }
                        }
                        else
                            rangePos[i] = vectors[i].getNextRangePos( rangePos[i] );
                        // setup range starts, if doc vector is not yet done
                        if ( ( docPos[i] != -1 ) && ( entrySizes[i] > 0 ) )
                        {
                            starts[i] = vectors[i].getRangeStart( rangePos[i] );
                            ends[i] = vectors[i].getRangeStop( rangePos[i] );
                        }
                    }
                }
            }
            // inputs still on the minimum doc have no ranges there, move them to their next doc
            for (int i = 0; i < inputSize; i++)
            {
                if ( ( docPos[i] != -1 ) && ( docs[i] == minDocId ) )
                {
                    docPos[i] = vectors[i].getNextPos( docPos[i] );
                    if ( docPos[i] != -1 )
                    {
                        rangePos[i] = vectors[i].getFirstRangePos( docPos[i] );
                        entrySizes[i] = vectors[i].getEntryCount( docPos[i] );
                        currentEntry[i] = 0;
                        docs[i] = vectors[i].getDocId( docPos[i] );
                        if ( entrySizes[i] > 0 )
                        {
                            starts[i] = vectors[i].getRangeStart( rangePos[i] );
                            ends[i] = vectors[i].getRangeStop( rangePos[i] );
                        }
                    }
                }
            }
            // append resulting document with our ranges to the result vector
            result.addDocument( ContentStoreHelper.encodeUniqueId( collectionId, minDocId ), range );
        }

        return result;
    }

    /**
     * Return the intersection of "this" vector and the vector given in the
     * input parameter. <em>Note</em>:the coll id is stripped off the input
     * vector's doc ids so only the doc ids are compared. The logic assumes
     * that both vectors hold doc ids from the same collection. This must be
     * guaranteed by the caller!
     * Doc positions, ranges etc in the result are totally different
     * from the original vector.
     * 
     * @param vector
     *            the vector to intersect with
     * @return a result that contains the overlap (i.e. the Intersection) of the
     *         two vectors, or EMPTY.
     */
    public EncodedEntry overlapEE( MatchLite vector )
    {
        // - if we have no docs left to match or our input is empty
        if ( ( ( vector == null ) || vector == RangeEntryLite.EMPTY ) || ( this == EMPTY ) || ( docCount == 0 ) )
            return EMPTY;


        DynamicEncodedEntry result = new DynamicEncodedEntry( 1024 );
        int docPosL = getFirstDocPos();
        int rangePosL = 0;
        int rangeCountL = 0;
        int docL = 0;
        int docPosR = 0;
        int rangeCountR = 0;
        // The right side's ids are unique ids, so the doc part is taken out before comparing. This
        // assumes the right side's first doc is at position 0.
        int tempr = vector.getDocId( docPosR );
        int docR = ContentStoreHelper.getUniqueIdDocument( tempr );
        docPosL = getFirstDocPos();
        if ( docPosL != -1 )
            docL = getDocId( docPosL );
        // if either side have run out of data we are done...
        while ( (docPosL != -1) && (docPosR != -1) )
        {
            if ( docL == docR )
            {
                // if we want all the doc ranges
                if ( vector.isFullDocMatch() )
                {
                    result.addDocument( docL );
                    rangePosL = getFirstRangePos( docPosL );
                    rangeCountL = getEntryCount( docPosL );
                    for (int i = 0; i < rangeCountL; i++)
                    {
                        int lstart = getRangeStart( rangePosL );
                        int lstop = getRangeStop( rangePosL );
                        result.addStartStop( lstart, lstop );
                        rangePosL = getNextRangePos( rangePosL );
                    }
                    result.endDocument();
                }
                else
                {
                    // A doc is added only once its first overlap is found. Docs with no overlap
                    // leave nothing in the result.
                    boolean haveAddedDocument = false; // lazy init
                    rangePosL = getFirstRangePos( docPosL );
                    rangeCountL = getEntryCount( docPosL );
                    int lstart = getRangeStart( rangePosL );
                    int lstop = getRangeStop( rangePosL );
                    int countL = 0;
                    int countR = 0;
                    rangeCountR = vector.getRangeCount( docPosR );
                    int rstart = vector.getRangeStart( docPosR, countR );
                    int rstop = vector.getRangeStop( docPosR, countR );
                    // A two-pointer sweep over both range lists. It assumes each list is sorted by
                    // start and ends when either list is used up.
                    while ( ( countR < rangeCountR ) && ( countL < rangeCountL ))
                    {
                        boolean need_l = false;
                        boolean need_r = false;
                        // check for overlapping information,
                        // 1. all of right side is after left side
                        // no overlap (left side needs advancing)
                        // lstart__lstop rstart__rstop
                        // 2. all of left side is after right side
                        // no overlap (right side needs advancing)
                        // rstart__rstop lstart__lstop
                        // 3. left side contains all of right side
                        // add the right side
                        // lstart__rstart__rstop__lstop
                        // 4. right side contains all of left side
                        // add the left side
                        // rstart__lstart__lstop__rstop
                        // 5. left side starts before right side
                        // add rstart..lstop
                        // lstart__rstart__lstop__rstop
                        // 6. right side starts before left side
                        // add lstart..rstop
                        // rstart__lstart__rstop__lstop
                        if ( rstart > lstop )// case 1.
                        {
                            need_l = true;
                        }
                        else if ( lstart > rstop )//Case 2.
                        {
                            need_r = true; 
                        }
                        else if ( ( lstart <= rstart ) && ( rstop <= lstop ) )// case 3.
                        {
                            need_r = true;
                            if ( haveAddedDocument == false )
                            {
                                result.addDocument( docL );
                                haveAddedDocument = true;
                            }
                            result.addStartStop( rstart, rstop );
                        }
                        else if ( ( rstart <= lstart ) && ( lstop <= rstop ) )// case 4.
                        {
                            need_l = true;
                            if ( haveAddedDocument == false )
                            {
                                result.addDocument( docL );
                                haveAddedDocument = true;
                            }
                            result.addStartStop( lstart, lstop );
                        }
                        else if ( ( lstart <= rstart ) && ( rstart <= lstop ) )// case 5. 
                        {
                            need_l = true;
                            if ( haveAddedDocument == false )
                            {
                                result.addDocument( docL );
                                haveAddedDocument = true;
                            }
                            result.addStartStop( rstart, lstop );
                        }
                        else// case 6. 
                        {
                            need_r = true;
                            if ( haveAddedDocument == false )
                            {
                                result.addDocument( docL );
                                haveAddedDocument = true;
                            }
                            result.addStartStop( lstart, rstop );
                        }
                        // get new lstart and lstop
                        if ( ( need_l == true ) && (++countL < rangeCountL) )
                        {
                            rangePosL = getNextRangePos( rangePosL );
                            lstart = getRangeStart( rangePosL );
                            lstop = getRangeStop( rangePosL );
                        }
                        if ( ( need_r == true )  && (++countR < rangeCountR) )
                        {
                            rstart = vector.getRangeStart( docPosR, countR );
                            rstop = vector.getRangeStop( docPosR, countR );
                        }
                    }
                    if ( haveAddedDocument == true )
                        result.endDocument();
                }
                // move onto next doc
                docPosL = getNextDocPos( docPosL );
                if ( docPosL != -1 )
                    docL = getDocId( docPosL );
                // After a match both sides move forward, since each doc id appears at most once
                // per vector.
                docPosR = vector.getNextPos( docPosR );
                if ( docPosR != -1 )
                {
                    int temp = vector.getDocId( docPosR );
                    docR = ContentStoreHelper.getUniqueIdDocument( temp );
                }
            }
            else if ( docL < docR )
            {
                // Skip left docs until the left id reaches the right id. A doc position of -1 ends
                // the outer loop.
                while ( ( docL < docR ) && ( docPosL != -1 ) )
                {
                    docPosL = getNextDocPos( docPosL );
                    if ( docPosL != -1 )
                        docL = getDocId( docPosL );
                }
            }
            else
            {
                while ( ( docR < docL ) && ( docPosR != -1 ) )
                {
                    docPosR = vector.getNextPos( docPosR );
                    if ( docPosR != -1 )
                    {
                        int uId = vector.getDocId( docPosR );
                        docR = ContentStoreHelper.getUniqueIdDocument( uId );
                    }
                }
            }
        }
		// The result is built in a growable buffer and then trimmed into a plain EncodedEntry.
		EncodedEntry rv = result.trimData();
        return rv; 
    }

    /**
     * Print the string after adding prefix to the string
     * 
     * @param prefix
     *            text placed in front of the result of toString()
     * @return String
     */
    @Override
    public String toString( String prefix )
    {
        return ( prefix + this.toString() );
    }

    /**
     * Number of bytes this object will occupy in the index, it represents
     * on-disk usage rather than in-memory usage.
     * 
     * @return a positive or zero value.
     */
    @Override
    public long getIndexByteCount()
    {
        // The on-disk size leaves out one int from the in-memory count below. Example: data.length
        // 10 gives 56 bytes here and 56 + 4 = 60 in getByteCount.
        return getByteCount() - 4; // 4==integer
    }

    /**
     * @return long value of bytes used by this object, its contents and its
     *         content's contents.
     */
    @Override
    public long getByteCount()
    {
        // A fixed 16 bytes is counted for the object header, plus 4 bytes per allocated int, spare
        // capacity included.
        long rc = /* header bytes */16 + data.length * 4;
        return rc;
    }

    /**
     * Called when a reference to this object is dropped.
     * 
     * @return number of bytes used by this object.
     */
    @Override
    public long removeReference()
    {
        return getByteCount();
    }

    /**
     * call this function before this object stores a reference to the object
     */
    @Override
    public long addReference()
    {
        return getByteCount();
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return null
     */
    @Override
    public TIntObjectHashMap decompile()
    {
        System.out.println( "decompile NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return null;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @param pos
     *            document position
     * @return null
     */
    @Override
    public RangeSetLite getRangeSet( int pos )
    {
        System.out.println( "getRangeSet NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return null;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @param pos
     *            document position
     * @return null
     */
    @Override
    public RangeSetLite getRangeSet( int pos, TokensLite tokenTarget, RangesLite rangeTarget )
    {
        System.out.println( "getRangeSet3 NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return null;
    }

    /**
     * @return number of distinct docs in the result vector
     */
    @Override
    public int getDocumentCount()
    {
        return getDocCount();
    }

    /**
     * Get the next document position.
     * 
     * @param docPos
     *            document position we wish to get the next document from.
     * @return new doc position or -1 when there are no more documents.
     */
    @Override
    public int getNextPos( int docPos )
    {
        return getNextDocPos( docPos );
    }

    /**
     * @param docPos
     *            document position, obtained from getFirstDocPos or
     *            getNextPos
     * @return number of ranges defined for the document.
     */
    @Override
    public int getRangeCount( int docPos )
    {
        return getEntryCount( docPos );
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return 0
     */
    @Override
    public int getRangeStart( int docPos, int pos )
    {
        System.out.println( "getRangeStart NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return 0;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return 0
     */
    @Override
    public int getRangeStop( int docPos, int pos )
    {
        System.out.println( "getRangeStop NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return 0;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return 0
     */
    @Override
    public int getRangeCountByDocId( int docId )
    {
        System.out.println( "getRangeCountByDocId NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return 0;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return null
     */
    @Override
    public TIntArrayList getDocIds()
    {
        System.out.println( "getDocIds NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        return null;
    }

    /**
     * Not implemented, logs a stack trace.
     * 
     * @return RANGE_ENTRY
     */
    @Override
    public MatchType getMatchType()
    {
        System.out.println( "getMatchType NOT IMPLEMENTED" );
        Exception ex = new Exception();
        Execution.context().log().logStackTrace( ex );
        // These methods only log and return a fixed value. Callers get 0, null or RANGE_ENTRY
        // instead of real data.
        return RANGE_ENTRY;
    }

    public static void main( String[] args )
    {
        int[] tokenStarts = { 1, 2, 3, 4, 5, 6, 7 };
        int[] tokenEnds = { 1, 2, 3, 4, 5, 6, 7 };
        // setup our test vector 1, call it the left word.
        DynamicEncodedEntry tokenEL = new DynamicEncodedEntry();
        tokenEL.addDocument( 1 );
        for (int i = 0; i < tokenStarts.length; i++)
        {
            tokenEL.addStartStop( tokenStarts[i], tokenEnds[i] );
        }
        tokenEL.endDocument();
        tokenEL.addDocument( 2 );
        for (int i = 0; i < tokenStarts.length; i++)
        {
            tokenEL.addStartStop( tokenStarts[i], tokenEnds[i] );
        }
        tokenEL.endDocument();
        tokenEL.addDocument( 3 );
        for (int i = 0; i < tokenStarts.length; i++)
        {
            tokenEL.addStartStop( tokenStarts[i], tokenEnds[i] );
        }
        tokenEL.endDocument();
        EncodedEntry result = tokenEL.trimData();
        System.out.println( "input vector " + result.toString() );
        RangeEntryLite vector = new RangeEntryLite(1024);
        ComputedRangesLite range = new ComputedRangesLite();
        range.append( 1, 50 );
        vector.addDocument( 1, range );
        range.setSizeQuick( 0);
        range.append( 50, 100 );
        range.append( 101, 150 );
        vector.addDocument( 2, range );
        range.setSizeQuick( 0);
        range.append( 1, 3 );
        range.append( 4, 5 );
        vector.addDocument( 3, range );
        System.out.println( "overlap vector "  + vector.toString() );

        EncodedEntry r2 = result.overlapEE( vector );
        System.out.println( "overlap vector "  + r2.toString() );
        System.out.println( "overlap data "  + r2.dumpData() );
    }

}
