/*
 * Writes seven records of four big-endian ints to a file, sorts them into a second file with
 * SortFile, and reads the result back int by int.
 */
package com.renrevia.util.io;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrevia.retrieve.newIndex.TempDirectoryObject;

/**
 * SortFile sorts a file of records in chunks and merges them: records of four ints come out
 * ordered by id, then docId.
 */
public class SortFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortsInChunksAndMerges() throws Exception
	{
		int[][] recs = {{5, 2, 0, 10}, {1, 9, 10, 4}, {3, 1, 14, 8}, {1, 2, 22, 6}, {4, 4, 28, 2}, {2, 7, 30, 5}, {3, 0, 35, 1}};
		File in = tmp.newFile("in.bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(in));
		for (int[] r : recs)
			for (int v : r)
				out.writeInt(v);
		out.close();
		File sorted = new File(tmp.getRoot(), "sorted.bin");

		// The constructor's arguments are passed as given here, and the result is checked only
		// through the output file.
		new SortFile(in.getPath(), sorted.getPath(), new TempDirectoryObject(0, 0, 0, 0), 3).sort(true);

		// Records are ordered by the first int, with the second int breaking ties: {1, 2} comes
		// before {1, 9}, and {3, 0} before {3, 1}. The last two ints stay with their record.
		int[][] expected = {{1, 2, 22, 6}, {1, 9, 10, 4}, {2, 7, 30, 5}, {3, 0, 35, 1}, {3, 1, 14, 8}, {4, 4, 28, 2}, {5, 2, 0, 10}};
		DataInputStream din = new DataInputStream(new FileInputStream(sorted));
		for (int[] r : expected)
			for (int v : r)
				assertEquals(v, din.readInt());
		// A read of -1 shows the sorted file holds exactly the seven records and nothing more.
		assertEquals(-1, din.read());
		din.close();
	}
}
