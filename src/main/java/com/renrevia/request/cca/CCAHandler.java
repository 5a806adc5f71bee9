/*
 * Routes CCA requests by their type string to refresh, add-solution, remove-solution,
 * generic-activity and create-service-request handling, after first mirroring the request's CCA
 * keys into the user session. Adding a solution builds a list of CCAAnswerContext objects from the
 * question history's ResultState, from posted answer and document ids, and from IM-document and
 * managed-answer strings. It hands that list to a solution handler from CCAController, then
 * appends each context to session lists: external keys go to CCAExtSolList, internal types go to
 * CCATypes, and ids go to a per-type list. Static helpers read those session lists back as sets
 * and parse the comma, colon and ":##:" formats. A solution URL counts as internal only when its
 * query names cca_type and either cca_obj_id or id. Any other URL is external and is keyed by the
 * CRC32 checksum of that URL.
 */
package com.renrevia.request.cca;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.navigate.impl.NavigationState;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.CustomTextResult;
import com.renrevia.response.LegacyUnstructuredResult;
import com.renrevia.response.Result;
import com.renrevia.response.ResultList;
import com.renrevia.response.ResultState;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.util.net.URLUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import net.lanbebex.http.HttpTool;

import org.apache.commons.lang.StringUtils;

/**
 * Registered under the name "CCA" through getHandlerName. The class has no instance fields, so all
 * state that lasts between requests lives in the session, and all per-request data lives in the
 * RequestContext.
 */
public class CCAHandler implements NamedHandler, ILogConstants, IConfigConstants 
{	
	static
	{
		String ident = new String("$Id: CCAHandler.java 47068 2012-12-26 20:28:37Z dev.author@mail.example $");
	}
	
	/**
	 * The words inside each element, such as contentId or caseNumber, are literal text. Filling
	 * them in is left to the code that uses the template, since nothing in this class does it.
	 */
	public static final String addCaseLinkTemplate = 
			"<CASELINK>\n"+
			"<CONTENTID>contentId</CONTENTID>\n"+
			"<DOCUMENTID>documentId</DOCUMENTID>\n"+
			"<CASENUMBER>caseNumber</CASENUMBER>\n"+
			"<CASEDESCRIPTION>caseDescription</CASEDESCRIPTION>\n"+
			"<INCIDENTVALUE>incidentValue</INCIDENTVALUE>\n"+
			"</CASELINK>\n";

	/**
	 * Same shape as the add template, but only the three identifying fields are kept: the case
	 * description and incident value are left out.
	 */
	public static final String removeCaseLinkTemplate = 
			"<CASELINK>\n"+
			"<CONTENTID>contentId</CONTENTID>\n"+
			"<DOCUMENTID>documentId</DOCUMENTID>\n"+
			"<CASENUMBER>caseNumber</CASENUMBER>\n"+
			"</CASELINK>\n";
	
	/**
	 * The session is refreshed before any dispatch, so every branch sees the current request's CCA
	 * keys there. Only the refresh and add-solution branches assign their returned context back.
	 * For remove, generic activity and create-SR, any different RequestContext a sub-handler
	 * returns is dropped, and the original object is returned.
	 */
	@Override
	public RequestContext handle(RequestContext rc) throws HandlerException
	{
		// May be null when the request has no CCASystem entry. It is passed unchanged to the
		// CCAController lookups.
		String system = (String)rc.get("CCASystem");
		
		//First we populate CCA session info
		//poulates all CCA session info for easier lookups
		populateCCASessionInfo(rc);
		
		// Type matching is exact and case-sensitive. The type strings, including
		// "CCAGenericAcitivity", must match the callers' values character for character.
		if (rc.getType().equals("CCARefresh")) {
	        rc = handleRefresh(rc);
	    } else if (rc.getType().equals("CCAAddSolution")) {
	        rc = handleAddSolution(rc, system);
			
	    }
	    else if (rc.getType().equals("CCARemoveSolution"))
	    	handleRemoveSolution(rc, system);
	    
	    else if (rc.getType().equals("CCAGenericAcitivity"))
	    	handleGenericActivity(rc, system);
        
        else if (rc.getType().equals("CCACreateServiceRequest"))
        	handleCrreateSR(rc, system);
	    
	    
	    else {
	        // An unknown type is only logged. The context goes back unchanged and no exception is
	        // thrown.
	        Execution.context().log().event(1, "WARN_MSG_MESSAGE", "No cca reqeust type matched.");
	        
	    }
	    
	    return rc;
	}
	
	/**
	 * Looks up a sub-handler keyed by both the system and the request's CCASubType. Unlike the
	 * other branches, it does not use the fixed "ccaRequest" key.
	 */
	public RequestContext handleGenericActivity(RequestContext rc,String system) throws HandlerException 
    {//Validating sub request type 
	    
	    CCASolutionHandler ccaHandlerImpl = null;
	    String subType = (String)rc.get("CCASubType");
        if(subType == null && subType.equals(""))
            {
            Execution.context().log()
                        .event(0,
                                "WARN_MSG_MESSAGE",
                                "CCA SubType is null");
            throw (new HandlerException("CCA SubType is null"));
            }
        
        try 
            {
            // Any exception from the lookup is logged and treated like a missing handler. The
            // method then returns the context unchanged instead of propagating the failure.
            ccaHandlerImpl = CCAController.getSubHandler(system, subType);
            } 
        catch (Exception ex) 
            { 
            Execution.context().log().event(0, "CCA_HANDLER_CONFIG_ERROR", ex);
            }
    
        // Only when a sub-handler is found does its returned context replace the one passed in.
        if (ccaHandlerImpl != null) { rc = ccaHandlerImpl.handle(rc); }
        else { Execution.context().log().event(0, "CCA_HANDLER_UNDEFINED"); }
        
        return rc;    
    }
   
