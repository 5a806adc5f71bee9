/*
 * Carries a document ID and three lists of scope numbers (answer, context and title) instead of
 * literal text; the parent snippet gets the ID as a string, with an empty title and body.
 */
package com.renrevia.nlp.cluster.lingo;

import com.stachoodev.carrot.filter.lingo.common.Snippet;

import gnu.trove.TIntArrayList;

public class ScopeSnippet extends Snippet {
	static {
	final String CVS_DATA = "$Id: ScopeSnippet.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}

    public TIntArrayList _answer, _context, _titles;
    public int _id;
    
	public ScopeSnippet(int id, TIntArrayList answer, TIntArrayList context, TIntArrayList titles) {
		super(id+"", "", "");
		_id = id;
		_answer = answer;
		_context = context;
		_titles = titles;
	}
}
