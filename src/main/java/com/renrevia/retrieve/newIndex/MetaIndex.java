/*
 * Gives read access to a collection's meta-information index. The constructor opens a reverse
 * index reader for the collection's "meta_info" data. When a reader is found, it also loads the
 * meta value strings from the collection's maintenance string revision into a local string table.
 * A tag resolves through the META_INFO string table to an index entry whose data is a flat int
 * array of [docId, valueId] pairs, from which callers collect doc ids or map each doc id to its
 * value string.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class MetaIndex{
  static {new String("$Id: MetaIndex.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }


  /**
   * Null when the collection has no meta_info index; exists is set only when this is non-null.
   */
  ReverseIndexReader reverseIndexReader; 
  int stSize=0;
  String collectionName=null;
  boolean exists=false;
  StringTable st = null;
  
  private StringTableService sts(){
    try{
        return ArchExecution.context().stringtable();
    } catch (Exception ex){
        return null;
    }    
  }
  
  
  /**
   * A missing revision leaves exists false without logging. Other failures are logged and leave
   * the object partly built, with st null if the value table was not loaded.
   */
  public MetaIndex(String in_collectionName){
    collectionName=in_collectionName;
    try{
      
      reverseIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName, true, "meta_info");     
      stSize=sts().size(StringTable.TableType.META_INFO);

      if (reverseIndexReader!=null ){
        exists = true;
        if (reverseIndexReader != null ){
            exists = true;
            buildMetInfoST();
        }
         
      }
    } catch (RevisionNotAvailableException ex){
        
    } catch (Exception ex){
        Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
    }    
    
    
  }
  

  
  /**
   * Expected layout is a UTF type header equal to "meta_values" ignoring case, an int count, then
   * count UTF strings. The value ids that getMetaValue takes are those the string table assigns as
   * strings are put in file order.
   */
  private void buildMetInfoST() {      
      try{
          RevisionManager revisionManager = ArchExecution.
              context().
              revisionManager();
          String stringPath = ContentFileStorage.buildRevisionObjectPath(
                "maintenance", collectionName,"string");

          File stringRevisionedDirectory = revisionManager.get(stringPath);

          File fin = new File(stringRevisionedDirectory, "StringTable_meta_values");
          DataInputStream disST = new DataInputStream(new BufferedInputStream(
              new FileInputStream(fin),8192));
          String type = disST.readUTF();
          if (type != null && type.equalsIgnoreCase("meta_values")) {
              st = new StringTableRWImpl();
              int count =disST.readInt();
              for (int i=0; i < count ;i++) {
                  String tokenValue = disST.readUTF();
                st.put(tokenValue);
              }
          } else {
              System.err.println("error reading string table StringTable_meta_values, invalid type");
          }
          disST.close();
      }catch (Exception ex){
          System.err.println("error reading string table StringTable_meta_values");
          Execution.context().log().logStackTrace(ex);
      }

   }

  
  public boolean exists(){
    return exists;
  }

  
  public boolean existsMetaData(int metaId){
      return getReader().entryExists(metaId);
  }
  
  public int [] getMetaData(String meta){
    try{
        // The tag's index in the META_INFO string table is used directly as the reverse index
        // entry id; any failure yields null.
        int index = sts().indexOf(meta, StringTable.TableType.META_INFO);
        return getReader().readData(index);
    } catch (Exception e){
        Execution.context().log().event(0, "DEBUG_MESSAGE", e);
        return null;
    }
        
  }
  
  private ReverseIndexReader getReader(){
      return reverseIndexReader;
  }
  
  
  public int[] getMetaData(int metaId){
      try{
          return getReader().readData(metaId);
      } catch (Exception e){
          return null;
      }       
  } 
	

  /**
   * Returns null when the value table was never loaded or the lookup throws.
   */
  String getMetaValue(int valueId){
       String returnValue = null;
       try{         
           returnValue = st.get(valueId);
       } catch (Exception ex){
           
       }
       return returnValue;
  }

  public void getMetaDocs(TIntArrayList ids,String tag){
    int[] vector = getMetaData(tag);
    if (vector==null)
      return;
    // Even positions hold doc ids; the odd positions, skipped here, hold value ids.
    for (int i=0;i<vector.length;i+=2){
      ids.add(vector[i]);
    }
  }
  
  public void getMetaInfo(TIntObjectHashMap info,String tag){
    int[] vector = getMetaData(tag);
    if (vector ==null)
      return;
    for (int i=0;i<vector.length;i+=2){
      // For a vector [12, 4, 30, 7], doc 12 maps to the string for value id 4 and doc 30 to the
      // string for value id 7.
      info.put(vector[i],getMetaValue(vector[i+1]));
    }
  }
  
  
  
  
  /**
   * Command-line check that prints a tag's raw pairs, then each doc id with its value string.
   */
  public static void main(String[] args){
    if (args.length!=2){
      System.err.println("Usage MetaIndex collection metatag");
      System.exit(0);
    }
    MetaIndex mi = new MetaIndex(args[0]);
    int[] vector= mi.getMetaData(args[1]);
    if (vector!=null){
      System.err.println("VECTOR");    
      for (int i=0;i<vector.length;i+=2)
        System.err.print("["+vector[i]+", "+vector[i+1]+"]");
      System.err.println("");
      for (int i=0;i<vector.length;i+=2)
        System.err.println("["+vector[i]+" = '"+mi.getMetaValue(vector[i+1])+"'");      
    }
  }
  
  
  public void shutdown(){
    try{
         getReader().shutdown();
    } catch (IndexException e){
        Execution.context().log().event(0, "DEBUG_MESSAGE", e);
    }
    // With the reader nulled, both getMetaData forms return null through their catch blocks.
    reverseIndexReader = null;
  }
 
}
