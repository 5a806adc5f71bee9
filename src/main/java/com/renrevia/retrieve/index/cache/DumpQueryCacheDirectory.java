/*
 * Prints a summary of the query cache directory file named by the first argument. The file is read
 * as repeated records, each a modified-UTF string followed by a long, and each string is printed
 * on one line with its newlines replaced by spaces.
 */
package com.renrevia.retrieve.index.cache;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An executable program that dumps a query cache directory.
 */
public class DumpQueryCacheDirectory {
  
   static { String id = new String("$Id: QueryCacheStoreNew.java 9614 2008-05-15 19:04:59Z devuser $"); }

  public static void main(String[] args) {
    File dirFile = null;
    DataInputStream dis = null;

    System.err.println("Dumping Search Component Directory");
    try {
      dirFile = new File(args[0]);

      dis = new DataInputStream(new BufferedInputStream(new FileInputStream(dirFile), 8192));

      boolean notDone = true;
      while (notDone) {
        String cacheString = null;
        try {
          // Any IOException here, including reaching the end of the file, leaves cacheString null
          // and ends the loop.
          cacheString = dis.readUTF();
        } catch (IOException e) {
        }
        if (cacheString == null) {
          notDone = false;
        } else {
          // The long after each string is read only to move on to the next record.
          dis.readLong();    
          cacheString = cacheString.replaceAll("\n", " ");
          // Strings longer than 128 characters are shortened before printing.
          if(cacheString.length() > 128){
              String pre = cacheString.substring(1, 128);
              System.out.println(pre);
          } else{
            System.out.println(cacheString);
          }
        }
      }
      dis.close();
      dis = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e) {
        }
      }
    }
  }    
}