    /**
     * Uses the same "ccaRequest" solution handler as add and remove. It does no session
     * bookkeeping afterwards, unlike handleAddSolution.
     */
    public RequestContext handleCrreateSR(RequestContext rc,String system) throws HandlerException 
    {
        CCASolutionHandler ccaHandlerImpl = null;
    
        try {
            // A configuration failure is swallowed here. The caller only sees the
            // CCA_HANDLER_UNDEFINED log entry that follows.
            ccaHandlerImpl = CCAController.getSoutionHandler(system, "ccaRequest");
        } catch (Exception ex) { 
            Execution.context().log().event(0, "CCA_HANDLER_CONFIG_ERROR", ex); 
        }

        if (ccaHandlerImpl != null) { rc = ccaHandlerImpl.handle(rc); }
        else { Execution.context().log().event(0, "CCA_HANDLER_UNDEFINED"); }
        
        return rc;
    
    }
    
	/**
	 * This method removes the CCA info of the previous request from the session
	 * and stores the CCA info of the current request in it.
	 * @param rc
	 */
	private void populateCCASessionInfo(RequestContext rc)
	{
		// When the request is not flagged CCAConnected, the session keeps the values from the
		// previous request untouched.
		if (!isConnected(rc))
			return;
		
		Session session = SessionAccess.get();

		//Persisting external solutions
		try 
		{					
			//Removing old cca info from session from the previous request
			String ccaTypes = (String)session.getValue("CCATypes");
			// Old keys must be removed before CCATypes is overwritten below, because the old list
			// is the only record of which session keys to clear. Example: a previous CCATypes of
			// "HINT,SR" removes the HINT and SR values, even if this request only sends "SR".
			if(ccaTypes != null && ccaTypes.length() > 0)
			{
				StringTokenizer tokenizer = new StringTokenizer(ccaTypes, ",");
				while (tokenizer.hasMoreTokens()) 
				{
					String ccaTypeKey = tokenizer.nextToken();
					session.removeValue(ccaTypeKey);
				}			
			}
			
			//Storing new CCA Info in the session for future use.
			ccaTypes = (String)rc.get("CCATypes");
			// A missing list becomes "", so CCATypes is always written and the next request will
			// clear nothing stale.
			if (ccaTypes == null)
				ccaTypes = "";			
			session.setValue("CCATypes", ccaTypes);
			if (ccaTypes.length() > 0)
			{
				StringTokenizer tokenizer = new StringTokenizer(ccaTypes, ",");					
				while (tokenizer.hasMoreTokens()) 
				{
					String ccaTypeKey = tokenizer.nextToken();
					// Each listed type name is also a key in the request whose value is copied to
					// the session under the same name. A missing value is stored as "".
					String ccaTypeValue = (String)rc.get(ccaTypeKey);
					if (ccaTypeValue == null)
						ccaTypeValue = "";
		
					session.setValue(ccaTypeKey, ccaTypeValue);
				}
			}
			
			// CCAExtSolList is replaced wholesale on each connected request. handleAddSolution
			// later appends to it.
			String extSol = (String)rc.get("CCAExtSolList");
			if (extSol == null) 
				extSol = "";
			session.setValue("CCAExtSolList", extSol);
		}
			catch (SessionException ex) 
		{
			// A session failure part way through leaves the session partly updated, for example
			// old types removed but the new ones not yet stored.
			Execution.context().log().event(0, "CCA_HANDLER_SESSION_ERROR", ex);
		}
	}
	
	/* handle refresh generally happens when user clicks on a link
	 * in one of the unstructured results (e.g excerpt text did not give
	 * enough info to make a decision about accepting or rejecting
	 * the solution)
     * The transaction Id associated with RequestContext has changed ... therefore
	 * the ResultState no longer exists. We duplicate the most recent
	 * ResultState to the new transaction id and rerun the most
	 * recent query.
	 */
	public RequestContext handleRefresh(RequestContext rc) throws HandlerException
	{	
		//If there is a CCAConnected Present and set to true go to answer question
		if (isConnected(rc))
		{	
			// A connected request skips the refresh work entirely and is restarted as
			// CCAAnswerQuestion.
			rc.setRestart("CCAAnswerQuestion");		
			return rc;
		}
		
		//Work around for end user refresh
        Object check = rc.get("REFRESH_CALL");
		//If can not find FIRSTTIME run will increase FIRSTTIME so next time I do not go in
        if(check == null)
        {
        	// Marks the context so that a second pass with the same RequestContext takes the else
        	// branch and only retags results. Without the marker, the history and navigation state
        	// would be moved again.
        	rc.put("REFRESH_CALL", "FIRSTTIME");
	        QuestionHistory qh = null;
	        QuestionEntry qe = null;
	        NavigationState state = null;
	        
	        qh = rc.getQuestionHistory( );
	        // Only the newest QuestionEntry is moved to the new transaction. Older entries keep
	        // their ids.
	        qe = qh.getMostRecentEntry( );	
	        
	        //I have the most recent QuestionEntry, I need the 
	        //Result State That is associated with it.
	        
	        if(qe != null)
	        {
	        	Execution.context().log().event(2, "CCA_HANDLER_RESET_TRANSACTION", ""+qe.getTransactionId(), ""+rc.getTransactionId());
	        	// Recording the old id lets getResultContext and getResultDocIds fall back to it
	        	// when the new transaction id has no history entry yet.
	        	rc.setPriorTransactionId(qe.getTransactionId( ));
	        	
	        	try{
	        		//must also update the navigation history with the baseline
	        		//used in the ResultState..
					String id = Execution.context().navigation().getRequestFacetCollectionID(rc);

					// Navigation state is looked up under the entry's old transaction id. The
					// entry is therefore retagged only afterwards, below.
					NavigationHistory history = SessionAccess.assure().getNavigationHistory();
					state = history.getState(id, qe.getTransactionId());
					if(state != null)
						history.setState(id, rc.getTransactionId( ), state);
				}catch(Exception ex)
				{
					// A navigation failure is only logged. The question entry is still moved to
					// the new transaction.
					Execution.context().log().event(0, "CCA_HANDLER_NAVIGATION_RESET_FAILURE", ex);
				}
	        	// From here on, history lookups by the current transaction id find this entry and
	        	// its ResultState.
	        	qe.setTransactionId(rc.getTransactionId( ));
	        }
	        else
	        { 
	        	// With no history to carry over, the request is rerun as a fresh question.
	        	rc.setRestart( "CCAAnswerQuestion" );
			}
	    }
	    else {
	        // On the repeat pass, results of the three unstructured or custom-text types get the
	        // current transaction id. Any other Result type is left as it is.
	        List results = rc.getSearchResults();
	        if ( results != null && results.size() > 0){
	            for ( int i = 0; i < results.size(); i++ ){
	                Result r = (Result)results.get(i);
	                
	                if ( r instanceof UnstructuredResult ) {
	                    ((UnstructuredResult)r).setTransactionId(rc.getTransactionId());
	                } else if ( r instanceof LegacyUnstructuredResult ) {
	                    ((LegacyUnstructuredResult)r).setTransactionId(rc.getTransactionId());
	                } else if ( r instanceof CustomTextResult ) {
	                    ((CustomTextResult)r).setTransactionId(rc.getTransactionId());
	                }
	            }
	        }
	    }
	    
	    return rc;
	}
	
  
    	
