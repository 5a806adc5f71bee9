/*
 * Request handler that sets the question type on the request context before contact handling. A
 * missing raw question type falls back to the domain group given at construction. The literal
 * "<Default>" leaves the context's question type untouched, and any other value is copied over as
 * is.
 */
package com.renrevia.request;

import com.renrevia.response.IUIConstants;

import java.util.Properties;

public class AnswerContactStart implements NamedHandler, ILogConstants, IConfigConstants, IUIConstants, INameConstants
{

	static
	{
		new String ( "$Id: AnswerContactStart.java 42649 2012-06-18 16:26:55Z author1@corp.example $" ) ;
	}


	protected String domainGroup ;

	protected Properties props ;

	public AnswerContactStart(String pDomainGroup, Properties p)
	{

		domainGroup = pDomainGroup ;

		props = p ;

	}

	public RequestContext handle (RequestContext rc) throws HandlerException
	{

		String questionType = rc.getRawQuestionType() ;

	    // no question type in the request: fall back to the domain group
		if ( questionType == null ) {

			rc.setQuestionType ( domainGroup ) ;

		}
		else if (!questionType.equals( "<Default>" ))
		{

			rc.setQuestionType(questionType);
		}

		return rc ;

	}

	public String getHandlerName ()
	{

		return "Deflection Setup" ;

	}

}
