package com.renrevia.content;

import com.renrevia.util.IQEnum;

/**
 * Statistic for the current collection. 
 *
 */

public class CollectionStatistic  extends IQEnum 
{
   private static final long serialVersionUID = 8100L;

   public static CollectionStatistic NUM_TOTAL_DOCS; 
   public static CollectionStatistic NUM_NEW_DOCS; 
   public static CollectionStatistic NUM_DEL_DOCS; 
   public static CollectionStatistic TOTAL_DOCS_SIZE_K; 
   public static CollectionStatistic TOTAL_DOCS_CAN_PREPROCESS; 
   public static CollectionStatistic TOTAL_DOCS_PREPROCESSED; 
   public static CollectionStatistic TOTAL_DOCS_CAN_INDEX; 
   public static CollectionStatistic TOTAL_DOCS_INDEXED; 
   
   
   /**
    * Registration order fixes each statistic's id in IQEnum. Add new entries at the end so
    * existing ids keep their values.
    */
   static
   {
       // The registered name is "TOTAL_DOCS", not the field name, and decode(String) must use it.
       NUM_TOTAL_DOCS = add("TOTAL_DOCS");
       NUM_NEW_DOCS = add("NUM_NEW_DOCS");
       NUM_DEL_DOCS = add("NUM_DEL_DOCS");
       TOTAL_DOCS_SIZE_K = add("TOTAL_DOCS_SIZE_K");
       TOTAL_DOCS_CAN_PREPROCESS = add("TOTAL_DOCS_CAN_PREPROCESS");
       TOTAL_DOCS_PREPROCESSED = add("TOTAL_DOCS_PREPROCESSED");
       TOTAL_DOCS_CAN_INDEX = add("TOTAL_DOCS_CAN_INDEX");
       TOTAL_DOCS_INDEXED = add("TOTAL_DOCS_INDEXED");
   }
   
   /**
    * Create a new collection statistic enum and add to the list of entries.
    * 
    * @param name
    *       Name of the new statistic.
    *
    * @return 
    *       The newly declared collection statistic.
    */ 
   public static CollectionStatistic add(String name)
   {
	   // Registers the name under this class's own entry list in IQEnum.
	   return (CollectionStatistic) add(CollectionStatistic.class, name);
   }

   /***
    * Return the collection statistic for the specified id. 
    * 
    * @param id
    *      Id of the collection statistic to return. 
    * @return
    *      The collection statistic for the specified id. 
    */
   
   public static CollectionStatistic decode(int id)
   {
	   return (CollectionStatistic) decode(CollectionStatistic.class, id);
   }

   /***
    * Return the collection statistic for the specified name. 
    * 
    * @param name
    *      Name of the collection statistic to return. 
    * @return
    *      The collection statistic for the specified name. 
    */
   public static CollectionStatistic decode(String name)
   {
	   return (CollectionStatistic) decode(CollectionStatistic.class, name);
   }

   public static void main(String[] args) 
   {

       // Looks up by registered name, which differs from the field name NUM_TOTAL_DOCS.
       CollectionStatistic d = CollectionStatistic.decode("TOTAL_DOCS");
       System.out.println(d);
   }
  

}
