package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.revision.RevisionException;

import gnu.trove.TIntHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the excerpt files of a collection from its forward indexes, in the layout that
 * CollectionExcerptReader and dbxExcerpt read:
 * <ul>
 * <li>directory (&lt;ns&gt;-excerpt.dir): one 28-byte record per active document, in the order of
 * the active document list: int document id, long data offset, int data length, long info
 * offset, int info length;</li>
 * <li>data (&lt;ns&gt;-excerpt.dat): per document its encoded tokens (4 bytes each, token ids
 * mapped to the global string table), followed by the bytes of its URL, auxiliary and embedded
 * items;</li>
 * <li>info (&lt;ns&gt;-excerpt_info.dir): per document three sections (URL, auxiliary, embedded),
 * each an int count and per item int start, int end, long offset into the data file, short
 * length.</li>
 * </ul>
 * Under a maintenance directory the temp names are written, as the reader expects there. The
 * active document list (written by CreateReverseIndex) chooses the documents.
 */
public class CreateExcerpt
{
	static
	{
		new String("$Id: CreateExcerpt.java $");
	}

	/**
	 * One item entry is int start, int end, long offset and short length, 18 bytes; a 54-byte
	 * section holds three entries.
	 */
	private static final int ITEM_SIZE = 4 + 4 + 8 + 2;

	String baseDirectory;
	String collectionName;
	String namespace;

	public CreateExcerpt(String in_baseDirectory, String in_collectionName, String in_namespace)
	{
		baseDirectory = in_baseDirectory;
		collectionName = in_collectionName;
		namespace = in_namespace;
		ContentFileStorage.createIndexCollectionDirectoryTree(baseDirectory, collectionName, namespace);
	}

	/**
	 * Builds the three excerpt files.
	 *
	 * @return the number of documents written
	 */
	public int createExcerpt() throws IndexException
	{
		int[] active = readActiveDocuments();
		TIntHashSet wanted = new TIntHashSet(active);
		TIntHashSet done = new TIntHashSet();

		ForwardPath fp;
		try
		{
			fp = new ForwardPath(true, collectionName, baseDirectory);
		}
		catch (UnstructuredDataException e)
		{
			throw new IndexException(e);
		}

		// Any base directory path that contains "maintenance" anywhere selects the temp file
		// names.
		boolean isMaintenance = baseDirectory.indexOf("maintenance") >= 0;
		String dirName = isMaintenance ? IndexConstants.excerptTempDirectoryFileName(baseDirectory, collectionName, namespace)
				: IndexConstants.excerptDirectoryFileName(baseDirectory, collectionName, namespace);
		String infoName = isMaintenance ? IndexConstants.excerptTempInfoFileName(baseDirectory, collectionName, namespace)
				: IndexConstants.excerptInfoFileName(baseDirectory, collectionName, namespace);
		String dataName = isMaintenance ? IndexConstants.excerptTempDataFileName(baseDirectory, collectionName, namespace)
				: IndexConstants.excerptDataFileName(baseDirectory, collectionName, namespace);
		// Only the directory file's parent is created here; if it cannot be made, opening the
		// files below throws and becomes an IndexException.
		new File(dirName).getParentFile().mkdirs();

		DataOutputStream dosDir = null;
		DataOutputStream dosInfo = null;
		DataOutputStream dosData = null;
		int written = 0;
		try
		{
			dosDir = open(dirName);
			dosInfo = open(infoName);
			dosData = open(dataName);
			// Offsets are longs so the data and info files can grow past 2 GB, while each
			// directory record stores its lengths as ints.
			long dataOffset = 0;
			long infoOffset = 0;

			String[] paths = fp.getPaths();
			// same order as CreateReverseIndex, which wrote the active list: last path first
			for (int p = fp.getPathCount() - 1; p >= 0; p--)
			{
				PathReader in = new PathReader(paths[p]);
				try
				{
					DocumentDirectoryRecord ddr = new DocumentDirectoryRecord();
					while (in.nextRecord(ddr))
					{
						// Paths run newest first here, so the first copy of a document is kept and
						// older copies are skipped; this matches CreateExtraDocData, where the
						// newest record wins.
						int localId = ContentStoreHelper.getUniqueIdDocument(ddr.docId);
						if (!wanted.contains(localId) || done.contains(localId))
							continue;
						done.add(localId);

						// tokens
						int[] tokens = in.readTokens(ddr.tokenOffset, ddr.tokenLength);
						for (int i = 0; i < tokens.length; i++)
							dosData.writeInt(tokens[i]);
						// The length counts tokens only; item bytes follow them but are found
						// through the info entries, not through this length.
						long docDataLength = tokens.length * 4L;

						// items: their bytes go to the data file after the tokens
						java.io.ByteArrayOutputStream info = new java.io.ByteArrayOutputStream();
						DataOutputStream dosDocInfo = new DataOutputStream(info);
						// A one-element array lets writeItems advance one shared data position
						// across all three sections. For example, with dataOffset 1000 and 10
						// tokens, the first item starts at 1040.
						long[] next = new long[] { dataOffset + docDataLength };
						writeItems(in.url, ddr.URLOffset, ddr.URLLength, dosDocInfo, dosData, next);
						writeItems(in.aux, ddr.auxInfoOffset, ddr.auxInfoLength, dosDocInfo, dosData, next);
						writeItems(in.embedded, ddr.embeddedOffset, ddr.embeddedLength, dosDocInfo, dosData, next);
						// Info is buffered per document so its byte length is known before the
						// directory record is written.
						dosDocInfo.flush();
						byte[] infoBytes = info.toByteArray();
						dosInfo.write(infoBytes);

						// The record is 28 bytes (4 + 8 + 4 + 8 + 4), and records are written in
						// path order, not in active-list order.
						dosDir.writeInt(ddr.docId);
						dosDir.writeLong(dataOffset);
						dosDir.writeInt((int) docDataLength);
						dosDir.writeLong(infoOffset);
						dosDir.writeInt(infoBytes.length);

						// next[0] is already past both the tokens and the item bytes, so the next
						// document starts right after them.
						dataOffset = next[0];
						infoOffset += infoBytes.length;
						written++;
					}
				}
				finally
				{
					in.close();
				}
			}
			// A shortfall is only logged; the files written so far are kept and the lower count is
			// returned.
			if (written != active.length)
			{
				Execution.context().log().event(1, "DEBUG_MESSAGE",
						"CreateExcerpt: " + written + " of " + active.length + " active documents found for " + collectionName);
			}
		}
		catch (IOException e)
		{
			throw new IndexException(e);
		}
		finally
		{
			close(dosDir);
			close(dosInfo);
			close(dosData);
		}
		return written;
	}

