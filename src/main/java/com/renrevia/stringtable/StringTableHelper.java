package com.renrevia.stringtable;

import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.navigate.Facet;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.retrieve.index.IndexNamespace;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Maps annotation, IML expression, index namespace and ontology type ids to string table types,
 * and reads and writes the binary table file: a writeUTF type name, a writeInt entry count, then
 * one writeUTF per entry.
 */
public class StringTableHelper implements ISentenceConstants
{
public static final String INCOMPATIBLE_TABLE_TYPE = "TABLE_FILE_FORMAT_INCOMPATIBLE_TABLE_TYPE";

   static
   {
      new String("$Id: StringTableHelper.java 14430 2008-11-21 20:03:29Z teager $");
   }

   private static final int BUFFERED_IO_SIZE = 65536;
   private static final String NEW_FILE      = ".new";
   private static final String OLD_FILE      = ".prev";

   // Tag names for the revision file
   static final String REVISION_NODE = "revision";
   static final String STRING_NODE   = "stringtable";
   static final String STRING_ENTRY  = "table";
   static final String NAME_ATTR     = "name";          // name of the string table
   static final String MASTER_ATTR   = "max";           // size of this table
   static final String FILE_ATTR     = "file";          // actual file of this table

   /**
    * Default table type used by every mapping below that finds no specific case.
    */
   public static StringTable.TableType type()
   {
      // The fall back if there is no mapping.
      return StringTable.TableType.ONTOLOGY;
   }


   public static StringTable.TableType type(Annotation annotation)
   {
      return typeLLLA(annotation.type);
   }


   public static StringTable.TableType type(String annotationType)
   {
      return typeLLLA(Annotation.ANNOTATION_TYPE.getId(annotationType));
   }


   /**
    * Ids 0-1 map to TOKEN; 5, 8 and 10 map to CONCEPT; 2-4, 6-7, 9 and any other id map to
    * ONTOLOGY through type().
    */
   public static StringTable.TableType typeLLLA( int typeId )
   {
      switch( typeId )
      {
         case 0:   // fall through
         case 1:
              return StringTable.TableType.TOKEN;

         case 2:   // fall through
         case 3:   // fall through
         case 4:
              return StringTable.TableType.ONTOLOGY;

         case 5:
              return StringTable.TableType.CONCEPT;

         case 6:   // fall through
         case 7:
              return StringTable.TableType.ONTOLOGY;

         case 8:
              return StringTable.TableType.CONCEPT;

         case 9:
              return StringTable.TableType.ONTOLOGY;

         case 10:
              return StringTable.TableType.CONCEPT;

         default:
              return type();
      }
   }


   public static StringTable.TableType type(IMLExpression expr)
   {
      return typeIML(expr.getType());
   }


   /**
    * Case 5 goes through the annotation mapping by name, so it follows whatever id "LABEL" has in
    * Annotation.ANNOTATION_TYPE.
    */
   public static StringTable.TableType typeIML( int imlExpressionType )
   {
      switch( imlExpressionType )
      {
         case IMLExpressionType.WORDFORM:
         case IMLExpressionType.STEM:
              return StringTable.TableType.TOKEN;

         case IMLExpressionType.SYNSET:
         case IMLExpressionType.OPENCLASS:
              return StringTable.TableType.CONCEPT;

         case IMLExpressionType.LABEL:
              return type("LABEL");

         default:
              return type();
      }
   }


