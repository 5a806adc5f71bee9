package com.renrevia.navigate.impl;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.classify.AutomaticClassifier;
import com.renrevia.navigate.classify.Classifier;
import com.renrevia.navigate.classify.CollectionClassifier;
import com.renrevia.navigate.classify.DocTypeClassifier;
import com.renrevia.navigate.classify.DynamicIMClassifier;
import com.renrevia.navigate.classify.InfoManagerClassifier;
import com.renrevia.navigate.classify.LanguageClassifier;
import com.renrevia.navigate.classify.ParasiticClassifier;
import com.renrevia.navigate.classify.PopularityIMClassifier;
import com.renrevia.navigate.classify.SecurityClassifier;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.GroupMap;
import com.renrevia.util.LanguageLabelMap;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Navigation utility methods for machine and human consumption.
 * 
 */
public class NavigationUtil implements ILogConstants
{
  static
  {
    String version = "$Id: NavigationUtil.java 61689 2014-06-12 06:20:52Z builder@vcs.example $";
  }

  /**
   * Caches collection names fetched from the content store when the UDS lookup fails; entries are
   * never removed, and the map is shared across all threads without synchronization.
   */
  private static TIntObjectHashMap idToCollectionMap = new TIntObjectHashMap();

  /**
   * Saves a facet container (taxonomy) definition.
   * 
   * @param fc the facet container (taxonomy) definition
   */
  public static void saveFacetContainerDefinition(FacetContainer fc) throws NavigationException
  {
    saveFacetContainerDefinition(fc, true);
  }

  /**
   * Saves a facet container (taxonomy) definition.
   * 
   * @param fc the facet container (taxonomy) definition
   * @param reloadRevisionManager Reload/Notify the RM
   */
  public static void saveFacetContainerDefinition(FacetContainer fc, 
                                                  boolean reloadRevisionManager) 
    throws NavigationException
  {
    ArchExecution.context().navigationStore()
      .saveFacetContainer(fc.getName(), fc.toXml(),  false, reloadRevisionManager);
  }

  /**
   * Integrates two restriction expressions together and returns the new
   * expression string. If one cannot be integrated the two original
   * expressions are linked by an <code>OVERLAP</code>. ASSUMES THAT the
   * expressions contain NO PHRASES, NO INFIXES, NO EXPANSIONS etc.
   * 
   * @param first first expression
   * @param second second expression
   * @return expression string.
   * @exception NavigationException in case of inq exception
   */
  public static String integrateRestrictions(String first, String second) throws NavigationException
  {
    // Both maps are assigned inside the try so parse and match failures can be rethrown as
    // NavigationException before any merging starts.
    GroupMap restrictions1 = null;
    GroupMap restrictions2 = null;
    try
    {
      // ---------------------------------------------------------------------
      // first get the restrictions. the getRestrictions operation will
      // only find restriction expressions where the outermost
      // op is an OVERLAP.
      // ---------------------------------------------------------------------
      restrictions1 = getRestrictions(first);
      if(restrictions1 == null)
      {
        // The first expression is not a plain OVERLAP/OR of facet ids, so no merge is attempted
        // and both are wrapped unchanged.
        return "(" + first + ") OVERLAP (" + second + ")";
      }
      restrictions2 = getRestrictions(second);
      if(restrictions2 == null)
      {
        return "(" + first + ") OVERLAP (" + second + ")";
      }
    }
    catch(IMLParseException pse)
    {
      throw new NavigationException(pse);
    }
    catch(MatchException me)
    {
      throw new NavigationException(me);
    }

    // -----------------------------------------------------------------------
    // Iterate the second restriction expression and integrate its restriction
    // with first.
    // -----------------------------------------------------------------------
    Iterator keyIterator = restrictions2.keySet().iterator();
    while(keyIterator.hasNext())
    {
      String key = (String)keyIterator.next();
      // A top-level key that appears only in the second expression gets an empty group from
      // GroupMap.get, which then takes the second expression's values.
      Collection c = (Collection)restrictions1.get(key);
      // Merging into the first map's group widens that facet's restriction to the union of both
      // value sets, e.g. {a.b, a.c} plus {a.b, a.d} gives {a.b, a.c, a.d}.
      c.addAll((Collection)restrictions2.get(key));
    }

    // -----------------------------------------------------------------------
    // Build a restriction expression from the huge restriction structure.
    // -----------------------------------------------------------------------
    StringBuffer sb = new StringBuffer();
    Iterator allKeys = restrictions1.keySet().iterator();
    while(allKeys.hasNext())
    {
      String key = (String)allKeys.next();
      Collection c = (Collection)restrictions1.get(key);
      sb.append("(");
      Iterator j = c.iterator();
      while(j.hasNext())
      {
        String id = (String)j.next();
        sb.append("\"").append(id).append("\"");
        sb.append(" OR ");
      }
      // Strips the trailing " OR " left after the last value; a group is never empty here because
      // every key was put with at least one id.
      sb.delete(sb.length() - " OR ".length(), sb.length());
      sb.append(") OVERLAP ");
    }
    // Strips the final "OVERLAP " but keeps the space before it, so the result ends with a blank;
    // an empty restriction map would make this delete run past the start of the buffer.
    sb.delete(sb.length() - "OVERLAP ".length(), sb.length());
    return sb.toString();
  }

  /**
   * Parses an expression and if it is an OVERLAP containing ORs of values
   * then a structure with those values grouped by their top level facet is
   * returned.
   * 
   * @param expression expression to parse
   * @exception IMLParseException if a parse exception occurs
   * @exception MatchException if a match exception occurs
   */
  public static GroupMap getRestrictions(String expression) throws IMLParseException, MatchException
  {
    return getRestrictions(IMLExpression.fromString(expression, null, false).clean());
  }

