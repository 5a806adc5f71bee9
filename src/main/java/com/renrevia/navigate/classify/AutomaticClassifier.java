/*
 * Builds a facet's subtree from string-table block labels equal to "facet_" plus the facet name,
 * or starting with that followed by a dot. classifyLocal scans every block id and gathers each
 * matching block's entries from the chosen unstructured collections. A one-element label path adds
 * its entries to the facet's own result. Longer paths descend through subfacets and attach each
 * entry there as a NoOpClassifier. After the scan, facets listed in HIDDEN_FACETS are hidden and
 * subfacets are sorted by description. Language labels are applied to every facet visited.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.SimpleLanguageLabel;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.Setting;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * An unstructured classifier which builds a subtaxonomy of the facet from
 * block metadata entries.
 * <p>
 * Each block label named after the facet's taxonomy (<code>facet_NAME</code>
 * or <code>facet_NAME.child...</code>) becomes a node in the facet tree.
 * Finding the classification involves finding all block entries from the
 * classified collections which match the path of that node.
 * 
 */
public class AutomaticClassifier extends UnstructuredClassifierAdapter {
  private static final long serialVersionUID = 8100;

  static {
    new String("$Id: AutomaticClassifier.java 2993 2007-07-18 00:41:10Z devuser $");
  }

  /**
   * <code>public staticfinal String HIDDEN_FACETS("HIDDEN_FACETS");</code>
   * 
   */
  public static final String HIDDEN_FACETS = "HIDDEN_FACETS";

  /**
   * <code>public staticfinal String INCLUDE_TITLES("INCLUDE_TITLES");</code>
   */
  public static final String INCLUDE_TITLES = "INCLUDE_TITLES";

  /**
   * <code>public staticfinal String SKIPPED_COLLECTIONS("Skipped Collections");</code>
   */
  public static final String SKIPPED_COLLECTIONS = "Skipped Collections";

  private static Map DEFAULT_SETTINGS;

  static {
    try {
      // The defaults are the skipped-collections list, an empty set of hidden facet names, and
      // INCLUDE_TITLES switched on.
      DEFAULT_SETTINGS = createDefaultSettings(new Setting[] { getCollectionsSetting(),
          createSetting(HIDDEN_FACETS, new HashSet()), createSetting(INCLUDE_TITLES, Boolean.TRUE, true) });
    }
    catch (NavigationException e) {
      e.printStackTrace();
    }
  }

  protected Map getDefaultSettings() {
    return DEFAULT_SETTINGS;
  }

  protected String getID() {
    return "AUTOMATIC";
  }

  public boolean rangeBased() {
    return true;
  }

  public boolean isAdvanced() {
    return true;
  }

  /**
   * Any exception from classifyLocal, checked or not, reaches callers as a NavigationException.
   */
  public MatchLite classify(String collection) throws NavigationException {
    try {
      return classifyLocal(collection);
    }
    catch (Exception e) {
      throw new NavigationException(e);
    }
    
  }

  /**
   * A null SKIPPED_COLLECTIONS list skips nothing; otherwise only listed names are skipped.
   */
  private boolean shouldBeSkipped(String collection) throws Exception {
    List collections = getListSetting(SKIPPED_COLLECTIONS);
    if (collections != null && collections.contains(collection))
      return true;
    else
      return false;
  }

