package com.renrevia.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * ResponseObject is a simple holder of AbstractResponseResults.
 */
public class ResponseObject {
	static {
		new String(
				"$Id: ResponseObject.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}
	private String name;
	/**
	 * Holds only AbstractResponseResult instances, because addResult filters everything else out.
	 */
	private ArrayList results;

	/**
	 * Constructor takes the name of the responses being held.
	 * 
	 * @param name
	 *            name of the responses being held.
	 */
	public ResponseObject(String name) {
		this.name = name;
		results = new ArrayList();
	}

	/**
	 * Return the responses held by this object.
	 * 
	 * @return Collection of <code>AbstractResponseResult</code>.
	 */
	public Collection getResults() {
		// Callers get a read-only view, so all additions must go through addResult.
		return Collections.unmodifiableCollection(results);
	}

	/**
	 * Return the name assocaited with all the responses held by this object.
	 * 
	 * @return internal name that represents the responses held in this object.
	 */
	public String getName() {
		return name;
	}

	/**
	 * For the input result, check to see if it is an
	 * AbstractResponseResult. If it is then it should be added to the holding
	 * collection for this object.
	 * 
	 * @param result
	 *            to add as a response to this holder.
	 */
	public void addResult(Object result) {
		// Null and objects of other types are dropped silently without any error.
		if (result instanceof AbstractResponseResult) {
			results.add(result);
		}
	}
}