  /**
   * Converts an IMLExpression to a structure as specified in
   * <code>getRestrictions(String expr)</code>. The implementation assumes
   * that the expression is an OVERLAP and is the outermost operation.
   * 
   * @param expr expression to parse
   * @exception MatchException if a match error occurs
   */
  public static GroupMap getRestrictions(IMLExpression expr) throws MatchException
  {
    // Grouping by the top-level part of each facet name (path[0]) is what lets
    // integrateRestrictions merge values of the same facet.
    GroupMap restrictions = new GroupMap(false);

    // A single word form is a one-value restriction on its own top-level facet.
    if(expr instanceof IMLWordForm)
    {
      String id = ((IMLWordForm)expr).getToken();
      String path[] = Facet.parseName(id);
      restrictions.put(path[0], id);
    }
    else if(expr instanceof IMLOr)
    {
      if(!getRestrictions((IMLOr)expr, restrictions))
      {
        return null;
      }
    }
    else if(expr instanceof IMLOverlap)
    {
      IMLCompoundExpression comp = (IMLCompoundExpression)expr;
      for(int i = 0;i < comp.size();i++)
      {
        IMLExpression child = comp.getSubExpression(i);
        if(child instanceof IMLWordForm)
        {
          String id = ((IMLWordForm)child).getToken();
          String path[] = Facet.parseName(id);
          // A top-level facet appearing twice in one OVERLAP cannot be represented as one OR
          // group, so the expression is rejected with null.
          if(restrictions.containsKey(path[0]))
          {
            return null;
          }
          restrictions.put(path[0], id);
        }
        else if(child instanceof IMLOr)
        {
          if(!getRestrictions((IMLOr)child, restrictions))
          {
            return null;
          }
        }
        else
        {
          // Any child other than a word form or an OR of word forms (phrases, nested overlaps,
          // etc.) makes the expression unusable as a restriction map.
          return null;
        }
      }
    }
    else
    {
      // Any other outermost operator is not a restriction expression; callers treat null as
      // "cannot integrate".
      return null;
    }
    return restrictions;
  }

  /**
   * Private utility that converts an IML_OR with an possible arbitrary number
   * values. Adds the values contained to a set and adds the set to the
   * restrictions map.
   * 
   * @param or IML_OR to decode
   * @param map result map in which to put resolved values.
   * @exception MatchException if a match error occurs
   */
  private static boolean getRestrictions(IMLOr or, GroupMap map) throws MatchException
  {
    // All values of one OR must share the same top-level facet, e.g. "a.b" OR "a.c" gives top "a";
    // mixing "a.b" OR "x.y" returns false.
    String top = null;
    Set values = new THashSet();
    for(int i = 0;i < or.size();i++)
    {
      IMLExpression child = or.getSubExpression(i);
      if(!(child instanceof IMLWordForm))
      {
        return false;
      }
      else
      {
        String id = ((IMLWordForm)child).getToken();
        String path[] = Facet.parseName(id);
        if(top == null)
        {
          top = path[0];
        }
        else if(!top.equals(path[0]))
        {
          return false;
        }
        values.add(id);
      }
    }
    // A second group for the same top-level facet is rejected rather than merged; with an OR of
    // zero children, top stays null and that null key is checked and stored.
    if(map.containsKey(top))
    {
      return false;
    }
    map.putAll(top, values);
    return true;
  }

  /**
   * Converts a collection ID to a collection name. If the lookup fails the
   * name is taken from the content store and cached.
   * 
   * @param id the collection ID in this container
   * @return corresponding collection name.
   */
  public static String getCollectionName(int id) throws ContentStoreException
  {
    // The UDS lookup is tried first; only an ArrayIndexOutOfBoundsException, i.e. an id beyond its
    // table, falls through to the cache and content store.
    String name = null;
    try
    {
      name = Execution.context().getUDS().getCollectionName(id);
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // first see if we have it mapped in map
      if(idToCollectionMap.containsKey(id))
      {
        name = (String)idToCollectionMap.get(id);
      }
      else
      {
        ContentStore cs = Execution.context().content();
        name = cs.getCollectionName(id);
        // The name is cached even if the content store returns null, so a later lookup for the
        // same id returns that cached value.
        idToCollectionMap.put(id, name);
      }
    }
    return name;
  }

  /**
   * Returns a map containing as keys all collections that has parasitic
   * classifiers, and the values being a set containing all collections it has
   * dependencies on.
   * 
   * @param facetCollectionIDs e.g.
   *          <code>Execution.context().navigation().getFacetCollectionIDs()</code>
   * @exception NavigationException if a navigation error occurs
   */
  public static GroupMap getDependencies(List facetCollectionIDs) throws NavigationException
  {
    // Keys are collections classified by parasitic classifiers; values are the collections those
    // parasitics depend on.
    GroupMap deps = new GroupMap(false);
    for(int i = 0;i < facetCollectionIDs.size();i++)
    {
      String id = (String)facetCollectionIDs.get(i);
      FacetContainer fc = Execution.context().navigation()
        .getFacetContainerDefinition(id);
      if(fc != null)
      {
        Collection taxonomies = fc.getTopLevelFacets();
        Iterator j = taxonomies.iterator();
        while(j.hasNext())
        {
          Facet facet = (Facet)j.next();
          getDependencies(facet, deps);
        }
      }
      else
      {
        // A missing taxonomy definition is logged and skipped so the remaining containers still
        // contribute dependencies.
        NavigationLogEvents.logNoSuchTaxonomyGroup(id);
      }
    }
    return deps;
  }

  /**
   * Private method that recursively proceeds through all classifiers of a
   * branch in the facet tree, and collects dependencies.
   * 
   * @param facet branch root facet to proceed with
   * @param deps dependency group map.
   */
  private static void getDependencies(Facet facet, GroupMap deps)
  {
    // -----------------------------------------------------------------------
    // Register all collections the parasitics depend on.
    // -----------------------------------------------------------------------
    List classifiers = facet.getClassifiers();
    if(classifiers != null)
    {
      for(int i = 0;i < classifiers.size();i++)
      {
        Classifier c = (Classifier)classifiers.get(i);
        if(c instanceof ParasiticClassifier)
        {
          Set collections = new HashSet();
          Set parasiteCollections = c.getClassifiedCollections();
          // ------------------------------------------------------------------
          // At this point we've found a parasitic classifier. Recursively
          // proceed into the facet and find all the non parasitic classifiers
          // for its siblings and descendants to the leaves.
          // ------------------------------------------------------------------
          getCollections(facet, collections);
          Iterator j = parasiteCollections.iterator();
          while(j.hasNext())
          {
            String collection = (String)j.next();
            // ----------------------------------------------------------------
            // Now register all collections that this group->facet branch
            // depends on.
            // ----------------------------------------------------------------
            deps.putAll(collection, collections);
          }
        }
      }
    }
    // -----------------------------------------------------------------------
    // Proceed down into subfacets
    // -----------------------------------------------------------------------
    List subfacets = facet.getSubfacets();
    if(subfacets != null)
    {
      for(int i = 0;i < subfacets.size();i++)
      {
        // Recurses so parasitic classifiers at any depth register their dependencies.
        getDependencies((Facet)subfacets.get(i), deps);
      }
    }
  }

