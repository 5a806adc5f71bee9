/*
 * Command-line tool that inflates a file in the zlib format read by InflaterInputStream and writes
 * the result to a second file; any argument count other than two prints usage and writes nothing.
 */
package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public class UncompressFile
{
	static
	{
		new String("$Id: UncompressFile.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}

	public static void main(String[] args)
	    throws Exception

	{
		if(args.length != 2)
		{
			System.err.println("usage: " + UncompressFile.class.getName() + " inputfile outputfile");
		}
		else
		{
			FileInputStream fis = new FileInputStream(args[0]);
			BufferedInputStream bis = new BufferedInputStream(fis);
			InflaterInputStream iis = new InflaterInputStream(bis);
			OutputStream os = new FileOutputStream(args[1]);
			BufferedOutputStream bos = new BufferedOutputStream(os);

			int count;
			byte[] buf = new byte[8192];
			// Copies in 8192-byte chunks until the inflater reports end of stream with -1.
			while((count =  iis.read( buf, 0, buf.length )) >= 0)
			{
				bos.write ( buf, 0, count );
	        }
			bos.flush();
			bos.close();
		}
	}
}