   /**
    * A null name does not throw; it prints a stack trace for diagnosis and falls back to TOKEN, as
    * unknown ids do.
    */
   public static StringTable.TableType type(IndexNamespace.Name name)
   {
      if(name == null)
      {
         // Get a stack trace, helpful in debugging.
         Exception e = new Exception();
         e.printStackTrace();

         // Return token table which is probably best guess.
         return StringTable.TableType.TOKEN;
      }
      switch(name.getId())
      {
         case 0:        // fallthrough
         case 2:
              return StringTable.TableType.TOKEN;

         case 3:
              return StringTable.TableType.CONCEPT;

         case 4:
              return StringTable.TableType.ONTOLOGY;

         case 5: // fallthrough
         case 6:
              return StringTable.TableType.TOKEN;

         case 7:
              return StringTable.TableType.CONCEPT;

         case 8:
              return StringTable.TableType.ONTOLOGY;

         case 9:
         case 10:
              return StringTable.TableType.TOKEN;

         case 11:
              return StringTable.TableType.CONCEPT;

         case 12:
              return StringTable.TableType.ONTOLOGY;

        default:
              return StringTable.TableType.TOKEN;
      }
   }


   public static StringTable.TableType type(Facet facet)
   {
      return StringTable.TableType.TOKEN;
   }


   /**
    * Only id 0 gives ONTOLOGY_TOKEN; unknown ids fall back to ONTOLOGY.
    */
   public static StringTable.TableType typeOntology( int type )
   {
      switch( type )
      {
         case 0:
              return StringTable.TableType.ONTOLOGY_TOKEN;

         case 1:
              return StringTable.TableType.ONTOLOGY;

         case 2:
         case 3:
              return StringTable.TableType.CONCEPT;

         default:
              return StringTable.TableType.ONTOLOGY;
      }
   }


   /**
    * Requires the on-disk type to match table.getType().
    */
   public static void read(File file, StringTable table) throws IOException, StringTableException
   {
      read(file,table,true);
   }