  /**
   * Private method the recursively appends all collections in all the
   * classifiers of siblings and descendants of this facet.
   * 
   * @param facet facet to append
   * @param collections set to append to.
   */
  private static void getCollections(Facet facet, Set collections)
  {
    List classifiers = facet.getClassifiers();
    if(classifiers != null)
    {
      for(int i = 0;i < classifiers.size();i++)
      {
        Classifier c = (Classifier)classifiers.get(i);
        // Parasitic classifiers are skipped so dependencies only point at collections classified
        // directly.
        if(!(c instanceof ParasiticClassifier))
        {
          collections.addAll(c.getClassifiedCollections());
        }
      }
    }
    List subfacets = facet.getSubfacets();
    if(subfacets != null)
    {
      for(int i = 0;i < subfacets.size();i++)
      {
        getCollections((Facet)subfacets.get(i), collections);
      }
    }
  }

  //----------------------------------------------------------------------------
  // method to get category features
  //----------------------------------------------------------------------------
  /**
   * Provides utility for getting category facets.
   * @return category facets
   * @exception Exception in case of exception
   */
  public static Set getCategoryTopFacets() throws Exception
  {
    Set rc = new HashSet();

    ArchExecution context = ArchExecution.context();

    //----------------------------------------------------------------------
    // Get all Information manager category features from string table
    //----------------------------------------------------------------------
    StringTableService sts = context.stringtable();
    int blockSize = sts.size(StringTable.TableType.BLOCK);
    String name = null;
    // Finds the first '.' not preceded by a backslash, so escaped dots stay part of the top-level
    // name.
    Pattern findSeparator = Pattern.compile("[^\\\\]\\.");
    for (int blockID = 0; blockID < blockSize; blockID++)
    {
      String block = sts.get(blockID, StringTable.TableType.BLOCK);
      // Only string-table blocks for category facets are considered; the 6 characters of "facet_"
      // are then cut off.
      if (block.startsWith("facet_CMS-CATEGORY-"))
      {
        //remove 'facet_'
        name = block.substring(6);
        //get the parents only
        Matcher m = findSeparator.matcher(name);
        // m.start(0) is the position of the character before the dot, hence the +1; e.g.
        // "CMS-CATEGORY-X.Y" keeps "CMS-CATEGORY-X".
        if (m.find()) rc.add(name.substring(0, (m.start(0) + 1)));
        else rc.add(name);
      }
    }
    return rc;
  }

  /**
   * Provides utility whether Category TopFacets are merged.
   * @param containerDef facet container
   * @param isIMCollection IM collection
   * @return boolean result of merging
   * @exception Exception in case of exception
   */
  public static boolean mergeCategoryTopFacets(FacetContainer containerDef, boolean isIMCollection) throws Exception {
    boolean newFacet = false;

    boolean facetLabelUseDefaultLocalLabelNotRefKey = false;

    try {
      facetLabelUseDefaultLocalLabelNotRefKey = Execution.context()
                                  .navigation().getParameters().facetLabelUseDefaultLocalLabelNotRefKey();
    } catch (NavigationException e) {
      // If the parameter cannot be read, it stays false and the merge continues with labels taken
      // from ref keys.
      Execution.context().log().event(1, "FacetLabelUseDefaultLocalLabelNotRefKey_NOT_FOUND", e);
    }


    //----------------------------------------------------------------------
    // add string table categories to facet definition if not exists already
    //----------------------------------------------------------------------
    Set categoryTopFacets = getCategoryTopFacets();
    Iterator it = categoryTopFacets.iterator();

    while (it.hasNext()) {
      String name = (String)it.next();
      // |= keeps the result true once any category top facet was newly created;
      // minGenericParentDepth 0 means no generic settings are set.
      newFacet |= NavigationUtil.assureFacet(containerDef, new InfoManagerClassifier(), name, name, false, false, false, 0, true);
      //----------------------------------------------------------------------------------------
      // if FacetLabelUseDefaultLocalLabelNotRefKey setting is enabled,
      // or the facet is not from an Information Manager Collection,
      // we set an empty LANG_DESCRIPTION attribute on the CMS-CATEGORY top node
      //----------------------------------------------------------------------------------------
      if (facetLabelUseDefaultLocalLabelNotRefKey || !isIMCollection)
      {
        Facet topFacet = containerDef.getFacet(name);
        LanguageLabelMap lanLabels = new LanguageLabelMap();
        // Replaces any existing LANG_DESCRIPTION with an empty label map, for existing facets as
        // well as new ones.
        topFacet.setSetting("LANG_DESCRIPTION", lanLabels);
      }
    }

    return newFacet;
  }

