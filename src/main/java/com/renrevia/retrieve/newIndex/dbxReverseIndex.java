/*
 * Maintenance diagnostics that read reverse index files under a base directory and return XML
 * strings, plus a console dumper. dbxMaintenanceDirectory walks a directory file of (offset,
 * length) records and names each record from a string table by its position. dbxMaintenanceData
 * seeks a data file to one such offset and renders the entry found there. When the directory file
 * for a known table is missing, the listing comes from ReverseIndexReader instead. Most failures
 * are swallowed, so callers get partial or empty XML rather than exceptions.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.TokenEntryLite;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.BufferUtils;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;

/*
 * This class will dump a the contents of a "New Reverse Index"  if used, also it will display metadata
 * from the Stored file in Maintenance.
 * It can only dump Reverse indexes. <br>
 *
 * That means [collection]/[type]/[Index]
 */
public class dbxReverseIndex {


	static {
		new String("$Id: dbxReverseIndex.java 42649 2012-06-18 16:26:55Z developer@example.com $");
	}

	/**
	 * Set by main and read by dbxPrintReverse; the XML methods take the service as a parameter
	 * instead.
	 */
	static StringTableService sts = null;

	/**
	 * Scans the active-document list linearly and returns the 1-based position of the document's
	 * local id, or -1 if it is absent or the file cannot be read. For example, a file holding
	 * count 3 and ids [5, 9, 12], searched for local id 9, gives 2.
	 */
	private static int getActiveDocIndex(String baseDirectory, String collectionName, int uniqueId) {
		String fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);

