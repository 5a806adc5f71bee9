/*
 * Builds a facet tree from ontology concepts instead of returning documents, and classify returns
 * the empty mandatory match. Concepts to avoid come from NO_CONCEPTS searches. Start concepts come
 * from YES_CONCEPTS searches, with any concept dropped whose ancestor was also found, plus each
 * AUTO_CONCEPTS hit climbed to its top-level ancestor. createTaxonomy then adds a subfacet per
 * concept, gives it a classifier built from the IML template with the concept name in angle
 * brackets, and recurses into the concept's children. Every search and parent or child lookup is
 * scoped by the DOMAIN_LIST setting.
 */
package com.renrevia.navigate.classify;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.Setting;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements an ontology based Classifier.  It builds a facet for each
 * concept, sorts the concepts at each level with the "SORTER" setting, and
 * adds an IMLClassifier to each facet using the concept's <>-ed name as the
 * IML query.
 *
 */
public class OntologyClassifier
extends UnstructuredClassifierAdapter
{
   static
   {
      new String("$Id: OntologyClassifier.java 42649 2012-06-18 16:26:55Z developer.one@mail.example $");
   }

   public static String AUTO_CONCEPTS = "AUTO_CONCEPTS";
   public static String YES_CONCEPTS = "YES_CONCEPTS";
   public static String NO_CONCEPTS = "NO_CONCEPTS";
   public static String IML = "IML_CLASSIFIER";
   public static String MAX_NAME_SIZE = "MAX_NAME_SIZE";
   public static String DOMAIN_LIST = "DOMAIN_LIST";
   private static String STOPPED_ONTOLOGY = "NAVIGATION_STOPPED_ONTOLOGY_CLASSIFIER";

   private static Map defaultSettings;

   /**
    * Runs when the class loads and needs an execution context with an ontology. If no default
    * domain list exists, the exception is only printed and defaultSettings stays null.
    */
   static
   {
      java.util.ArrayList empty = new java.util.ArrayList();
      Setting auto = createSetting(AUTO_CONCEPTS, empty, 1);
      Setting yes = createSetting(YES_CONCEPTS, empty, 2);
      Setting no = createSetting(NO_CONCEPTS, empty, 3);
      // The three concept-list settings are marked as not order dependent.
      auto.setOrderDependent(false);
      yes.setOrderDependent(false);
      no.setOrderDependent(false);
      try
      {
         String defaultDomainList =
            Execution.context().ontology().getDefaultDomainList();
         if ((defaultDomainList == null) || (defaultDomainList.length() == 0))
            throw new UserDataException("NO_DEFAULT_DOMAIN_LIST",
            "Have you synchronized?");
         defaultSettings = createDefaultSettings(new Setting[]
         {
            auto, yes, no,
            createSetting(DOMAIN_LIST, defaultDomainList),
            createSetting(
               IML, new IMLClassifier("[]", "DOCUMENT_SCOPE"), true),
            createSetting(MAX_NAME_SIZE, new Integer(30), true),
            getSorterSetting()
         });
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   protected Map getDefaultSettings() { return defaultSettings; }

   public OntologyClassifier() { }

   private OntologyClassifier(String domainList, String concept)
   throws RenreviaException
   {
      // Used by main to build a classifier for one domain list and a single YES concept.
      setSetting(DOMAIN_LIST, domainList);
      setSetting(YES_CONCEPTS, java.util.Collections.singletonList(concept));
   }

   protected String getID()
   {
      return "ONTOLOGY"; //NOI18N
   }

   public Set getClassifiedCollections()
   {
      // Collections and range behaviour come from the IML template that every facet's classifier
      // is built from.
      IMLClassifier imlTemplate = (IMLClassifier)getSetting(IML);
      return imlTemplate.getClassifiedCollections();
   }

   public boolean rangeBased()
   {
      IMLClassifier imlTemplate = (IMLClassifier)getSetting(IML);
      return imlTemplate.rangeBased();
   }

   public boolean isAdHoc()
   {
      return false;
   }

   public MatchLite classify(String type) throws RenreviaException
   {
      // Avoid concepts are resolved first because both the AUTO climb and the taxonomy build
      // consult them.
      Set avoidConcepts = getAvoidConcepts();
      Collection startingEntities = getStartingEntities(avoidConcepts);
      THashSet path = new THashSet();
      createTaxonomy(
         startingEntities, getFacet(), avoidConcepts, path, (Comparator)
            getSetting("SORTER")
      );
      return ComputedMatchLite.EMPTY_MANDATORY;
   }

   private Set getAvoidConcepts()
   throws RenreviaException
   {
      THashSet set = new THashSet();
      // The union of LIKE-search results for each NO_CONCEPTS pattern.
      List avoidList = getListSetting(NO_CONCEPTS);
      for (int i = 0; i < avoidList.size(); i++)
         set.addAll(search((String)avoidList.get(i)));
      return set;
   }

   private Collection getStartingEntities(Set avoidConcepts)
   throws RenreviaException
   {
      // do searches for the yes
      Set set = new THashSet();
      List explicit = getListSetting(YES_CONCEPTS);
      if (explicit != null)
      {
         for (int i = 0; i < explicit.size(); i++) {
            String s = (String)explicit.get(i);
            set.addAll(search(s));
         }
      }
      ConceptData e;
      // Pruning applies only when more than one concept was found. If A and its child B both
      // match, B is dropped and A is kept, since B will reappear beneath A as a child.
      if (set.size() > 1)
      {
         Set passed = new THashSet();
         for (java.util.Iterator i = set.iterator(); i.hasNext();)
         {
            e = (ConceptData)i.next();
            if (!isDecendantOf(set, e, new ArrayList())) passed.add(e);
         }
         set = passed;
      }

      // climb to the top for the auto
      List auto = getListSetting(AUTO_CONCEPTS);
      if (auto != null)
      {
         for (int i = 0; i < auto.size(); i++)
         {
            Collection entities = search((String)auto.get(i));
            for (java.util.Iterator j = entities.iterator(); j.hasNext();)
            {
               e = (ConceptData)j.next();
               // A null result means the concept or an ancestor is avoided, its score is negative,
               // or the top it reaches has no children, so nothing is added.
               ConceptData top = getTopLevel(e, avoidConcepts);
               if (top != null)
                  set.add(top);
            }
         }
      }
      return set;
   }

   /**
    * Depth-first search upward through every parent in the domain list, returning true at the
    * first ancestor found in the set. foundAncestors holds the current path, which stops cycles.
    * Each parent is removed after its branch is explored, so it can be tried again from another
    * branch.
    */
   private boolean isDecendantOf(
      Set set, ConceptData e, ArrayList foundAncestors)
   throws RenreviaException
   {
      Collection parents = e.getTypesOf(getStringSetting(DOMAIN_LIST));
      if (parents != null && parents.size() > 0)
      {
         for (java.util.Iterator i = parents.iterator(); i.hasNext();)
         {
            ConceptData parent = (ConceptData)i.next();
            if (!foundAncestors.contains(parent))
            {
               foundAncestors.add(parent);
               if (set.contains(parent)) return true;
               if (isDecendantOf(set, parent, foundAncestors)) return true;
               foundAncestors.remove(parent);
            }
         }
      }
      return false;
   }

   public Collection search(String s)
   throws RenreviaException
   {
      ArrayList l = new ArrayList();
      DomainDataService dds = Execution.context().ontologyDomainDataService();
      // Matches concept names with the LIKE operator, so a pattern such as
      // "%possession:credit_card" can return several concepts. Each result is copied before it is
      // kept.
      for (java.util.Iterator i =
         dds.getRuntimeClient().findAll(
            "CONCEPT",
            getStringSetting(DOMAIN_LIST),
            FindFactory.atom(
            DomainAttributes.NAME,
            Operator.LIKE,
            s
            ))
         ; i.hasNext();)
         l.add(((ConceptData)i.next()).copy());
      return l;
   }

   /**
    * Climbs only through the first parent at each step, while that parent's score is at least the
    * starting concept's score. If e scores 5, its parent 7 and the grandparent 3, the result is
    * the parent. Meeting an avoided ancestor yields null, and a repeated parent ends the climb.
    */
   private ConceptData getTopLevel(ConceptData e, Set avoidConcepts)
   throws RenreviaException
   {
      if (avoidConcepts.contains(e)) return null;
      int score = getScore(e);
      if (score < 0) return null;
      ArrayList ancestors = new ArrayList();
      ConceptData result = e;
      Collection parents = e.getTypesOf(getStringSetting(DOMAIN_LIST));
      ConceptData parent = parents.size() > 0
      ? (ConceptData)parents.iterator().next() : null;
      while (
         parent != null && getScore(parent) >= score
         && !ancestors.contains(parent))
      {
         ancestors.add(parent);
         result = parent;
         if (avoidConcepts.contains(parent)) return null;
         parents = parent.getTypesOf(getStringSetting(DOMAIN_LIST));
         parent = parents.size() > 0
         ? (ConceptData)parents.iterator().next() : null;
      }
      if (getChildren(result).size() == 0) return null;
      return result;
   }

   private String getLanguage()
   throws RenreviaException
   {
      // The language label of the configured domain list, compared against synset domain suffixes.
      Language l =
         Execution.context().domainDataService()
            .getDomainListByName(getStringSetting(DOMAIN_LIST)).getLanguage();

    return l.getLabel();

   }

   private int getScore(ConceptData e)
   throws RenreviaException
   {
      // Expects the SCORE attribute to hold an Integer.
      return ((Integer)e.getAttributeValue(OntologyAttribute.SCORE)).intValue();
   }

   private String getName(ConceptData e)
   throws RenreviaException
   {
      return e.getName();
   }

//Get the language from the domain name.
   private String getLanguage(Domain d) throws RenreviaException
   {
      // Treats the text after the last dot as the language: "finance.en" gives "en", and a name
      // without a dot gives null.
      String name = d.getName();
      int i = name.lastIndexOf('.');
      if ( i!=-1)
      {
      return name.substring(i+1);
      }
      return null;
   }

   //Get the label based on the preferred synonym. Search for the label by matching language of the domain of synset with domain language.
   // If not found fall back to the label of a synset whose domain language is Any.

   private String getLabelFromPreferredSynonym(List s)
   throws RenreviaException
   {
      // The first synset whose domain language matches the domain list's language supplies the
      // label. Failing that, the last synset in an "Any" domain supplies it, and the result may be
      // null.
      SynsetData synsetData = null;
      String label = null ;
      String labelAny = null ;
      String lang = getLanguage();
      Domain d ;
      String l;
      for (java.util.Iterator i = s.iterator(); i.hasNext();)
      {
         synsetData = (SynsetData)i.next();
		 d = synsetData.getDomain();
		 l = getLanguage(d);
		 if (( l != null) && (l.equalsIgnoreCase(lang)))
         {
			label = synsetData.getPreferredSynonym();
			break;
         }
		 else if ((l !=null) && (l.equalsIgnoreCase("Any")))
		 {
		   labelAny =  synsetData.getPreferredSynonym();
		 }
      }
	   // An empty matching label also falls back to the "Any" label.
	   if ( (label ==null) ||(label.equals("") ) )
	   {
		  label = labelAny;
		}
      return label;
   }

   private String getGloss(ConceptData e)
   throws RenreviaException
   {
      return (String)e.getAttributeValue(OntologyAttribute.GLOSS);
   }

   private String getNotes(ConceptData e)
   throws RenreviaException
   {
      // Returns null, so getDescription goes straight from the gloss to the name.
      return null;
   }

   private Collection getChildren(ConceptData e)
   throws RenreviaException
   {
      return e.getHasTypes(getStringSetting(DOMAIN_LIST));
   }

   private List getSynsets(ConceptData e) throws RenreviaException
   {
      List l = new ArrayList();
      // Copies the synset iterator into a list so the caller can test its size and iterate it
      // again.
      for (java.util.Iterator i = e.getSynsets(); i.hasNext(); )
         l.add(i.next());
      return l;
   }

   private void createTaxonomy(
      Collection c, Facet f, Set avoidConcepts, Set path, final Comparator sorter)
   throws RenreviaException
   {
      // first, sort
      List entities = new ArrayList(c);
      // Without a sorter the concepts keep the iteration order of the collection passed in.
      if (sorter != null)
      {
         Collections.sort(entities,
            new Comparator()
         {
            public int compare(Object a, Object b)
            {
               try
               {
                  // Sorts by description and falls back to the names if that throws; if both throw
                  // the pair counts as equal.
                  return sorter.compare(
                     getDescription((ConceptData)a), getDescription((ConceptData)b)
                  );
               }
               catch (RenreviaException e)
               {
                  try
                  {
                     return sorter.compare(
                        getName((ConceptData)a), getName((ConceptData)b)
                     );
                  }
                  catch (RenreviaException e2)
                  {
                  }
               }
               return 0;
            }
         }
         );
      }

      IMLClassifier imlTemplate = (IMLClassifier)getSetting(IML);
      for (java.util.Iterator i = entities.iterator(); i.hasNext();)
      {
         ConceptData e = (ConceptData)i.next();
         List s = getSynsets(e);
         // Avoided concepts and concepts without synsets get no facet, and their children are not
         // visited.
         if (avoidConcepts.contains(e) || s.size() == 0) continue;
         // path holds the concepts on the current recursion path; meeting one again is logged and
         // skipped, which breaks cycles. It is removed after recursing, so a concept can appear
         // under several different parents.
         if (path.contains(e))
         {
            NavigationLogEvents.recordStoppedOntology(getName(e));
            continue;
         }
         path.add(e);

         String id = getName(e);
         String description = getLabelFromPreferredSynonym(s);
		 // With no usable synonym label, the description comes from the gloss or the cleaned name.
		 if ((description == null) || (description.equals("") ))
         description = getDescription(e);

         Facet newFacet = f.getSubfacet(id, description);
         // The concept name in angle brackets is the IML query, for example
         // "<possession:credit_card>".
         Classifier iml = imlTemplate.getClassifier("<" + id + ">"); //NOI18N
         newFacet.addClassifier(iml);
         Collection children = getChildren(e);
         createTaxonomy(children, newFacet, avoidConcepts, path, sorter);
         path.remove(e);
      }
   }

   protected String getDescription(ConceptData e)
   throws RenreviaException
   {
      // The default MAX_NAME_SIZE is 30.
      int maxNameSize = getIntegerSetting(MAX_NAME_SIZE);
      String gloss = getGloss(e);
      // The gloss is used only when it is non-empty, at most MAX_NAME_SIZE characters long, and
      // not one of the two no-gloss markers.
      if ((gloss != null) && ((gloss.length()) > 0)
         && (gloss.length() <= maxNameSize)
         && (!gloss.equals("NO GLOSS"))
         && (!gloss.equals("NO_GLOSS")))

      
      {
         return gloss;
      }
      else
      {
         String notes = getNotes(e);
         if (notes != null && notes.length() > 0
         && notes.length() <= maxNameSize)
            return notes;
         // drop everything up to the first ':', then turn dashes and
         // underscores into spaces
         String name = getName(e);
         // indexOf returns -1 when there is no colon, so the +1 keeps the whole name.
         // "possession:credit_card" becomes "credit card".
         name = name.substring(name.indexOf(":") + 1);
         name = name.replaceAll("[-_]", " ");
         return name;
      }
   }

   public static void main(String[] args) throws Exception
   {
     // Loads ontology data, classifies one concept into a facet named "top", and prints the facet
     // tree as XML.
     Execution.context().ontology().getData();
      OntologyClassifier c = new OntologyClassifier("finance", "%possession:credit_card");
      Facet f = new Facet("top");
      c.setFacet(f);
      c.classify("foo");
      StringBuffer sb = new StringBuffer();
      f.toXml(sb);
      System.out.println(sb);
   }

}