   /**
    * With typeCheck false, the table takes the file's type instead of being checked against it.
    * Entries are appended with put in file order, after whatever the table already holds.
    */
   public static void read(File file, StringTable table, boolean typeCheck)
      throws IOException, StringTableException
   {
      DataInputStream dis = null;
      try
      {
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file),BUFFERED_IO_SIZE));
         String temp = dis.readUTF();
         // valueOf throws IllegalArgumentException for an unknown name rather than returning null,
         // so that case escapes both catch blocks below.
         StringTable.TableType type = StringTable.TableType.valueOf(temp.toUpperCase());
         // Compares by name, ignoring case.
         if (typeCheck && (type == null || !type.toString().equalsIgnoreCase(table.getType().toString())))
         {
            throw new StringTableException(INCOMPATIBLE_TABLE_TYPE,new Object[]{type,table.getType()});
         }
         else if (!typeCheck)
         {
            table.setType(type);
         }
         int count = dis.readInt();
         for(int i = 0; i < count; i++)
         {
            String entry = dis.readUTF();
            // With StringTableRWImpl, slot 0 is already the placeholder, so file entry i lands at
            // index i + 1 unless the string is already present.
            table.put(entry);
         }
      }
      catch (IOException ioe)
      {
         Execution.context().log().logStackTrace(ioe);
         throw ioe;
      }
      catch (StringTableException dse)
      {
             Execution.context().log().logStackTrace(dse);
             throw dse;
      }
      finally
      {
         // Closing in finally releases the file even when a type mismatch or a short read throws.
         if (dis != null) dis.close();
      }
   }


   /**
    * Gets the size of a string table file without reading the entire table.
    * Just reads the type string and the size of the table and ignores the rest.
    * Throws a StringTableException
    * if the given table type does not match the one on disk.
    * @param file
    * @param tableType text of the matching type e.g. TOKEN
    * @return size of the table
    * @throws java.io.IOException
    */
   public static int readTableSize(File file, String tableType) throws IOException, StringTableException
   {
      return readTableSize(file,tableType,true);
   }


   /**
    * Will not check the type if typeCheck param is false.
    * @param file
    * @param tableType
    * @param typeCheck
    * @return integer table size
    * @throws java.io.IOException
    * @throws com.renrevia.stringtable.StringTableException
    */
   public static int readTableSize(File file, String tableType, boolean typeCheck)
         throws IOException, StringTableException
   {
      DataInputStream dis = null;
      try
      {
         dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file),BUFFERED_IO_SIZE));
         String type = dis.readUTF();
         // Compares the raw stored name against the caller's text, ignoring case, so "token"
         // matches "TOKEN".
         if (typeCheck && (type == null || !type.equalsIgnoreCase(tableType)))
         {
            throw new StringTableException(INCOMPATIBLE_TABLE_TYPE,new Object[]{type,tableType});
         }
         // Only the header is read, so a large table costs one small read.
         int count = dis.readInt();
         return count;
      }
      catch (IOException ioe)
      {
         Execution.context().log().logStackTrace(ioe);
         throw ioe;
      }
      catch (StringTableException dse)
      {
             Execution.context().log().logStackTrace(dse);
             throw dse;
      }
      finally
      {
         if (dis != null)    dis.close();
      }
   }


   /**
    * Useable for writing string tables which contain static data, such as
    * the Index Repository string tables.
    * File format performs two funmctions:
    * 1. returns the type of the table
    * 2. allows scanning by command line utilities.
    *
    * If this table set is going to be used for long term updates or
    * and active system, it is recommended that the service be started
    * and the String Table Writer be used.
    *
    * @param file
    * @param table
    * @throws java.io.IOException
    * @see StringTableService
    * @see StringTableWriter
    */
   public static void write(File file, StringTable table) throws IOException
   {
      String filename = file.getAbsolutePath();
      File newFile = new File(filename + NEW_FILE);
      File prevFile = new File(filename + OLD_FILE);

      DataOutputStream dos = null;
      IOException e = null;
      try
      {
         if( ! file.exists())
            file.getParentFile().mkdirs();
         // Stale side files from an earlier interrupted write are cleared first so the renames
         // below cannot collide with them.
         newFile.delete();
         prevFile.delete();

         dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile),BUFFERED_IO_SIZE));
         dos.writeUTF(table.getType().toString());

         int count = table.size();
         dos.writeInt(count);

         // Writes every slot from 0, including the placeholder, so the count in the file equals
         // size().
         for(int i=0;  i<count; i++)
            dos.writeUTF(table.get(i));
      }
      catch (IOException ioe)
      {
         Execution.context().log().logStackTrace(ioe);
         // The error is held until the file swap in finally has run, then rethrown at the end.
         e = ioe;
      }
      finally
      {
         try
         {
            if (dos != null) dos.close();

            if(e == null)
            {
               // Swap order: current to .prev, new to current. A zero length afterwards is taken
               // as a failed rename and .prev is moved back.
               file.renameTo(prevFile);
               file.delete();
               newFile.renameTo(file);
               // A valid file is never empty, because the type string and the count alone take at
               // least six bytes.
               if(file.length() <= 0)
               {
                  // failed to rename the new file, try rolling back.
                  file.delete();
                  prevFile.renameTo(file);
                  Execution.context().log().event(1,"TABLE_FILE_UNABLE_TO_STORE_TABLE",
                                                  new Object[] {filename});
               }

               newFile.delete();
               prevFile.delete();
            }
            else
            {
               // On a write error the current file has not been renamed yet, so .prev exists only
               // if left over from the earlier cleanup.
               if(prevFile.exists())
               {
                  file.delete();
                  prevFile.renameTo(file);
                  newFile.delete();
                  prevFile.delete();
               }
            }
         }
         catch(Exception exception)
         {
            Execution.context().log().logStackTrace(exception);
         }
      }
      
      if(e != null)
         throw e;
   }

   /**
    * Useable for writing string tables which contain static data, such as
    * the Index Repository string tables.
    * File format performs two funmctions:
    * 1. returns the type of the table
    * 2. allows scanning by command line utilities.
    *
    * If this table set is going to be used for long term updates or
    * and active system, it is recommended that the service be started
    * and the String Table Writer be used.
    *
    * @param file
    * @param table
    * @throws java.io.IOException
    * @see StringTableService
    * @see StringTableWriter
    */
   public static void writeStringTable(File file, StringTable table) throws IOException
   {
      // Writes in place, with no .new/.prev swap, so a failure can leave a partial file.
      DataOutputStream dos = null;
      try
      {
         dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file),BUFFERED_IO_SIZE));
         dos.writeUTF(table.getType().toString());

         int count = table.size();
         dos.writeInt(count);

         for(int i=0;  i<count; i++)
            dos.writeUTF(table.get(i));
      }
      finally
      {
         if (dos != null) dos.close();
      }
   }

   // Static methods for revision management

   public static Node createRevision(File[] tableFiles) throws IOException
   {
      Node node = new Node(REVISION_NODE);
      Node stNode = new Node(STRING_NODE);

      node.addChild(stNode);
      if(tableFiles == null)
         return node;

      for(int i=0; i<tableFiles.length; i++)
      {
         Node tableNode = new Node(STRING_ENTRY);
         // An unreadable file is logged and still added, as a <table> with no attributes.
         readAttributes(tableFiles[i],tableNode);
         stNode.addChild(tableNode);
      }
      return node;
   }

   public static void saveRevision(File revFile, Node revNode) throws IOException
   {
      // The XML is written as UTF-8, to match the encoding in the declaration and the decoding in
      // readRevision.
      PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(revFile), "UTF-8"), BUFFERED_IO_SIZE));
      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      pw.println("<!--");
      pw.println("    DO NOT MODIFY THIS FILE, IT IS GENERATED PROGRAMATICALLY!");
      pw.println("-->");
      pw.println(revNode);
      pw.flush();
      pw.close();
   }

   /**
    * Returns null when the revision file does not exist.
    */
   public static Node readRevision(File revFile) throws IOException, NodeBuilderException
   {
      if(revFile.exists())
      {
         BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(revFile),"UTF-8"));
         return (Node)(new NodeBuilder().process(br));
      }
      return null;
   }

   /**
    * Reads only the header, with the same layout that write produces.
    */
   private static void readAttributes(File tableFile, Node node)
   {
      try
      {
         DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(tableFile),BUFFERED_IO_SIZE));
         String type = dis.readUTF();
         int count = dis.readInt();
         dis.close();
         node.putAttribute(NAME_ATTR, type);
         node.putAttribute(MASTER_ATTR, String.valueOf(count));
         node.putAttribute(FILE_ATTR, tableFile.getName());
      }
      catch(IOException e)
      {
         Execution.context().log().event(0,"CANNOT_READ_DATA",new Object[]{tableFile},e);
      }
   }


   // Dumps each given table file to a readable "<file>.txt" flat file.
   static void toDisk( String[] args ) throws Exception
   {
      for(int i = 0; i < args.length; i++)
      {
         File file = new File(args[i] + ".txt");
         System.err.println("Printing table file = "+ args[i] + " to flat file = " + file + ".");
         StringTable table = new StringTableRWImpl();
         // typeCheck is false, so any table type can be dumped and the type in the output comes
         // from the file.
         read(new File(args[i]),table,false);
         BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
         w.write("String Table flat file created from file = " + args[i] + "\n\n");
         w.write("type: "+ table.getType()+"\n");
         w.write("\nEntries:\n");
         for(int j = 0; j < table.size(); j++)
         {
            w.write("id["+j+"]: "+table.get(j)+"\n");
         }
         w.flush();
         w.close();
      }
      System.err.println("Completed table printing.");
   }

   public static void usage()
   {
      System.err.println("java com.renrevia.stringtable.TableFileFormat <table file1> ... <table filen>");
   }

   public static void main(String[] args)
   {
      try
      {
         // An empty argument array is not caught here; it just prints the completion line.
         if(args == null)
         {
            usage();
            System.exit(1);
         }

         toDisk(args);
         System.exit(0);
      }
      catch(Throwable t)
      {
         Execution.context().log().logStackTrace(t);
         System.exit(1);
      }
   }

}
