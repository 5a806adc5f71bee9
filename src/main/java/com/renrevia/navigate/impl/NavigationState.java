/*
 * Holds the state of one navigation step as a serializable value: the question and original
 * question, followup information, facet container data of any type, dynamic taxonomy facets and
 * their data. It is keyed by a reference id that is fixed at construction.
 */
package com.renrevia.navigate.impl;

import com.renrevia.analysis.followup.FollowupSentenceInformation;
import com.renrevia.navigate.DynamicTaxonomyHandler;
import com.renrevia.navigate.Facet;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationState implements Serializable
{

	static
	{
		new String("$Id: NavigationState.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}

	/**
	 * A fixed version id lets stored or sent instances still deserialize after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 8100L;
	
	
	String question;
	String originalQuestion;
	FollowupSentenceInformation followupInfo;
	/**
	 * Kept as Object, so serializing this state fails if a non-serializable value is stored here.
	 */
	Object facetContainerData;	
	/**
	 * Stays null until the first addDynamicTaxonomy or setDynamicTaxonomies call.
	 */
	ArrayList dynamicTaxonomies;
	int referenceId;
	DynamicTaxonomyHandler.DynamicTaxonomyData dynamicTaxonomyData;
	
	public NavigationState(int referenceId) {
		this.referenceId=referenceId;
	}
	
	public void addDynamicTaxonomy(Facet facet) {
		// Lazily creates the list, so callers can add without calling setDynamicTaxonomies first.
		if (dynamicTaxonomies==null) dynamicTaxonomies=new ArrayList();		
		dynamicTaxonomies.add(facet);		
	}
	
	public ArrayList getDynamicTaxonomies() {
		// Returns the live list, or null if nothing was added or set.
		return dynamicTaxonomies;
	}
	
	public void setDynamicTaxonomies(ArrayList dynamicTaxonomies) {
		// Keeps the given list itself, so later adds go into the caller's list.
		this.dynamicTaxonomies = dynamicTaxonomies;
	}
	
	public String getQuestion()
	{
		return question;
	}
	
	public void setQuestion(String argQuestion)
	{
		question = argQuestion;
	}
	
	public String getOriginalQuestion()
	{
		return originalQuestion;
	}
	
	public void setOriginalQuestion(String argQuestion)
	{
		originalQuestion = argQuestion;
	}

	public FollowupSentenceInformation getFollowupInfo()
	{
		return followupInfo;
	}
	
	public void setFollowupInfo(FollowupSentenceInformation argFollowupInfo)
	{
		followupInfo = argFollowupInfo;
	}
	
	public Object getFacetContainerData()
	{
		return facetContainerData;
	}
	
	public void setFacetContainerData(Object argFacetContainerData)
	{
		facetContainerData = argFacetContainerData;
	}

	public int getReferenceId()
	{
		return referenceId;
	}

	public DynamicTaxonomyHandler.DynamicTaxonomyData getDynamicTaxonomyData()
	{
		return dynamicTaxonomyData;
	}

	public void setDynamicTaxonomyData(DynamicTaxonomyHandler.DynamicTaxonomyData dynamicTaxonomyData)
	{
		this.dynamicTaxonomyData = dynamicTaxonomyData;
	}
	
}
