/*
 * Holds one MatchLite and hands it out from the first classify call; later calls get null. The
 * match is either passed in with a set of collection types, or built by the field-and-ids
 * constructors, which sort the ids and add one range per distinct document covering its tokens.
 * Those constructors also record the collection name of each looked-up document. TYPES and FIELDS
 * are kept as settings and read back by getClassifiedCollections and getUsedFields.
 */
package com.renrevia.navigate.classify;

import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.ComputedRangesLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>NoOpClassifier</code> contains a MatchLite and returns it
 * exactly once.  There is nothing clever here.
 *
 */
public class NoOpClassifier
   extends ClassifierAdapter
   implements StructuredClassifier 
{
   private static final long serialVersionUID = 8100L;
   static
   {
      new String("$Id: NoOpClassifier.java 42649 2012-06-18 16:26:55Z developer.one@mail.example $");
   }

   /**
    * Stays the empty mandatory match for the no-argument constructor and when the ids passed are
    * null.
    */
   MatchLite _match = ComputedMatchLite.EMPTY_MANDATORY;
   Set _collections = new HashSet();

   private static String TYPES = "TYPES";
   private static String FIELDS = "FIELDS";

   /**
    * Defaults give TYPES an empty HashSet and FIELDS an empty ArrayList, matching the casts in
    * getClassifiedCollections and getUsedFields.
    */
   private static Map defaultSettings =
      createDefaultSettings(new Setting[]
   {
      createSetting(TYPES, null, new HashSet()),
      createSetting(FIELDS, null, new ArrayList()),
   });


   public NoOpClassifier() { }

   /**
    * Creates a NoOpClassifier that returns the given match.
    * 
    * @param types - type of content
    * @param match - the content returned as a match
    */
   public NoOpClassifier(Set types, MatchLite match)
   {
      _match = match;
      setSetting(TYPES, types);
   }
   
   /**
    * As NoOpClassifier(List, TIntArrayList) for one field; a null field names none.
    */
   public NoOpClassifier(String field, TIntArrayList ids) throws NavigationException
   {
      // A null field becomes a null field list rather than a list holding null.
      this(field == null ? null : java.util.Collections.singletonList(field), ids);
   }

   /**
    * Creates a NoOpClassifier whose match covers each of the given
    * documents, so that they are treated as a single dimension.
    * 
    * @param fields - field names
    * @param ids - doc ids contained within those fields
    * @throws NavigationException
    */
   public NoOpClassifier(List fields, TIntArrayList ids) throws NavigationException
   {
      setSetting(FIELDS, fields);
      if (ids != null)
      {
         Set types = new HashSet();
         // Sorts the caller's list in place so equal ids sit together and the prevDoc check can
         // drop repeats: [7, 3, 7] becomes [3, 7, 7] and the second 7 is skipped.
         ids.sort();
         RangeEntryLite match = new RangeEntryLite(1024);
         UnstructuredDataService uds = Execution.context().getUDS();
         int numCollections = CollectionUtils.getConfiguredCollections().size();
         // Starts below any non-negative document id, so the first id is never treated as a
         // repeat.
         int prevDoc = -1;
         for (int i = 0; i < ids.size(); i++)
         {
            int doc = ids.get(i);
            // skip duplicate document ids
            if (doc != prevDoc)
            {
               prevDoc = doc;
               ComputedRangesLite ranges = new ComputedRangesLite();
               // With no configured collections no collection lookup is made, each document gets
               // the range 0..0, and TYPES ends up empty.
               if (numCollections == 0)
                  ranges.append(0, 0);
               else
               {
                  try
                  {
                     // The collection is added to TYPES only after this lookup and the name lookup
                     // succeed, so a document whose lookup throws contributes no type.
                     int collId = ContentStoreHelper.getUniqueIdCollection(doc);
                     String coll = uds.getCollectionName(collId);
                     ExtraDocData edd =
                        Execution.context().navigation().getExtraDocData(coll);
                     types.add(coll);
                     if (edd == null)
                        ranges.append(0, 0);
                     else
                     {
                        // Gives the offset of the last token: 120 tokens yield the range 0..119.
                        // With zero tokens this is -1, so no range is appended and the document is
                        // added with empty ranges.
                        int doclength = edd.getTokenCount(doc) - 1;
                        if (doclength != -1)
                           ranges.append(0, doclength);
                     }
                  }
                  catch (ArrayIndexOutOfBoundsException e)
                  {
                     // A failed lookup falls back to the single-token range 0..0 instead of
                     // aborting the whole constructor.
                     ranges.append(0, 0);
                  }
               }
               match.addDocument(doc, ranges);
            }
         }
         // Replaces the default match only when ids were supplied; otherwise only FIELDS is set.
         _match = match;
         setSetting(TYPES, types);
      }
   }

   protected Map getDefaultSettings() { return defaultSettings; }

   protected String getID()
   {
      return "NoOp";
   }

   public void getUsedFields(Set fields)
   throws NavigationException
   {
      // Adds every configured field name into the caller's set.
      fields.addAll((List)getSetting(FIELDS));
   }

   /**
    * @see com.renrevia.navigate.classify.Classifier#getClassifiedCollections()
    */
   public Set getClassifiedCollections()
   {
      return (Set)getSetting(TYPES);
   }

   public boolean isAdHoc()
   {
      return false;
   }

   public MatchLite classify(String type) throws RenreviaException
   {
      // The type argument is ignored, and the field is cleared so the match is returned once: a
      // second call gets null.
      MatchLite local = _match;
      _match = null;
      return local;
   }
}