  /**
   * A null collection classifies over every unstructured collection. An unknown or skipped name
   * returns EMPTY_MANDATORY before any block is read or any facet is changed.
   */
  public MatchLite classifyLocal(String collection) throws Exception {

    ArchExecution context = ArchExecution.context();
    StringTableService sts = context.stringtable();
    UnstructuredDataService uds = context.getUDS();
    NavigationService n = Execution.context().navigation();

    int blockSize = sts.size(StringTable.TableType.BLOCK);
    List topLevelResults = new ArrayList();

    // For a facet named "Topic" this gives "facet_Topic". The dotted prefix lets
    // "facet_Topic.Sports" match while "facet_TopicX" does not.
    String taxonomy = "facet_" + getFacet().getName();
    String taxonomyPrefix = taxonomy + ".";

    SimpleLanguageLabel ll = n.getLanguageLabels(collection);
    setLanguageLabel(ll, getFacet());

    List colls = uds.getAllUnstructuredCollectionNames();
    if (collection != null) {
      if (!colls.contains(collection) || shouldBeSkipped(collection)) {
        return ComputedMatchLite.EMPTY_MANDATORY;
      }
      // Narrowing the list makes the block loop read entries for this one collection only.
      colls = Collections.singletonList(collection);
    }

    boolean includeTitles = getBooleanSetting(INCLUDE_TITLES);

    for (int blockID = 0; blockID < blockSize; blockID++) {
      String block = sts.get(blockID, StringTable.TableType.BLOCK);
      // locate all blockIDs with the given base taxonomy
      if (!(block.startsWith(taxonomyPrefix) || block.equals(taxonomy))) {
        continue;
      }
      String[] path = Facet.parseName(block);
      List data = new ArrayList();
      for (int i = 0; i < colls.size(); i++) {
        // get the collection id
        int collID = uds.getCollectionId((String) colls.get(i));
        // The TITLES entry is fetched for each collection even when titles are off or the block
        // has no entry there.
        MatchLite titles = uds.getBlockEntry("TITLES", collID);

        if (uds.existsBlockEntry(blockID, collID)) {
          MatchLite m = uds.getBlockEntry(blockID, collID);
          data.add(m);
          // With titles on, each entry adds a second match: the titles overlapping the entry's
          // blurred documents. Each collection can therefore contribute two matches per block.
          if (includeTitles) {
            List l = Collections.singletonList(m);
            data.add(titles.overlap(MatchLite.doc_blur_intersect_parallel(l)));
          }
        }
      }

      // A block with no entry in any chosen collection creates no subfacet and adds nothing.
      if (data.size() == 0) {
        continue;
      }
      // Path element zero stands for this facet, so a one-element path counts toward this
      // classifier's own result.
      if (path.length == 1) {
        topLevelResults.addAll(data);
      }
      else {
        Facet facet = getFacet();
        // Each later element selects the next subfacet down. A three-element path descends two
        // levels and labels both.
        for (int i = 1; i < path.length; i++) {
          facet = facet.getSubfacet(Facet.getOriginalName(path[i]));
          setLanguageLabel(ll, facet);
        }
        for (int i = 0; i < data.size(); i++) {
          MatchLite m = (MatchLite) data.get(i);
          // One NoOpClassifier per stored entry, so the deepest facet's matches come from these
          // entries.
          facet.addClassifier(new NoOpClassifier(getClassifiedCollections(), m));
        }
      }
    }
    
    // Hiding runs after the tree is built, so the subfacets just reached are covered; the
    // traversal starts with nothing forced hidden.
    hideFacets(getFacet(), getSetSetting(HIDDEN_FACETS), false);
    sortFacets(getFacet(), getFacet().getComparator());

    if (topLevelResults.size() > 0) {
      return MatchLite.union(topLevelResults);
    }
    else {
      // no top-level results
      return ComputedMatchLite.EMPTY_MANDATORY;
    }
  }

  private void setLanguageLabel(SimpleLanguageLabel ll, Facet f) {
    if (ll == null)
      return;

    ll.addFacetLabels(f);
  }

  /**
   * Sorts each subfacet list in place by description, then recurses with the same comparator. A
   * null comparator leaves the order unchanged.
   */
  private void sortFacets(Facet facet, final Comparator comparator) {
    if (comparator == null || facet == null) {
      return;
    }
    List subfacets = facet.getSubfacets();
    if (subfacets != null) {
      Collections.sort(subfacets, new Comparator() {
        public int compare(Object a, Object b) {
          Facet f1 = (Facet) a;
          Facet f2 = (Facet) b;
          return comparator.compare(f1.getDescription(), f2.getDescription());
        }
      });
      for (int i = 0; i < subfacets.size(); i++) {
        sortFacets((Facet) subfacets.get(i), comparator);
      }
    }
  }

  /**
   * Once a facet's full name is in the set, hide stays true for its whole subtree, so unlisted
   * descendants are hidden too.
   */
  private void hideFacets(Facet facet, Set hidden, boolean hide) {
    if (hide) {
      facet.setSetting("HIDDEN", Boolean.TRUE);
    }
    else if (hidden.contains(facet.getFullName())) {
      facet.setSetting("HIDDEN", Boolean.TRUE);
      hide = true;
    }
    List subfacets = facet.getSubfacets();
    if (subfacets != null) {
      for (int i = 0; i < subfacets.size(); i++) {
        hideFacets((Facet) subfacets.get(i), hidden, hide);
      }
    }
  }

  /**
   * The choices are the searchable collections sorted by name, and the default is an empty list.
   * Used as the SKIPPED_COLLECTIONS default above.
   */
  public static Setting getCollectionsSetting() throws NavigationException {
    try {
      StringSet allCollections = UnstructuredClassifierAdapter.getSearchableCollections();
      ArrayList list = new ArrayList();
      StringIterator i = allCollections.iterator();
      while (i.hasNext()) {
        String collection = i.next();
        list.add(collection);
      }
      Collections.sort(list);
      Object def = new ArrayList();
      String label = SKIPPED_COLLECTIONS;
      Setting setting = createSetting(label, list, null, def);
      setting.setOrderDependent(false);
      return setting;
    }
    catch (RenreviaException e) {
      throw new NavigationException(e);
    }
  }
}
