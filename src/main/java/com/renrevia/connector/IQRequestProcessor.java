/*
 * Serves XML service requests: it sets up and releases the per-thread `ArchExecution` context, and
 * decides whether the requested service needs an authentication token. If it does, the token is
 * decrypted and checked, and its user, repository key and locale are copied into the context. The
 * request is then dispatched to `ServiceRequestProcessor`. Failures are recorded in the context's
 * EWR and returned as an `IQResponseITO` XML built from that EWR, not thrown.
 */
package com.renrevia.connector;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ServiceLogEvents;
import com.renrevia.infra.security.OKEncryptionException;
import com.renrevia.infra.security.OKResourceEncryption;
import com.renrevia.request.IQRequestReader;
import com.renrevia.request.ServiceRequestProcessor;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;
import com.renrevia.util.ewr.ErrorTypeEnum;
import com.renrevia.util.ito.AuthenticationTokenITO;
import com.renrevia.util.ito.AuthenticationTokenITOSerializer;
import com.renrevia.util.ito.IQResponseITO;
import com.renrevia.util.ito.IQResponseITOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class IQRequestProcessor {

	/**
	 * Token lifetime in seconds, which is 50 minutes, counted from the token's own timestamp.
	 */
	private static int EXPIRATION_SECONDS = 3000;
	private static String IM_SERVICE_PACKAGE = "com.renrevia.im.services";


	/**
	 * The authentication request is passed on with no reader. `assureContext` sits inside the
	 * `try`, so the context is reset even if setting it up fails.
	 */
	public String authenticate(String authenticateXML){
		System.err.println("processing authenticate");
		String response = null;
		try {
			ArchExecution.assureContext();
			response = ServiceRequestProcessor.processRequest(null, authenticateXML);
		}
		finally
		{
			//always remember to release the ArchExecution context
			ArchExecution.resetContext();
		}
		return response;
	}
	/**
	 * This method owns the context for the whole call; it creates the context before the work and
	 * resets it afterwards.
	 */
	public String processRequest(String requesInfoXml, String requestXML) {
		String response = null;
		ArchExecution.assureContext();
		try {
			response = processLocalRequest(requesInfoXml, requestXML);
		}
		finally {
			ArchExecution.resetContext();
		}
		return response;
	}
	/**
	 * A null or whitespace-only info string leaves `RequestInfo` null, and the request is still
	 * processed. This overload does not create a context, so the caller must already have one in
	 * place.
	 */
	public String processLocalRequest(String requesInfoXml, String requestXML) {
		String response = null;
		RequestInfo requestInfo = null;

		if(requesInfoXml != null && requesInfoXml.trim().length() > 0){
			requestInfo = RequestInfoSerializer.fromXml(requesInfoXml);
		}
		response = processLocalRequest(requestInfo, requestXML);
		return response;
	}



	/**
	 * An empty request body adds error 6000 and returns null, not an error XML. Every exception,
	 * including a failure to decrypt the token, ends in an error response built from the EWR.
	 * Nothing is thrown to the caller.
	 */
	public String processLocalRequest(RequestInfo requestInfo, String requestXML)
	{
		String response = null;
		try {

			ArchExecution context = (ArchExecution)Execution.context();

			if(requestXML != null && requestXML.trim().length() > 0){
				/* RequestInfo might be null for vanilla request. extreme caution must be taken on downstream code */
				IQRequestReader reader = new IQRequestReader(requestXML);
				reader.setRequestInfo(requestInfo);
				// Token-protected services need a non-blank token in `RequestInfo`. If it is
				// missing, error 5000 is added and the service is never called. The context fields
				// are set only after the token passes `isTokenValid`.
				if(useAuthenticationToken(reader)){
					if(requestInfo != null && requestInfo.getToken() != null && requestInfo.getToken().trim().length() > 0){
						String tokenXML = OKResourceEncryption.decryptResource(requestInfo.getToken());
						AuthenticationTokenITO token = AuthenticationTokenITOSerializer.fromXml(tokenXML);

						if (isTokenValid(token)){
							context.setRepositoryRefKey(token.getRepositoryReferenceKey());
							context.setLocaleCode(token.getLocaleCode());
							context.setUserID(token.getUserID());
							response = ServiceRequestProcessor.processRequest(reader, requestXML);
						}else{
							response = buildErrorResponse();
						}
					}
					else{
						Execution.context().getEWR().addError(ErrorTypeEnum.OBJECT_VALIDATION, "AuthenticationToken", "authentication.token.not.found", 5000);
						response = buildErrorResponse();
					}

				}
				else{
					response = ServiceRequestProcessor.processRequest(reader, requestXML);
				}
			}
			else
			{
				Execution.context().getEWR().addError(ErrorTypeEnum.APPLICATION_VALIDATION, "ServiceRequestProcessor", "no.xml.request.found", 6000);
			}
		} catch (OKEncryptionException e) {
			e.printStackTrace();
			ServiceLogEvents.recordServiceException("IQRequestProcessor", "authenticate", "Unable to decrypt Authentication token");
			response = buildErrorResponse();
		} catch (Throwable e) {
			e.printStackTrace();
			ServiceLogEvents.recordServiceException("IQRequestProcessor", "processRequest", "Exception occurred processing request");
			response =  buildErrorResponse();
		}
		return response;
	}


	private String buildErrorResponse()
	{
		String result = null;
		IQResponseITO ito = new IQResponseITOImpl();
		ito.setEWR(Execution.context().getEWR());
		result = ito.toXml();
		return result;
	}

	/**
	 * `AuthenticationService` and `SearchService` are checked first, so they never need a token,
	 * even though `AuthenticationService` is also in the list. Other classes need one only if they
	 * appear in `getImServices`. For example, "UserService" gives true, while a null or unlisted
	 * class gives false.
	 */
	private boolean useAuthenticationToken(IQRequestReader reader)
	{
		boolean result = false;
		String serviceClass = reader.getMethodClass();
		if(serviceClass != null)
		{
			if(serviceClass.equals("AuthenticationService"))
			{
				result = false;
			}
			else if(serviceClass.equals("SearchService"))
			{
				result = false;
			}
			else if(getImServices().contains(serviceClass))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}


	/**
	 * A token needs a non-null token object, user ID and repository key, or error 5001 is added.
	 * It also must not be expired, or error 5002 is added. For example, a token stamped at time t
	 * is accepted until t + 3000 s and rejected at any later moment.
	 */
	private boolean isTokenValid(AuthenticationTokenITO token)
	{
		boolean isValid = token != null && token.getUserID() != null && token.getRepositoryReferenceKey() != null;
		if(isValid){
			Date tokenTimeStamp = token.getTimeStamp();
			Date expirationDate = DateUtils.addSeconds(tokenTimeStamp, EXPIRATION_SECONDS);
			if(expirationDate.before(new Date()))
			{
				isValid = false;
				Execution.context().getEWR().addError(ErrorTypeEnum.OBJECT_VALIDATION, "AuthenticationToken", "authentication.token.expired", 5002);
			}
		}
		else
		{
			Execution.context().getEWR().addError(ErrorTypeEnum.OBJECT_VALIDATION, "AuthenticationToken", "authentication.token.not.valid", 5001);
		}
		return isValid;
	}




	/**
	 * Set once by `getImServices` and then only read.
	 */
	private static List<String> imservices = null;
	/**
	 * The class-level lock ensures the list is built only once, even when threads call this at the
	 * same time. Membership checks on the list are linear searches.
	 */
	private static synchronized List<String> getImServices()
	{

		if(imservices == null)
		{
			imservices = new ArrayList<String>();
			imservices.add("AnswerService");
			imservices.add("AuthenticationService");
			imservices.add("CaseLinkContentService");
			imservices.add("CaseLinkService");
			imservices.add("CategoryService");
			imservices.add("ContentChannelPrivilegeService");
			imservices.add("ContentChannelService");
			imservices.add("ContentHistoryService");
			imservices.add("ContentLocaleRequestService");
			imservices.add("ContentMetricsService");
			imservices.add("ContentPreviewUrlService");
			imservices.add("ContentRecommendationService");
			imservices.add("ContentRecordService");
			imservices.add("ContentUserVisitService");
			imservices.add("DBAbuseService");
			imservices.add("DBForumMetricsService");
			imservices.add("DBForumService");
			imservices.add("DBMessageFilterService");
			imservices.add("DBMessageService");
			imservices.add("DBMetricsService");
			imservices.add("DBPrivilegeService");
			imservices.add("DBPrivilegeValueService");
			imservices.add("DBTopicLogService");
			imservices.add("DBTopicMetricsService");
			imservices.add("DBTopicService");
			imservices.add("DBUserVisitService");
			imservices.add("DataFormPrivilegeService");
			imservices.add("DataFormService");
			imservices.add("DataListFilterService");
			imservices.add("DataListItemService");
			imservices.add("DataListService");
			imservices.add("DiscussionBoardService");
			imservices.add("EditorGroupService");
			imservices.add("ExtendedViewAttributesService");
			imservices.add("FormResultsService");
			imservices.add("IndexService");
			imservices.add("LocaleService");
			imservices.add("LocalizationService");
			imservices.add("LocalizedTokensService");
			imservices.add("PrivilegeService");
			imservices.add("QuestionService");
			imservices.add("RatingService");
			imservices.add("ReplacementTokensService");
			imservices.add("RepositoryService");
			imservices.add("ReputationConfigService");
			imservices.add("ReputationLevelService");
			imservices.add("ReputationRewardService");
			imservices.add("ReputationService");
			imservices.add("SecuredActivityService");
			imservices.add("SecuredAppItemService");
			imservices.add("SecurityRoleService");
			imservices.add("SecurityService");
			imservices.add("StylesheetService");
			imservices.add("SubscriptionService");
			imservices.add("TaskStatusService");
			imservices.add("UserGroupService");
			imservices.add("UserKeyValuesService");
			imservices.add("UserService");
			imservices.add("ViewService");
			imservices.add("WorkTeamService");
			imservices.add("WorkflowConditionService");
			imservices.add("WorkflowService");
			imservices.add("WorkflowStepService");
			imservices.add("XMLAttributeUserGroupService");
			imservices.add("XMLSchemaAttributeService");
			imservices.add("XMLSchemaService");
		}
		return imservices;
	}

}
