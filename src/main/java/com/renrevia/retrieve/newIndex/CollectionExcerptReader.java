/*
 * Reads stored excerpt data for one collection from three files: a directory of fixed per-document
 * records, an info file of per-document section tables, and a data file of token ints and item
 * bytes. The constructor picks normal or temporary file names, loads the directory into offset and
 * length tables, and keeps the info and data channels open until shutdown. Lookups read a
 * document's info block and step through its sections in order (URL, auxiliary, embedded content).
 * They then binary-search a section by text position and fetch the item from the data file. Both
 * channels are shared, and each read locks the channel it uses.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.excerpt.ExcerptBuffers;
import com.renrevia.excerpt.IExcerptConstants;
import com.renrevia.infra.Execution;
import com.renrevia.util.io.BufferUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.SerializationUtils;

/*
This class is used to read back data from the indexed database.
*/

public class CollectionExcerptReader implements IExcerptConstants
{
   static {
        String strIdentification =
            "$Id: CollectionExcerptReader.java 42649 2012-06-18 16:26:55Z developer@company.example $";
    }
    
    /**
     * Charset name that getItemString uses to decode item bytes.
     */
    static final String DEFAULT_CHARSET = CharacterEncoding.UTF_8().getName();
    /**
     * Number of directory records the constructor reads and the length of all four tables; valid
     * document ids run from 0 to this value minus 1.
     */
    int activeDocumentCount = 0;
    
    /**
     * Opened by the constructor and closed only by shutdown; their channels serve every later
     * read.
     */
    FileInputStream rafExcerptInfo = null;
    FileInputStream rafExcerptData = null;
    
    FileChannel excerptInfoChannel = null;
    /**
     * getEncodedTokens sets this channel's position and then reads sequentially, so every use
     * locks on it, including the positional reads.
     */
    FileChannel excerptDataChannel = null;
    
    /**
     * Chunk size in bytes for the thread-local buffer that getEncodedTokens reads through;
     * calculatedSize also counts it.
     */
    final int BUFFER_SIZE = 32768;
    
    /**
     * Indexed by document id in the collection. The data tables locate a document's token ints in
     * the data file, and the info tables locate its section block in the info file. All four stay
     * null if the info file fails to open.
     */
    long [] dataOffsets = null;
    int [] dataLengths = null;
    
    long [] infoOffsets = null;
    int [] infoLengths = null;