    public RequestContext handleAddSolution(RequestContext rc, String system) 
                        throws HandlerException
    {
        // Solution-handler lookup and its failure handling match the remove and create-SR paths.
        // Here, though, a missing handler stops the method before any context list or session
        // change is made.
        CCASolutionHandler ccaHandlerImpl = null;
    
        try {
            ccaHandlerImpl = CCAController.getSoutionHandler(system, "ccaRequest");
        } catch (Exception ex) { 
            Execution.context().log().event(0, "CCA_HANDLER_CONFIG_ERROR", ex); 
        }
  
        if(ccaHandlerImpl == null)
            { 
            Execution.context().log().event(0, "CCA_HANDLER_UNDEFINED"); 
            return rc; 
            }

        // An existing list in the context is reused as is. The posted solution strings are only
        // parsed when no earlier step has stored one.
        List contexts = (List)rc.get("CCA_ANSWER_CONTEXT_LIST");
        if(contexts == null)
            {
            TIntArrayList answerIdList = new TIntArrayList();
            TIntArrayList docIdList    = new TIntArrayList();
            // CCAAnswerSolutionsList holds "answerId:docId" pairs. Example: "3:17,5:22" yields
            // answer ids 3 and 5 and doc ids 17 and 22, in HashSet iteration order.
            parseSolutionsList((String)rc.get("CCAAnswerSolutionsList"), answerIdList, docIdList);   
            contexts = getResultContext(rc, answerIdList, docIdList);        
            }
        
        // Stored so the solution handler can read the contexts from the request it receives.
        rc.put("CCA_ANSWER_CONTEXT_LIST", contexts);
          
        // The session is updated only after the handler runs. The loop below uses the local list,
        // not whatever the returned context holds.
        rc = ccaHandlerImpl.handle(rc);
            
        Session session = SessionAccess.get();
    
        //Persisting internal solutions 
        try
            {
            for (int i = 0; i < contexts.size(); i++)
                {
                CCAAnswerContext context = (CCAAnswerContext)contexts.get(i);        
                Execution.context().log().event(4, "DEBUG_MESSAGE", "processing solution context: " + context);
                                            
                // External contexts contribute their key, which is the URL checksum for external
                // URLs, to CCAExtSolList. Duplicates are not filtered. Example: "101" plus key
                // "202" gives "101,202".
                if(!context.isInternal())
                    {
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "it's external");
                    String value = (String)session.getValue("CCAExtSolList");                
                    
                    if(value != null && value.length() != 0) { value = value += "," + context.getKey(); } 
                    else { value = context.getKey(); }
                
                    session.setValue("CCAExtSolList", value);
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "INameConstants.CCA_EXT_SOL_LIST -> " + value);
                    }
                else  
                    {
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "it's internal");
                    String value = (String)session.getValue("CCATypes");                
                    // The type is appended even when it is already listed, so adding two SR
                    // solutions gives "SR,SR". getInternalSolutions tolerates this because it
                    // collects into a HashSet.
                    if(value != null && value.length() != 0) { value = value += "," + context.getCCAType(); }
                    else { value = context.getCCAType(); }
                    
                    session.setValue("CCATypes", value);
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "INameConstants.CCA_TYPES -> " + value);
                
	                    //if there are multiple IDs associated with the same type
	                    //the internal solution id is appended to the ids
	                    //already stored in the session for that type
	                    value = (String)session.getValue(context.getCCAType());
	                    // The session key named after the type holds that type's comma-separated
	                    // internal ids. Example: SR = "111" plus id "222" gives "111,222". The
	                    // first id for a type is stored on its own.
	                    if(value != null && value.length() != 0 ) { value = value += ',' +  context.getInternalSolutionId(); }
	                    else                                      
	                        { session.setValue(context.getCCAType(), context.getInternalSolutionId()); 
	                          value = context.getInternalSolutionId();
	                        }
	                    
