package com.renrevia.response;

import com.renrevia.util.StringList;

import java.io.Serializable;

/**
 * Represents a "snippet" (which is a portion of result text), along with its
 * annotation names and score.
 */
public class Snippet implements Serializable
{
	private static final long serialVersionUID = 8100L;
	
	static
	{
		new String("$Id: Snippet.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private StringList _names;
	private String _text;
	private double _score;

	public Snippet( StringList names, double score, String text )
	{
		_names = names;
		_score = score;
		_text = text;
	}

	/*
	 * Properties
	 */

	/**
	 * Get the snippet text
	 */
	public String getText()
	{
		return _text;
	}

	/**
	 * Get the annotation names
	 */
	public StringList getNames()
	{
		return _names;
	}

	/**
	 * Get the snippet score
	 */
	public double getScore()
	{
		return _score;
	}

	/**
	 * Get a list of all of the names, comma separated, in a String
	 */
	public String getNameList()
	{
		// Null names give an empty string, not an error.
		if( _names == null )
			return "";
		
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<_names.size(); i++)
		{
			// For example, names a and b give "a, b".
			if(i>0) buf.append(", ");
			buf.append(_names.get(i));
		}
		return buf.toString();
	}


}