  /**
   * Provides Utility for merging the category top facets.
   * @param toMerge to-be merged facet container
   * @param fc facet-container
   * @return boolean
   * @exception Exception in case of exception
   */
  public static boolean mergeCategoryTopFacets(FacetContainer toMerge, FacetContainer fc) throws Exception 
  {
    boolean facetDefUpdated = false;
    // Nothing to merge from a missing source container or one without top-level facets; false
    // means no save is needed.
    if (fc == null || fc.getTopLevelFacets() == null)
      return facetDefUpdated;    
    
    Iterator facetIt = fc.getCategoryFacets().iterator();
    while (facetIt.hasNext()) 
    {
      Facet facet = (Facet) facetIt.next();     
      
      // A newly created facet copies the source's labels and generic settings; depth 1 sets
      // INCLUDE_GENERIC before those copies overwrite it.
      if(NavigationUtil.assureFacet(toMerge, new InfoManagerClassifier(), facet.getName(),  
                   facet.getDescription(), false, false, false, 1, true))
      {
        Facet toFacet = toMerge.getFacet(facet.getName());

        toFacet.setSetting("LANG_DESCRIPTION", (LanguageLabelMap)facet.getSetting("LANG_DESCRIPTION"));        
        toFacet.setSetting("INCLUDE_GENERIC", facet.getSetting("INCLUDE_GENERIC"));
        toFacet.setSetting("GENERIC_MINIMUM_PARENT_DEPTH", facet.getSetting("GENERIC_MINIMUM_PARENT_DEPTH"));
        facetDefUpdated = true;
      }
      else
      {
        Facet toFacet = toMerge.getFacet(facet.getName());
        // Existing facets are only updated from the source when marked
        // IM_TAKE_EFFECT_ON_DEFINITION, which assureFacet sets for CMS-CATEGORY- names.
        if (toFacet.imTakeEffectOnDefintion())
        {
          if (!toFacet.getDescription().equals(facet.getDescription()))
          {
            toFacet.setDescription(facet.getDescription());
            facetDefUpdated = true;
          }
          // Assumes both facets carry a LANG_DESCRIPTION map; a missing one on the target throws
          // NullPointerException.
          if (!((LanguageLabelMap)toFacet.getSetting("LANG_DESCRIPTION")).equals(
              (LanguageLabelMap)facet.getSetting("LANG_DESCRIPTION")))
          {
            toFacet.setSetting("LANG_DESCRIPTION", (LanguageLabelMap)facet.getSetting("LANG_DESCRIPTION"));
            facetDefUpdated = true;
          }
        }
      }
    }
    return facetDefUpdated;
  }

  /**
   * Provides query utility whether facet is merged.
   * @exception Exception in case of exception
   */
  public static void mergeCategoryTopFacets() throws Exception {
    NavigationService navigationService = Execution.context().navigation();
    Set containerIds = navigationService.getFacetCollectionIDs();
    ArrayList containerDefs = new ArrayList();
    FacetContainer fc = navigationService.getFacetContainer();
    // Without a live facet container there are no category facets to merge from.
    if (fc == null)
    {
      return;
    }
    
    if (containerIds != null && containerIds.size() > 0) {
      Iterator it = containerIds.iterator();
      while (it.hasNext()) 
      {
        String containerId = (String) it.next();
        FacetContainer containerDef = navigationService.getFacetContainerDefinition(containerId);
        if (containerDef != null) 
        {
          containerDefs.add(containerDef);
        } 
        else 
        {
          Execution.context().log().event(3, 
              "TAXONOMY_DEFINITION_NOT_FOUND", containerId);
        }
      }
    }
    
    if (containerDefs.size() == 0) 
    {
      // When no definition exists, a fresh default container is merged into so category facets
      // still get a saved definition.
      containerDefs.add(new FacetContainerImpl(navigationService.getDefaultFacetCollectionID()));
    }


    Iterator it = containerDefs.iterator();
    while (it.hasNext()) {
      FacetContainer containerDef = (FacetContainer)it.next();
      if (mergeCategoryTopFacets(containerDef, fc)) {
        // Saved only when something changed, and without reloading the revision manager.
        saveFacetContainerDefinition(containerDef, false);
      }
    }
  }

  /**
   * Provides query utility for sorting collections.
   * @param facetCollectionIDs ids for faccetted collection
   * @return list with collections 
   * @exception NavigationException in case of an exception
   */
  public static List getSortedCollections(List facetCollectionIDs) throws NavigationException
  {
    // final so the anonymous comparator can read it.
    final GroupMap dependencies = getDependencies(facetCollectionIDs);
    List cols = CollectionUtils.getConfiguredCollections();
    Collections.sort(cols, new Comparator()
    { 
     /**
      * @param first String firt(to compare)
      * @param second String second(to compare)
      * @return -1/0/1 accordingly
      * ("less than", "equal to", and "greater than")
      */
      public int compare(Object first, Object second)
      {
        String c1 = (String)first;
        String c2 = (String)second;
        // The comparator puts a collection after one it depends on and otherwise orders by name; a
        // collection absent from the dependency map gets an empty set from GroupMap.get.
        Set c1Deps = (Set)dependencies.get(first);
        Set c2Deps = (Set)dependencies.get(second);
        if(c1Deps.contains(c2))
        {
          return 1;
        }
        else if(c2Deps.contains(c1))
        {
          return -1;
        }
        else
        {
          // The fallback to name order is not transitive together with the dependency rule, so the
          // sort is only a best-effort dependency order.
          return c1.compareTo(c2);
        }
      }
    });
    return cols;
  }

  /**
   * Provides query utility for partial order.
   * @param facetCollectionIDs ids for faccetted collection
   * @return collections partial order 
   * @exception NavigationException in case of an exception
   */
  public static List getCollectionsPartialOrder(List facetCollectionIDs) throws NavigationException
  {
    // Dependencies are computed separately from those used inside getSortedCollections, so the
    // taxonomies are read twice.
    GroupMap dependencies = getDependencies(facetCollectionIDs);
    List cols = getSortedCollections(facetCollectionIDs);

    List partialOrder = new ArrayList();
    Set current = new HashSet();
    for(int i = 0;i < cols.size();i++)
    {
      String collection = (String)cols.get(i);
      Set deps = (Set)dependencies.get(collection);
      boolean found = false;
      Iterator j = deps.iterator();
      while(j.hasNext())
      {
        String dep = (String)j.next();
        // A collection depending on anything in the current group starts a new group, so each
        // group holds collections independent of each other, e.g. [A, B, C] with C depending on A
        // gives [{A, B}, {C}].
        if(current.contains(dep))
        {
          found = true;
        }
      }
      if(found)
      {
        // A copy is stored because current is cleared and reused for the next group.
        partialOrder.add(new HashSet(current));
        current.clear();
      }
      current.add(collection);
    }
    // The last group is always added, even when no collections are configured, giving one empty
    // set.
    partialOrder.add(current);
    return partialOrder;
  }

