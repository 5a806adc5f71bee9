/*
 * Answers a session-state request. It first checks that the question history still holds an entry
 * for the prior transaction id, then builds the response element for the context. It then builds a
 * "state" node with one "interaction" per history entry, in iterator order. Each interaction holds
 * a "question" node with that entry's child nodes, a transactionId attribute and a date node made
 * from the entry's time. Only the interaction for the prior transaction also gets the responses.
 * The state node is set on the context, and the same context is returned.
 */
package com.renrevia.request;

import com.renrevia.response.Element;
import com.renrevia.response.IUIConstants;
import com.renrevia.response.ResponseHandler;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GetSessionStateHandler
	implements NamedHandler,
			   ILogConstants,
			   IConfigConstants,
			   IUIConstants,
			   INameConstants
{
    private static final String cvsId = "$Id: GetSessionStateHandler.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
	
	@Override
	public RequestContext handle(RequestContext rc_) throws HandlerException
	{
		int priorTransactionId = rc_.getPriorTransactionId();

		QuestionHistory qh = rc_.getQuestionHistory();
		QuestionEntry qe = qh.getEntry(priorTransactionId);

		// A missing entry stops the request with an ErrorResponse that asks the user to ask the
		// question again.
		if (qe == null)
			throw new HandlerException("NO_SUCH_TRANSACTION", 
			                           new Object[] {new Integer(priorTransactionId)}, 
			                           (Throwable) null,
			                           new ErrorResponse("QuestionNoLongerAvailable", "The answers for this questions are no longer available! Please reask your question."));

		// The responses are built before the loop, so a failure here leaves the context's response
		// node as it was.
		Element responses= null;
		try {
		    responses = ResponseHandler.buildResponseNode(rc_);
		} catch(Exception ex) {
			throw new HandlerException("BAD_RESPONSES", ex);
		}
		
		Node responseNode = new com.renrevia.util.xml.Node("state");

 		Iterator it = qh.iterator();
 		
 		while (it.hasNext())
 		{
 			Node n = null;
 			qe = (QuestionEntry) it.next();
 			n = new Node("interaction");
 			Node q= new Node("question");
 			n.addChild(q);
 			List l= qe.getChildren();
 			for(int i=0; i < l.size(); i++) {
 				q.addChild((Node)l.get(i));
 			}
 			n.putAttribute("transactionId", "" + qe.getTransactionId());
 			n.addChild(NodeUtils.generateDateNode(new Date(qe.getTime())));
 			responseNode.addChild(n);
 			if(qe.getTransactionId()== priorTransactionId)
 			{
 				n.addChild(responses);
 			}

 		}
		
		rc_.setResponseNode(responseNode);
		
		return rc_;
	}
	
    @Override
    public String getHandlerName()
    {
        return "Session State";
    }
}
