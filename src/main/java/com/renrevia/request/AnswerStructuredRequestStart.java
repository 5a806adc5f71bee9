/*
 * Builds a question from configured request fields, then runs the normal question setup of its
 * parent. The constructor takes the list of field names stored under search-elements in its config
 * map. handle reads each named value from the request context and joins them, each followed by one
 * space.
 */
package com.renrevia.request;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnswerStructuredRequestStart extends AnswerQuestionStart implements com.renrevia.log.ILogConstants {

	static
    {
        new String( "$Id: AnswerStructuredRequestStart.java 42649 2012-06-18 16:26:55Z author1@corp.example $" );
    }

	
	private static String ELEMENTS = "search-elements" ;
	List elements = null ;

	
	public AnswerStructuredRequestStart ( Map config )
	{
		elements = (List) config.get( ELEMENTS ) ;
	}

	public RequestContext handle ( RequestContext rc ) throws HandlerException  {
		StringBuffer sb = new StringBuffer() ;
		for ( Iterator it = elements.iterator(); it.hasNext(); )
		{
			String text =  (String) rc.get((String) it.next() ) ;
			// Fields x and y holding "a" and "b" give "a b " with a trailing space. A missing
			// field appends the text "null", because StringBuffer.append writes that for a null
			// String.
			sb.append( text ).append( " " );
		}
		rc.setQuestion ( sb.toString() ) ;
		return super.handle ( rc ) ;
	}
	
	/**
	 * Looks up the configured start handler for the email structured request and prints its field
	 * list.
	 */
	public static void main( String[] args ) throws Exception
	{
		AnswerStructuredRequestStart start = (AnswerStructuredRequestStart) Execution.context().config().get( new Key( "StructuredRequest[email].StructuredRequestStart" ) ) ;
		System.out.println( start.elements ) ;
	}
	
}
