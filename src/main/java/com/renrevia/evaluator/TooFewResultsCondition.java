package com.renrevia.evaluator;

import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultList;
import com.renrevia.response.ResultState;

/**
 * A Condition object that is used to determine if there are too few results.
 */
public class TooFewResultsCondition implements Condition
{
    private int _threshold;
    private RequestContext _context;
    
    /**
     * The condition is bound to a single request context, so an instance must not be shared
     * between requests.
     */
    public TooFewResultsCondition(RequestContext context, int resultsThreshold)
    {
        _threshold = resultsThreshold;
        _context = context;
    }
    
    /**
     * Retrieves the <code>ResultState</code> from the question history entry for
     * this request. If the specified purpose is <tt>null</tt>, the total result count
     * is used; otherwise, the number of results in the list with the specified
     * purpose is used.
     * 
     * @param purpose   The purpose of the results list for which the number of results should
     *                  be counted, or null for all results.
     * 
     * @return  TRUE if the number of results is less than the threshold; FALSE otherwise.
     */
    public boolean isTrue(String purpose)
    {
        QuestionHistory qh = _context.getQuestionHistory();
        QuestionEntry qe = qh.getEntry(_context.getTransactionId());
        ResultState rs = qe.getResultState();
        // A missing result list for the purpose counts as zero results.
        int count = 0;
        
        if(purpose == null)
        {
            count = rs.resultCount();
        }
        else
        {
            ResultList results = rs.getResultList(purpose);
            if (results != null)
            {
                count = results.size();
            }
        }
        
        // The comparison is strict: with a threshold of 5, 4 results is true and 5 is false; a
        // threshold of 0 or less is never true.
        return count < _threshold;
    }
}