    /**
     * Opens the files and loads the directory tables. Open and read failures are logged, not
     * thrown, so an instance may be only partly usable.
     */
    CollectionExcerptReader (String baseDirectory, String collectionName,
        int activeDocCount, CollectionDataStore in_cds)
    {
        activeDocumentCount = activeDocCount;
		DataInputStream disExcerptDir = null;
        
        try
        {
        try
        {
        	// Open index files.
            String fileName = null;
            // Any base directory containing "maintenance" selects the temporary file names for all
            // three files.
            boolean isMaintenance = (baseDirectory.indexOf("maintenance") >= 0?true:false);
            
            // Open excerpt Directory.
            if (isMaintenance == false)
            {
            	fileName = IndexConstants.excerptDirectoryFileName (baseDirectory, collectionName, "FullText");
            }
            else
            {
                fileName = IndexConstants.excerptTempDirectoryFileName (baseDirectory, collectionName, "FullText");
            }
            disExcerptDir =
                new DataInputStream(
                    new BufferedInputStream(new FileInputStream(
                        new File(fileName)), 8192));
            
            // Open Excerpt File info data
            if (isMaintenance == false)
            {
            	fileName = IndexConstants.excerptInfoFileName (baseDirectory, collectionName, "FullText");
            }
            else
            {
                fileName = IndexConstants.excerptTempInfoFileName (baseDirectory, collectionName, "FullText");
            }
            rafExcerptInfo = new FileInputStream(new File(fileName));
            
            // Open Excerpt File raw data
            if (isMaintenance == false)
            {
            	fileName = IndexConstants.excerptDataFileName (baseDirectory, collectionName, "FullText");
            }
            else
            {
                 fileName = IndexConstants.excerptTempDataFileName (baseDirectory, collectionName, "FullText");
            }
            rafExcerptData = new FileInputStream(new File(fileName));
      } catch (Exception ex) {
            // Log and continue
    	  Execution.context().log().event(2, "DEBUG_MESSAGE", "ERROR OPENING EXCERPT FILES");
    	  Execution.context().log().logStackTrace(ex);
        }
        
        // If the info file did not open, construction stops here with null tables and channels;
        // the finally block still closes the directory stream.
        if (rafExcerptInfo == null) return;
        
        // Read in the Excerpt Directory
        dataOffsets = new long[activeDocumentCount];
        dataLengths = new int[activeDocumentCount];
        
        infoOffsets = new long[activeDocumentCount];
        infoLengths = new int[activeDocumentCount];
        
        // Read in Tables
        excerptInfoChannel = rafExcerptInfo.getChannel();
        excerptDataChannel = rafExcerptData.getChannel();
        // Each directory record is 28 bytes: an int, then a long and an int for data, then a long
        // and an int for info. Records are taken in file order, so record n becomes document id n.
        // A failed read leaves that slot at 0 and the loop goes on; after an end of file, every
        // later read fails too, so all remaining slots stay 0.
        for(int cnt = 0; cnt < activeDocumentCount; cnt++) {
			try
			{
	            disExcerptDir.readInt(); // Ignore document Id
	            dataOffsets[cnt] = disExcerptDir.readLong();
	            dataLengths[cnt] = disExcerptDir.readInt();
	            
	            infoOffsets[cnt] = disExcerptDir.readLong();
	            infoLengths[cnt] = disExcerptDir.readInt();
			}
			catch (Exception ex)
			{
				Execution.context().log().event(2, "DEBUG_MESSAGE", "Error reading in Excerpt Directory for collection " + collectionName);
		        System.err.println("Exception = " + ex);
		        Execution.context().log().logStackTrace(ex);
			}
        }
        try 
        {
            disExcerptDir.close();
            // Cleared so the finally block does not close the stream a second time.
            disExcerptDir = null;
        }
        catch (Exception ex)
        {
			Execution.context().log().event(2, "DEBUG_MESSAGE", "Error Closing Excerpt Directory for collection " + collectionName);
            System.err.println("Exception = " + ex);
            Execution.context().log().logStackTrace(ex);
        }
        }
        finally
        {
            // Cleanup
            try
            {
                if(disExcerptDir != null)
                    disExcerptDir.close();
            } catch (Exception fex) {
        }
        }
    }
    
    /**
     * Reads a document's whole info block in one positional read into the calling thread's buffer,
     * then flips it so getItemInfo parses from the start. documentId must be below
     * activeDocumentCount. Any IOException, including one from a channel closed by shutdown, is
     * rethrown as UnstructuredDataException.
     */
    protected ByteBuffer getAllInfo(int documentId)
        throws UnstructuredDataException
    {
        ByteBuffer bbuf = BufferUtils.getThreadLocalByteBuffer(infoLengths[documentId]);
        try
        {
            synchronized(excerptInfoChannel)
            {
                excerptInfoChannel.read(bbuf, infoOffsets[documentId]);
            }
            bbuf.flip();
        } 
        catch (IOException ex) 
        {
            throw new UnstructuredDataException("INFO READ_ERROR", ex);
        }
        return bbuf;
    }
    
    /**
     * Parses one section at the buffer's current position: an int count, then for each entry an
     * int start, an int end, a long data offset and a short length (18 bytes). The buffer is left
     * just after the section, so a second call reads the next one. The start and end parameters do
     * not affect parsing. Callers bound their loops by the count in slot 0, not by array length.
     */
    protected Object[] getItemInfo (ByteBuffer allInfo, int start, int end)
    {
        int entryCount = allInfo.getInt();
        int [] starts = ExcerptBuffers.getThreadLocalStarts(entryCount);
        int [] ends = ExcerptBuffers.getThreadLocalEnds(entryCount);
        long [] offsets = ExcerptBuffers.getThreadLocalOffsets(entryCount);
        short [] lens = ExcerptBuffers.getThreadLocalLengths(entryCount);
        
        for(int idx=0; idx < entryCount; idx++)
        {
            starts[idx] = allInfo.getInt();
            ends[idx] = allInfo.getInt();
            offsets[idx] = allInfo.getLong();
            lens[idx] = allInfo.getShort();
        }
        
        Object [] task = new Object[] 
             {
            new Integer(entryCount),
            starts,
            ends,
            offsets,
            lens
        };
        return task;
    }
   