	                    session.setValue(context.getCCAType(), value);
	                    Execution.context().log().event(4, "DEBUG_MESSAGE", context.getCCAType()+ " -> " + value);
                    }
                }
            } 
        catch (SessionException ex) { Execution.context().log().event(0, "CCA_HANDLER_SESSION_ERROR", ex);} 
            
        return rc;
    }
    
    /**
     * Only delegates to the solution handler. The session lists filled by handleAddSolution are
     * not changed here.
     */
    public void handleRemoveSolution(RequestContext rc,String system) throws HandlerException
    {
        CCASolutionHandler ccaHandlerImpl = null;
    
        try {
            ccaHandlerImpl = CCAController.getSoutionHandler(system, "ccaRequest");
        } catch (Exception ex) { 
            Execution.context().log().event(0, "CCA_HANDLER_CONFIG_ERROR", ex); 
        }

        if (ccaHandlerImpl != null) { rc = ccaHandlerImpl.handle(rc); }
        else { Execution.context().log().event(0, "CCA_HANDLER_UNDEFINED"); }        
    }
    	
	/**
	 * If you can find id_number csv list for a type
	 * here is an example of CCATypes and <ccatype> and <ccatype>_<ccaaccount num>
	 * CCATypes	string	HINT,SR
	 * HINT	string	5.0,6.0
	 * SR	string	111111-01.A,222222-02.B
	 * SRId	string	SR
	 * CCAConnected	boolean	true	
	 * 
	 * @param rc
	 */
	public static HashSet getInternalSolutions(RequestContext rc)
	{
		//Check in session
		Session session = SessionAccess.get();
		// Entries take the form "type||id" with the type lowercased. This lets callers test
		// membership with a single string.
		HashSet internalSolutions = new HashSet();
		
		try {
			String ccaTypes = (String)session.getValue("CCATypes");
			if(ccaTypes != null && ccaTypes.length() > 0)
			{
				StringTokenizer tokenizer = new StringTokenizer(ccaTypes, ",");
				while (tokenizer.hasMoreTokens()) 
				{
					//look for internal solution list ...
					String ccaTypeKey = tokenizer.nextToken();
					// Each type listed in CCATypes is itself a session key holding a comma list of
					// ids. Example from the Javadoc: HINT = "5.0,6.0" gives "hint||5.0" and
					// "hint||6.0".
					String ccaValueList = (String)session.getValue(ccaTypeKey);
					Execution.context().log().event(4, "DEBUG_MESSAGE", "ccaType = " + ccaTypeKey + " solutions: " + ccaValueList);
                    
                    if ( ccaValueList != null && ccaValueList.length() > 0 )
                    {
                        HashSet values = parseCommaList(ccaValueList);
						//Since we breakup ccaType_SomeID number for the same type so we can have multiple
						//solutions and recover them we split ccaTypeKey at '_' and locate the type
						Iterator itValues = values.iterator();
						while(itValues.hasNext())
						{
							String value = (String)itValues.next();
							// A key such as "SR_12" is cut at its first underscore, so its ids are
							// reported under "sr". An underscore at position 0 is kept. The cut is
							// repeated for each value, which has no further effect after the first
							// one.
							int index = ccaTypeKey.indexOf("_");
							if (index > 0)
								ccaTypeKey = ccaTypeKey.substring(0, index);
							internalSolutions.add(ccaTypeKey.toLowerCase() + "||" + value);						
						}
                    }
				}			
			}
		} catch (SessionException ex) 
		{
			// On a session error the set holds whatever was gathered before the failure, and it is
			// still returned.
			Execution.context().log().event(0, "CCA_HANDLER_SESSION_ERROR", ex);
		} 
		Execution.context().log().event(4, "DEBUG_MESSAGE", "getInternalSolutions: returns: " + internalSolutions);
		
		return internalSolutions;
	}

	/**
	 * If you can find id_number csv list 
	 * 
	 * @param rc
	 */
	public static HashSet getExternalSolutions(RequestContext rc)
	{
		//Check in session
		Session session = SessionAccess.get();
		HashSet externalSolutions;
		
		try 
		{
			// A missing or empty CCAExtSolList gives an empty set, because parseCommaList returns
			// one for null or "".
			HashSet tmp = parseCommaList((String)session.getValue("CCAExtSolList"));			
			externalSolutions = new HashSet();
			
			Iterator it = tmp.iterator();
			while (it.hasNext()) 
			{
				String value = (String)it.next();
				Execution.context().log().event(4, "DEBUG_MESSAGE", "getExternalSolutions: value = " + value);

				//remove the part we attached for uniqueness
				int idx = value.indexOf(";");
				// Text from the first ';' onward is dropped, unless ';' is the first character.
				// Example: "123;2" becomes "123", so two entries differing only in that suffix
				// collapse into one.
				if (idx > 0)
					value = value.substring(0, idx);
				
				Execution.context().log().event(4, "DEBUG_MESSAGE", "getExternalSolutions: value final = " + value);
				externalSolutions.add(value);
			}
			
		} catch (SessionException ex) 
		{
			// Any session failure yields an empty set rather than null, so callers can iterate the
			// result without a check.
			externalSolutions = new HashSet();
			Execution.context().log().event(0, "CCA_HANDLER_SESSION_ERROR", ex);
		} 

		Execution.context().log().event(4, "DEBUG_MESSAGE", "getExternalSolutions: returns = " + externalSolutions);
		
		return externalSolutions;
	}
    
    /**
     * From the solution list string (which looks like "1:2,3:4") we parse out
     * any accepted answers.
     * 
     * @param commaList
     */
    public static void parseSolutionsList(String commaList, TIntArrayList answerIdList, TIntArrayList docIdList)
    {
		// Duplicate pairs are removed by the HashSet, and both lists follow its iteration order,
		// not the order in the string.
		HashSet comboSet = parseCommaList(commaList);
		Iterator itItems = comboSet.iterator();
		while(itItems.hasNext())
		{
			String item = (String)itItems.next();
			StringTokenizer tokenizer = new StringTokenizer(item,":");
			if(tokenizer.hasMoreTokens())
			{
				String answerId = tokenizer.nextToken();
				// A non-numeric answer id is stored as -1, so the list still grows by one entry
				// for the item.
				try { answerIdList.add(Integer.valueOf(answerId).intValue());  }
				catch ( Exception ex ) {  answerIdList.add( -1 ); }
                
				// An item without a ":docId" part adds only to the answer list. Example: "4,3:17"
				// gives two answer ids but one doc id, so the two lists can differ in length and
				// positions may not line up.
				if(tokenizer.hasMoreTokens())
				{
					String docId = tokenizer.nextToken();
					try { docIdList.add(Integer.valueOf(docId).intValue()); }
					catch ( Exception ex ) { docIdList.add( -1 ); }
				}
			}
		}
    }

    /**
     * Entries are separated by ":##:", and each one is split at its first colon into id and value.
     * Example: "a:x:y:##:b:z" maps a to "x:y" and b to "z". Entries without a colon are skipped,
     * and a repeated id overwrites the earlier value.
     */
    public static void parseManagedAnswersInfo(String managedAnswersInfo, Map<String, String> managedAnswersInfoMap)
    {
        if(managedAnswersInfo != null){
            
            String[] managedAnswers = managedAnswersInfo.split(":##:");
            
            for(String managerdAnswerInfo : managedAnswers){
                
                int i = managerdAnswerInfo.indexOf(":");
                
                if(i != -1){
                    managedAnswersInfoMap.put(managerdAnswerInfo.substring(0, i), managerdAnswerInfo.substring(i+1, managerdAnswerInfo.length()));
                }
                
            }
        }
    }


	/**
	 * Unlike parseCommaList, this keeps the original order and any duplicates, and appends to the
	 * caller's list.
	 */
	public static void parseSolutionsList(String commaList, List extSolutionlist)
	{
		if ( commaList != null && commaList.length() > 0 ){
			StringTokenizer tokenizer = new StringTokenizer(commaList,",");
			String token = "";
			while(tokenizer.hasMoreTokens()){
				token = tokenizer.nextToken();
				if (!token.equals(""))
					extSolutionlist.add(token);
			}
		}
	}
    
    /*
     * Returns an unique set of items that are comma delimited and exist within the parameter string
     */
    public static HashSet parseCommaList(String commaList)
    {
        // A new set is returned on every call, including for null or empty input.
        HashSet entries = new HashSet();
        if (commaList == null || commaList.length() == 0)
            return(entries);
            
        // StringTokenizer skips empty fields, so "a,,b" gives {a, b}. Tokens are not trimmed, so "
        // b" and "b" are different entries.
        StringTokenizer tokenizer = new StringTokenizer(commaList,",");
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            entries.add(token);
        }
     
        return(entries);
    }
    
    /**
     * Return a map of IM document id to its version number
     * 
     * @param imDocIdAndVersionStr
     * @return Map<String, String>
     */
    public static Map getIMDocVersionMap(String imDocIdAndVersionStr, Map imDocVersionMap)
    {
        // Items look like "docId:version" and are deduplicated by the HashSet before being added
        // to the map.
        HashSet comboSet = parseCommaList(imDocIdAndVersionStr);
        Iterator itItems = comboSet.iterator();
        while(itItems.hasNext())
        {
            String item = (String)itItems.next();
            StringTokenizer tokenizer = new StringTokenizer(item,":");
            if(tokenizer.hasMoreTokens())
            {
                String imDocId = tokenizer.nextToken();
                // Ids already in the map are not overwritten. Among items in one string that share
                // an id, the one seen first in hash order wins.
                if(!imDocVersionMap.containsKey(imDocId))
                {
                    imDocVersionMap.put(imDocId, tokenizer.nextToken()); 
                } 
            }
        }
        
        // Returns the same map the caller passed in, now filled.
        return imDocVersionMap;
    }
    
    /*
     * Returns a set of just the documentIds of all the results.
     */
    public static TIntHashSet getResultDocIds(RequestContext rc)
    {   
        ResultState rs         = null;
        QuestionHistory qh     = null;
        QuestionEntry qe       = null;
        TIntHashSet results    = null;
        ResultList resultList  = null;
        
        results = new TIntHashSet();
        // The ids come only from the ResultState of the history entry for this request.
        qh = rc.getQuestionHistory( );

        if( qh != null ) {
            int transactionId = rc.getTransactionId();
            // The current transaction is tried first and then the prior one. This covers a refresh
            // that has just moved the transaction id, as done by handleRefresh.
            qe = qh.getEntry(transactionId);
            if( qe == null )
            {
                transactionId = rc.getPriorTransactionId();
                qe = qh.getEntry(transactionId);
            }
            if( qe != null )
                rs = qe.getResultState();
        }

        if (rs == null)
            return(results);
        
        if(rs != null)
        {
            // Only the "ANSWER" result list is read, so results kept under other purposes are not
            // included.
            resultList = rs.getResultList( "ANSWER" );
            if ( resultList != null )
                for ( int i = 0; i < resultList.size( ); i++ )
                    results.add(resultList.getID(i)); 
        }
        
        return results;
	}
	

	/**
	 * Builds the result context for IM documents directly from the IM only
	 * solution list of the request. The document URL is made from the URL
	 * template by filling in the document id and the locale code.
	 * 
	 * @param rc
	 * @return
	 */
	private static List getResultContextForIMDoc(RequestContext rc) {
       
		// IM documents get no ResultState lookup. Their contexts are built entirely from request
		// strings.
		List results = new ArrayList();
    
        String ccaIMOnlySolutionsList = (String)rc.get("CCAIMOnlySolutionsList");
        if(ccaIMOnlySolutionsList != null && !ccaIMOnlySolutionsList.equals("")){
            
        	String docUrlTemplate = (String)rc.get("DocURL");
        	// Each comma-separated item must have the form "docId:localeCode".
        	String[] solutionids = ccaIMOnlySolutionsList.split(",");
        	for(String solutionid : solutionids)
        	{
        		String[] items = solutionid.split(":");
        		
        		String docUrl = docUrlTemplate.replace("${docID}", items[0])
        									  .replace("${Locale_code}", items[1]);
        		
        		// With the item "42:en" the title becomes "42(en)".
        		String docTitle = items[0] + "("+ items[1] +")";
        		
        		// The doc id -1 and the empty excerpt mark the context as not backed by a search
        		// result. The raw document id is passed along as the IM document id.
        		CCAAnswerContext answerContext = populateContext(docUrl, -1 , "", docTitle, "", items[0]);
                results.add(answerContext);
        	}
        }
        
        return results; 	
	}
    
    private static List getResultContextForManagedAnswers(RequestContext rc) {
        
        List results = new ArrayList();
        
        // A blank or missing ManagedAnswersList gives an empty list. The title, URL and excerpt
        // strings are only parsed when the list is present.
        String managedAnswersList = (String)rc.get("ManagedAnswersList");

        if(StringUtils.isNotBlank(managedAnswersList)){
        	Execution.context().log().event(4, "DEBUG_MESSAGE", "gRCFMA: managedAnswersList = " + managedAnswersList);
            
            // Each detail map is keyed by the managed-answer id and is filled from its own
            // ":##:"-separated request string.
            Map<String, String> managedAnswersTitle = new HashMap<String, String>();
            Map<String, String> managedAnswersUrl = new HashMap<String, String>();
            Map<String, String> managedAnswersExcerpt = new HashMap<String, String>();

        	if(StringUtils.isNotBlank((String)rc.get("ManagedAnswersTitle")))
        		parseManagedAnswersInfo((String)rc.get("ManagedAnswersTitle"), managedAnswersTitle);
        	Execution.context().log().event(4, "DEBUG_MESSAGE", "gRCFMA: managedAnswersTitle = " + managedAnswersTitle);
        	
        	if(StringUtils.isNotBlank((String)rc.get("ManagedAnswersUrl")))
        		parseManagedAnswersInfo((String)rc.get("ManagedAnswersUrl"), managedAnswersUrl);
        	Execution.context().log().event(4, "DEBUG_MESSAGE", "gRCFMA: managedAnswersUrl = " + managedAnswersUrl);
        	
        	if(StringUtils.isNotBlank((String)rc.get("ManagedAnswersExcerpt")))
        		parseManagedAnswersInfo((String)rc.get("ManagedAnswersExcerpt"), managedAnswersExcerpt);
        	Execution.context().log().event(4, "DEBUG_MESSAGE", "gRCFMA: managedAnswersExcerpt = " + managedAnswersExcerpt);
        	
            // Duplicate ids are dropped, and contexts are created in hash order.
            HashSet comboSet = parseCommaList(managedAnswersList);
            Iterator it = comboSet.iterator();
            
            while(it.hasNext()){
                
            	String managedAnswersid = (String)it.next();
            	// Lookups that are missing or blank become "". An empty title then leads
            	// populateContext to try deriving one from the URL.
            	String title = StringUtils.isNotBlank(managedAnswersTitle.get(managedAnswersid)) ? managedAnswersTitle.get(managedAnswersid) : "";
            	String url = StringUtils.isNotBlank(managedAnswersUrl.get(managedAnswersid)) ? managedAnswersUrl.get(managedAnswersid) : "";
            	String excerpt = StringUtils.isNotBlank(managedAnswersExcerpt.get(managedAnswersid)) ? managedAnswersExcerpt.get(managedAnswersid) : "";
                
                // Flagged as a managed answer, with no doc id and no IM document id.
                CCAAnswerContext answerContext = populateContext(url, -1 , excerpt, title, "", null, true);
                results.add(answerContext);
            }
        }
        
        return results; 
    }

	/**
	 * Given that I have a list of answerIds and docIds
	 * I can fill the resultsList
	 * 
	 * @param rc
	 * @param answerIds
	 * @param docIds
	 * @return
	 */
	public static List getResultContext(RequestContext rc, TIntArrayList answerIds, TIntArrayList docIds)
	{
		ResultState rs         = null;
		QuestionHistory qh     = null;
		QuestionEntry qe       = null;
		List results    = null;
		ResultList resultList  = null;
		Result r               = null;
		
		// An empty list is returned when nothing matches. Entries that fail to build are skipped,
		// not fatal.
		results = new ArrayList();
	
		Execution.context().log().event(4, "DEBUG_MESSAGE", "getResultContext called with " + answerIds + " " + docIds);
	       
	    qh = rc.getQuestionHistory();
	    if (qh != null) 
    	{
	        int transactionId = rc.getTransactionId();
	        // Same fallback as getResultDocIds: the current transaction first, then the prior one.
	        qe = qh.getEntry(transactionId);
	        if (qe == null) 
	        {
	            transactionId = rc.getPriorTransactionId();
	            qe = qh.getEntry(transactionId);
	        }
	        if( qe != null ) { rs = qe.getResultState(); }
	    }
	    
	    Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: resultState = " + rs );
		
		// This path is taken only when there is no ResultState and both id lists are null. It
		// returns IM documents alone, without managed answers.
		if ( rs == null && docIds == null && answerIds == null )
		{
				return getResultContextForIMDoc(rc);
		}
		else 
		{
		
			// With a ResultState and no doc list, every ANSWER result is turned into a context,
			// whatever the answer ids are.
			if ( rs != null && docIds == null )
			{   
				Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here1" );
		        resultList = rs.getResultList( "ANSWER" );
		        
		        if ( resultList != null )
		        {
		        	Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here2: resultList.size( ) = " + resultList.size( ) );
		        	for ( int  i = 0; i < resultList.size( ); i++ )
		        	{
		        		try{
		        		r = resultList.getResult(i);
		        		int docId = resultList.getID(i);

		        		Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here2: docId = " + docId );
						// Populate context
		        		populateContext(r, results, docId);
		        		}catch(Exception ex)
		        		{
		        			// A result that throws while being read is skipped, and the loop
		        			// continues.
		        			continue;
		        		}
		        	}
		        }	
			}
			else if ( rs != null && answerIds != null && answerIds.size() > 0 )
			{
				// Reached only with a ResultState, a non-null doc list and at least one answer id,
				// so answer ids take precedence over doc ids here.
				Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here2" );
				for ( int i = 0; i < answerIds.size( ); i++ ){
					try{
						int answerId = answerIds.get(i);

						Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here3: answerId " + answerId);
						// The answer id is mapped to a purpose and a position in the ResultState,
						// and the document id is taken from that purpose's list. Any lookup
						// failure skips just this answer.
						String purpose = rs.getIdPurpose(answerId);
						int pos = rs.getIdPos( answerId );
						int docId = rs.getResultList(purpose).getID(pos);

						Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here4: docId = " + docId);
						r = rs.getResult( answerId );
						Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here5: result: " + rc );
						
						populateContext(r, results, docId);
					} catch ( Exception ex ){
						continue;
					}
				}
			}
            else if ( docIds != null && docIds.size() > 0 )
			{
                // Reached when there is no ResultState, or when the answer list is empty. Contexts
                // are then built from doc ids alone, with no result text or title.
                Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here6" );
				for ( int i = 0; i < docIds.size( ); i++ ){
					try {
						int docId = docIds.get(i);
						Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here7: docId = " + docId);
						
						// Populate context
						populateContext(null, results, docId);
					} catch ( Exception ex ){
						continue;
					}
				}
			}

            // IM and managed-answer contexts are appended in every path except the first, even if
            // no branch above produced any entries.
            results.addAll(getResultContextForIMDoc(rc));
            results.addAll(getResultContextForManagedAnswers(rc));
		}
		
     	return results;
	}
	
	
	public static List getResultContext(RequestContext rc, List extSolutionlist)
	{
		ResultState rs         = null;
		QuestionHistory qh     = null;
		QuestionEntry qe       = null;
		List results    = null;
		ResultList resultList  = null;
		Result r               = null;
		
		results = new ArrayList();
	
		Execution.context().log().event(4, "DEBUG_MESSAGE", "getResultContext called with " + extSolutionlist);
	       
	    qh = rc.getQuestionHistory();
	    if (qh != null) 
    	{
	        int transactionId = rc.getTransactionId();
	        qe = qh.getEntry(transactionId);
	        if (qe == null) 
	        {
	            transactionId = rc.getPriorTransactionId();
	            qe = qh.getEntry(transactionId);
	        }
	        if( qe != null ) { rs = qe.getResultState(); }
	    }
	    
	    Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: resultState = " + rs );
		
		// The list parameter acts only as a filter: without a ResultState, or when it is null, the
		// result is empty.
		if ( rs == null && extSolutionlist == null )
			return results; 
		
		if ( rs != null && extSolutionlist != null)
		{   
			Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here1" );
	        // Each ANSWER result is kept only if the checksum of its URL is in the given list, as
	        // checked in the four-argument populateContext.
	        resultList = rs.getResultList( "ANSWER" );
	        
	        if ( resultList != null )
	        {
	        	Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here2: resultList.size( ) = " + resultList.size( ) );
	        	for ( int  i = 0; i < resultList.size( ); i++ )
	        	{
	        		try{
	        		r = resultList.getResult(i);
	        		int docId = resultList.getID(i);

	        		Execution.context().log().event(4, "DEBUG_MESSAGE",  "gRC: here2: docId = " + docId );
					// Populate context
	        		populateContext(r, results, docId, extSolutionlist);
	        		}catch(Exception ex)
	        		{
	        			continue;
	        		}
	        	}
	        }	
		}
		
		return results;
	}
	
	private static void populateContext(Result r, List results, int docId)
	{
        String url = null;
		// Ids of zero or below have no stored document. They are only logged and add nothing to
		// the list.
		if ( docId > 0 )
		{
			// The combined doc id is split into collection and document parts for the URL lookup.
			int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
			int normDocId = ContentStoreHelper.getUniqueIdDocument(docId);

			try
			{   
				String               text = "";           //The text of the unstructured result.
				String               title = "";
				String               docType = "";
				
//				get url
				url = Execution.context().getUDS().getURLInfo(collectionId,normDocId, 0,new int[] {-1,-1} );
				// Runs after the lookup so the placeholder in the stored URL is replaced before
				// the URL is used or checksummed.
				url = URLUtils.replaceInstanceContextPlaceholderInURL(url);
				Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here8: docId = " + docId + " " + url);

				// Other Result types, or a null result, leave text, title and docType as "". The
				// title is then derived from the URL file name.
				if(r instanceof UnstructuredResult)
				{
					Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here9: it's an unstructured result");
					UnstructuredResult ur = (UnstructuredResult)r;
					
					text = ur.getText();
					docType = ur.getDocumentType().toString();
					List titles = ur.getTitles();
					if ( titles != null && titles.size() > 0) 
						title = (String)titles.get( 0 );
					
					Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here10: title = " + title);
                }

				// Populate the context data structre
                CCAAnswerContext context = populateContext(url, docId, text, title, docType);
                
                // Only contexts built without exception are added. Any failure above skips this
                // document.
                results.add(context);
				
			} catch ( Exception ex ) 
			{ 
				// The URL lookup and the context build share one try block, so either kind of
				// failure logs both messages.
				Execution.context().log().event(0, "DEBUG_MESSAGE", "Error obtaining URL info for solution docid=" + docId);
				Execution.context().log().event(0, "UDS_ERROR", ex); 
			}
		}	
		else
		{
//			If there isn't a docId, there's nothing we can do, so just return nothing.
			Execution.context().log().event(0, "DEBUG_MESSAGE", "Error obtaining URL info for solution docid=" + docId);
		}
	}
	
	public static CCAAnswerContext populateContext(String url, int docId, String text, String title)
	{
	    // Passes a null docType, which leaves the context's doctype unset.
	    return (populateContext(url, docId, text, title, null));
	}
	   
    public static CCAAnswerContext populateContext(String url, int docId, String text, String title, String docType)
    {
        return (populateContext(url, docId, text, title, docType, null));
    }
    
	/**
	 * This method returns the CCAAnswerContext
	 * but it receives the url title and text
	 * from the calling method.
	 * 
	 * @param url
	 * @param docId
	 * @param text
	 * @param title
	 * @return CCAAnswerContext
	 */
	public static CCAAnswerContext populateContext(String url, int docId, String text, String title, String docType, String imDocId)
	{
      // Defaults to a context that is not a managed answer.
      return populateContext(url, docId, text, title, docType, imDocId, false);
	}

    /**
     * Builds the context and then classifies it. Internal means the URL's query names a cca_type
     * plus an id, and external means anything else. The key, type and internal id are filled from
     * the URL in the first case, and a checksum key in the second.
     */
    public static CCAAnswerContext populateContext(String url, int docId, String text, String title, String docType, String imDocId, boolean isManagedAnswer)
    {
        Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCU called: " + url + " " + docId + " text = " + text + " title = " + title );

        CCAAnswerContext context = new CCAAnswerContext();
        context.setUrl(url);
        context.setDocId(docId);
        context.setExcerpt(text);
        context.setIMDocumentId(imDocId);
        context.setManagedAnswer(isManagedAnswer);    
        // solutions without a title get the file name of their url
        if ("".equals(title))
        {
            // Only an empty title triggers the fallback: a null title is kept as null.
            try
            {
                URL DocURL = new URL(url);
                String linkText = DocURL.getFile();
                if (linkText != null && linkText.lastIndexOf('/') > 0)
                {
                    linkText = linkText.substring(linkText.lastIndexOf('/')+1, linkText.length());
                    if(linkText.indexOf("%20") > -1)
                    {
                        linkText = linkText.replaceAll("%20", " ");
                    }
                }
                title = linkText;
            }
            catch(Exception e1)
            {
	             Execution.context().log().event(0, "DEBUG_MESSAGE", "Couldn't get file name");
	             Execution.context().log().event(0, "DEBUG_MESSAGE", e1);  
            }
        }
       
        context.setTitle(title);
        if(docType != null)
        {
            context.setDoctype(docType);
        }
        
        boolean handled = false;
        // Requires "cca_type" after position 0 of the URL. The context is marked internal before
        // parsing, and this is undone below if the query is incomplete.
        if (url.indexOf("cca_type")>0)
        {
            Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU found cca_type=");
        //	It's an internal solution
            context.setInternal();
        
        //if by any chance this is URL encoded ...
        try
        {
            // Decoding errors are ignored, and the URL is then parsed as it stands.
            url = URLDecoder.decode(url, "UTF-8");
        }catch(Exception ex){}

        //skip everything till I am at cca_type fields
        int index = url.indexOf("url=");
        Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: url index = " + index);
        if (index > 0) { url = url.substring(index + 4); }
        
        index = url.indexOf("?");
        if (index>0)
        {
            // Only the query string after the first '?' is kept. Escaped "&amp;" separators are
            // turned into plain '&'.
            url = url.substring(index+1);
            url = url.replaceAll("&amp;", "&");
            Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: url = " + url);
            
            //needed for unique key and data types
            boolean foundType = false;
            boolean foundId   = false;
            
            // Tokens are read in name and value pairs, split on '=', '&' and '?'.
            StringTokenizer tokenizer = new StringTokenizer(url,"=&?");
            while(tokenizer.hasMoreTokens())
            {
                String name  = tokenizer.nextToken();
                String value = tokenizer.nextToken();
                 
                Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: name = " + name);
                Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: value = " + value);
            
                if (name.equals("cca_obj_id"))
                {
                    context.setKey(value);
                    foundId = true;
                }
                else if (name.equals("cca_type"))
                {
                    context.setCCAType(value);
                    foundType = true;
                }
                else if (name.equals("id"))
                {
                // Either "id" or "cca_obj_id" satisfies the id requirement. "id" fills the
                // internal solution id, while "cca_obj_id" fills the key.
                context.setInternalSolutionId(value);           
                foundId = true;
                }
            }
            
            // Example: "cca_type=SR&id=111-01" sets type SR and internal id "111-01" and counts as
            // handled. "cca_type=SR" alone does not.
            if(foundType && foundId) 
                { 
                    handled = true; 
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU it's a cca type");
                }
            else { Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU but it's NOT a cca type"); }
         }
        else  { Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: url = " + url); }
    }   
        
        // Unhandled URLs become external contexts. If the cca_type branch ran, the checksum is
        // taken of the decoded and trimmed url, not the original string.
        if(!handled)
            {
            //It's an external solution so set the excerpt only ...
            context.setExternal();   
            context.setExcerpt(text);
            context.setTitle(title);
            // The checksum key is what handleAddSolution appends to CCAExtSolList.
            context.setKey(urlChecksum(url)); 
            }
        
        Execution.context().log().event(4, "DEBUG_MESSAGE", "pCU: returns = " + context);
        
        return context;
    }
    
	
	private static void populateContext(Result r, List results, int docId, List extSolultinId)
	{
        String url = null;
		if ( docId > 0 )
		{
			int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
			int normDocId = ContentStoreHelper.getUniqueIdDocument(docId);

			try
			{   
				String               text = "";           //The text of the unstructured result.
				String               title = "";
				String               docType = "";
				
//				get url
				url = Execution.context().getUDS().getURLInfo(collectionId,normDocId, 0,new int[] {-1,-1} );
				url = URLUtils.replaceInstanceContextPlaceholderInURL(url);
				Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here8: docId = " + docId + " " + url);
				// A document is dropped unless its URL checksum is in the given list. The list
				// must therefore hold strings in urlChecksum's decimal form.
				if (!extSolultinId.contains(urlChecksum(url)))
					return;
				
				if(r instanceof UnstructuredResult)
				{
					Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here9: it's an unstructured result");
					UnstructuredResult ur = (UnstructuredResult)r;
					
					text = ur.getText();
					// Reads the same excerpt, document type and first title as the three-argument
					// variant.
					docType = ur.getDocumentType().toString();
					List titles = ur.getTitles();
					if ( titles != null && titles.size() > 0) 
						title = (String)titles.get( 0 );
					
					Execution.context().log().event(4, "DEBUG_MESSAGE",  "pCR: here10: title = " + title);
				}

				// Populate the context data structre
                CCAAnswerContext context = populateContext(url, docId, text, title, docType);
                
                // Only documents that pass the checksum filter and build without error are added.
                results.add(context);
				
			} catch ( Exception ex ) 
			{ 
				Execution.context().log().event(0, "DEBUG_MESSAGE", "Error obtaining URL info for solution docid=" + docId);
				Execution.context().log().event(0, "UDS_ERROR", ex); 
			}
		}	
		else
		{
//			If there isn't a docId, there's nothing we can do, so just return nothing.
			Execution.context().log().event(0, "DEBUG_MESSAGE", "Error obtaining URL info for solution docid=" + docId);
		}
	}
	
	
	@Override
	public String getHandlerName( )
	{
		// The name this handler is registered and looked up under.
		return( "CCA" );
	}
	
	
	
    public static String urlChecksum(String url)
    {
        
        // Produces the key that identifies external solutions, both when they are stored and when
        // results are filtered.
        CRC32  crc = new CRC32();
        String checkURL;

        
        try
        {
            // The URL goes through HttpTool.fixUrl first. If that throws, the raw URL is
            // checksummed instead.
            checkURL = HttpTool.fixUrl(url);
        }
        catch(Exception ex)
        {
            checkURL = url;
        }
    
        int index = checkURL.indexOf("#");
        if(index > -1)
        {
            checkURL = checkURL.substring(0,index); 
        }
        byte[] bytes = null;
        try
        {
            // UTF-8 bytes are used so the key does not depend on the platform charset. The default
            // charset is used only if encoding throws.
            bytes = checkURL.getBytes("UTF-8");
        }
        catch(Exception ex)
        {
            bytes = checkURL.getBytes();
        }
        
        if( bytes != null)
        {
            crc.update(bytes);
        }
        
        // CRC32.getValue is an unsigned 32-bit value, so the key is a decimal string from "0" to
        // "4294967295".
        return "" + crc.getValue();
    }
	static boolean isConnected(RequestContext requestContext)
	{
		// Reads the CCAConnected request entry, which handle, populateCCASessionInfo and
		// handleRefresh all consult.
		return isConnected((String)requestContext.get("CCAConnected"));
	}

	static boolean isConnected(String tmp) {
		boolean rc = false;
		// True only for "true" in any letter case, after trimming. For example " TRUE " gives
		// true, while null, "" and "yes" give false.
		if ((tmp != null) && (((tmp = tmp.trim()).length() > 0)))
			if (tmp.equalsIgnoreCase("true"))
				rc = true;
		return rc;
	}
}
