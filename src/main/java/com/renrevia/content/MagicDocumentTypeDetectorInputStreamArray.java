package com.renrevia.content;

import com.renrevia.util.io.ChainedInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Buffers the head of a document once so that many checks can share it. Holds the BOM or
 * XML-declared encoding, the first MAX_BYTES bytes in buf, and any rest in bytes.
 */
class MagicDocumentTypeDetectorInputStreamArray
{

	private static final int MAX_BYTES = 1024 * 1024 * 2;//full matching upto 2M
	private static final int DETECTION_BUFFER_LENGTH = 4096;
	/**
	 * Only the first two UTF-8 BOM bytes; the third is checked separately.
	 */
	private static byte[] BOM_UTF_8 = {-17,-69};
	private static byte[] BOM_UTF_16_BE = {-2,-1};
	private static byte[] BOM_UTF_16_LE = {-1,-2};
	InputStream is;
	/**
	 * Count of bytes read from the stream so far. It may exceed buf.length once readComplete has
	 * filled the overflow array.
	 */
	int position;
	byte[] buf;
	private String encoding;
	private static final String DEFAULT_CHARSET = "ISO-8859-1";
	byte[] bytes;
	boolean complete = false;
	private static int UNIT_SIZE = 1024;

	MagicDocumentTypeDetectorInputStreamArray(InputStream is)
	{
		this.is = is;
		//read the first few bytes
		init(is);
	} // end method;

	void init(InputStream is)
	{
		this.detectBOM(is);
		if(this.getEncoding() == null)
		{
			this.readHead2Encoding(is);
		}
		
	}

