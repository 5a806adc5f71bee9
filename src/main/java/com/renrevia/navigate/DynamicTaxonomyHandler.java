package com.renrevia.navigate;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.classify.NoOpClassifier;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.GroupMap;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Suporting class for handling Dymnamic Taxonomies
 * The caller/subclass has to implement the getData method
 * This implementation would do the following:
 * 
 * - It creates one facet with the name of each root node
 * - It goes through the tree and builds the facet
 * - It add the dynamic taxonomy name to the state
 * 
 */
public abstract class DynamicTaxonomyHandler implements NamedHandler {
	/**
	 * Class that extends the NoOpClassifier to tell that it is adHoc
	 * It overrides the isAdHoc method
	 *
	 */
	private class DynamicTaxonomyClassifier extends NoOpClassifier {
		private static final long serialVersionUID = 8100L;

		/**
		 * Null is passed as the classifier's first argument, and the ID list supplies the
		 * documents.
		 */
		public DynamicTaxonomyClassifier(TIntArrayList ids) throws NavigationException {
			super((String) null, ids);
		}

		public boolean isAdHoc() {
			return true;
		}
	}

	
	/**
	 * Holds the hierarchy and the data
	 */
	public class DynamicTaxonomyData implements Serializable {
		/**
		 * GroupMap lets one parent hold several children, and buildFacets reads each entry as a
		 * Collection.
		 */
		protected Map _hierarchy;
		protected Map _data;
		
		public DynamicTaxonomyData() {
			_hierarchy = new GroupMap();
			_data = new HashMap();
		}
		
		public void addData(String name, TIntArrayList data) {
			_data.put(name, data);
		}

		public void addLink(String parent, String child) {
			_hierarchy.put(parent, child);
		}
		
		public Map getData() {
			return _data;
		}

		public Map getLink() {
			return _hierarchy;
		}
	}

	/**
	 * Abstract method that has to be implemented by subclass
	 * Can user the RequestContext
	 * 
	 * @param rc
	 * @return
	 * @throws RenreviaException
	 */
	public abstract DynamicTaxonomyData getData(RequestContext rc) throws RenreviaException;

	/**
	 * Abstract method that has to be implemented by subclass
	 * @return List of Strings that are the names of root facets
	 * @throws RenreviaException
	 */
	public abstract List getRoots() throws RenreviaException;
	
	/**
	 * A hook so that the method can override
	 * 
	 * @param facet
	 * @throws RenreviaException
	 */
	public void rootFacetHook(Facet facet) throws RenreviaException {};
	
	/* (non-Javadoc)
	 * @see com.renrevia.request.RequestServiceHandler#handle(com.renrevia.request.RequestContext)
	 */
	public RequestContext handle(RequestContext rc) throws HandlerException {
		try {
			FacetContainer fc = Execution.context().navigation().getFacetContainer();
			
			List roots = getRoots();
			if (roots == null)
				return rc;

			boolean navigatingDynamicTaxonomy = false;
			// If any root facet is already in effect, the user is navigating an existing dynamic
			// taxonomy. The facets are then reused instead of being rebuilt with getData. Null
			// roots are skipped only in this check.
			for (int i = 0; i < roots.size(); i++) {
				String root = (String) roots.get(i);
				if (root == null)
					continue;
				if (fc.inEffect(root)) {
					navigatingDynamicTaxonomy = true;
					break;
				}
			}
			
			NavigationState state = NavigationHistory.getCurrentState(rc);
			if (navigatingDynamicTaxonomy) {
				for (int i = 0; i < roots.size(); i++) {
					String root = (String) roots.get(i);
					Facet facet = fc.getFacet(root);
					state.addDynamicTaxonomy(facet);
				}
			} else {

				DynamicTaxonomyData data = getData(rc);
				for (int i = 0; i < roots.size(); i++) {
					String name = (String) roots.get(i);
	
					// Create the root facet
					Facet facet = new Facet(name);
					// The hook runs before children are built, so subclasses can configure the
					// root first.
					rootFacetHook(facet);
	
					// Build the facets
					buildFacets(fc, facet, name, data);
	
					// Add it to the container
					fc.addFacet(facet);
	
					state.addDynamicTaxonomy(facet);
				}
			}
			return rc;
		} catch (RenreviaException ex) {
			throw new HandlerException(ex);
		}
	}
	
	/**
	 * Creates the facets from the dynamic taxonomy data, 
	 * using the facet as the root node
	 * 
	 * NOTE: It is recursive
	 * NOTE: Adds the Dynamic Taxonopmy classifier as it goes
	 * NOTE: We have to make sure we use a classifier but also set the count
	 * 
	 * @param fc
	 * @param facet
	 * @param name
	 * @param data
	 * @throws RenreviaException 
	 */
	private TIntArrayList buildFacets(FacetContainer fc, Facet facet, String name, DynamicTaxonomyData data) throws RenreviaException {
		// Get the child facets
		// get the docs for the current facet
		// run build facets on the children and accummulate the count and the docids
		// create the appropriate classifier objects for the current facets from the data
		Collection children = (Collection) data.getLink().get(name);
		TIntArrayList docs = (TIntArrayList) data.getData().get(name);
		TIntArrayList allDocs = new TIntArrayList();
		
		if (docs != null)
			allDocs.add(docs.toNativeArray());
		
		if (children != null) {
			for (Iterator i = children.iterator(); i.hasNext(); ) {
				String child = (String) i.next();
				Facet childFacet = facet.getSubfacet(child);
				TIntArrayList childDocs = buildFacets(fc, childFacet, child, data);
				allDocs.add(childDocs.toNativeArray());
			}
		}
		
		fc.setCount(facet, allDocs.size());
		
		// Break by type here...
		Map results = breakMatchIntoTypes(allDocs);
		
		// One classifier per type
		for (Iterator i=results.keySet().iterator(); i.hasNext(); ) {
			String type = (String) i.next();
      TIntArrayList ids = (TIntArrayList) results.get(type);
      // The IDs are sorted before they are handed to the classifier.
      ids.sort();
      // Documents are split by collection and each collection gets its own classifier, giving one
      // classifier per collection that holds documents.
      facet.addClassifier(new DynamicTaxonomyClassifier(ids));
		}
		return allDocs;
	}
	
	
	/**
	 * Breaks the document ids into lists keyed by collection name.
	 * 
	 * @param ids
	 */
	private Map breakMatchIntoTypes(TIntArrayList ids) throws RenreviaException {
		Map map = new THashMap();
		for (int i = 0; i < ids.size(); i++) {
			int doc = ids.get(i);
			String collection = Execution.context().getUDS().getCollectionName(ContentStoreHelper.getUniqueIdCollection(doc));
			TIntArrayList match = (TIntArrayList) map.get(collection);
			if (match == null) {
				match = new TIntArrayList();
				map.put(collection, match);
			}
			match.add(doc);
		}
		return map;
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.request.NamedHandler#getHandlerName()
	 */
	public String getHandlerName() {
		return "Dynamic Taxonomy";
	}
}
