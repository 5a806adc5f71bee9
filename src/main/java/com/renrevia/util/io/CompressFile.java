package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/** 
 * The CompressFile utility class takes an input file and a target
 * ouput file and compresses the file. This class is used to validate
 * that inflation/deflation does, in fact, work.
 */
public class CompressFile
{
	static
	{
		new String("$Id: CompressFile.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Compress a file from an input file into an output file
	 */
	public static void main(String[] args) throws Exception
   {
   	// Validate usage
      if ((args.length != 2))
      {
        // With a wrong argument count only the usage line is printed and no file is opened.
        System.err.println("usage: " + CompressFile.class.getName() + " inputfile outputfile");
      }
      else
      {
         FileInputStream fis = new FileInputStream(args[0]); // open that stream
         BufferedInputStream bis = new BufferedInputStream(fis); // make a buffered stream
         OutputStream os = new FileOutputStream(args[1]); // get an output stream
         BufferedOutputStream bos = new BufferedOutputStream(os); // buffer it too
         DeflaterOutputStream dos = new DeflaterOutputStream(bos); // and compress it
         int count; // needed below

         byte[] buf = new byte[8192]; // make a buffer
         // read returns -1 at end of file, which ends the loop; a 0-byte read only writes nothing.
         while ((count = bis.read(buf, 0 ,buf.length)) >= 0) // iterate through file
         {
            dos.write(buf, 0, count); // and write each piece
         }

         // finish() writes the rest of the deflated data; close() after it shuts down the whole
         // chain, including the file streams.
         dos.finish(); // finish the compressed data
         os.flush(); // flush the file stream
         dos.close(); // close the stream chain
      }
   }
}
