/*
 * Runs one scripted session against SearchServiceImpl from a main method: it builds the request
 * parts with SearchRequestBuilder, registers them on the execution context, asks for an initial
 * screen and a question, pages the answer, then starts, updates, finishes and again updates a
 * wizard. Calls after the question reuse that response's transaction id and session.
 */
package com.renrevia.search;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.search.impl.SearchRequestBuilder;
import com.renrevia.search.impl.SearchServiceImpl;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * For testing purposes for now.
 */
public class TestClient {
	public static void main(String[] args) throws Exception  {
		SearchService searchService = new SearchServiceImpl();
		
		ClientInfo clientInfo = SearchRequestBuilder.createClientInfo();
		UserInfo userInfo = SearchRequestBuilder.createSSOUserInfo();
		SearchInfo searchInfo = SearchRequestBuilder.createSearchInfo();
		// the installation's default domain list (the sample's "keyword" list is not in every dictionary)
		searchInfo.setDomainGroup(null);
		// The builder's result is cast to CCAInfo and also assigned to a ModeInfo variable, so
		// CCAInfo has to be a ModeInfo subtype.
		CCAInfo ccaInfo = (CCAInfo) SearchRequestBuilder.createCCAInfo();
		ModeInfo modeInfo = ccaInfo;
				
		// Post-incremented at each new request, so the first two calls run as transaction 1, then
		// paging as 2, startWizard 3, updateWizard 4, finishWizard 5 and the last updateWizard 6.
		int counter = 1;
		
		RequestInfo ri = new RequestInfoImpl();
		ri.setSearchInfo(searchInfo);
		ri.setClientInfo(clientInfo);
		ri.setUserInfo(userInfo);
		ri.setCCAInfo(ccaInfo);
		ri.setTransactionId(counter++);
		// the session the initial screen starts (SearchServiceHelper.initialScreen needs its id)
		ri.setSessionId(Execution.context().uuids().getUUID().toString());
		
		// Set once; later transaction ids are changed on ri itself and setRequestInfo is not
		// called again.
		ArchExecution.context().setRequestInfo(ri);
		
		GIML response = searchService.initialScreen();
		System.out.println(response.value);
		
		response = searchService.askQuestion("rules", true);
		System.out.println(response.value);
		
		searchInfo.setSession(response.session);
		System.out.println("session: " + response.session);
		
		ri.setTransactionId(counter++);
		// Captured from the askQuestion response; paging and every wizard call below refer back to
		// this id and session, not to later responses.
		int priorTransactionId = response.transactionId;
		String session = response.session;
		
		
		System.out.println("pTId: " + priorTransactionId);
		response = searchService.pageResults(priorTransactionId, "ANSWER", PageDirectionEnum.currentResults, -1, -1  );
		System.out.println(response.value);
		
		
		searchInfo.setSession(session);
		ri.setTransactionId(counter++);
		searchInfo.setSession(session);
		
		searchService.startWizard(priorTransactionId, -1, "http:///trackedURL", "myFirstWizard"  );
		
		ri.setTransactionId(counter++);
		searchInfo.setSession(session);
		Map<String, String> stepFieldValues = new HashMap<String, String>(); 

		stepFieldValues.put("stepField1.1", "sfValue1.1");
		stepFieldValues.put("stepField1.2", "sfValue1.2");
		searchService.updateWizard(priorTransactionId, "myFirstWizard", "firstStep", "UUID1", "secondStep", "UUID2", stepFieldValues, false);
		
		ri.setTransactionId(counter++);
		searchInfo.setSession(session);
		// Holds the fields of both earlier steps, four entries, for the finishing call.
		Map<String,String> fieldValues = new HashMap<String, String>();
		fieldValues.put("stepField1.1", "sfValue1.1");
		fieldValues.put("stepField1.2", "sfValue1.2");
		fieldValues.put("stepField2.1", "sfValue2.1");
		fieldValues.put("stepField2.2", "sfValue2.2");
		
		searchService.finishWizard(priorTransactionId, "myFirstWizard", "lastStep", "UUID3", fieldValues, true );
		
		ri.setTransactionId(counter++);
		searchInfo.setSession(session);
		
		stepFieldValues = new HashMap<String, String>();

		// Same keys as the first update with new values, sent for the first step again after the
		// wizard was finished.
		stepFieldValues.put("stepField1.1", "sfValue1.1a");
		stepFieldValues.put("stepField1.2", "sfValue1.2a");
		
		searchService.updateWizard(priorTransactionId, "myFirstWizard", "firstStep", "UUID1", "secondStep", "UUID2", stepFieldValues, true);
	}
}
