/*
 * Abstract base holding the popularity and linked-content labels and descriptions, with static
 * helpers that map a subtype label to its classifier and description. The only label recognised is
 * LINKED_CONTENT; any other gets null or an empty string. The String constructor stores one type
 * under the KNOWLEDGE_PROPERTIES setting. shouldBeSkipped tells subclasses whether a type is
 * listed in the "Skipped Collections" setting.
 */
package com.renrevia.navigate.classify;

import com.renrevia.config.Key;
import com.renrevia.infra.RenreviaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the constants used for the Popularity and CaseLink labels and
 * descriptions.
 */
public abstract class PopularityIMClassifier extends UnstructuredClassifierAdapter
{
   static
   {
      new String("$Id: PopularityIMClassifier.java 42649 2012-06-18 16:26:55Z developer.two@mail.example $");
   }
   // Labels and descriptions
   public static final String POPULARITY_LABEL = "KNOWLEDGE_PROPERTIES"; //NOI18N
   public static final String CASE_LINK_LABEL = "LINKED_CONTENT";//NOI18N

   public static final String POPULARITY_DESCRIPTION = "Linked Knowledge";//NOI18N
   public static final String CASE_LINK_DESCRIPTION = "Articles";//NOI18N

   
   private static final Key IMWS_KEY = new Key("info-manager.imws");
   private static final String REPOSITORY = "repository";
   private static final String CONNECTION_URL = "connectionURL";
   
   protected static final Key IM_CRAWLERS_KEY = new Key("content.im-config[]");
   

   
   public PopularityIMClassifier() { }

   public PopularityIMClassifier(String type)
   {
      java.util.ArrayList list = new java.util.ArrayList();
      list.add(type);
      // The setting name is the same text as POPULARITY_LABEL.
      setSetting("KNOWLEDGE_PROPERTIES", list);
   }

   protected String getID()
   {
      return "PopularityIMClassifier"; //NOI18N
   }



   public static String getLabel()
   {
      return POPULARITY_LABEL;
   }

   public static String getLabelDescription()
   {
      return POPULARITY_DESCRIPTION;
   }

   public static Classifier getSubTypeClassifier(String type)
   {
      Classifier c = null;
      // type must not be null. LINKED_CONTENT gets a new LinkedAnswerIMClassifier; any other label
      // gets null.
      if (type.equals(CASE_LINK_LABEL))
      {
         c = new LinkedAnswerIMClassifier();
      }
      return c;
   }
   public static String getSubTypeDescription(String type)
   {
      // Unknown types get an empty string, so callers never receive null here.
      String d = "";
      if (type.equals(CASE_LINK_LABEL))
      {
         d = CASE_LINK_DESCRIPTION;
      }
      return d;
   }

   public static ArrayList<String> getTypes()
   {
      // Lists the supported subtype labels in sorted order, currently just LINKED_CONTENT.
      ArrayList<String> types = new ArrayList<String>();
      types.add(CASE_LINK_LABEL);
      Collections.sort(types);
      return types;
   }

   protected boolean shouldBeSkipped(String type) throws RenreviaException
   {
      List<String> collections = getListSetting("Skipped Collections");
      // True only when the setting exists and lists this exact type.
      if (collections != null && collections.contains(type))
         return true;
      return false;
   }
}