    /**
     * Searches entries sorted by start for one whose [start, end] holds desiredStartIndex, and
     * writes that entry's range into matchedRange. Each pass tests the upper entry, then the lower
     * one, then halves the span. With ranges [0,9],[10,19],[20,29],[30,39] and value 15, entries 3
     * and 0 miss; mid 1 starts at 10, so low becomes 1, and the next pass returns 1 with [10,19].
     * If no entry holds the value, the low entry is returned once the bounds meet: 45 returns 2
     * with [20,29].
     */
    private int binarySearch(int desiredStartIndex, int textLength, int starts[], int ends[], int [] matchedRange) 
    {
        int arrayReturnIndex = -1;
        int iStartRange = 0;
        // textLength is the entry count and must be at least 1; every caller checks this before
        // calling.
        int iEndRange = textLength-1;
        // A single entry is returned without checking the range, and matchedRange receives its
        // range.
        if (textLength == 1)
        {
            matchedRange[0] = starts[0];
            matchedRange[1] = ends[0];
            return 0; // only one entry
        }

        while(true)
        {
            int tmpStartRange = starts[iStartRange];
            int tmpEndRange = ends[iStartRange];
            
            int tmpStartEndRange = starts[iEndRange];
            int tmpEndEndRange = ends[iEndRange];
            
            if (desiredStartIndex >= tmpStartEndRange && desiredStartIndex <= tmpEndEndRange)
            {
                matchedRange[0] = tmpStartEndRange;
                matchedRange[1] = tmpEndEndRange;
                return iEndRange;
            }
            else
            {
                arrayReturnIndex = iStartRange;
                matchedRange[0] = tmpStartRange;
                matchedRange[1] = tmpEndRange;
                if (desiredStartIndex >= tmpStartRange && desiredStartIndex <= tmpEndRange)
                    return arrayReturnIndex;

                if (iStartRange >= iEndRange-1) // we are done
                    return arrayReturnIndex;
                
                // A value below the midpoint's start cannot lie at mid or above, so the upper
                // bound drops below mid. Otherwise mid stays in range as the new lower bound.
                int midUse = (iStartRange+iEndRange)/2;
                int tmpStartMidRange = starts[midUse];

                if (desiredStartIndex < tmpStartMidRange)
                    iEndRange = midUse-1;
                else
                    iStartRange = midUse;
            }
        }
    }
   
	/**
	 * Finds the URL entry covering desiredStartIndex and decodes its bytes from the data file,
	 * with rangeFound receiving that entry's text range. Returns null when the section has no
	 * entries.
	 */
	public String getURLInfo(Object [] itemInfoArray, int desiredStartIndex, int [] rangeFound) 
        throws UnstructuredDataException
    {
        String url = null;
        int entryCount = ((Integer)itemInfoArray[0]).intValue();
        int starts[] = (int []) itemInfoArray[1];
        int ends[] = (int []) itemInfoArray[2];
        long offsets[] = (long []) itemInfoArray[3];
        short lens[] = (short []) itemInfoArray[4];
        if (entryCount > 0) {
            int idx = binarySearch(desiredStartIndex, entryCount, starts, ends, rangeFound);
            if(idx != -1) {
                try {
                    url = getItemString(offsets[idx], lens[idx]);
                } catch (UnstructuredDataException ex) {
                    throw new UnstructuredDataException("URL READ_ERROR", ex);
                }
            }
        }
        return url;
    }
   
   /**
    * Reads len bytes at a data file offset and copies them into a new array, so the returned bytes
    * do not depend on the thread's buffer once it is reused.
    */
   private byte[] getItemBytes(long offset, short len)
      throws UnstructuredDataException 
   {
      try {
         ByteBuffer bbuf = BufferUtils.getThreadLocalByteBuffer(len);
         synchronized(excerptDataChannel) {
            excerptDataChannel.read(bbuf, offset);
         }
         bbuf.flip();

         byte buf[] = new byte[len];
         bbuf.get(buf);
         return buf;

      } catch (IOException ex) {
         throw new UnstructuredDataException("READ_ERROR", ex);
      }
   }
   
