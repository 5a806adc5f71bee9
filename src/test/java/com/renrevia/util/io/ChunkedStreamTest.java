/*
 * ChunkedOutputStream writes data as chunks ended by a marker value; ChunkedInputStream, given the
 * same marker, reads exactly that data back and leaves whatever follows in the underlying stream.
 * A different marker makes the read fail with IOException. The last test decodes ints written by
 * DataOutputStream through BufferUtils.readIntoArray, which reads via a channel into a reused byte
 * buffer.
 */
package com.renrevia.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.junit.Test;

public class ChunkedStreamTest
{
	@Test
	public void chunksReadBack() throws IOException
	{
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
		{
			// The product is cast to a byte and wraps, giving a spread of byte values, negative
			// ones included.
			data[i] = (byte)(i * 7);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ChunkedOutputStream cos = new ChunkedOutputStream(bos, 64, 0xCAFE);
		// Writes of 100 and then 900 bytes check that a chunk boundary can fall inside one write
		// call.
		cos.write(data, 0, 100);
		cos.write(data, 100, 900);
		cos.close();
		bos.write(42); // what follows the chunks stays for the next reader

		ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());
		InputStream cis = new ChunkedInputStream(in, 0xCAFE);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		FileUtils.copyStream(cis, back);
		cis.close();
		assertArrayEquals(data, back.toByteArray());
		// The byte written after close is still next in the raw stream, so the chunked reader
		// stopped at its end marker.
		assertEquals(42, in.read());
	}

	@Test
	public void wrongEndMarkerFails() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ChunkedOutputStream cos = new ChunkedOutputStream(bos, 16, 1);
		cos.write(new byte[5]);
		cos.close();
		InputStream cis = new ChunkedInputStream(new ByteArrayInputStream(bos.toByteArray()), 2);
		try
		{
			FileUtils.copyStream(cis, new ByteArrayOutputStream());
			fail("marker not checked");
		}
		catch (IOException ex)
		{
			// expected
		}
	}

	@Test
	public void intsAreBigEndianLikeDataOutput() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// The negative value and Integer.MAX_VALUE check the sign bit and byte order; 258 has two
		// non-zero bytes.
		int[] ints = {1, -2, 258, Integer.MAX_VALUE, 7};
		for (int i = 0; i < ints.length; i++)
		{
			dos.writeInt(ints[i]);
		}
		int[] back = new int[ints.length];
		// a buffer smaller than the data: read in several chunks
		BufferUtils.readIntoArray(back, Channels.newChannel(new ByteArrayInputStream(bos.toByteArray())),
			BufferUtils.getThreadLocalByteBuffer(8), 8, ints.length * 4);
		assertArrayEquals(ints, back);
	}
}
