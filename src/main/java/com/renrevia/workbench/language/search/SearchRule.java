/*
 * Holds one search condition as six values, namely object type, data type, match rule code, match
 * value, attribute and a description, set once by the constructor and only read afterwards through
 * getters.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.userdata.find.UserDataAttribute;

public class SearchRule {

	//---------------------------
	// private vars
	//---------------------------
	private int mObjectType;
        private int mDataType;
	private int mMatchRule;
	private Object mMatchValue;
	private UserDataAttribute mAttribute;
        private String mDescription;

	//---------------------------
	// constructor
	//---------------------------
        public SearchRule(int pObjectType, int pDataType, int pMatchRule, Object pMatchValue, UserDataAttribute pAttribute, String pDescription)
        {
		// initialize vars
		mObjectType = pObjectType;
                mDataType = pDataType;
		mMatchRule = pMatchRule;
		mMatchValue = pMatchValue;
		mAttribute = pAttribute;
                mDescription = pDescription;
	}

	//---------------------------
	// public methods
	//---------------------------
	public int getObjectType()
        {
		return mObjectType;
	}

        public int getDataType()
        {
		return mDataType;
	}

	public int getMatchRule()
        {
		return mMatchRule;
	}

	/**
	 * The value is returned as stored; the constructor keeps the reference it was given, so later
	 * changes to a mutable value passed in are visible here.
	 */
	public Object getMatchValue() 
        {
		return mMatchValue;
	}

	public UserDataAttribute getAttribute()
        {
		return mAttribute;
	}

        public String getDescription()
        {
		return mDescription;
	}
}