   /**
    * Same locked read as getItemBytes, decoded with DEFAULT_CHARSET.
    */
   private String getItemString(long offset, short len)
      throws UnstructuredDataException 
   {
      String item = null;
      try {
         ByteBuffer bbuf = BufferUtils.getThreadLocalByteBuffer(len);
         synchronized(excerptDataChannel) {
            excerptDataChannel.read(bbuf, offset);
         }
         bbuf.flip();

         byte buf[] = new byte[len];
         bbuf.get(buf);
         item = new String(buf, DEFAULT_CHARSET);

      } catch (IOException ex) {
         throw new UnstructuredDataException("READ_ERROR", ex);
      }
      return item;
   }
   
   /**
    * Collects the auxiliary strings whose ranges cover positions from searchStartIndex up to
    * searchEndIndex, end excluded. A search runs only when a position leaves the last matched
    * range. With entries [0,9] and [10,19] and positions 5 to 15, searches happen at 5 and 10 and
    * two strings come back. Returns an empty list for an empty section, but null when the position
    * range is empty.
    */
   public List getAuxillarySentenceInfo(Object [] auxInfoArray, int searchStartIndex, int searchEndIndex)
       throws UnstructuredDataException 
   {
       int entryCount = ((Integer)auxInfoArray[0]).intValue();
       int starts[] = (int [])auxInfoArray[1];
       int ends[] = (int [])auxInfoArray[2];
       long offsets[] = (long [])auxInfoArray[3];
       short lens[] = (short [])auxInfoArray[4];
       int rangeFound[] = new int[2];
       rangeFound[0] = -1;
       rangeFound[1] = -1;

       ArrayList auxInfo = null;
       if (entryCount <= 0)
           return new ArrayList();
       
       for (int currStart=searchStartIndex; currStart<searchEndIndex; currStart++) 
       {
           if (currStart < rangeFound[0] || currStart>rangeFound[1]) 
           {
               int idx = binarySearch(currStart, entryCount, starts, ends, rangeFound);
               if (idx != -1)
               {
                   if (auxInfo == null)
                       auxInfo = new ArrayList(5);
                   String item = null;
                   try 
                   {
                       item = getItemString(offsets[idx], lens[idx]);
                   } 
                   catch (UnstructuredDataException ex) 
                   {
                       throw new UnstructuredDataException("AUX READ_ERROR", ex);
                   }
                   auxInfo.add(item);
               }
           }
       }
       return auxInfo;
   }

   /**
    * Looks up only the entry covering searchStartIndex. Returns null for an empty section;
    * otherwise it returns a list holding that entry's map once, or an empty list.
    */
   public List getEmbeddedContent(Object[] embeddedContent, int searchStartIndex, int searchEndIndex, String targetPortlet)
       throws UnstructuredDataException 
   {
       int entryCount = ((Integer)embeddedContent[0]).intValue();
       int starts[] = (int [])embeddedContent[1];
       int ends[] = (int [])embeddedContent[2];
       long offsets[] = (long [])embeddedContent[3];
       short lens[] = (short [])embeddedContent[4];
       int rangeFound[] = new int[2];
       rangeFound[0] = -1;
       rangeFound[1] = -1;
       ArrayList embeddedcontent_list = null;
       if (entryCount <= 0)// There is no embedded content here
           return embeddedcontent_list;
       int idx = binarySearch(searchStartIndex, entryCount, starts, ends, rangeFound);
       if (idx != -1)
       {
           if (embeddedcontent_list == null)
               embeddedcontent_list = new ArrayList(5);
           byte [] data = null;
           try 
           {
               data = getItemBytes(offsets[idx], lens[idx]);
           } 
           catch (UnstructuredDataException ex) 
           {
               throw new UnstructuredDataException("AUX READ_ERROR", ex);
           }
          // The item bytes are a Java-serialized Map, restored with commons-lang
          // SerializationUtils.
          Map embeddedcontent_map = (Map)SerializationUtils.deserialize(data);

          // filter out everything, except entities for query purpose portlet
          String portlets = (String )embeddedcontent_map.get("portlet");
          // The "portlet" value lists portlets separated by "|". The map is added once when
          // targetPortlet is null or any token equals it ignoring case, so "news|Sports" matches
          // "sports". With no "portlet" key, the list stays empty.
          if ( portlets != null){
              StringTokenizer st = new StringTokenizer (portlets, "|");
              while (st.hasMoreTokens()){
                  String portlet = st.nextToken();
                  if ((targetPortlet == null) || (portlet.equalsIgnoreCase(targetPortlet))){
                      embeddedcontent_list.add(embeddedcontent_map);
                      break;
                  }
              }
          }          
       }
       return embeddedcontent_list;
    }
    
