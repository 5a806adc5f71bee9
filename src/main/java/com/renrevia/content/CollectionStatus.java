/*
 * Defines the status values a collection can carry, as typed constants built on the shared enum
 * base class. Each constant is created once in the static initializer through add, which hands
 * this class to the generic registration and casts the result back. decode turns an id back into a
 * registered constant. CollectionInfo starts every record at RESET and replaces the status through
 * setStatus, which also clears or sets its comment.
 */
package com.renrevia.content;

import com.renrevia.util.IQEnum;

/**
 * The current status of the collection.
 * 
 */
public class CollectionStatus extends IQEnum 
{
   private static final long serialVersionUID = 8100L;
   
   public static CollectionStatus RESET;
   public static CollectionStatus RESET_COMPLETE;

   /**
    * Most stages come as a running value and a matching _COMPLETE value; validation and ranking
    * also have their own failed value, while FAILED and OVERRIDE stand apart from any one stage.
    */
   public static CollectionStatus CRAWL;
   public static CollectionStatus CRAWL_COMPLETE;

   public static CollectionStatus FAILED;
   public static CollectionStatus OVERRIDE;

   public static CollectionStatus DOC_ATTR;
   public static CollectionStatus DOC_ATTR_COMPLETE;

   public static CollectionStatus DOC_SUPERTITLE;
   public static CollectionStatus DOC_SUPERTITLE_COMPLETE;

   public static CollectionStatus ANALYTICS_UPDATE;
   public static CollectionStatus ANALYTICS_UPDATE_COMPLETE;

   public static CollectionStatus VALIDATING;
   public static CollectionStatus VALIDATION_COMPLETE;
   public static CollectionStatus VALIDATION_FAILED;

   public static CollectionStatus PREP;
   public static CollectionStatus PREP_COMPLETE;

   public static CollectionStatus INDEXER;
   public static CollectionStatus INDEXER_COMPLETE;

   public static CollectionStatus BASELINE;
   public static CollectionStatus BASELINE_COMPLETE;

   public static CollectionStatus RANKING;
   public static CollectionStatus RANKING_COMPLETE;
   public static CollectionStatus RANKING_FAILED;

   /**
    * The fields stay null until this block runs at class initialization, with one add call per
    * constant and each name spelled the same as its field.
    */
   static
   {
      RESET = add("RESET");
      RESET_COMPLETE = add("RESET_COMPLETE");
      CRAWL = add("CRAWL");
      CRAWL_COMPLETE = add("CRAWL_COMPLETE");
      FAILED = add("FAILED");
      OVERRIDE = add("OVERRIDE");
      DOC_ATTR = add("DOC_ATTR");
      DOC_ATTR_COMPLETE = add("DOC_ATTR_COMPLETE");
      DOC_SUPERTITLE = add("DOC_SUPERTITLE");
      DOC_SUPERTITLE_COMPLETE = add("DOC_SUPERTITLE_COMPLETE");
      ANALYTICS_UPDATE = add("ANALYTICS_UPDATE");
      ANALYTICS_UPDATE_COMPLETE = add("ANALYTICS_UPDATE_COMPLETE");
      VALIDATING = add("VALIDATING");
      VALIDATION_COMPLETE = add("VALIDATION_COMPLETE");
      VALIDATION_FAILED = add("VALIDATION_FAILED");
      PREP = add("PREP");
      PREP_COMPLETE = add("PREP_COMPLETE");
      INDEXER = add("INDEXER");
      INDEXER_COMPLETE = add("INDEXER_COMPLETE");
      BASELINE = add("BASELINE");
      BASELINE_COMPLETE = add("BASELINE_COMPLETE");
      RANKING = add("RANKING");
      RANKING_COMPLETE = add("RANKING_COMPLETE");
      RANKING_FAILED = add("RANKING_FAILED");
   }
   
   /**
    * Create a new collection status and add to the list of entries.
    * 
    * @param name
    *       Name of the new status.
    *
    * @return 
    *       The newly declared collection status.
    */
    
   public static CollectionStatus add(String name)
   {
	   // The cast narrows the result of the generic add, which is typed more broadly than this
	   // class.
	   return (CollectionStatus) add(CollectionStatus.class, name);
   }

   public static CollectionStatus decode(int id)
   {
	   // Only lookup by id is declared here, unlike the statistic type, which also offers lookup
	   // by name.
	   return (CollectionStatus) decode(CollectionStatus.class, id);
   }

   /**
    * Demo entry point that calls add again with five names the static block already registered and
    * prints each returned value.
    */
   public static void main(String[] args) {

       IQEnum a = CollectionStatus.add("RESET");
       IQEnum b = CollectionStatus.add("RESET_COMPLETE");
       IQEnum c = CollectionStatus.add("CRAWL");
       IQEnum d = CollectionStatus.add("CRAWL_COMPLETE");
       IQEnum e = CollectionStatus.add("FAILED");

       System.out.println("a = " + a.toString());
       System.out.println("b = " + b.toString());
       System.out.println("c = " + c.toString());
       System.out.println("d = " + d.toString());
       System.out.println("e = " + e.toString());
   }
}
