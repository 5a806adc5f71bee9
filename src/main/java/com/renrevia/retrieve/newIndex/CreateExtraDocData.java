package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gathers the extra document data (byte size, token count, fetch and display URL) that the
 * indexer wrote per forward index into one extra_doc_data.dat in the collection's index
 * directory, for ExtraDocData: an int count of documents, then per active document (in the order
 * of the active document list) int document id, int byte size, int token count, UTF fetch URL,
 * UTF display URL. Where a document was indexed more than once, the newest record wins.
 */
public class CreateExtraDocData
{
	static
	{
		new String("$Id: CreateExtraDocData.java $");
	}

	String baseDirectory;
	String collectionName;

	public CreateExtraDocData(String in_baseDirectory, String in_collectionName)
	{
		baseDirectory = in_baseDirectory;
		collectionName = in_collectionName;
	}

	/** One document's record. */
	private static class Record
	{
		int docId;
		int byteSize;
		int tokenCount;
		String fetchURL;
		String displayURL;
	}

	/**
	 * Writes extra_doc_data.dat.
	 *
	 * @return the number of documents written
	 */
	public int processExtraDocData() throws IndexException
	{
		int[] active = readActiveDocuments();
		TIntHashSet wanted = new TIntHashSet(active);
		// Records are keyed by local id, so a later put for the same document replaces the earlier
		// one.
		TIntObjectHashMap records = new TIntObjectHashMap();
		ForwardPath fp;
		try
		{
			fp = new ForwardPath(true, collectionName, baseDirectory);
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}
		String[] paths = fp.getPaths();
		// oldest first, so that a newer record of a document replaces an older one
		for (int p = 0; p < fp.getPathCount(); p++)
			readRecords(IndexConstants.forwardExtraDocDataFileName(paths[p], collectionName), wanted, records);

		// The output goes into the base directory itself, not into a path directory.
		File out = new File(baseDirectory, "extra_doc_data" + IndexConstants.strDataSuffix);
		DataOutputStream dos = null;
		int written = 0;
		try
		{
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out), 65536));
			// The header count is worked out first because it precedes the records. It counts only
			// active documents that have a record, so it can be less than active.length.
			int count = 0;
			for (int i = 0; i < active.length; i++)
				if (records.containsKey(active[i]))
					count++;
			dos.writeInt(count);
			// Records follow the active-list order, not the order in which the paths were read.
			for (int i = 0; i < active.length; i++)
			{
				Record r = (Record) records.get(active[i]);
				if (r == null)
					continue;
				dos.writeInt(r.docId);
				dos.writeInt(r.byteSize);
				dos.writeInt(r.tokenCount);
				// writeUTF accepts at most 65535 encoded bytes, so a longer URL throws and becomes
				// an IndexException.
				dos.writeUTF(r.fetchURL);
				dos.writeUTF(r.displayURL);
				written++;
			}
		}
		catch (IOException e)
		{
			throw new IndexException(e);
		}
		finally
		{
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					// best effort
				}
			}
		}
		if (written != active.length)
		{
			Execution.context().log().event(1, "DEBUG_MESSAGE",
					"CreateExtraDocData: " + written + " of " + active.length + " active documents have extra data in " + collectionName);
		}
		return written;
	}

	private static void readRecords(String fileName, TIntHashSet wanted, TIntObjectHashMap records)
	{
		File f = new File(fileName);
		if (!f.exists())
			return;
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 8192));
			while (true)
			{
				Record r = new Record();
				try
				{
					// End of file exactly at a record boundary is the normal end. An end inside a
					// record reaches the outer catch, and records read before it are kept.
					r.docId = in.readInt();
				}
				catch (EOFException eof)
				{
					break;
				}
				r.byteSize = in.readInt();
				r.tokenCount = in.readInt();
				r.fetchURL = in.readUTF();
				r.displayURL = in.readUTF();
				int localId = ContentStoreHelper.getUniqueIdDocument(r.docId);
				// Documents outside the active list are dropped here, before they are stored.
				if (wanted.contains(localId))
					records.put(localId, r);
			}
		}
		catch (IOException e)
		{
			// a truncated last record ends the file
			Execution.context().log().event(1, "DEBUG_MESSAGE", "Extra doc data ends early in " + fileName);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// read done
				}
			}
		}
	}

	private int[] readActiveDocuments() throws IndexException
	{
		// Unlike CreateExcerpt, there is no maintenance fallback here, so a missing list throws an
		// IndexException.
		String fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName), 8192));
			int count = in.readInt();
			int[] ids = new int[count];
			for (int i = 0; i < count; i++)
				ids[i] = in.readInt();
			return ids;
		}
		catch (IOException e)
		{
			throw new IndexException(e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// read done
				}
			}
		}
	}
}