		System.err.println("OPENING file "+fileName);
		int count = 0;
		DataInputStream disActiveDocs = null;
		int adIndex = -1;
		int localId = ContentStoreHelper.getUniqueIdDocument(uniqueId);
		try {
			disActiveDocs = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
			count = disActiveDocs.readInt();	
			for( int i = 0; i < count; i++) {
				int readId = disActiveDocs.readInt();	
				if (localId == readId) {
					adIndex = i + 1;
					break;
				}
			}
		} catch (Exception ex) {		
		}
		// Also runs when the open failed; the stream is then null and the resulting exception is
		// caught.
		try {
			disActiveDocs.close();
		} catch (Exception ex) {
		}
		return adIndex;
	}
	
	public static String dbxDocumentTimestamp(String baseDirectory, String collectionName, int uniqueId) {
		StringBuffer sb = new StringBuffer("");
		long timestamp = 0l;

		int activeDocIndex = getActiveDocIndex(baseDirectory, collectionName, uniqueId);		
		
		if (activeDocIndex < 0) {
			sb.append("<ERROR>Timestamp not found</ERROR>");
		}
		String fileName = IndexConstants.docTimestampFileName(baseDirectory, collectionName);		
		RandomAccessFile rafDocTimestamps = null;
		try {
			rafDocTimestamps = new RandomAccessFile(new File(fileName), "r");	
			// The timestamps are 8-byte longs indexed by active-document position, so position 2
			// is read from byte 16.
			rafDocTimestamps.seek(activeDocIndex * 8);
			timestamp = rafDocTimestamps.readLong();
			rafDocTimestamps.close();
			// Nulling marks the file as closed, so the cleanup below runs only when an exception
			// came before this point.
			rafDocTimestamps = null;
		} catch (Exception ex) {
			sb.append("<ERROR>Timestamp file error</ERROR>");
		}
		if (rafDocTimestamps != null) {
			try {
				rafDocTimestamps.close();
			} catch (Exception ex) {				
			}
		}			
		// timestamp stays 0 when nothing could be read, so the element is still emitted alongside
		// any error tags.
		Timestamp ts = new Timestamp(timestamp);
		sb.append("<MaintenanceDocumentTimestamp longValue=\""+timestamp+"\""+
				" value="+"\""+ts.toString()+"\"/>");		
		return sb.toString();
	}
	
	public static String dbxActiveDocs(String baseDirectory, String collectionName) {
		StringBuffer sb = new StringBuffer("");
		
		// The collection id is needed to turn each stored local doc id back into a unique id.
		int collectionId = Execution.context().getUDS().getCollectionId(collectionName);		
		
		String fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);

		System.err.println("OPENING file "+fileName);

		int count = 0;
		DataInputStream disActiveDocs = null;
		try {
			disActiveDocs = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
		} catch (Exception ex) {
			// A file that cannot be opened yields an empty ActiveDocs element.
			sb.append("<ActiveDocs>");
			sb.append("</ActiveDocs>");
			return sb.toString();
		}
		try {
			count = disActiveDocs.readInt();			
			int prevDocId = -1;					
			sb.append("<ActiveDocs count=\""+count+"\">");
			for( int i = 0; i < count; i++) {
				int docId = disActiveDocs.readInt();
				// Consecutive repeats of an id are not emitted. The index attribute stays the file
				// position i+1, so gaps can appear in it.
				if (prevDocId != docId) {
					sb.append("<ActiveDoc index=\""+(i+1)+"\""+
							" docId="+"\""+ContentStoreHelper.encodeUniqueId(collectionId, docId) +"\"/>");
					prevDocId = docId;
				} else {
					count--;				
				}				
			}
			disActiveDocs.close();
			disActiveDocs = null;
		} catch (Exception ex) {		
		} finally {
			if (disActiveDocs != null) {
				try {
					disActiveDocs.close();
				} catch (Exception fex) {					
				}
			}
		}
		
		sb.append("</ActiveDocs>");
		return sb.toString();
	}

	/*
	 * Maps a reverse index directory name to its string table name.
	 */
	private static String directoryNameToTableName(String directoryName) {
		// Tokens and Stems share the token table; any other name returns null.
		if (directoryName.compareTo("Tokens") == 0 || directoryName.compareTo("Stems") == 0) {
			return "token";
		} else if (directoryName.compareTo("Blocks") == 0) {
			return "block";
		} else if (directoryName.compareTo("Concepts") == 0) {
			return "concept";
		}		
		return null;
	}

	/*
	 * Generate a new Reverse Index "Entry" to use for displaying in maintenance
	 */
	private static EntryLite getNewEntry(String directoryName) {
		// Tokens and Stems use token entries; every other directory, including navigation and
		// openclass, uses range entries.
		if (directoryName.compareTo("Tokens") == 0 || directoryName.compareTo("Stems") == 0) {
			return new TokenEntryLite();
		}
		return new RangeEntryLite();
	}


	/*
	 * Returns the Data Describing the requested Reverse Index entry from Maintenance.
	 */
	public static String dbxMaintenanceData(
			String baseDirectory, String collectionName, String namespace, 
			String directoryName, long offset, int length) {
		StringBuffer sb = new StringBuffer("");

		String fileName = null;

		// navigation and openclass data sit directly under the base directory instead of at the
		// computed reverse-index path.
		if (directoryName.compareTo("navigation") == 0 || directoryName.compareTo("openclass") == 0) {
			fileName = baseDirectory + "/" + directoryName +".dat";
		} else {
			// Compute Merge File Name  for New Reverse Index
			//	
			fileName = IndexConstants.oldReverseObjectDataFileName(baseDirectory, collectionName, namespace, directoryName);

		}

		EntryLite entry = getNewEntry(directoryName);

		System.err.println("OPENING file "+fileName);	

		FileInputStream rafData = null;
		FileChannel dataChannel = null;

		sb.append("<MaintenanceData>");


		try {
			rafData = new FileInputStream(fileName);
			dataChannel = rafData.getChannel();
			dataChannel.position(offset);

			ByteBuffer readBuffer = BufferUtils.getThreadLocalByteBuffer(32768);
			// The entry reads length bytes from the channel's current position (the requested
			// offset), staging them through a 32 KB thread-local buffer.
			entry.load(dataChannel, readBuffer, 32768, length);

			String pp = entry.toString();

			StringBuffer sb2 = new StringBuffer("");

			// Puts <BR/> before each newline. prevPos lands on the newline itself, so the newline
			// is kept at the start of the next piece: "a\nb" becomes "a<BR/>\nb".
			int pos = pp.indexOf('\n');
			int prevPos = 0;
			while (pos != -1) {
				sb2.append(pp.substring(prevPos, pos));			
				sb2.append("<BR/>");
				prevPos = pos;
				pos = pp.indexOf('\n', prevPos + 1);
			};
			sb2.append(pp.substring(prevPos));
			sb.append(XMLUtil.escapeXML(sb2.toString()));
			rafData.close();			
			rafData = null;
		} catch (Exception ex) {			
		} finally {
			if (rafData != null) {
				try {
					rafData.close();
				} catch (Exception ex) {					
				}
			}
		}
		sb.append("</MaintenanceData>");

		return sb.toString();
	}

	/*
	 * Returns an XML description of the requested directory of the New Reverse Index.
	 * 
	 */
	public static String dbxMaintenanceDirectory(
			String baseDirectory, String collectionName, String namespace, StringTableService sts, String directoryName)   {
		StringBuffer sb = new StringBuffer("");

		// Reverse directories start with one record that has no string-table id; navigation and
		// openclass directories have no such record.
		boolean readInZero = true;
		String tableName = null;
		String fileName = null;

		if (directoryName.compareTo("navigation") == 0 || directoryName.compareTo("openclass") == 0) {
			tableName = directoryName;

			// Compute Merge File Name for New Reverse Index
			fileName = baseDirectory + "/" + directoryName +".dir";
			readInZero = false;

		} else {
			tableName = directoryNameToTableName(directoryName);

			// Compute Merge File Name for New Reverse Index
			fileName = IndexConstants.oldReverseObjectDirectoryFileName(baseDirectory, collectionName, namespace, directoryName);
		}

		// Falls back only when a table name is known; an unknown directory with no file continues
		// below.
		if (tableName != null && !new File(fileName).exists()) {
			// the current layout has no such file: read the collection's reverse index instead
			return dbxReverseIndexEntries(collectionName, namespace, sts, directoryName, tableName);
		}

		System.err.println("OPENING file "+fileName);	
		DataInputStream disDirectory = null;			

		long offset = 0l;
		int length = 0;

		try {
			disDirectory = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
			if (readInZero) {
				// Skip the leading entry, which has no string table id
				offset = disDirectory.readLong();	
				length = disDirectory.readInt();		
			}
		} catch (Exception ex) {		
		}
		
		String uppered = tableName.toUpperCase();
		int entryCount = 0;
		try {
			// The string-table size is reported on its own and stays 0 if the lookup fails.
			entryCount = sts.size(StringTable.TableType.valueOf(uppered));
		} catch (Exception ex) {
		}
		
		sb.append("<MaintenanceDirectory type=\""+directoryName+"\">\n");
		sb.append("\t<MaintenanceDirectorySTSCount>"+entryCount+"</MaintenanceDirectorySTSCount>\n");
		sb.append("\t<MaintenanceDirectoryEntries>\n");			
		// Ids are counted from 1 for the first record read here, matching the skipped leading
		// record as id 0.
		int stsId = 0;
		boolean notDone = true;
		while (notDone) {
			stsId++;
			try {

				offset = disDirectory.readLong();	
				length = disDirectory.readInt();			
			} catch (Exception ex) {
				notDone = false;

			}
			// value stays null when the string-table lookup fails; the entry is still written.
			if (notDone) {
				String value = null;
				try {
					value = sts.get(stsId, StringTable.TableType.valueOf(uppered));
				} catch (Exception ex) {
				}
				sb.append("\t\t<MaintenanceDirectoryEntry index=\""+stsId+"\""+
						" value=\""+XMLUtil.escapeXML(value)+"\""+
						" offset=\""+offset+"\""+
						" length=\""+length+"\""+
						"/>\n");
			}
		}	
		sb.append("\t</MaintenanceDirectoryEntries>\n</MaintenanceDirectory>\n");		
		try {
			disDirectory.close();
		} catch (Exception ex) {		
		}
		return sb.toString();
	}


	/*
	 * Lists the entries of the collection's current reverse index (the finalize directory of global
	 * string ids over the maintenance data, as the runtime reads it): per string id its value,
	 * document count and documents.
	 */
	private static String dbxReverseIndexEntries(String collectionName, String namespace, StringTableService sts,
			String directoryName, String tableName) {
		StringBuffer sb = new StringBuffer("<ReverseIndex type=\"" + directoryName + "\">\n");
		ReverseIndexReader reader = null;
		try {
			// A FullText namespace passes true, and Stems asks for the "stem" table instead of
			// "token".
			reader = ReverseIndexReader.getReverseIndexReader(collectionName, "FullText".equals(namespace),
					directoryName.equals("Stems") ? "stem" : tableName, false);
			// Only ids that have entries in the reader are listed, so gaps in string ids are
			// skipped.
			gnu.trove.TIntArrayList keys = reader.getKeys();
			for (int i = 0; i < keys.size(); i++) {
				int stsId = keys.get(i);
				EntryLite entry = getNewEntry(directoryName);
				reader.readEntry(entry, stsId);
				String value = null;
				try {
					value = sts.get(stsId, StringTable.TableType.valueOf(tableName.toUpperCase()));
				} catch (Exception ex) {
				}
				sb.append("\t<ReverseIndexEntry index=\"" + stsId + "\" value=\"" + XMLUtil.escapeXML(value) + "\""
						+ " documents=\"" + entry.getDocumentCount() + "\" docIds=\"" + entry.getDocIds() + "\"/>\n");
			}
		} catch (Exception ex) {
			// Any failure appends a single ERROR element holding the exception text; entries
			// already appended are kept.
			sb.append("\t<ERROR>" + XMLUtil.escapeXML(ex.toString()) + "</ERROR>\n");
		} finally {
			// The reader is shut down whether or not listing succeeded.
			if (reader != null) {
				try {
					reader.shutdown();
				} catch (Exception ex) {
				}
			}
		}
		sb.append("</ReverseIndex>\n");
		return sb.toString();
	}

	public static void dbxPrintReverse(String baseDirectory, String collectionName, String namespace, String indexType) {
		DataInputStream disDirectoryMerge = null;
		RandomAccessFile disMerge = null;

		try {
			// Compute Merge File Names for New Reverse Index
			//
			String fileName = IndexConstants.oldReverseObjectDirectoryFileName(baseDirectory, collectionName, namespace, indexType);
			System.err.println("Using directory "+fileName);
			// Open the new Reverse Index Directory for Reading
			//
			disDirectoryMerge = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));

			// Open the new Reverse Index Binary File for Reading
			//
			fileName = IndexConstants.oldReverseObjectDataFileName(baseDirectory, collectionName, namespace, indexType);		
			System.err.println("Using data "+fileName);
			disMerge = new RandomAccessFile(new File(fileName), "r");		

		} catch (Exception ex) {
			System.err.println("Exception opening files "+ex);
		}
		String tableName = null;
		String token = null;
		int entryNo = 0;
		long offset = -1;
		int length = 0;
		int tableSize = 0;

		// Tokens, Stems and any other type all map to the TOKEN table.
		if (indexType.compareTo("Concepts") == 0) {
			tableName = "CONCEPT";
		} else if (indexType.compareTo("Blocks") == 0) {
			tableName = "BLOCK";
		} else {
			tableName = "TOKEN";
		}
		try {
			tableSize = sts.size(StringTable.TableType.valueOf(tableName));
		} catch (Exception ex) {			
		}
		
		boolean notDone = true;
		while (notDone) {
			try {	
				offset = -1;
				// Records with offset -1 are skipped, but entryNo still advances so the names stay
				// aligned with directory positions. Here entryNo starts at 0, and positions past
				// the table size are labelled "End of Table".
				while (offset == -1)  {
					offset = disDirectoryMerge.readLong();						
					length = disDirectoryMerge.readInt();
					if (entryNo < tableSize) {
						token = sts.get(entryNo, StringTable.TableType.valueOf(tableName));
					} else {
						token = "End of Table";
					}					
					entryNo++;
				}				
				// A null stream from a failed open, end of the directory, or a failed seek all end
				// the dump here.
				disMerge.seek(offset);		
			} catch (Exception ex) {
				notDone = false;
			}
			if (notDone) {
				try {
					System.err.print(token+"->");

					// The postings use the same int layout as the old token dump: docId, count,
					// then count offsets, with length given in bytes.
					length = length / 4;
					int printedCount = 0;
					for(int i = 0;i< length;) {								
						int docId = disMerge.readInt();
						i++;
						int numTokens = disMerge.readInt();
						i++;
						System.err.print("\t["+docId+":"+numTokens+"][");
						printedCount += 2;
						for(int k = 0;k<numTokens;k++) {
							if (k != 0) {
								System.err.print(", ");
							}
							int tokenOffset = disMerge.readInt();
							System.err.print(tokenOffset);
							printedCount++;
							i++;
						}
						System.err.print("]");
						// Starts a new console line once more than 20 ints have been printed since
						// the last break.
						if (printedCount > 20) {
							printedCount = 0;	
							System.err.println("");
						}
					}
					System.err.println("");					
				} catch (Exception ex) {

				}	
			}
		}  
	}

	public static void main(String[] args) {

		String baseDirectory = null;
		String collectionName = null;		
		String namespace = null;
		String indexType = null;
		String revNo = null;

		// The context supplies the string table and revision manager used below.
		ArchExecution context = ArchExecution.assureContext();

		// Wrong argument counts print usage and exit with status 0.
		if (args.length != 4) {
			System.err.println("Usage dbxReverseIndex collection [FullText | Reference] [Tokens | Stems | Concepts | Blocks] revNo");
			System.exit(0);
		}

		if (!((args[1].compareTo("FullText") == 0 ||  args[1].compareTo("Reference") == 0) 
				&& (args[2].compareTo("Tokens") == 0 || args[2].compareTo("Stems") == 0 || args[2].compareTo("Concepts") == 0) || args[2].compareTo("Blocks")== 0)) {
			System.err.println("Usage dbxReverseIndex collection [FullText | Reference] [Tokens | Stems | Concepts | Blocks ]");
			System.exit(0);
		}
		collectionName = args[0];
		namespace = args[1];
		indexType = args[2];
		revNo = args[3];

		try {
			// Stored in the static field so dbxPrintReverse can also use it.
			sts = context.stringtable();		
			System.err.println("String Table "+sts);
		} catch (Exception ex) {			
		}
		RevisionManager rm = null;
		File f = null;		
		try {
			int rev = Integer.parseInt(revNo);						
			rm = context.revisionManager();			
			// The base directory is the maintenance index path for the given revision, rebased to
			// local storage. On failure baseDirectory stays null, the stack trace is logged and
			// the run continues.
			f = ContentFileStorage.rebaseRevisionedFile(rm.buildRevisionedFile(ContentFileStorage.buildRevisionIndexPath("maintenance", collectionName), rev));		
			baseDirectory = FileUtils.normalizePath(f);
		} catch (Exception ex) {
			System.err.println("ERROR FINDING CDS for "+collectionName);
			context.log().logStackTrace(ex);
		}

		long startTime = System.currentTimeMillis();
		// Only the XML directory listing is printed; main never calls dbxPrintReverse.
		System.err.println(dbxMaintenanceDirectory(baseDirectory, collectionName, namespace, sts, indexType));
		long endTime = System.currentTimeMillis();
		System.err.println("Total time in Milliseconds: "+(endTime-startTime));
	}
}