    /**
     * Returns end - start + 1 token ints read from the document's region of the data file, or null
     * when end < start. Only the namespace "token-offset" is read; any other value is logged and
     * yields an all-zero array of that size. Tokens are 4 bytes each, so start 3 to end 5 reads 12
     * bytes starting 12 bytes past the document's data offset.
     */
    public int [] getEncodedTokens(int collectionId, String uuid,
                                   int documentIdInCollection,
                                   int start, int end)
        throws UnstructuredDataException
    {
        int encodedTokens[] = null;
        int entryCount = 0;
		if (end < start) {
			return encodedTokens;
		}
        entryCount = end - start + 1;
        encodedTokens = new int[entryCount];
        try {
			if (uuid.compareTo("token-offset") == 0) {
				// The position is set and then read from, so the lock must cover both steps;
				// otherwise another thread could move the position in between.
				synchronized(excerptDataChannel) {
					excerptDataChannel.position(dataOffsets[documentIdInCollection] +
							start * 4);
					ByteBuffer iBuf = BufferUtils.getThreadLocalByteBuffer(BUFFER_SIZE);                
					BufferUtils.readIntoArray(encodedTokens,
							excerptDataChannel, iBuf, BUFFER_SIZE,
							entryCount * 4);
				}
			}
			else
			{
				System.err.println("Invalid parameter namespace = " + uuid);
				Exception ex = new Exception();
				 Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(ex));
			}
        } catch (IOException ex) {
            throw new UnstructuredDataException("READ_ERROR", ex);
        }
        return encodedTokens;
    }

    public String[] getTokenStrings(int collectionId, String uuid,
                                    int documentIdInCollection,
                                    int start, int end)
        throws UnstructuredDataException
    {
        // end may equal start - 1, giving an empty result; a smaller end makes this count
        // negative, and the array allocation throws.
        int entryCount = end - start + 1;
        String tokenStrings[] = new String[entryCount];
        // Scratch array that decodeToken reuses for every token.
        int[] decodedToken = new int[4];
        
        int encodedTokens[] = null;
        try
        {
            encodedTokens = getEncodedTokens(collectionId, uuid,
                documentIdInCollection, start, end);
        } 
        catch (UnstructuredDataException ex)
        {
            throw new UnstructuredDataException("TOKEN ERROR", 
                new Object[] 
                {
                    Integer.valueOf(collectionId),
                    new String(uuid),
                    Integer.valueOf(documentIdInCollection),
                    Integer.valueOf(start),
                    Integer.valueOf(end)
                }, ex
            );
        }
        
        String tokenString = null;
        // Each int decodes to one string. When end is start - 1 the token array is null, but the
        // loop runs zero times and never indexes it.
        for (int cnt = 0; cnt < entryCount; cnt++) 
        {
            tokenString = UnstructuredDataHelper.decodeToken(encodedTokens[cnt], decodedToken);
            tokenStrings[cnt] = tokenString;
        }
        return tokenStrings;
    }
   
    /**
     * Reads the document's info block and parses its first section, which holds the URL entries,
     * then searches that section.
     */
    public String getURLInfo (int collectionId, int documentIdInCollection,
        int desiredStartIndex, int [] rangeFound)
        throws UnstructuredDataException
    {
        String url = null;
        try
        {
            ByteBuffer allInfo = getAllInfo(documentIdInCollection);
            Object [] urlInfo = getItemInfo(allInfo, desiredStartIndex, desiredStartIndex);
            url = getURLInfo(urlInfo, desiredStartIndex, rangeFound);
        }
        catch (UnstructuredDataException ex)
        {
            throw new UnstructuredDataException("URL_ERRORR", 
                new Object[] 
                {
                    Integer.valueOf(collectionId),
                    Integer.valueOf(documentIdInCollection),
                    Integer.valueOf(desiredStartIndex)
                }, ex
            );
        }
        
        return url;
    }
   
    /**
     * Reads the info block once; the URL section must be consumed before the auxiliary section can
     * be parsed, so the two getItemInfo calls must stay in this order.
     */
    public List getAuxillarySentenceInfo(int collectionId, int documentIdInCollection,
        int searchStartIndex, int searchEndIndex)
        throws UnstructuredDataException
    {
        List auxIndexs = null;
        try
        {
            ByteBuffer allInfo = getAllInfo(documentIdInCollection);
            // skip the URL section of the info buffer
            getItemInfo(allInfo, searchStartIndex, searchStartIndex);
            Object [] auxInfo = getItemInfo(allInfo, searchStartIndex, searchEndIndex);
            auxIndexs = getAuxillarySentenceInfo(auxInfo, searchStartIndex, searchEndIndex);
        }
        catch (UnstructuredDataException ex)
        {
            throw new UnstructuredDataException("AUX_ERRORR", 
                new Object[] 
                {
                    Integer.valueOf(collectionId),
                    Integer.valueOf(documentIdInCollection),
                    Integer.valueOf(searchStartIndex),
                    Integer.valueOf(searchEndIndex)
                }, ex);
        }
        return auxIndexs;
    }
    
    public List getTitleResultHierarchy(int collectionId, int documentIdInCollection,
        int startIndex)
    {
        return null;
    }
    
    /**
     * Parses through to the third section of the info block and filters its entry by
     * targetPortlet. Read failures are rethrown together with the ids and the range.
     */
    public List getEmbeddedContent(int collectionId, int documentIdInCollection,
        int searchStartIndex, int searchEndIndex, String targetPortlet)
        throws UnstructuredDataException
    {
        List embeddedcontent = null;

        try
        {
            ByteBuffer allInfo = getAllInfo(documentIdInCollection);
            // skip the URL and auxiliary sections of the info buffer
            getItemInfo(allInfo, searchStartIndex, searchStartIndex);
            getItemInfo(allInfo, searchStartIndex, searchEndIndex);
            Object [] embeddedcontentInfo = getItemInfo(allInfo, searchStartIndex, searchEndIndex);
            if (embeddedcontentInfo == null)
                embeddedcontent = null;
            else
                embeddedcontent = getEmbeddedContent(embeddedcontentInfo, searchStartIndex, searchEndIndex, targetPortlet);
        }
        catch (UnstructuredDataException ex)
        {
            throw new UnstructuredDataException("EMBEDDED_ERRORR", 
                new Object[] 
                {
                    Integer.valueOf(collectionId),
                    Integer.valueOf(documentIdInCollection),
                    Integer.valueOf(searchStartIndex),
                    Integer.valueOf(searchEndIndex)
                }, ex);
        }
        return embeddedcontent;
    }
    
    /**
     * Estimates memory as fixed per-field byte counts plus 24 bytes per document for the four
     * tables. The fixed part is 4 + 4 x 20 + 8 + 4 + (8 + 32768) = 32872, so 1000 documents give
     * 32872 + 24000 = 56872. Tables are counted only when the constructor allocated them.
     */
    public long calculatedSize()
    {
        long objSize = 0;
        
        // base object reference
        objSize += 4;
        
        // rafExcerptInfo (Object Reference)
        objSize += 4 + 16;
        
        // rafExcerptData (Object Reference)
        objSize += 4 + 16;
        
        // excerptInfoChannel (Object Reference)
        objSize += 4 + 16;
        
        // excerptDataChannel (Object Reference)
        objSize += 4 + 16;
        
        // activeDocumentCount (int)
        objSize += 8;
        
        // BUFFER_SIZE (int)
        objSize += 4;

        // memory for buffer
        objSize += 8 + BUFFER_SIZE;
        
        // Add in dynamic objects
        if (dataOffsets != null)
        {
            objSize += (8 * dataOffsets.length);
            objSize += (4 * dataLengths.length);
            objSize += (8 * infoOffsets.length);
            objSize += (4 * infoLengths.length);
        }
        
        return objSize;
    }

	/**
	 * Closes both input streams, which also closes their channels, and ignores errors. Later reads
	 * then fail and surface as UnstructuredDataException.
	 */
	public void shutdown()
	{
		if (rafExcerptInfo != null)
		{
			try
			{
				rafExcerptInfo.close();
			}
			catch (Exception ex) 
			{
				// best effort
			}
		}
		
		if (rafExcerptData != null)
		{
			try
			{
				rafExcerptData.close();
			}
			catch (Exception ex)
			{
				// best effort
			}
		}
	}
}