	/**
	 * Copies one section of a document's items: reads the item entries (start, end, offset,
	 * length) at dirOffset of the forward directory file, appends each item's bytes to the data
	 * file and writes the section (count and entries pointing into the data file) to info.
	 */
	private static void writeItems(ItemFiles files, long dirOffset, int dirLength, DataOutputStream info,
			DataOutputStream data, long[] next) throws IOException
	{
		// Missing files or a non-positive length give an empty section, but its count of 0 is
		// still written so every document has three sections. Bytes short of a full entry are
		// ignored; for example, 40 bytes give 2 entries.
		int count = (files == null || dirLength <= 0) ? 0 : dirLength / ITEM_SIZE;
		info.writeInt(count);
		if (count == 0)
			return;
		byte[] dir = new byte[count * ITEM_SIZE];
		files.dir.seek(dirOffset);
		files.dir.readFully(dir);
		DataInputStream entries = new DataInputStream(new java.io.ByteArrayInputStream(dir));
		for (int i = 0; i < count; i++)
		{
			int start = entries.readInt();
			int end = entries.readInt();
			long offset = entries.readLong();
			short length = entries.readShort();
			// The length is unsigned, 0 to 65535. It is written back as the same short.
			int len = length & 0xffff;
			byte[] bytes = new byte[len];
			files.data.seek(offset);
			files.data.readFully(bytes);
			// Item bytes go to the data file in entry order, so each new offset is the running
			// position held in next[0].
			data.write(bytes);
			info.writeInt(start);
			info.writeInt(end);
			// The offset is rewritten to point into the new data file instead of the forward data
			// file.
			info.writeLong(next[0]);
			info.writeShort(length);
			next[0] += len;
		}
	}