  /**
   * @return container def
   * @exception CrawlerException in case of exception
   * @exception NavigationException  in case of exception
   */
  public static ArrayList getContainerDefs() throws CrawlerException, NavigationException
  {
    NavigationService navigationService = Execution.context().navigation();
    Set containerIds = navigationService.getFacetCollectionIDs();
    ArrayList containerDefs = new ArrayList();
    if (containerIds != null && containerIds.size() > 0)
    {
      Iterator it = containerIds.iterator();
      while (it.hasNext())
      {
        String containerId = (String)it.next();
        FacetContainer containerDef = navigationService.getFacetContainerDefinition(containerId);
        if (containerDef != null)
        {
          containerDefs.add(containerDef);
        }
        else
        {
          Execution.context().log().event(3,
            "TAXONOMY_DEFINITION_NOT_FOUND", containerId);
        }
      }
    }
    if (containerDefs.size() == 0)
    {
      // Falls back to an unsaved default container so callers always get at least one definition.
      containerDefs.add(new FacetContainerImpl(navigationService
        .getDefaultFacetCollectionID()));
    }
    return containerDefs;
  }
  
  /**
   * Provides Utility for assuring some system default top facets.
   * @exception CrawlerException in case of exception
   * @exception NavigationException  in case of exception
   */
  public static void assureSystemDefaultTopFacets() throws CrawlerException, NavigationException
  {
    ArrayList containerDefs = getContainerDefs();
    Iterator it = containerDefs.iterator();
    while (it.hasNext())
    {
      FacetContainer containerDef = (FacetContainer)it.next();
      if (assureSystemDefaultTopFacets(containerDef))
      {
        saveFacetContainerDefinition(containerDef, false);
      }
    }
  }
  
  /**
   * Provides Utility for assuring language facets.
   * @exception CrawlerException in case of exception
   * @exception NavigationException  in case of exception
   */  
  public static void assureLanguageFacets() throws CrawlerException, NavigationException
  {
    ArrayList containerDefs = getContainerDefs();
    Iterator it = containerDefs.iterator();
    while (it.hasNext())
    {
      FacetContainer containerDef = (FacetContainer)it.next();
      if (assureLanguageFacets(containerDef))
      {
        saveFacetContainerDefinition(containerDef, false);
      }
    }
  }
  
  /**
   * Provides updation utility for system default top facets.
   * @param containerDef facet container
   * @return boolean result of default operation for facets
   * @exception NavigationException  in case of exception
   */
  public static boolean assureSystemDefaultTopFacets(FacetContainer containerDef) throws NavigationException
  {
    boolean newFacets = false;

    //--------------------------------------------------
    // DOC_TYPES
    // COLLECTIONS
    // CMS_SECURITY
    //--------------------------------------------------
    // no label lookup for system facet....
    Classifier dtc = new DocTypeClassifier();
    Classifier cc = new CollectionClassifier();

    // We ensure the LANGUAGE facet is added too.
    newFacets = assureLanguageFacets(containerDef);

    if (assureFacet(containerDef, dtc, "DOC_TYPES", "DocTypes", false))
    {
      newFacets = true;
    }

    Facet docTypeFacet = containerDef.getFacet("DOC_TYPES");
    List typeSet = DocumentType.getDocumentTypeInstances();
    Iterator i = typeSet.iterator();
    while (i.hasNext()) 
    {
      DocumentType _documentType = (DocumentType)i.next();
      String id =  _documentType.getName();
      
      // New doc types get a subfacet only if the type asks for one.
      if (!docTypeFacet.hasSubfacet(id)) 
      {
        Classifier c = new DocTypeClassifier(id);
        if (_documentType.isCreateFacet())
        {
          Facet _facet = docTypeFacet.getSubfacet(id, _documentType.getFacetDescription());
          _facet.setSetting("ENABLED", _documentType.isFacetEnabled());
          _facet.addClassifier(c);
          newFacets = true;
        }              
      } 
      else 
      {
        // existing doc type subfacets are replaced by fresh ones
        Facet _facet = docTypeFacet.getSubfacet(id);
        // Existing doc-type subfacets are always removed and rebuilt so description, ENABLED and
        // classifier follow the current document type; a type no longer creating facets loses its
        // subfacet. This does not set newFacets.
        docTypeFacet.removeSubfacet(_facet);
        Classifier c = new DocTypeClassifier(id);
        if (_documentType.isCreateFacet())
        {
          Facet _newFacet = docTypeFacet.getSubfacet(id, _documentType.getFacetDescription());
          _newFacet.setSetting("ENABLED", _documentType.isFacetEnabled());
          _newFacet.addClassifier(c);        
        }
      }
    } // end while

    if (assureFacet(containerDef, cc, "COLLECTIONS", "Collections", false))
    {
      newFacets = true;
    }
    
    Facet collectionFacet = containerDef.getFacet("COLLECTIONS");
    if (! collectionFacet.getBooleanSetting("ENABLED"))
    {
      // COLLECTIONS is forced enabled even if someone disabled it in the saved definition.
      collectionFacet.setSetting("ENABLED", true);
      newFacets = true;
    }
     

    Classifier classifier = new InfoManagerClassifier();
    if (assureFacet(containerDef, classifier, "CMS_SECURITY", "CMS Security", true, false, false, true))
    {
      newFacets = true;
    }

    Facet securityFacet = containerDef.getFacet("CMS_SECURITY");
    List classifiers = securityFacet.getClassifiers();

    // this construct covers the case where the security facet is
    // existing yet in disfunct. the IM has been added to the tree
    if (classifiers == null || classifiers.size()<=1)
    {
      newFacets = true;
      Classifier sc = new SecurityClassifier();
      if (classifiers == null)
      {
        classifiers = new ArrayList();
      }
      else
      {
        classifiers.clear();
      }
      classifiers.add(sc);
      classifiers.add(classifier);
      securityFacet.setClassifiers(classifiers);
    }

    //----------------------------------------------------------------------
    // Former fixed System default facets handled by the Information Manager.
    //----------------------------------------------------------------------
    InfoManagerClassifier imc = new InfoManagerClassifier();
    DynamicIMClassifier dic = new DynamicIMClassifier();

    // CMS-SOURCE-TYPE
    if (assureFacet(containerDef, imc, "CMS-SOURCE-TYPE.", "Content Source Type", true, true, false, true)) {
      newFacets = true;
    }

    if (assureFacet(containerDef, dic, "CMS-FORUM", "Information Manager Forum", false, false, false, true)) {
      newFacets = true;
    }

    // No label lookup for former system facet
    if (assureFacet(containerDef, imc, "CMS-FORUM_REF", "IM Forum RefKey", true, false, false, true)) {
      newFacets = true;
    }

    // CMS-FORUM_STRUCTURE
    if (assureFacet(containerDef, imc, "CMS-FORUM_STRUCTURE.", "IM Forum Structure", true, true)) {
      newFacets = true;
    }

    if (assureFacet(containerDef, imc, "CMS-GUID.", "CMS GUID", true, true)) {
      newFacets = true;
    }

    if (assureFacet(containerDef, imc, "CMS-TOPIC_ID.", "CMS Topic Id", true, true)) {
      newFacets = true;
    }


    if (assureFacet(containerDef, dic, "CMS-VIEW", "Information Manager View", false, false, false, true)) {
      newFacets = true;
    }

    if (assureFacet(containerDef, imc, "CMS-VIEW_REF", "IM View RefKey", true, false, false, true)) {
      newFacets = true;
    }   

    if(assureFacet(containerDef, imc, "CMS-AUTHOR.", "Author", false)) {
      newFacets = true;    
    }

    // Depth 0 means no generic settings are set; the last argument enables the facet.
    if (assureFacet(containerDef, imc, "CMS-CATEGORY_REF", "IM Category RefKey", true, false, false, 0, true)) {
      newFacets = true;

    }


    if (assureFacet(containerDef, imc, "CMS-USERGROUP_REF.", "CMS User Group", true, false, false, true)) {
      newFacets = true;
    }   

    if (assureFacet(containerDef, dic, "CMS-CHANNEL", "Information Manager Channel", false, false, false, true)) {
      newFacets = true;
    }
       
    if (assureFacet(containerDef, imc, "CMS-CHANNEL_REF", "IM Channel RefKey", true, false, false, true)) {
      newFacets = true;
    }   


    if (assureFacet(containerDef, imc, "CMS-OWNER.", "Owner", false)) {
      newFacets = true;
    }

    if (assureFacet(containerDef, imc, "CMS-MODIFIER.", "Modifier", false)) {
      newFacets = true;
    }

    // CMS-ATTACHMENTS
    if (assureFacet(containerDef, imc, "CMS-ATTACHMENTS.", "CMS Attachment", true)) {
      newFacets = true;
    }

    // CMS-OWNER_DOCUMENT
    if (assureFacet(containerDef, imc, "CMS-OWNER_DOCUMENT.", "CMS Owner Document", true)) {
      newFacets = true;
    }

    // CMS-ATTRIBUTES
    if (assureFacet(containerDef, imc, "CMS-ATTRIBUTES.", "CMS Attribute", true)) {
      newFacets = true;
    }

    // CMS-STATUS
    if (assureFacet(containerDef, imc, "CMS-STATUS.", "CMS Status", true, true)) {
      newFacets = true;
    }

    // CMS-EXT_DOC_ID
    if (assureFacet(containerDef, imc, "CMS-EXT_DOC_ID.", "CMS External Document Id", true)) {
      newFacets = true;
    }
    
    // CMS-EDITORGROUP_REF
    if (assureFacet(containerDef, imc, "CMS-EDITORGROUP_REF.", "CMS Editor Group", true,false, false)) {
      newFacets = true;
    }

    // Always called, so popularity facets are checked for every container.
    if (assurePopularityFacets(containerDef)) {
      newFacets = true;
    }

    return newFacets;
  } // end assureSystemDefaultTopFacets

