/*
 * Gives read access to the reverse indexes of one collection namespace. The constructor opens the
 * token, stem and concept readers in that order, and a block reader only for the FullText
 * namespace. On any failure it leaves every reader null, so each lookup first checks its reader
 * and falls back to an empty list, false, an empty entry or null. Lookups by string first turn the
 * text into an id through the string table service, then read that id's data. shutdown releases
 * the readers, and calculatedSize estimates their memory use.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.TokenEntryLite;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

import gnu.trove.TIntArrayList;

public class CollectionNamespaceReader {
static { new String ("$Id: CollectionNamespaceReader.java 42649 2012-06-18 16:26:55Z devuser@corp.example $"); }
	ReverseIndexReader tokenReverseIndexReader;
	ReverseIndexReader stemReverseIndexReader;
	ReverseIndexReader conceptReverseIndexReader;
	ReverseIndexReader blockReverseIndexReader;
	
	CollectionDataStore cds = null;
	
	/**
	 * Returns null instead of throwing when the execution context or its string table cannot be
	 * reached; a caller that dereferences the result then throws, which in the constructor and in
	 * getObjectData lands in their catch blocks.
	 */
	protected StringTableService  sts() {
		try {
			return ArchExecution.context().stringtable();
		}
		catch( Exception ex ) {
		}
		return null;
	}
	
	CollectionNamespaceReader(String baseDirectory, String collectionName, String namespace, int count,CollectionDataStore in_cds) {
		cds = in_cds;
		try {
			ArchExecution.context().getExecutionModeName();
			
			// The namespace name is matched ignoring case, so "fulltext" also opens the block
			// reader; the same flag is passed to every reader lookup below.
			boolean fullText = namespace.equalsIgnoreCase("FullText");
			boolean local = sts().isLocal();
			// If one of these calls throws, the readers opened before it stay open until the catch
			// block below shuts them down.
			tokenReverseIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName, fullText, StringTable.TableType.TOKEN.toString().toLowerCase(), local);
					stemReverseIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName,fullText, "stem", local);
					conceptReverseIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName,fullText, StringTable.TableType.CONCEPT.toString().toLowerCase(), local);
					if (fullText)
						blockReverseIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName, fullText, StringTable.TableType.BLOCK.toString().toLowerCase(), local);
		} catch (Exception ex) {
			// Any reader opened before the failure is shut down again and its field cleared, so
			// after an error all four fields are null.
			System.err.println("ERROR OPENING INDEX FILES");
			if (blockReverseIndexReader != null) {
				try {
					blockReverseIndexReader.shutdown();
				} catch (IndexException e) {
				}
				blockReverseIndexReader = null;
			}
			if (conceptReverseIndexReader != null) {
				try {
					conceptReverseIndexReader.shutdown();
				} catch (IndexException e) {
				}
				conceptReverseIndexReader = null;
			}
			if (stemReverseIndexReader != null) {
				try {
					stemReverseIndexReader.shutdown();
				} catch (IndexException e) {
				}
				stemReverseIndexReader = null;
			}
			if (tokenReverseIndexReader != null) {
				try {
					tokenReverseIndexReader.shutdown();
				} catch (IndexException e) {
				}
				tokenReverseIndexReader = null;
			}

			Execution.context().log().event( 0, "DEBUG_MESSAGE", ex );
		}
	}

	/**
	 * Returns a new empty list rather than null when no token reader is open, so callers can
	 * iterate without a null check; otherwise the list comes from the reader's getKeys.
	 */
	public TIntArrayList getTokenIDs() {
		if (tokenReverseIndexReader == null) {
			return new TIntArrayList();
		}
		return tokenReverseIndexReader.getKeys();
	}

	public TIntArrayList getStemIDs() {
		if (stemReverseIndexReader == null) {
			return new TIntArrayList();
		}
		return stemReverseIndexReader.getKeys();
	}

	public TIntArrayList getConceptIDs() {
		if (conceptReverseIndexReader == null) {
			return new TIntArrayList();
		}
		return conceptReverseIndexReader.getKeys();
	}

	public TIntArrayList getBlockIDs() {
		if (blockReverseIndexReader == null) {
			return new TIntArrayList();
		}
		if (blockReverseIndexReader != null) {
			return blockReverseIndexReader.getKeys();
		}
		return new TIntArrayList();
	}

	public boolean existsTokenEntry(int tokenId) {
		if (tokenReverseIndexReader == null) {
			return false;
		}
		return tokenReverseIndexReader.entryExists(tokenId);
	}

	/**
	 * Has three outcomes: an empty TokenEntryLite when no reader is open, the filled entry on
	 * success, and null when readEntry throws, so callers must tell the empty entry apart from
	 * null.
	 */
	public EntryLite getTokenEntry(int tokenId) {
		EntryLite entry = new TokenEntryLite();
		if (tokenReverseIndexReader == null) {
			return entry;
		}
		try {
			tokenReverseIndexReader.readEntry(entry, tokenId);
			return entry;
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean existsStemEntry(int stemId) {
		if (stemReverseIndexReader == null) {
			return false;
		}
		return stemReverseIndexReader.entryExists(stemId);
	}

	public EntryLite getStemEntry(int stemId) {
		// Stem entries are read into the same TokenEntryLite shape as tokens, with the same empty,
		// filled or null outcomes.
		EntryLite entry = new TokenEntryLite();
		if (stemReverseIndexReader == null) {
			return entry;
		}
		try {
			stemReverseIndexReader.readEntry(entry, stemId);
			return entry;
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean existsBlockEntry(int blockId) {
		if (blockReverseIndexReader == null) {
			return false;
		}
		return blockReverseIndexReader.entryExists(blockId);
	}

	/**
	 * Maps the text to its id with sts().put for the given table type, then reads the
	 * reverse-index data for that id; exceptions from put are logged and not rethrown, and read
	 * failures are logged and give null.
	 */
	private int[] getObjectData(String object, StringTable.TableType type, ReverseIndexReader reader) {
		int id = 0;
		try {
			id = sts().put(object, type);
		} catch (Exception ex) {
			System.err.println("STS Exception " + ex);
			Execution.context().log().logStackTrace( ex );
		}
		if (reader == null) {
			return null;
		}
		try {
			return reader.readData(id);
		} catch (Exception e) {
			Execution.context().log().event( 0, "DEBUG_MESSAGE", e );
		}
		return null;
	}

	public int[] getBlockData(String block) {
		if (blockReverseIndexReader == null) {
			return null;
		}
		return getObjectData(block, StringTable.TableType.BLOCK, blockReverseIndexReader);
	}

	/**
	 * Reads by id directly, skipping the string table, and returns null on any read error without
	 * logging it.
	 */
	public int[] getBlockData(int blokId) {
		if (blockReverseIndexReader == null) {
			return null;
		}
		try {
			return blockReverseIndexReader.readData(blokId);
		} catch (Exception e) {
			return null;
		}
	}

	public EntryLite getBlockEntry(int blockId) {
		// Block entries, like concept entries, are read into a RangeEntryLite; the outcomes match
		// getTokenEntry.
		EntryLite entry = new RangeEntryLite();
		if (blockReverseIndexReader == null) {
			return entry;
		}
		try {
			blockReverseIndexReader.readEntry(entry, blockId);
			return entry;
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean existsConceptEntry(int conceptId) {
		if (conceptReverseIndexReader == null) {
			return false;
		}
		return conceptReverseIndexReader.entryExists(conceptId);
	}

	public EntryLite getConceptEntry(int conceptId) {
		EntryLite entry = new RangeEntryLite();
		if (conceptReverseIndexReader == null) {
			return entry;
		}
		try {
			conceptReverseIndexReader.readEntry(entry, conceptId);
			return entry;
		} catch (Exception ex) {
			return null;
		}
	}

	public int[] getConceptData(String concept) {
		if (conceptReverseIndexReader == null) {
			return null;
		}
		return getObjectData(concept, StringTable.TableType.CONCEPT, conceptReverseIndexReader);
	}

	public int[] getConceptData(int conceptId) {
		try {
			if (conceptReverseIndexReader == null) {
				return null;
			}
			return conceptReverseIndexReader.readData(conceptId);
		} catch (Exception e) {
			return null;
		}
	}

	public int[] getTokenData(String token) {
		if (tokenReverseIndexReader == null) {
			return null;
		}
		return getObjectData(token, StringTable.TableType.TOKEN, tokenReverseIndexReader);
	}

	public int[] getTokenData(int tokenId) {
		if (tokenReverseIndexReader == null) {
			return null;
		}
		try {
			return tokenReverseIndexReader.readData(tokenId);
		} catch (Exception e) {
			return null;
		}
	}

	public int[] getStemData(String stem){
		if (stemReverseIndexReader == null) {
			return null;
		}
		return getObjectData(stem, StringTable.TableType.TOKEN, stemReverseIndexReader);
    }

	public int[] getStemData(int stemId) {
		if (stemReverseIndexReader == null) {
			return null;
		}
		try {
			return stemReverseIndexReader.readData(stemId);
		} catch (Exception e) {
			return null;
		}
	}
	
    /**
     * Estimates the footprint in bytes: a fixed 132, then 8 per key plus 4 per directory for
     * token, stem and concept only when the token directory is fully loaded, then a final 8.
     * Example: with no fully loaded directory the result is 140; with 100 token, 50 stem and 10
     * concept keys it is 140 + 804 + 404 + 84 = 1432. Block keys are not counted.
     */
    public long calculatedSize() {
    	long totalSize = 0;
    	
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 20;
    		totalSize = totalSize + 8;
    		totalSize = totalSize + 4;

    	// Throws a NullPointerException if the stem or concept reader is null while the token
    	// directory is fully loaded.
    	if (tokenReverseIndexReader != null && tokenReverseIndexReader.isDirFullyLoaded()) {
    		totalSize = totalSize + (tokenReverseIndexReader.getKeys().size()*8);
    		totalSize = totalSize + 4;
    		totalSize = totalSize + (stemReverseIndexReader.getKeys().size()*8);
    		totalSize = totalSize + 4;
    		totalSize = totalSize + (conceptReverseIndexReader.getKeys().size()*8);
    		totalSize = totalSize + 4;
    	}
    	
    	totalSize = totalSize + 8;
    	
		return totalSize;
	}
    /**
     * Shuts the readers down in token, stem, concept, block order. A field is cleared only when
     * its shutdown returns normally, so a reader whose shutdown threw stays referenced and a later
     * call retries it, while readers already cleared are skipped.
     */
    public void shutdown() {
		if( this.tokenReverseIndexReader != null ) {
			try {
				this.tokenReverseIndexReader.shutdown();
				this.tokenReverseIndexReader = null;
			} catch( Exception ex ) {
				;
			}
		}
		if( this.stemReverseIndexReader != null ) {
			try {
				this.stemReverseIndexReader.shutdown();
				this.stemReverseIndexReader = null;
			} catch( Exception ex ) {
				;
			}
		}
		if( this.conceptReverseIndexReader != null ) {
			try {
				this.conceptReverseIndexReader.shutdown();
				this.conceptReverseIndexReader = null;
			} catch( Exception ex ) {
				;
			}
		}
		if( this.blockReverseIndexReader != null ) {
			try {
				this.blockReverseIndexReader.shutdown();
				this.blockReverseIndexReader = null;
			} catch( Exception ex ) {
				;
			}
		}
    }
}
