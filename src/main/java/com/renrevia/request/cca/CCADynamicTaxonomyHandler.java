/*
 * Keeps a list of CCA solution document ids on each navigation state, under a single "Solutions" →
 * "Docs" facet link, and wraps the parent handler's processing with steps chosen by request type.
 * Before delegating, solution requests build the id list from request values and merge it with the
 * previous state's list. Navigate and answer requests instead cut the previous list down to ids
 * that are still in the latest result set. After the parent handler runs, solution requests copy
 * taxonomies and facet state back to the last state and return the facet container as the response
 * node. Navigate and answer requests copy facet state and the previous data into the current
 * state.
 */
package com.renrevia.request.cca;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.DynamicTaxonomyHandler;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.Node;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CCADynamicTaxonomyHandler 
extends 	DynamicTaxonomyHandler 
implements 	Serializable 
{
	private static final long serialVersionUID = 8100L;

	static
	{
		new String("$Id: CCADynamicTaxonomyHandler.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $");
	}
	/**
	 * The only root returned by getRoots; every DynamicTaxonomyData built here links it to
	 * CHILD_FACET.
	 */
	private static final String ROOT_FACET = "Solutions";
	
	/**
	 * Key of the id list inside DynamicTaxonomyData.getData(); handleData and
	 * getDataForSearchOrNavigate cast that entry to TIntArrayList.
	 */
	private static final String CHILD_FACET = "Docs";

	public CCADynamicTaxonomyHandler() 
	{
		super();
	}

	/**
	 * Step order matters: states are given their data before super.handle reads them, and results
	 * are copied back after it. CCAAnswerQuestion matches both type groups, so it passes through
	 * all four blocks in turn.
	 */
	public RequestContext handle(RequestContext rc) 
	throws HandlerException
	{
		if(	rc.getType().equals("CCAAddSolution")||
			rc.getType().equals("CCARemoveSolution") || 
			rc.getType().equals("CCANextResults")|| rc.getType().equals("CCAPreviousResults") || 
			rc.getType().equals("CCAProcessAnswer")||rc.getType().equals("CCACurrentResults") ||
			rc.getType().equals("CCARateQuestion")||rc.getType().equals("CCARefresh")||
			rc.getType().equals("CCAAnswerQuestion"))
		{
			try
			{
				//this is get the new CCA Solutions, which is stored in the cca request context
				NavigationState oldState = NavigationHistory.getLastState(rc);
				if(oldState!=null){
					DynamicTaxonomyData oldData = oldState.getDynamicTaxonomyData();
					DynamicTaxonomyData data = this.getData(rc);
					// With no earlier data the previous state just takes the current list; getData
					// has already stored that same object on the current state.
					if(oldData==null){
						oldState.setDynamicTaxonomyData(data);
					}else{
						// handleData changes both id lists in place; the current state then gets
						// the merged list and the previous state keeps its pruned old list.
						this.handleData(oldData, data, rc);
						NavigationHistory.getCurrentState(rc).setDynamicTaxonomyData(data);
						oldState.setDynamicTaxonomyData(oldData);
					}
				}else{
					// First request in the history: no old list exists, so handleData only applies
					// the remove_solution filtering.
					DynamicTaxonomyData data = this.getData(rc);
					this.handleData(null, data, rc);
					NavigationHistory.getCurrentState(rc).setDynamicTaxonomyData(data);
				}
			}
			catch(Exception ex)
			{
				throw new HandlerException(ex);
			}
		}
		
		if(rc.getType().equals("CCANavigate") || rc.getType().equals("CCAAnswerQuestion"))
		{
			try
			{				
				//on every navigate, purge the solutions not in the navigation result from the answer set
				NavigationState oldState = NavigationHistory.getLastState(rc);
				if(oldState!=null){
					DynamicTaxonomyData oldData = oldState.getDynamicTaxonomyData();
					// A new data object is built from the filtered ids, so the previous state's
					// own list is left unchanged here.
					DynamicTaxonomyData data = this.getDataForSearchOrNavigate(oldData, rc);
					NavigationHistory.getCurrentState(rc).setDynamicTaxonomyData(data);
				}
			}
			catch(Exception ex)
			{
				throw new HandlerException(ex);
			}
		}
		
		// The parent handler runs with dynamic taxonomy data already set on the current state.
		rc = super.handle(rc);
		
		if(	rc.getType().equals("CCAAddSolution")||
			rc.getType().equals("CCARemoveSolution") || 
			rc.getType().equals("CCANextResults")|| rc.getType().equals("CCAPreviousResults") || 
			rc.getType().equals("CCAProcessAnswer")|| rc.getType().equals("CCACurrentResults") ||
			rc.getType().equals("CCARateQuestion")||rc.getType().equals("CCARefresh")||
			rc.getType().equals("CCAAnswerQuestion"))
		{
			try
			{
				NavigationState state = NavigationHistory.getCurrentState(rc);
				NavigationState oldState = NavigationHistory.getLastState(rc);
				if(oldState != null)
				{
					ArrayList dynamicTaxonomies = state.getDynamicTaxonomies();
					if(dynamicTaxonomies!=null)
					{
						// Copies the taxonomies built by the parent handler back onto the previous
						// state; a null list leaves the previous state's taxonomies as they were.
						NavigationHistory.getLastState(rc).setDynamicTaxonomies(dynamicTaxonomies);
					}
					FacetContainer fc = Execution.context().navigation().getFacetContainer();
					NavigationHistory.getLastState(rc).setFacetContainerData(fc.getNavigationState());
					if(fc != null)
					{
						// The facet container is rendered in the runtime language and replaces the
						// response node.
						Node facets = fc.toGIMLNode(Execution.context().getRuntimeLanguage());
						rc.setResponseNode(facets);
					}
				}
				else
				{
					FacetContainer fc = Execution.context().navigation().getFacetContainer();
					if(fc != null)
					{
						Node facets = fc.toGIMLNode(Execution.context().getRuntimeLanguage());
						rc.setResponseNode(facets);
					}
				}
			}
			catch(Exception ex)
			{
				throw new HandlerException(ex);
			}
		}
		
		if(rc.getType().equals("CCANavigate") || rc.getType().equals("CCAAnswerQuestion"))
		{
			try
			{
				//synchronize the dynamic container to facet container
				FacetContainer fc = Execution.context().navigation().getFacetContainer();
				NavigationState oldState = NavigationHistory.getLastState(rc);
				if(oldState!=null){
					NavigationState state = NavigationHistory.getCurrentState(rc);
					state.setFacetContainerData(fc.getNavigationState());
					DynamicTaxonomyData oldData = oldState.getDynamicTaxonomyData();
					// Puts the previous state's data object back on the current state, replacing
					// the filtered copy set before super.handle.
					state.setDynamicTaxonomyData(oldData);
				}
				
			}
			catch(Exception ex)
			{
				throw new HandlerException(ex);
			}
		}
		
		return rc;
	}

	/**
	 * Builds a new single-element list on every call.
	 */
	public List getRoots() {
		ArrayList list = new ArrayList();
		list.add(CCADynamicTaxonomyHandler.ROOT_FACET);
		return list;
	}
	
	public void rootFacetHook(Facet facet)
	{
		facet.setIsSticky(true);
	}
	
	/**
	 * Returns the current state's data if it has any; otherwise builds it from the request and
	 * stores it, so later calls in the same request reuse the same object.
	 */
	public DynamicTaxonomyData getData(RequestContext rc)
	throws HandlerException 
	{
		
		try
		{
			NavigationState state = NavigationHistory.getCurrentState(rc);
			DynamicTaxonomyData data = state.getDynamicTaxonomyData();
			if(data == null){
				data = this.getDynamicTaxonomyData(rc);	
				state.setDynamicTaxonomyData(data);
			}
			return data;
		}
		catch(Exception ex)
		{
			throw new HandlerException(ex);
		}
	}
	
	private DynamicTaxonomyData getDynamicTaxonomyData(RequestContext rc) throws HandlerException{
		DynamicTaxonomyData data = new DynamicTaxonomyData();
		TIntArrayList ids = new TIntArrayList();		

		// Sources in order: a ready CCA_ANSWER_CONTEXT_LIST; else CCAAnswerSolutionsList parsed
		// into answer and doc ids (the literal text "null" counts as absent); else the external
		// list in CCAExtSolList.
		List resultContexts = (List)rc.get("CCA_ANSWER_CONTEXT_LIST");
		if(resultContexts == null)
		{
			String ccaAnswerSolutionList = (String)rc.get("CCAAnswerSolutionsList");
			if(ccaAnswerSolutionList != null && !ccaAnswerSolutionList.equals("null"))
			{
				TIntArrayList answerIdList = new TIntArrayList();
				TIntArrayList docIdList = new TIntArrayList();
				CCAHandler.parseSolutionsList((String)rc.get("CCAAnswerSolutionsList"), answerIdList, docIdList);
				resultContexts = CCAHandler.getResultContext(rc, answerIdList, docIdList);
			}
			else //this is from the set of external solutions
			{
				List extSolutionlist = new ArrayList();
				CCAHandler.parseSolutionsList((String)rc.get("CCAExtSolList"), extSolutionlist);
				resultContexts = CCAHandler.getResultContext(rc, extSolutionlist);
			}
		}
		// Only doc ids are kept, in list order, with no duplicates removed.
		for(int i=0; i<resultContexts.size();i++){
			CCAAnswerContext context = (CCAAnswerContext)resultContexts.get(i);
			ids.add(context.getDocId());
		}
		
		data.addLink(CCADynamicTaxonomyHandler.ROOT_FACET, CCADynamicTaxonomyHandler.CHILD_FACET);
		data.addData(CCADynamicTaxonomyHandler.CHILD_FACET, ids);
		return data;
	}

	private  void  handleData(DynamicTaxonomyData oldData, DynamicTaxonomyData data, RequestContext rc) 
	throws HandlerException{
		TIntArrayList docs = (TIntArrayList)data.getData().get(CCADynamicTaxonomyHandler.CHILD_FACET);	
		if(oldData == null) //drop the removed solution's ids from the current docs
		{
			// With no old list, only remove_solution mode changes docs; in any other mode docs is
			// returned untouched.
			if(rc.get("ui_mode").equals("remove_solution"))
			{
				// removedDocs is rebuilt from the request values and is separate from the list
				// stored on the state.
				DynamicTaxonomyData removedData = this.getDynamicTaxonomyData(rc);
				TIntArrayList removedDocs = (TIntArrayList)removedData.getData().get(CCADynamicTaxonomyHandler.CHILD_FACET);	
				TIntHashSet docIds = CCAHandler.getResultDocIds(rc);
				TIntArrayList ids = new TIntArrayList();	
				for(int i = 0; i < docs.size(); i++)
				{
					int id = docs.get(i);
					if(docIds.contains(id))
					{
						ids.add(id);
					}
				}	
				
				TIntArrayList tempDocs = new TIntArrayList();
				for(int i = 0; i < ids.size(); i++)
				{
					int id = ids.get(i);
					if(!removedDocs.contains(id))	
					{
						tempDocs.add(id);
					}
				}	
				// Cleared and refilled in place so the TIntArrayList held inside data carries the
				// result.
				docs.clear();
				docs.add(tempDocs.toNativeArray());
			}
		}
		else // the old data is not null
		{
			TIntArrayList oldDocs = (TIntArrayList)oldData.getData().get(CCADynamicTaxonomyHandler.CHILD_FACET);
			TIntArrayList ids = new TIntArrayList();
			//remove the solutions that is not in the result set of latest navigation/search
			TIntHashSet docIds = CCAHandler.getResultDocIds(rc);
			for(int i = 0; i < oldDocs.size(); i++){
				int id = oldDocs.get(i);
				if(docIds.contains(id)) 
				{
					ids.add(id);	//add the valid header ids only (those that havent' died in the search result after navigation)
				} 
			}			
			// In remove mode docs holds the ids named by the removal request, so oldDocs loses
			// exactly those ids.
			if(rc.get("ui_mode").equals("remove_solution"))
			{
				TIntArrayList tempDocs = new TIntArrayList();
				for(int i = 0; i < oldDocs.size(); i++)
				{
					int id = oldDocs.get(i);
					if(!docs.contains(id))	//build a new order where it does not contain the removal data
					{
						tempDocs.add(id);
					}
				}
				oldDocs.clear();
				oldDocs.add(tempDocs.toNativeArray());
			}
			else
			{
				// Otherwise the new ids are appended after the old ones without removing
				// duplicates; e.g. oldDocs [1,2], docs [3], result set {1,3}: ids [1], oldDocs
				// becomes [1,2,3] and docs becomes [3,1].
				oldDocs.add(docs.toNativeArray());
			}

			if(docs == null){
				docs = new TIntArrayList();
			}
			
			// Remove example: oldDocs [1,2], docs [2], result set {1,2}: ids [1,2], oldDocs
			// becomes [1] and docs becomes [1].
			if(rc.get("ui_mode").equals("remove_solution"))
			{
				TIntArrayList tempDocs = new TIntArrayList();
				for(int i = 0; i < ids.size(); i++)
				{
					int id = ids.get(i);
					if(!docs.contains(id))	//build a new order where it does not contain the removal data
					{
						tempDocs.add(id);
					}
				}
				docs.clear();
				docs.add(tempDocs.toNativeArray());
			}
			else
			{
				docs.add(ids.toNativeArray());
			}
		}
	}

	/**
	 * Keeps the old ids that are in the current result set, in their old order, e.g. old [4,7,9]
	 * with result {7,9,12} gives [7,9]; new ids from the request are not added.
	 */
	private DynamicTaxonomyData getDataForSearchOrNavigate(DynamicTaxonomyData oldData, RequestContext rc) 
	throws HandlerException{
		//cleanup the solutions 
		TIntArrayList oldDocs = (TIntArrayList)oldData.getData().get(CCADynamicTaxonomyHandler.CHILD_FACET);
		DynamicTaxonomyData data = new DynamicTaxonomyData();
		TIntArrayList ids = new TIntArrayList();
		//remove the solutions that is not in the result set of latest navigation/search
		TIntHashSet docIds = CCAHandler.getResultDocIds(rc);
		for(int i=0;i<oldDocs.size();i++){
			int id = oldDocs.get(i);
			if(docIds.contains(id)) {
				ids.add(id);}
		}
		data.addLink(CCADynamicTaxonomyHandler.ROOT_FACET, CCADynamicTaxonomyHandler.CHILD_FACET);
		data.addData(CCADynamicTaxonomyHandler.CHILD_FACET, ids);
		return data;
	}
}