  /**
   * Provides update utility for popularity facets..
   * @param containerDef  container facet
   * @return boolean result of popularity facet operation
   * @exception NavigationException  in case of exception
   */
  public static boolean assurePopularityFacets(FacetContainer containerDef) throws NavigationException
  {
    boolean newFacets = false;
    
    Facet facet = new Facet(PopularityIMClassifier.getLabel());
    facet.setParent(null);
    // No label lookup for former system facet
    facet.setDescription(PopularityIMClassifier.getLabelDescription());

    facet.setSetting("ENABLED", false);
    facet.setSetting("HIDDEN", false);
    facet.setSetting("CLASSIFY_RESULTS_UNSTRUCTURED", false); 
    facet.setSetting("IGNORE_UNKNOWN_FACETS", false);

    // The popularity top facet is added on every call without an existence check and does not
    // count as a change; the log line is written each time.
    containerDef.addFacet(facet);
    
    if (Execution.context().log().severity() >= 2) {
      Execution.context().log().event(4, "New Facet Linked Knowledge added to Default facet container");
    }
    
    /*
     * If New facets are added in PopularityIMClassifier class, this method will add new Facets
     * in the last created Container
     */
    
    Facet docPropertiesTopFacet = containerDef.getFacet("KNOWLEDGE_PROPERTIES");    
    List docPropertiesFacets = PopularityIMClassifier.getTypes();
    for (int i=0; i<docPropertiesFacets.size(); i++) {
      String type = (String)docPropertiesFacets.get(i);
      if (!docPropertiesTopFacet.hasSubfacet(type)) 
      {
        Classifier c = PopularityIMClassifier.getSubTypeClassifier(type);
        String subFacetDescription = PopularityIMClassifier.getSubTypeDescription(type);
        // getSubfacet with only the name is relied on to create the subfacet, since hasSubfacet
        // just returned false.
        Facet f = docPropertiesTopFacet.getSubfacet(type);
        f.setSetting("ENABLED", false);
        f.setSetting("HIDDEN", false);
        f.setDescription(subFacetDescription);
        f.addClassifier(c);
        if (Execution.context().log().severity() >= 2) 
        {
          Execution.context().log().event(4, "New Facet " + subFacetDescription +  " added to Default facet container");
        }
        newFacets = true;
      }
    }
    return newFacets;
  }
  
