package com.renrevia.request;

import com.renrevia.analytics.RatingAnswer;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.RPLogEvents;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.response.IUIConstants;

/**
 * Class to handle "RateQuestion" request type.
 * This is transactional code that handles an user feedback
 * as part of a specific request.
 * The results of this are two-fold:
 * 1. The BI tool is notified of the user feedback
 * 2. The RPLogReporter is notified of the user feedback
 */
public class UserFeedbackHandler
    implements NamedHandler, ILogConstants, IConfigConstants, IUIConstants
{
    static private final String cvsid = "$Id: UserFeedbackHandler.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";

    public UserFeedbackHandler()
    {
        // nothing to do
    }

    /**
     * Our entry point
     *
     * @param    rc         a  RequestContext
     *
     * @exception  HandlerException
     *
     */
    public RequestContext handle(RequestContext rc)
    throws HandlerException
    {
        // Every other request type passes through unchanged.
        if (rc.getType().equals("RateQuestion") || rc.getType().equals ("CCARateQuestion")) {

            // Process the user feedback
            int    priorTransactionId = rc.getPriorTransactionId() ;
            String userFeedback       = rc.getUserFeedback() ;
            int    userRating         = rc.getUserRating() ;

            // Look up the original question by the prior transaction id
            String origQuestion = "--UNKNOWN--";
            String paraQuestion = "--UNKNOWN--";
            QuestionHistory qh  = rc.getQuestionHistory() ;
            // The rating is tied to the question through the prior transaction id.
            QuestionEntry qe    = qh.getEntry(priorTransactionId) ;
            Session s = SessionAccess.get();

            // Usual situation, we have a usable original question entry
            if (qe != null) {

                // Provide Rating to the BI Tool (via log listener)
                origQuestion = qe.getQuestion();
                paraQuestion = qe.getParaphrase();
                // Event arguments, in order: session id, reference id, question, paraphrase,
                // feedback, rating.
                Execution.context().log().event
                (
                    2,
                    "ANALYTICS_USER_FEEDBACK",
                    new Object[]
                    {
                        s.getSessionId(),
                        new Integer(qe.getReferenceId()),
                        origQuestion,
                        paraQuestion,
                        userFeedback,
                        new Integer(userRating)
                    }
                );

                // Search event info is filled in only when the original question was found.
                rc.getSearchEventInfo().put("SearchUserRatingNumber",userRating);
                rc.getSearchEventInfo().put("SearchUserRatingFeedBack",userFeedback);
                String ratingName = com.renrevia.analytics.RatingAnswer.fetchRatingAnwerName(userRating);
                rc.getSearchEventInfo().put("SearchUserRatingName",ratingName);

            }
            // else -- log that no question was found for the provided ptid
            else {

                Execution.context().log().event
                (
                    2,
                    "FEEDBACK_QUESTION_NOT_AVAILABLE",
                    new Object[]
                    {
                        new Integer ( priorTransactionId ),
                        s.getSessionId()
                    }
                );
            }

            // This is reached in both branches; the rating is passed as its decimal string.
            RPLogEvents.recordRuntimeRating ("" + userRating, origQuestion, paraQuestion, userFeedback );
        }
        return rc;
    }

    /**
     * Our NamedHandler Interface
     */
    public String getHandlerName()
    {
        return "Feedback";
    }

}
