/*
 * Routes search results either to the normal response path or to escalation. handle returns the
 * context untouched when there are no results, and passes it to the parent handler when the
 * configured judger accepts the results. Otherwise it escalates the request and answers with an
 * email-confirmation element.
 */
package com.renrevia.response;

import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;

import java.util.List;
import java.util.Map;

public class StructuredRequestResponseHandler extends ResponseHandler
                        implements ILogConstants, IRequestNames
{
    static
    {
        new String("$Id: StructuredRequestResponseHandler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }
    private static String ESCALATOR = "escalator";
    private static String RESULTS_QUALITY_JUDGER = "resultsQualityJudger";

 	private static String EMAIL_CONFIRMATION = "email-confirmation";

    Escalator escalator;
    ResultsQualityJudger qualityJudger;

    /**
     * The escalator and judger come from the config map under escalator and resultsQualityJudger;
     * a missing entry stays null and fails only when handle reaches it.
     */
    public StructuredRequestResponseHandler(Map config)
    {
        escalator = (Escalator)config.get(ESCALATOR);
        qualityJudger = (ResultsQualityJudger)config.get(RESULTS_QUALITY_JUDGER);
    }


    public RequestContext handle(RequestContext rc) throws HandlerException
    {
        List results = rc.getSearchResults();

 
        if(results == null)
        {
           return rc;
        }
        else
        {
            if( qualityJudger.goodEnough( results ) )
            {
                return super.handle(rc);
            }
            else
            {
                escalator.escalate( rc );
                
                Element messageElement = new Element(EMAIL_CONFIRMATION);
                rc.setResponseNode(messageElement);
                return rc;
            }
        }
    }
}
