/*
 * Debug dump of a collection's excerpt files. The directory file holds one fixed-layout record per
 * document. The info file holds counted blocks of URL, auxiliary and embedded entries. The data
 * file holds encoded token ids and URL bytes. The static method renders one document as an XML
 * string, and the instance method prints every directory record to standard error. Both decode
 * tokens through the shared static string table and apply the same casing rules. main resolves the
 * collection's finalize revision directory and prints one document.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class dbxExcerpt {
	private static final String version = "$Id: dbxExcerpt.java 42649 2012-06-18 16:26:55Z build.user@corp.example $";

	/**
	 * Shared by both dump methods. The constructor, main and dbxPrintExcerptDocument each
	 * overwrite it, so the last assignment applies to every instance.
	 */
	static StringTableService sts = null;


	String baseDirectory;
	String collectionName;
	String namespace;

	/**
	 * Stores the three path parts that dbxPrintExcerptDocuments uses to build file names, and
	 * replaces the shared string table with the one given.
	 */
	dbxExcerpt(String in_baseDirectory, String in_collectionName, String in_namespace, 
                   StringTableService in_sts)
	{
		baseDirectory = new String(in_baseDirectory);
		collectionName = new String(in_collectionName);
		namespace = new String(in_namespace);

		sts = in_sts;
	}
	
	/**
	 * Builds an ExcerptDocument XML string for the directory record whose id equals uniqueId. The
	 * record's offsets become attributes, the decoded tokens go into DocumentData elements of
	 * twenty, and each entry of the URL block becomes a URLEntry element. If the id is never
	 * found, the result holds only the opening and closing ExcerptDocument tags.
	 */
	public static String dbxPrintExcerptDocument(String baseDirectory, String collectionName, String namespace, int uniqueId)
	{
		StringBuffer sb = new StringBuffer("");
		
		DataInputStream disExcerptDir = null;
		RandomAccessFile disExcerptInfo = null;
		RandomAccessFile rafExcerptData = null;

		ArchExecution context = ArchExecution.context();
        
		// Open failures are swallowed and leave a stream null. The first read from that stream
		// then throws and is handled below as the id not being found.
		try {
			sts = context.stringtable();
			
			String fileName = IndexConstants.excerptDirectoryFileName(baseDirectory,collectionName, namespace);
			disExcerptDir = new DataInputStream(
                    new BufferedInputStream(
                    		new FileInputStream(new File(fileName)), 8192));

			fileName = IndexConstants.excerptInfoFileName(baseDirectory,collectionName, namespace);
			disExcerptInfo = new RandomAccessFile(new File(fileName), "r");

			fileName = IndexConstants.excerptDataFileName(baseDirectory,collectionName, namespace);
			rafExcerptData = new RandomAccessFile(new File(fileName), "r");

		}
		catch (Exception ex) { 
			}
		

		int docId = 0;
		long dataOffset = 0;
		int dataLength = 0;
		long infoOffset = 0;
		int infoLength = 0;
		boolean notDone = true;
		sb.append("<ExcerptDocument ");
		try {
			
			// Directory records are read in file order. Each is 28 bytes: int id, long data
			// offset, int data length, long info offset and int info length. Running past the end
			// of the file throws, which clears notDone.
			while(docId!=uniqueId){
				docId = disExcerptDir.readInt();
				dataOffset = disExcerptDir.readLong();
				dataLength = disExcerptDir.readInt();
				infoOffset = disExcerptDir.readLong();
				infoLength = disExcerptDir.readInt();
				
			}
		}
		catch (Exception ex) { notDone = false; }
		
		if(notDone){
			sb.append(" docId=\""+docId+"\"");
			sb.append(" offset=\""+dataOffset+"\"");
			sb.append(" length=\""+dataLength+"\"");
            sb.append(" infoOffset=\""+infoOffset+"\"");
            sb.append(" infoLength=\""+infoLength+"\">\n");

			// Each token takes one 4-byte int in the data file, so a dataLength of 80 bytes gives
			// 20 tokens.
			int tokenCount = dataLength / 4;
			int[] info = new int[4];
			try {
				rafExcerptData.seek(dataOffset);
			

				int k = 0;
				int kCount = 0;
				int kCountInterval = 20;
				sb.append("\t<DocumentData start=\""+kCount+"\" end=\""+(kCount+kCountInterval-1)+"\">");
				for (int i = 0; i < tokenCount; ++i) {

					int encodedTokenId = rafExcerptData.readInt();

					// Decoding fills info. info[0] is the string id looked up below, a non-zero
					// info[1] adds a trailing space, and info[2] selects the casing.
					ForwardIndex.decodeTokenLabelSep(encodedTokenId, info);
					String strFinal = null;

					// Casing code 4 takes the word as stored in the MULTICAP table. Otherwise the
					// TOKEN table word is kept as is, fully upper-cased for code 2, or given an
					// upper-case first letter for code 1, so "river" with code 1 becomes "River".
					if (info[2] == 4) {
						strFinal = sts.get(info[0], StringTable.TableType.MULTICAP);
					} else {
						String strTok = sts.get(info[0], StringTable.TableType.TOKEN);
						strFinal = strTok; // Don't modify the case of this token
						if (info[2] == 2) {
							strFinal = new String(strTok).toUpperCase();
						}
						if (info[2] == 1) {
							strFinal = strTok.substring(0,1).toUpperCase() + strTok.substring(1);
						}
					}
					
                    sb.append(XMLUtil.escapeXML(strFinal));
                    if (info[1] != 0) 
                        sb.append(" ");                
                 
                    ++k;
                    // After the 20th token of a chunk, kCount moves from 0 to 20 and a new element
                    // labelled start 20, end 39 opens.
                    if (k == kCountInterval){					
                    	kCount+=kCountInterval;
    					sb.append("</DocumentData>\n");
    					sb.append("\t<DocumentData start=\""+kCount+"\" end=\""+(kCount+kCountInterval-1)+"\">");
                        k = 0;
                    }

				}
				sb.append("</DocumentData>\n");
				
			}
			catch (Exception ex) {
				// A read or lookup failure stops the token dump, but the URL section below still
				// runs. info shows the last decoded values.
				System.err.println("EXCEPTION READING EXCERPT DATA");
				System.err.println("INFO " + info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
				
				context.log().logStackTrace(ex);
				}

			try {
				// Note that we are only returning the URL Entries here.

				disExcerptInfo.seek (infoOffset);
				// The document's info record starts with a URL entry count. Each entry is 18 bytes
				// (int start, int end, long offset, short length), and its text is read from the
				// data file at that offset.
				int urlEntryCount = disExcerptInfo.readInt();

				int start;
				int end;
				long offset;
				short length;
				String url;
				byte[] bytes = null;
				for (int i = 0; i < urlEntryCount; ++i) {
					// <start>
					start = disExcerptInfo.readInt();
					// <end>
					end = disExcerptInfo.readInt();
					// <offset>
					offset = disExcerptInfo.readLong ();
					// <length>
					length = disExcerptInfo.readShort ();

					
					sb.append("\t\t<URLEntry");
					sb.append(" start=\""+start+"\"");
					sb.append(" end=\""+end+"\"");
					sb.append(" offset=\""+offset+"\"");
					sb.append(" length=\""+length+"\"");
						
					rafExcerptData.seek (offset);
					bytes = new byte[length];
					rafExcerptData.read (bytes);
					// The URL bytes are decoded with the platform default charset.
					url = new String(bytes);
					
					sb.append(" value=\""+XMLUtil.escapeXML(url)+"\"/>\n");

				}
			}
			catch (Exception ex) {System.err.println("Error reading url data " + ex);}
		}
        sb.append("</ExcerptDocument>");
        return sb.toString();
        
		
	}
	
	
	/**
	 * Prints every directory record in file order to standard error, with tokens twenty to a line,
	 * the URL entries, and the counts of auxiliary and embedded entries. It stops when a directory
	 * read throws, normally at the end of the file.
	 */
	public void dbxPrintExcerptDocuments()
	{
		DataInputStream disExcerptDir = null;
		RandomAccessFile disExcerptInfo = null;
		RandomAccessFile rafExcerptData = null;

		try {
			String fileName = IndexConstants.excerptDirectoryFileName(baseDirectory,collectionName, namespace);
			disExcerptDir = new DataInputStream(
                    new BufferedInputStream(
                    		new FileInputStream(new File(fileName)), 8192));

			fileName = IndexConstants.excerptInfoFileName(baseDirectory,collectionName, namespace);
			disExcerptInfo = new RandomAccessFile(new File(fileName), "r");

			fileName = IndexConstants.excerptDataFileName(baseDirectory,collectionName, namespace);
			rafExcerptData = new RandomAccessFile(new File(fileName), "r");

		}
		catch (Exception ex) { 
			}
		

		int docId = 0;
		long dataOffset = 0;
		int dataLength = 0;
		long infoOffset = 0;
		int infoLength = 0;
		boolean notDone = true;
		System.err.println("<ExcerptDocument>\n\t<Documents>");
		while(notDone){

			try {
				
				docId = disExcerptDir.readInt();
				dataOffset = disExcerptDir.readLong();
				dataLength = disExcerptDir.readInt();
				infoOffset = disExcerptDir.readLong();
				infoLength = disExcerptDir.readInt();
				
                
			}
			catch (Exception ex) { notDone = false; }
			
			if(notDone){
                System.err.println("\t\t<Document>");
                System.err.println("\t\t\t<DocumentId>" + docId + "</DocumentId>");
                System.err.println("\t\t\t<DataOffset>" + dataOffset + "</DataOffset>");
                System.err.println("\t\t\t<DocumentLength>" + dataLength + "</DocumentLength>");
				System.err.println("\t\t\t<InfoOffset>" + infoOffset + "</InfoOffset>");
                System.err.println("\t\t\t<InfoLength>" + infoLength + "</InfoLength>");
                System.err.println("\t\t\t<DocumentData>");
				// Same 4-bytes-per-token rule as in dbxPrintExcerptDocument.
				int tokenCount = dataLength / 4;
				int[] info = new int[4];
				try {
					rafExcerptData.seek(dataOffset);

					int k = 0;
					System.err.print("\t\t\t");
					for (int i = 0; i < tokenCount; ++i) {

						int encodedTokenId = rafExcerptData.readInt();

						ForwardIndex.decodeTokenLabelSep(encodedTokenId, info);
						String strFinal = null;

						// Same casing rules as the static dump: code 4 reads MULTICAP, code 2
						// upper-cases the whole word and code 1 capitalises the first letter.
						if (info[2] == 4) {
							strFinal = sts.get(info[0], StringTable.TableType.MULTICAP);
						} else {
							String strTok = sts.get(info[0], StringTable.TableType.TOKEN);
							strFinal = strTok; // Don't modify the case of this token
							if (info[2] == 2) {
								strFinal = new String(strTok).toUpperCase();
							}
							if (info[2] == 1) {
								strFinal = strTok.substring(0,1).toUpperCase() + strTok.substring(1);
							}
						}
						System.err.print(strFinal);
						
						if (info[1] != 0) 
		                         System.err.print(" ");                
		                 
		                    ++k;
		                    // Starts a new indented output line after every twenty tokens.
		                    if (k == 20){
								System.err.println("");
								System.err.print("\t\t\t");
                                            k = 0;
		                    }

					}
					
				}
				catch (Exception ex) {
					System.err.println("EXCEPTION READING EXCERPT DATA");
					System.err.println("INFO " + info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
					
					Execution.context().log().logStackTrace(ex);
					}

				System.err.println("\n\t\t\t</DocumentData>");
                 
                              // Each document seeks to its own infoOffset, so a failure in the
                              // previous document's info blocks does not shift where this one
                              // starts.
                              try {
					// Print the URL Entries
					disExcerptInfo.seek (infoOffset);
					int urlEntryCount = disExcerptInfo.readInt();
                    System.err.println("\t\t\t<URLInfo>");
                    System.err.println("\t\t\t\t<URLCount>" + urlEntryCount + "</URLCount>");
                    int start;
					int end;
					long offset;
					short length;
					String url;
					byte[] bytes = null;
					for (int i = 0; i < urlEntryCount; ++i) {
						// <start>
						start = disExcerptInfo.readInt();
						// <end>
						end = disExcerptInfo.readInt();
						// <offset>
						offset = disExcerptInfo.readLong ();
						// <length>
						length = disExcerptInfo.readShort ();

                        System.err.println("\t\t\t\t<entry>");
						System.err.println("\t\t\t\t\t<start>" + start + "</start>");
						System.err.println("\t\t\t\t\t<end>" + end + "</end>");
						System.err.println("\t\t\t\t\t<offset>" + offset + "</offset>");
						System.err.println("\t\t\t\t\t<length>" + length + "</length>");

						rafExcerptData.seek (offset);
						bytes = new byte[length];
						rafExcerptData.read (bytes);
						url = new String(bytes);

						System.err.println("\t\t\t\t\t<URLString>" + url + "</URLString>");
                        System.err.println("\t\t\t\t</entry>");
                    }
                    System.err.println("\t\t\t</URLInfo>");
				}
				catch (Exception ex) {System.err.println("Error reading url data " + ex);}
                              // The auxiliary block follows the URL entries directly in the info
                              // file, so this read depends on the position the URL loop left. Its
                              // entries have the same 18-byte layout and are read only to move
                              // past them.
                              try {
                         // Skip the Aux Info Entries
                         int auxInfoEntryCount = disExcerptInfo.readInt();
                 System.err.println("\t\t\t<AuxInfo>");
                 System.err.println("\t\t\t\t<AuxInfoCount>" + auxInfoEntryCount + "</AuxInfoCount>");
                 for (int i = 0; i < auxInfoEntryCount; ++i) {
                          // <start>
                          disExcerptInfo.readInt();
                          // <end>
                          disExcerptInfo.readInt();
                          // <offset>
                          disExcerptInfo.readLong ();
                          // <length>
                          disExcerptInfo.readShort ();

                     }
                 System.err.println("\t\t\t</AuxInfo>");
                }
                       catch (Exception ex) {System.err.println("Error reading aux data " + ex);}

		   // The embedded block follows the auxiliary block in the same way and is likewise
		   // counted and skipped.
		   try { 
                         // Skip the Embedded Entries
                         int embeddedEntryCount = disExcerptInfo.readInt();
                 System.err.println("\t\t\t<Embedded>");
                 System.err.println("\t\t\t\t<EmbeddedCount>" + embeddedEntryCount + "</EmbeddedCount>");
                 for (int i = 0; i < embeddedEntryCount; ++i) {
                          // <start>
                          disExcerptInfo.readInt();
                          // <end>
                          disExcerptInfo.readInt();
                          // <offset>
                          disExcerptInfo.readLong ();
                          // <length>
                          disExcerptInfo.readShort ();

                     }
                 System.err.println("\t\t\t</Embedded>");
                 }
                       catch (Exception ex) {System.err.println("Error reading embedded data " + ex);}

			}
		System.err.println("\t\t</Document>");
       }
        System.err.println("</ExcerptDocument>");
		
	}
	
	
	/**
	 * Expects a collection name and a namespace of FullText or Reference. Any other arguments
	 * print the usage text and exit with status 0.
	 */
	public static void main( String[] args )
    {
		String baseDirectory = null;
		String collectionName = null;
		String namespace = null;

        ArchExecution context = ArchExecution.assureContext();

        if (args.length != 2) {
            System.err.println("Usage dbxReverseIndex collection [FullText | Reference]");
            System.exit(0);
        }

        if ((args[1].compareTo("FullText") != 0) && (args[1].compareTo("Reference") != 0)) {
            System.err.println("Usage dbxReverseIndex collection [FullText | Reference]");
            System.exit(0);
        }

        collectionName = args[0];
        namespace = args[1];

        // Sets the shared string table that the token lookups in the dump depend on.
        try {
            sts = context.stringtable();
            System.err.println("String Table " + sts);
        }
        catch (Exception ex) {
        }

		RevisionManager rm = null;
		File f = null;
		try {
			rm = context.revisionManager();
			
			// Files are read from the finalize revision of the collection's index (the excerpts
			// of the global string table, under their final names).
			f = ContentFileStorage.getRevisionedFile(rm,
					ContentFileStorage.buildRevisionIndexPath("finalize", collectionName));
			
		} catch (Exception ex) {
			System.err.println("ERROR FINDING CDS for " + collectionName);
			System.err.println(ContentFileStorage.buildRevisionIndexPath("finalize", collectionName));
			context.log().logStackTrace(ex);

		}
		  
		  
		// Without a finalize revision directory there are no excerpt files to open, so the tool
		// exits.
		if (f != null) {
			baseDirectory = FileUtils.normalizePath(f);
			System.err.println("Using BASE DIRECTORY " + baseDirectory);
		} else {
			System.err.println("NO VALID REVISION FOR " + collectionName);
			System.exit(0);
		}

		// Dumps the document with this fixed unique id as XML to standard error.
		System.err.println(dbxPrintExcerptDocument( baseDirectory, collectionName, namespace, 4194305));
		
    }

}