  /**
   * Provides utility for updating the language facets.
   * @param containerDef container facet
   * @return boolean result for facet operation
   * @exception NavigationException  in case of exception
   */  
  public static boolean assureLanguageFacets(FacetContainer containerDef) throws NavigationException
  {
    boolean newFacets = false;

    Classifier lc = new LanguageClassifier();
    if (assureFacet(containerDef, lc, "LANGUAGES", "Languages", false))
    {
      newFacets = true;
    }

    Facet languageFacet = containerDef.getFacet("LANGUAGES");

    // hide the language facet by default
    languageFacet.setSetting("HIDDEN", Boolean.TRUE);

    // Don't allow language facet to ignore unknown facets (allow multilingual facet impl)
    languageFacet.setSetting("IGNORE_UNKNOWN_FACETS", Boolean.FALSE);

    // Get all languages and create facet for any not already included:

    List languages = Language.getEnabledLanguages();
    for (int i = 0; i < languages.size(); i++) 
    {
      Language language = (Language)languages.get(i);
      String id = language.getName();
      if (!languageFacet.hasSubfacet(id)) 
      {
        Classifier c = new LanguageClassifier(id);
        // The label is looked up through Language.decode of the name rather than taken from the
        // enabled language itself.
        Language l1 = Language.decode(id);
        String description=l1.getLabel();                
        
        Facet f = languageFacet.getSubfacet(id, description, true);        
        f.setSetting("HIDDEN", Boolean.TRUE);
        f.setSetting("INCLUDE_GENERIC", Boolean.TRUE);
        f.addClassifier(c);
      
        Execution.context().log().event(4, "Newly added language " + description + " has been automatically added to Default facet container");
        newFacets = true;
      }
    } // end for

    return newFacets;
}
  
 
    
  /**
   * Provides update utility assuring some CRM default top facets.
   * @exception CrawlerException in case of exception
   * @exception NavigationException  in case of exception
   */
  public static void assureDefaultTopCRMFacets() throws CrawlerException, NavigationException
  {
    ArrayList containerDefs = getContainerDefs();
    Iterator it = containerDefs.iterator();
    while (it.hasNext())
    {
      FacetContainer containerDef = (FacetContainer)it.next();
      if (assureDefaultTopCRMFacets(containerDef))
      {
        saveFacetContainerDefinition(containerDef, false);
      }
    }
  }


  /**
   * Provides update utility for CRM facets.
   * @param containerDef facet-container in which the facet tree is to be created
   * @return boolean boolean value corresponding to CRM facet operation
   */
  private static boolean assureDefaultTopCRMFacets(FacetContainer containerDef) {
   
    boolean newFacets = false;

    AutomaticClassifier ac = new AutomaticClassifier();

    // CRM-AREA      
    if(assureFacet(containerDef, ac, "CRM-AREA.", "CRM Area", true, true)) {
      newFacets = true;
    }

    // CRM-CREATE_BY_NAME
    if(assureFacet(containerDef, ac, "CRM-CREATE_BY_NAME.", "CRM Create Name", true, true)) {
      newFacets = true;
    }

    // CRM-INFORMATION_TYPE
    if(assureFacet(containerDef, ac, "CRM-INFORMATION_TYPE.", "CRM Information type", false, true)) {
      newFacets = true;
    }

    // CRM-PRIORITY
    if(assureFacet(containerDef, ac, "CRM-PRIORITY.", "CRM Priority", true , true)) {
      newFacets = true;
    }

    //CRM-SUB_AREA
    if(assureFacet(containerDef, ac, "CRM-SUB_AREA.", "CRM SubArea", false, true)) {
      newFacets = true;
    }

    //CRM-STATUS
    if(assureFacet(containerDef, ac, "CRM-STATUS.", "CRM Status", false, true)) {
      newFacets = true;
    }

    //CRM-SUB_STATUS
    if(assureFacet(containerDef, ac, "CRM-SUB_STATUS.", "CRM SubStatus", true, true)) {
      newFacets = true;
    }

    return newFacets;    
  }

  /**
   * Assures the facet container cache for the container definitions.
   * @exception NavigationException in case of exception
   */
  public static void assureFacetContainer() throws NavigationException 
  {
    NavigationService navigationService = Execution.context().navigation();
    Set containerIds = navigationService.getFacetCollectionIDs();
    ArrayList containerDefs = new ArrayList();

    if (containerIds != null && containerIds.size() > 0) {
      Iterator it = containerIds.iterator();
      while (it.hasNext()) 
      {
        String containerId = (String) it.next();
        FacetContainer containerDef = navigationService.getFacetContainerDefinition(containerId);
        if (containerDef != null) 
        {
          containerDefs.add(containerDef);
          // Stops at the first existing definition; a default is created and saved only when none
          // of the ids has one.
          break;
        }
      }
    }

    // No existing container definition found, save a default one
    if (containerDefs.size() == 0) 
    {
      FacetContainer containerDef = new FacetContainerImpl(navigationService.getDefaultFacetCollectionID());

      // Saved without reloading the revision manager; the other assure steps in -init then load
      // and update this definition.
      NavigationUtil.saveFacetContainerDefinition(containerDef, false);
    }
  }

  /**
   * Provides utility for assuring facets on default basis.
   * @param containerDef facet-container in which the facet tree is to be created
   * @param classifier the classifier
   * @param name the facet name, format 'toplevel.subfield..'
   * @param description the facet description, non formatted
   * @param hidden true facet being hidden
   * @return if false the facet was already created - no update performed.
   */
  public static boolean assureFacet(FacetContainer containerDef,
                                    Classifier classifier,
                                    String name,
                                    String description,
                                    boolean hidden) {
    return assureFacet(containerDef, classifier, name, description, hidden, false);
  }

  /**
   * Provides utility for assuring facets on default basis.
   * @param containerDef facet-container in which the facet tree is to be created
   * @param classifier the classifier
   * @param name the facet name, format 'toplevel.subfield..'
   * @param description the facet description, non formatted
   * @param hidden true facet being hidden
   * @param includedInAnswer a flag determining if the facet should be be
   *                         classified at query time.
   * @return if false the facet was already created - no update performed.
   */
  public static boolean assureFacet(FacetContainer containerDef,
                                      Classifier classifier,
                                      String name,
                                      String description,
                                      boolean hidden,
                                      boolean includedInAnswer) {
    return assureFacet(containerDef, classifier, name, description, hidden, includedInAnswer, true);
  }