	/**
	 * The local ids of the active documents: an int count, then the ids. A finalize directory has
	 * no list of its own: the list of the maintenance index revision is read then.
	 */
	private int[] readActiveDocuments() throws IndexException
	{
		String fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);
		DataInputStream in = null;
		try
		{
			// A finalize directory has no list of its own, so the list in the maintenance revision
			// is read instead.
			if (!new File(fileName).exists())
			{
				File maintenanceDir = ContentFileStorage.getRevisionedFile(ArchExecution.context().revisionManager(),
						ContentFileStorage.buildRevisionIndexPath("maintenance", collectionName));
				fileName = IndexConstants.activeDocumentListFileName(maintenanceDir.getAbsolutePath(), collectionName);
			}
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName), 8192));
			int count = in.readInt();
			int[] ids = new int[count];
			for (int i = 0; i < count; i++)
				ids[i] = in.readInt();
			return ids;
		}
		catch (IOException | RevisionException e)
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

	private static DataOutputStream open(String name) throws IOException
	{
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(name)), 65536));
	}

	private static void close(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				// best effort
			}
		}
	}

	/** An item directory file and its data file. */
	private static class ItemFiles
	{
		RandomAccessFile dir;
		RandomAccessFile data;

		static ItemFiles open(String dirName, String dataName)
		{
			// A null result, for missing or unopenable files, is read by writeItems as empty
			// sections.
			if (!new File(dirName).exists() || !new File(dataName).exists())
				return null;
			try
			{
				ItemFiles f = new ItemFiles();
				f.dir = new RandomAccessFile(dirName, "r");
				f.data = new RandomAccessFile(dataName, "r");
				return f;
			}
			catch (IOException e)
			{
				return null;
			}
		}

		void close()
		{
			CreateExcerpt.close(dir);
			CreateExcerpt.close(data);
		}
	}

	/** The forward index files of one path, with its id mappings. */
	private class PathReader
	{
		DataInputStream documents;
		RandomAccessFile tokens;
		ItemFiles url;
		ItemFiles aux;
		ItemFiles embedded;
		int[] tokenMappings;
		int[] multicapMappings;
		int[] info = new int[4];

		PathReader(String path) throws IOException
		{
			documents = new DataInputStream(new BufferedInputStream(new FileInputStream(
					IndexConstants.forwardDocumentDirectoryFileName(path, collectionName, namespace)), 8192));
			tokens = new RandomAccessFile(IndexConstants.forwardObjectDataFileName(path, collectionName, namespace, "token"), "r");
			url = ItemFiles.open(IndexConstants.forwardObjectDirFileName(path, collectionName, namespace, "url"),
					IndexConstants.forwardObjectDataFileName(path, collectionName, namespace, "url"));
			aux = ItemFiles.open(IndexConstants.forwardObjectDirFileName(path, collectionName, namespace, "auxillary_info"),
					IndexConstants.forwardObjectDataFileName(path, collectionName, namespace, "auxillary_info"));
			embedded = ItemFiles.open(IndexConstants.forwardObjectDirFileName(path, collectionName, namespace, "embedded"),
					IndexConstants.forwardObjectDataFileName(path, collectionName, namespace, "embedded"));
			tokenMappings = ForwardIndex.readInStringTableMapping(path, 1);
			multicapMappings = ForwardIndex.readInStringTableMapping(path, 5);
		}

		boolean nextRecord(DocumentDirectoryRecord ddr)
		{
			// A negative result from readRecord ends this path.
			return ddr.readRecord(documents) >= 0;
		}

		/**
		 * The document's encoded tokens with their string ids made global (multicap tokens through
		 * the multicap mapping, the others through the token mapping).
		 */
		int[] readTokens(long offset, int length) throws IOException
		{
			// A negative length counts as zero, and trailing bytes short of a whole token are
			// dropped; for example, a length of 10 gives 2 tokens.
			int n = Math.max(length, 0) / 4;
			byte[] bytes = new byte[n * 4];
			tokens.seek(offset);
			tokens.readFully(bytes);
			int[] result = new int[n];
			for (int i = 0; i < n; i++)
			{
				int b = i * 4;
				// The bytes are assembled big-endian, the same order DataInput.readInt uses.
				int encoded = ((bytes[b] & 0xff) << 24) | ((bytes[b + 1] & 0xff) << 16) | ((bytes[b + 2] & 0xff) << 8)
						| (bytes[b + 3] & 0xff);
				ForwardIndex.decodeTokenLabelSep(encoded, info);
				int[] mapping = info[2] == 4 ? multicapMappings : tokenMappings;
				int id = info[0];
				// An id outside the mapping, or one with no mapping loaded, is kept unchanged.
				if (mapping != null && id >= 0 && id < mapping.length)
					id = mapping[id];
				result[i] = ForwardIndex.encodeTokenLabelSep(id, info[2], info[1], info[3] != 0);
			}
			return result;
		}

		void close()
		{
			CreateExcerpt.close(documents);
			CreateExcerpt.close(tokens);
			// Item files may be null when they were missing, so only opened ones are closed.
			if (url != null)
				url.close();
			if (aux != null)
				aux.close();
			if (embedded != null)
				embedded.close();
		}
	}
}