	/**
	 * Reads up to len more bytes into the buffer, growing it as needed
	 * but never beyond MAX_BYTES.
	 * @return the number of bytes read, 0 if nothing more may be read,
	 * -1 at the end of the stream or when the buffer is full
	 */
	int read(int len)
	{
	    // Caps reads so buf never passes MAX_BYTES.
	    len = Math.min(len, MAX_BYTES - position);
	    if(len <= 0)
	    	return 0;
		int remaining = 0;
		if(buf == null)
		{
			buf = new byte[len];
		}
		else if(buf.length >= MAX_BYTES)
		{
			return -1;
		}
		else
		{
			remaining = buf.length - position;
			if(remaining < len)
			{
				// Grows buf just enough to hold len bytes past the current position. Example:
				// length 4096, position 4096 and len 10 give 4106.
				int newLen = Math.min( (buf.length +(len - remaining)),MAX_BYTES );
				byte[] temp = new byte[newLen];
				System.arraycopy(buf, 0, temp, 0, buf.length);
				buf = temp;
			}
		}

		int read = -1;
		try
		{
			read = is.read(buf, position, len);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		if(read != -1){
			position = position + read;
		}
		return read;
	} // end method;


	byte[] array()
	{
		return buf;
	} // end method;

	int buffered()
	{
		return buf == null? 0: buf.length;
	}

	/**
	 * This method attempts to detect a BOM. If it finds one, it sets the encoding.
	 * If a BOM was not found, the read bytes are stored in the buffer for later use.
	 */
	void detectBOM(InputStream is)
	{
		byte[] bytes = new byte[2];
		byte[] bytes2 = new byte[1];

		try
		{
			int status1 = is.read(bytes);
			if(status1 != -1)
			{
				if(Arrays.equals(BOM_UTF_8, bytes))
				{
					int status2 = is.read(bytes2);
					if(bytes2[0] == (byte)0xbf)//UTF-8 as signature for AL32UTF-8 is 3-bytes BOM
					{
						setEncoding("UTF-8");
					}
					else
					{
						buf = new byte[3];
						System.arraycopy(bytes, 0, buf, 0, bytes.length);
						System.arraycopy(bytes2, 0, buf, 2, bytes2.length);
						// Not a UTF-8 BOM: keeps the three bytes read so that they still lead the
						// buffer. A -1 from the second read would throw this count off.
						position += (status2 + status1);//Store the fact that we have actually made a read
					}
				}
				else if(Arrays.equals(BOM_UTF_16_BE, bytes))
				{
					// On a UTF-16 BOM the two bytes are dropped and the buffer starts after the
					// BOM.
					setEncoding("UTF-16BE");
				}
				else if(Arrays.equals(BOM_UTF_16_LE, bytes))
				{
					setEncoding("UTF-16LE");
				}
				else {
					//do nothing - dont set encoding
					buf = new byte[2];
					System.arraycopy(bytes, 0, buf, 0, bytes.length);
					position += (status1);//Store the fact that we have actually made a read
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Reads the head of the stream into the buffer and takes the encoding
	 * from an XML declaration, if there is one.
	 */
	private final void readHead2Encoding(InputStream is)
	{
		byte[] bytes = new byte[DETECTION_BUFFER_LENGTH];
		int b = 0;
		int count = 0;
		String content = null;
		String tmp_encoding = null;
		if(buf != null)
		{
			// Bytes kept by detectBOM come first so that the head begins at offset 0.
			System.arraycopy(buf, 0, bytes, 0, buf.length);
			count += buf.length;
		}

		//read the head again

		try
		{

			while((b = is.read(bytes, count, DETECTION_BUFFER_LENGTH - count)) > 0)
			{
				count += b;
				position += b;
			}
			if(bytes == null) return;
			count = Math.min(count, bytes.length);
			content = new String(bytes, 0, count,DEFAULT_CHARSET);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Throws NullPointerException when the read failed and content stayed null.
		if(content.startsWith("<?xml"))
		{
			int k = content.indexOf("encoding=");//next to the =
			int end = content.indexOf("?>");//close of the xml section
			if((k != -1) && (end != -1))
			{
				if(end > k)
				{
					// Skips 'encoding="' (10 characters) and reads up to the matching quote,
					// double or single.
					String tmp = content.substring(k + 10);
					int last = tmp.indexOf(content.charAt(k + 9));
					if(last != -1)
					{
						tmp_encoding = tmp.substring(0,last);
					} // end if;
				}
			}
		}

		if(bytes != null)
		{
			// buf is now always 4096 long, even for a shorter stream, so buffered() reports 4096,
			// not the bytes read.
			this.buf = bytes;//replace the reference for the buffer to have extra contents from the head read
		}
		if(tmp_encoding != null){
			this.setEncoding(tmp_encoding);
		}

	}


	public String getEncoding()
	{
		return encoding;
	}

	private void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Reads the rest of the stream; bytes beyond MAX_BYTES go into a separate array.
	 */
	public void readComplete()
	{
		if(this.complete) return;
		if(position < MAX_BYTES)
		{
			this.read(MAX_BYTES);
			try
			{
				int read;
				while(buf != null && buf.length >= MAX_BYTES && position < MAX_BYTES
						&& (read = is.read(buf, position, MAX_BYTES - position)) > 0)
				{
					position += read;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(this.position < MAX_BYTES)
		{//we failed to read the max amount of bytes - we wont attempt to read anything more
			complete = true;
			return;
		}
		BufferedInputStream bu = new BufferedInputStream(is);
		// Reads past MAX_BYTES in 1024-byte steps into the overflow array until the end of the
		// stream.
		while(complete == false)//attempt to read bytes
		{
			int unit_size = this.UNIT_SIZE;
			int remaining = 0;
			int pos = position - MAX_BYTES;
			if(bytes == null)
			{
				bytes = new byte[unit_size];
			}
			else
			{//expand bytes - same as how we do for the buf
				remaining = bytes.length - pos;
				if(remaining < unit_size)
				{
					int newLen = bytes.length + (unit_size -
							remaining);
					byte[] temp = new byte[newLen];
					System.arraycopy(bytes, 0, temp, 0, bytes.length);
					bytes = temp;
				}
			}

			int read = -1;
			try
			{
				read = bu.read(bytes, pos, unit_size);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			if(read != -1)
			{
				position = position + read;
			}
			else
			{//finished reading
				complete = true;
			}
		}
	}

	public byte[] restArray()
	{
		return bytes;
	}

	public InputStream getFullInputStream() throws IOException
	{
		this.readComplete();
		ArrayList list = new ArrayList();
		if(buf != null)
		{
			list.add(new ByteArrayInputStream(this.buf, 0, Math.min(position, buf.length)));
			if(position < buf.length) // the buffer is not filled
			{

				// Writes -1 just past the data, as the line notes. The stream stops at position,
				// so the rest of the array is not part of it.
				buf[position] = -1;//append EOF to the buffer so that we dont have to prematurely close the input stream we've made
			}
			else if(bytes != null)
			{

				int pos = position - MAX_BYTES;
				if(pos < bytes.length)
					bytes[pos] = -1;//append EOF to the bytes so that we dont have to prematurely close the input stream we've made
				list.add(new ByteArrayInputStream(this.bytes, 0, Math.min(pos, bytes.length)));
			}
		}
		return new ChainedInputStream(list.iterator());
	} // end method;
} // end class;
