/*
 * Builds facet structure at classify time instead of matching documents. It scans the string
 * table's BLOCK entries for names that start with the facet prefix. For each such block found in a
 * chosen collection, it walks down to the subfacet named by the block path and attaches
 * NoOpClassifier instances that carry the stored block matches, optionally paired with
 * title-restricted matches. Language labels are applied to each facet visited, and the subfacet
 * tree is sorted afterwards. The returned MatchLite is always the empty mandatory one, so the real
 * result is the change to the facet tree.
 */
package com.renrevia.navigate.classify;

import com.renrevia.config.ConfigException;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.im.IMCrawlerConfig;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The <code>DynamicIMClassifier</code> class is a special kind of classifier for
 * IM facets.  It adds a simple NoOp classifier under the matching subfacet for
 * every IM facet string table entry.
 * 
 */
public class DynamicIMClassifier extends UnstructuredClassifierAdapter {

    private static final long serialVersionUID = 8100L;
  
    private static Map defaultSettings;
    static {
	try { 
	    // The settings are the collection choice and INCLUDE_TITLES, which is on by default.
	    defaultSettings = createDefaultSettings(new Setting[] { getCollectionsSetting(), 
						  createSetting("INCLUDE_TITLES", Boolean.TRUE, true) });
	}
	catch (NavigationException e) {
	    e.printStackTrace();
	}
    }

    protected String getID() { 
	return "DYNAMIC_IM"; 
    }
    
    
    protected Map getDefaultSettings() {
	return defaultSettings;
    }
    
    /**
     * Any failure in classifyLocal, checked or unchecked, is rethrown wrapped in
     * NavigationException.
     */
    public MatchLite classify(String type) throws NavigationException {
	try {
	    classifyLocal(type);
	}
	catch (Exception e) {
	    throw new NavigationException(e);
	}	
	return ComputedMatchLite.EMPTY_MANDATORY;
    }

    public MatchLite classifyLocal(String type) throws Exception {
	StringTableService sts = ArchExecution.context().stringtable();
	UnstructuredDataService uds = Execution.context().getUDS();
	NavigationService n = Execution.context().navigation();
	int blockSize = sts.size(StringTable.TableType.BLOCK);
	// For a facet named Topics the prefix is facet_Topics_REF., and only blocks whose names start
	// with it are used.
	StringBuffer facetPrefix = new StringBuffer("facet_");
	facetPrefix.append(getFacet().getName()).append("_REF.");
	SimpleLanguageLabel ll = n.getLanguageLabels(type);
	setLanguageLabel( ll, getFacet());
	
                Map configuredCollections = null;
                try{
                      configuredCollections=CollectionUtils.getConfiguredCollectionsMap();
                    }
                    catch(ConfigException e){
                        throw new NavigationException( e.getMessage());
                    }

        // All unstructured collection names, searchable or not.
	List colls = uds.getAllUnstructuredCollectionNames();
        CollectionConfig  collectionConfig =  (CollectionConfig)configuredCollections.get(type);
	// When a type is given, processing is limited to that one collection. It stops with an empty
	// result if the collection is not an unstructured collection, is listed as skipped, or is not
	// configured with an IMCrawlerConfig.
	if (type!=null){
	    if (!(colls.contains(type))||shouldBeSkipped(type)||!(collectionConfig  instanceof IMCrawlerConfig)) return ComputedMatchLite.EMPTY_MANDATORY;
	    colls = Collections.singletonList(type);
	    
         }
                    
	
	boolean includeTitles = getBooleanSetting("INCLUDE_TITLES");
	// Block ids run from 0 up to the BLOCK table size, so every block name is examined.
	for (int blockID=0; blockID<blockSize; blockID++) {
	    String block = sts.get(blockID, StringTable.TableType.BLOCK);
	    if (block.startsWith(facetPrefix.toString())) {
		String[] path = Facet.parseName(block);
		List data = new ArrayList();
		for (int i=0; i<colls.size(); i++) {
		    int collID = uds.getCollectionId((String) colls.get(i));
                   
		    MatchLite titles = uds.getBlockEntry("TITLES", collID);
                                     
		    // Collections lacking this block contribute nothing. When includeTitles is set, each
		    // block entry found is followed in data by the collection's TITLES entry overlapped
		    // with a value derived from that block entry through doc_blur_intersect_parallel.
		    if (uds.existsBlockEntry(blockID, collID)) {
			MatchLite m = uds.getBlockEntry(blockID, collID);
			data.add(m);
			if (includeTitles) {			
			    List l = Collections.singletonList(m);
			    data.add(titles.overlap(MatchLite.doc_blur_intersect_parallel(l)));
			}
		    }
		}
		// Path entries from the third onward name nested subfacets, each looked up by original
		// name starting from this classifier's facet and labelled along the way; the classifiers
		// are attached to the deepest one.
		if (data.size() != 0) {
		    Facet facet = getFacet();
		    for (int i=2; i<path.length; i++) {
			facet = facet.getSubfacet(Facet.getOriginalName(path[i]));
			setLanguageLabel(ll, facet);
		    }
		    // Add a classifier for each MatchLite in the data list
		    for (int i=0; i<data.size(); i++) {
			MatchLite m = (MatchLite) data.get(i);
			facet.addClassifier(new NoOpClassifier(getClassifiedCollections(), m));
		    }
		}
	    }
	}
	// Sorting runs once after all blocks are processed, so the subfacets reached above end up
	// ordered.
	sortFacets(getFacet(), getFacet().getComparator());
	return ComputedMatchLite.EMPTY_MANDATORY;
    }

    
        /**
	 * Returns true if the collection is listed in the "Skipped Collections" setting.
	 * @param type the collection name
	 */
	private boolean shouldBeSkipped(String type ) throws Exception{
                        // A missing setting means no collection is skipped.
                        List collections = getListSetting("Skipped Collections");     
                         if(collections != null && collections.contains( type )){
		  	return true;
		}
		else {               
                       
			return false;
                }
	}
    private void setLanguageLabel(SimpleLanguageLabel ll, Facet f) {
	// Silently leave if nothing to be done
	if (ll == null) {
	    return;
	}
	ll.addFacetLabels(f);
    }

    /**
     * Orders each level's subfacets by applying the comparator to their descriptions, then
     * recurses into every child; a null comparator or facet stops the recursion at that point.
     */
    private  void sortFacets(Facet facet, final Comparator comparator) {
	if (comparator == null || facet == null)
	    return;
        
	List subfacets = facet.getSubfacets();
	if (subfacets != null) {
	    Collections.sort(subfacets,
			     new Comparator() {
				 public int compare(Object first, Object second) {
				     Facet f1 = (Facet) first;
				     Facet f2 = (Facet) second;
				     return comparator.compare(f1.getDescription(),
							       f2.getDescription());
				 }
			     });
	    for (int i = 0; i < subfacets.size(); i++) {
		sortFacets((Facet)subfacets.get(i), comparator);
	    }
	}
    }

}