  /**
   * Provides utility for assuring facets on default basis.
   * @param containerDef facet-container in which the facet tree is to be created
   * @param classifier the classifier
   * @param name the facet name, format 'toplevel.subfield..'
   * @param description the facet description, non formatted
   * @param hidden true facet being hidden
   * @param includedInAnswer a flag determining if the facet should be be
   *                         classified at query time.
   * @param ignoreUnknownFacets a flag determining if facets which contain this
   *                            facet should ignore any answer FSU that is unknown.
   *                            true ignores any FSU subfacet.
   * @return if false the facet was already created - no update performed.
   */
  public static boolean assureFacet(FacetContainer containerDef,
                                      Classifier classifier,
                                      String name,
                                      String description,
                                      boolean hidden,
                                      boolean includedInAnswer,
                                      boolean ignoreUnknownFacets) {
    return assureFacet(containerDef, classifier, name, description, hidden, includedInAnswer, ignoreUnknownFacets, false);
  }

  /**
   * Provides utility for assuring facets on default basis.
   * @param containerDef facet-container in which the facet tree is to be created
   * @param classifier the classifier
   * @param name the facet name, format 'toplevel.subfield..'
   * @param description the facet description, non formatted
   * @param hidden true facet being hidden
   * @param includedInAnswer a flag determining if the facet should be be
   *                         classified at query time.
   * @param ignoreUnknownFacets a flag determining if facets which contain this
   *                            facet should ignore any answer FSU that is unknown.
   *                            true ignores any FSU subfacet.
   * @param enabled enable flag
   * @return if false the facet was already created - no update performed.
   */
  public static boolean assureFacet(FacetContainer containerDef,
                                      Classifier classifier,
                                      String name,
                                      String description,
                                      boolean hidden,
                                      boolean includedInAnswer,
                                      boolean ignoreUnknownFacets,
                                      boolean enabled) {
    return assureFacet(containerDef, classifier, name, description, hidden, includedInAnswer, ignoreUnknownFacets, 0, enabled);
  }


  /**
   * Provides utility for assuring facets on default basis.
   * @param containerDef facet-container in which the facet tree is to be created
   * @param classifier the classifier
   * @param name the facet name, format 'toplevel.subfield..'
   * @param description the facet description, non formatted
   * @param hidden true facet being hidden
   * @param includedInAnswer a flag determining if the facet should be be
   *                         classified at query time.
   * @param ignoreUnknownFacets a flag determining if facets which contain this
   *                            facet should ignore any answer FSU that is unknown.
   *                            true ignores any FSU subfacet.
   * @param minGenericParentDepth minimum depth in taxonomy to put as a parent in a generic facet
   * @param enabled enable flag
   * @return if false the facet was already created - no update performed.
   */
  public static boolean assureFacet(FacetContainer containerDef,
                                      Classifier classifier,
                                      String name,
                                      String description,
                                      boolean hidden,
                                      boolean includedInAnswer,
                                      boolean ignoreUnknownFacets,
                                      int minGenericParentDepth,
                                      boolean enabled)
  {
    // Returns true only when a new top-level facet was added; an existing facet with the same name
    // is left unchanged.
    boolean rc = true;
    // remove any trailing '.'
    if(name.endsWith("."))
    {
      // Only one trailing dot is removed, so "A.." becomes "A.".
      name = name.substring(0, name.length() - 1);
    }
    Collection facets = containerDef.getTopLevelFacets();
    Iterator it = facets.iterator();
    while(it.hasNext())
    {
      Facet test = (Facet)it.next();
      if(test.getName().equals(name))
      {
        rc = false;
        break;
      }
    }
    if(rc)
    {
      Facet facet = new Facet(name);
      facet.setParent(null);
      facet.setDescription(description);
      facet.setSetting("ENABLED", enabled);
      facet.setSetting("HIDDEN", hidden);
      facet.setSetting("CLASSIFY_RESULTS_UNSTRUCTURED", includedInAnswer);
      facet.setSetting("IGNORE_UNKNOWN_FACETS", ignoreUnknownFacets);
      if (facet.getName().startsWith("CMS-CATEGORY-"))
      {
        // Marks category facets so later merges may update their description and labels from the
        // live container.
        facet.setSetting("IM_TAKE_EFFECT_ON_DEFINITION", Boolean.TRUE);
      }
      // facets below the given parent depth are included in generic lookups
      if (minGenericParentDepth > 0)
      {
        facet.setSetting("INCLUDE_GENERIC", Boolean.TRUE);
        facet.setSetting("GENERIC_MINIMUM_PARENT_DEPTH",
                         new Integer(minGenericParentDepth));
      }
      facet.addClassifier(classifier);
      containerDef.addFacet(facet);
    }
    return rc;
  }

  /**
   * Provides utility for creating mapping path.
   * @param collectionId the collection ID in this container
   *
   * @return mapping path.
   */
  public static String createMappingPath(String collectionId)
  {
    return "navigation/mappings/" + collectionId;
  }
  
  /**
   * Main method for unit testing.
   * @param args command line parameters
   * @exception Exception if an exception occurs
   */
  public static void main(String[] args) throws Exception
  {
    // -init runs the steps in order: a definition must exist before system facets are added, and
    // those before category facets are merged.
    if(args.length >= 1 && args[0].equals("-init"))
    {
      // --------------------------------------------------------------------
      // Bring the taxonomy up to date by
      // (1) Assure a taxonomy container is created.
      // (2) Add configured languages and system default facets
      // (3) Merge the category facets of the current facet container
      // --------------------------------------------------------------------
      assureFacetContainer();
      assureSystemDefaultTopFacets();
      mergeCategoryTopFacets();
    }
    else if(args.length >= 1 && args[0].equals("-lang"))
    {
      // --------------------------------------------------------------------
      // This part assures that the enabled languages are added as
      // navigation taxonomy facets
      // --------------------------------------------------------------------
      assureLanguageFacets();
    }
    else
    {
      // --------------------------------------------------------------------
      // Testing integrateRestrictions.
      // --------------------------------------------------------------------
      System.out.println(integrateRestrictions("(\"foo.bar.baz\" OR \"foo.qux\") OVERLAP (\"a.b\" OR \"a.c\") OVERLAP \"x.y\"",
                                               "\"x.z\""));
      // Both samples share the top facets foo, a and x, so the second input merges group by group
      // instead of falling back to OVERLAP.
      System.out.println(integrateRestrictions("(\"foo.bar.baz\" OR \"foo.qux\") OVERLAP (\"a.b\" OR \"a.c\") OVERLAP \"x.y\"",
                                               "(\"foo.qux\") OVERLAP (\"a.b\" OR \"a.d\") OVERLAP \"x.z\""));
    }
  }
}
