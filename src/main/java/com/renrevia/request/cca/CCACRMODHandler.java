/*
 * Links and unlinks knowledge answers on a CRMOD service request through a CRMGateway, mirrors
 * each link as an IM case link sent as CASELINK XML through an IMWSClient, and records email
 * activities on the request. handle routes each RequestContext by its type and ui_mode to a
 * handler method, which reads the service request number and answer data from the context and
 * writes a "[success]" or "[failed]..." result back into it. Each CRMOD call gets up to three
 * retries; after a final link or unlink failure the CRMOD change is rolled back and doRollback
 * reverses the IM side, using the CCAContentId list that addCaseLink or removeCaseLink left in the
 * context. The gateway, credentials, IM client, id-tracking buffer and requestType are instance
 * fields shared by all calls, and init has to run before handle so the gateway exists.
 */
package com.renrevia.request.cca;

import com.renrevia.crm.vo.CaseActivity;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.gateway.CRMGateway;
import com.renrevia.crmod.ssp.tools.gateway.CRMGatewayFactory;
import com.renrevia.crmod.ssp.tools.mapper.ws.context.CRMContext;
import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TIntArrayList;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One instance holds the gateway, credentials, IM client and a per-request tracking buffer across
 * calls, so every request sees the state left by init and by the previous request.
 */
public class CCACRMODHandler implements CCASolutionHandler,NamedHandler,ILogConstants
{
	/* Constants */
	private static final String HANDLER_NAME = "CCACRMODHandler";
	
	/**
	 * Context parameter that handleAddActivity sets to SUCCESS, or to FAILED followed by a
	 * message, for example "[failed]There were errors connecting to the CRMOD server.".
	 */
	public static final String ACTIVITY_CREATION_RESULT = "activityCreationResult";
	/**
	 * Context keys for the email text and status; handleAddActivity replaces a missing or "null"
	 * value with a fixed default rather than failing.
	 */
	public static final String CCA_EMAIL_BODY = "EmailBody";
	public static final String CCA_EMAIL_SUBJECT = "EmailSubject";
	public static final String CCA_EMAIL_STATUS = "EmailStatus";
	
	/**
	 * The COMP_ names are user agent request parameters, read only when the matching context key
	 * (SRContactEmail, SRContactId) is missing or not a valid string.
	 */
	public static final String COMP_CCA_CONTACT_EMAIL = "CONTACT_EMAIL";
	public static final String CCA_CONTACT_EMAIL = "SRContactEmail";
	public static final String COMP_CCA_CONTACT_ID = "CONTACT_ID";
	public static final String CCA_CONTACT_ID = "SRContactId";
	
	/**
	 * Used both as the HandlerException code and as the ErrorResponse code for missing inputs and
	 * CRMOD failures.
	 */
	public static final String CRMOD_INTERNAL_ERROR = "CRMODInternalError";
	
	/**
	 * System name handed to createGateway by all three getGateway variants.
	 */
	private static final String DEFAULT_CCASYSTEM = "CRMOD";
	/**
	 * Read by init: an absent property keeps stateful sessions, and any present value other than
	 * "true" (case-insensitive) switches to stateless mode with the URN and client name below.
	 */
	public static final String CRMOD_STATEFUL_SESSIONS = "CRMOD_STATEFUL_SESSIONS";
	public static final String CRMOD_STATELESS_URN = "CRMOD_STATELESS_URN";
	public static final String CRMOD_STATELESS_CLIENTNAME = "CRMOD_STATELESS_CLIENTNAME";
	
	/* Constants */
	
	
	protected boolean forceExternal;
	/**
	 * Holds the IM document ids handled in the current pass, each followed by ";", for example
	 * "101;205;". addCaseLink and removeCaseLink clear it first, and its text is copied into
	 * CCAContentId so doRollback can reverse exactly those ids.
	 */
	private StringBuffer imdocids;
	/**
	 * Built once by the first init call and reused; later init calls keep this gateway even when
	 * they pass a different url or credentials.
	 */
	private CRMGateway gateway = null;
	/**
	 * Session mode and credentials set by init and copied into a new CRMContext for every link or
	 * unlink request.
	 */
	private boolean useStatefullSessions = true;
	private String username = null;
	private String password = null;
	private String crmodUrn = null;
	private String crmodClientName = null;

	// requestType records the name of the method called currently. It is used
	// for logging.
	private String requestType = null;

	/* Class Attributes */
	private static final String __ident = "$Revision: 1.18 $";
    /**
     * Replaced by the url on every init call; the handlers only put it into the
     * communication-error log.
     */
    private String crmodServerLocation = "";
	/**
	 * Created on first use by getIMWS and then shared by every IM call of this instance.
	 */
	private IMWSClient imws = null;
	/* Class Attributes */
	
	/* Constant strings */
	// multiple IMDocids have been seperated with this string
	private static final String IMDOCUMENTID_SPERATOR = ";";

	/**
	 * Result parameter key and prefixes; failure text is appended directly, giving values such as
	 * "[failed]Fail to add case link.".
	 */
	private static final String LINK_UNLINK_RESULT = "linkUnlinkResult";
	private static final String SUCCESS = "[success]";
	private static final String FAILED = "[failed]";

	/**
	 * States for doRollback: UNLINK removes IM case links, and any other value, LINK included,
	 * adds them back.
	 */
	private static final String LINK = "link";
	private static final String UNLINK = "unlink";

	/**
	 * isValidString rejects this literal in any letter case, so a parameter holding "null" or
	 * "NULL" counts as missing.
	 */
	private static final String NULL_STRING = "null";

	private static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";

	/* Constant strings */

	public CCACRMODHandler()
	{
		crmodServerLocation = "";
		imws = null;
		forceExternal = false;
		// The buffer is created once here and only emptied afterwards, never replaced.
		imdocids = new StringBuffer();
	}


	/**
	 * Prepares the handler: the gateway mode and credentials are fixed on the first call only,
	 * while the server location and the property log run on each call.
	 */
	public void init(String url, String username, String password, Properties context) throws HandlerException
	{
	    // A non-null gateway means init already ran, so the stateful or stateless choice made then
	    // stays in force.
	    if (gateway == null)
        {
	    	String isStatefull = context.getProperty(CRMOD_STATEFUL_SESSIONS);
	    	// Only a present value that is not "true" selects stateless mode; the else branch also
	    	// covers the absent property.
	    	if (isStatefull != null && !"true".equalsIgnoreCase(isStatefull))
	    	{
	    		useStatefullSessions = false;
	    		this.username = username;
	    		this.password = password;
				crmodUrn = context.getProperty(CRMOD_STATELESS_URN);
		    	crmodClientName = context.getProperty(CRMOD_STATELESS_CLIENTNAME);
	    		// Stateless mode builds the factory with the URN and client name as well as the
	    		// user credentials.
	    		gateway = getGateway(url, username, password, crmodUrn, crmodClientName);
	    	}
	    	else
	    	{
	    		useStatefullSessions = true;
	    		this.username = username;
	    		this.password = password;
	    		gateway = getGateway(url, username, password);
	    	}
        }

        this.crmodServerLocation = url;
		
		// Logs each context property as a key and value pair under this handler's name.
		@SuppressWarnings("unchecked")
		Enumeration<String> e = (Enumeration<String>)context.propertyNames();
		while(e.hasMoreElements())
		{
			String key = e.nextElement();
			String value = context.getProperty(key);
			CCARequestLogEvents.logKeyValue(HANDLER_NAME,key,value);
		}
	}

	/**
	 * Uses the factory's default instance rather than one bound to a url and credentials; any
	 * failure is wrapped in a HandlerException.
	 */
	private CRMGateway getGateway() throws HandlerException {
		try
        {
			return CRMGatewayFactory.getInstance().createGateway(DEFAULT_CCASYSTEM);
        }
		catch(Exception e)
        {
			throw new HandlerException(e);
        }
    }
	
	private CRMGateway getGateway(String url, String userName, String password) throws HandlerException {
		// Logs the start with the url and user name; the last two logged values are passed as
		// empty strings.
		CCARequestLogEvents.logCrmGetGatewayStart(HANDLER_NAME, url, userName, "", "");
		try
		{
			// Any exception from the factory or createGateway is logged and rethrown wrapped in a
			// HandlerException, so callers see only that type.
			CRMGateway gw = CRMGatewayFactory.getInstance(url, userName, password).createGateway(DEFAULT_CCASYSTEM);
			CCARequestLogEvents.logCrmGetGatewaySucceeded(HANDLER_NAME, gw);
			return gw;
		}
		catch(Exception e)
		{
			CCARequestLogEvents.logCrmGetGatewayFailed(HANDLER_NAME, e);
			throw new HandlerException(e);
		}
	}
	
	private CRMGateway getGateway(String url, String userName, String password, String urn, String clientName) throws HandlerException {
		CCARequestLogEvents.logCrmGetGatewayStart(HANDLER_NAME, url, userName, "", "");
		try
		{
			// Same as the stateful variant, but the factory also receives the URN and client name
			// used for stateless sessions.
			CRMGateway gw = CRMGatewayFactory.getInstance(url, userName, password, urn, clientName).createGateway(DEFAULT_CCASYSTEM);
			CCARequestLogEvents.logCrmGetGatewaySucceeded(HANDLER_NAME, gw);
			return gw;
		}
		catch(Exception e)
		{
			CCARequestLogEvents.logCrmGetGatewayFailed(HANDLER_NAME, e);
			throw new HandlerException(e);
		}
	}

	/**
	 * Dispatches on rc.getType(): CCAAddSolution goes to removal, email activity or linking by its
	 * ui_mode, CCARemoveSolution always goes to handleRemoveSolutionExt, and any other type is
	 * only logged. The same context object is returned in every case.
	 */
	public RequestContext handle(RequestContext rc) throws HandlerException
	{
		CCARequestLogEvents.logRequestHandlerStart(HANDLER_NAME,rc!=null ? rc.getType() : NULL_STRING);
		ArchExecution.assureContext();

		if(rc.getType().equals("CCAAddSolution"))
		{
			if(rc.get("ui_mode").equals("remove_solution"))
			{
				return handleRemoveSolutionExt(rc);
			}else if(rc.get("ui_mode").equals("email_activity"))
			{
				return handleAddActivity(rc);
			}
			else
			{
				return handleAddSolution(rc);
			}
		}
		else if(rc.getType().equals("CCARemoveSolution"))
		{
			// handleRemoveSolutionExt returns the rc it was given, so dropping its return value
			// and returning rc below yields the same object.
			handleRemoveSolutionExt(rc);
		}
		else
		{
			CCARequestLogEvents.logUnknownRequestType(HANDLER_NAME, rc.getType());
		}

		return rc;
	}

	/**
	 * Reverses the IM side of a failed CRMOD operation. With UNLINK it calls removeCaseLink, which
	 * sees CCAContentId and removes only the ids linked earlier; otherwise addCaseLink relinks the
	 * ids that removeCaseLink recorded. Any failure, including the HandlerException thrown inside
	 * the try, is caught below, so callers always receive the generic "Error happened when doing
	 * rollback." response.
	 */
	private void doRollback(RequestContext rc, String state)
			throws HandlerException {
		long start = System.currentTimeMillis();
		CCARequestLogEvents.logImRollbackAnswersStart(HANDLER_NAME,requestType,state);
		try {
			if(UNLINK.equals(state)) {
				if(!removeCaseLink(rc)) {
					CCARequestLogEvents.logImRollbackAnswersFailed(HANDLER_NAME,requestType,state);
					rc.setParam(LINK_UNLINK_RESULT, FAILED + "Fail to remove case link.");
					throw new HandlerException(
							"ImInternalError",
							new ErrorResponse("ImInternalError", "Fail to remove case link."));
				}
			} else {
				if(!addCaseLink(rc))
				{
					CCARequestLogEvents.logImRollbackAnswersFailed(HANDLER_NAME,requestType,state);
					rc.setParam(LINK_UNLINK_RESULT, FAILED + "Fail to add case link.");
					throw new HandlerException(
							"ImInternalError",
							new ErrorResponse("ImInternalError", "Fail to remove case link."));
				}
			}
			CCARequestLogEvents.logImRollbackAnswersSucceeded(HANDLER_NAME,requestType,state);
		} catch(Exception e) {
			CCARequestLogEvents.logImRollbackAnswersFailedWithError(HANDLER_NAME,requestType,state,e);
			throw new HandlerException("ImInternalError",
					null, e,
					new ErrorResponse("ImInternalError",
							  "Error happened when doing rollback."));
		} finally {
			// Runs on success and failure alike, logging the elapsed milliseconds for the
			// rollback.
			CCARequestLogEvents.logImRollbackAnswersCompleted(HANDLER_NAME,requestType,state,System.currentTimeMillis()-start);
		}
	}

	// /<Response>
	// /<Status>0</Status>
	// /<Data><ROWSET>
	// /<RECORD>
	// /<VALUE><![CDATA[1]]></VALUE>
	// /</RECORD>
	// /</ROWSET></Data>
	// /<Errors/>
	// /</Response>
	//
	/**
	 * check the result of a case link call, if the CDATA value in VALUE is 1,
	 * then the action is success.
	 */
	private boolean checkResult(String result) {
		// Only the first VALUE element is read. Trace: for "<VALUE><![CDATA[1]]></VALUE>",
		// valueText is "<![CDATA[1]]>", index3 points just past "CDATA[", index4 at the next "]",
		// so "1" is parsed and the method returns true; a parsed 0 returns false, as does a null,
		// empty or "null" result.
		if (isValidString(result)) {
			int index1 = result.indexOf("<VALUE>") + "<VALUE>".length();
			int index2 = result.indexOf("</VALUE>");
			String valueText = result.substring(index1, index2);
			int index3 = valueText.indexOf("CDATA[") + "CDATA[".length();
			int index4 = valueText.indexOf("]", index3);

			// A non-numeric CDATA value makes Integer.parseInt throw NumberFormatException instead
			// of returning false; the callers shown run this inside blocks that catch Exception or
			// pass it on.
			int value = Integer.parseInt(valueText.substring(index3, index4));
			if (1 == value)
				return true;
		}
		return false;
	}

	/**
	 * Removes the IM case links first, then unlinks the answers in CRMOD with retries. If CRMOD
	 * still fails, the CRMOD work is rolled back and doRollback(LINK) restores the IM links that
	 * removeCaseLink recorded in CCAContentId, and a HandlerException is thrown.
	 */
	public RequestContext handleRemoveSolutionExt(RequestContext rc) throws HandlerException {
		this.requestType = "RemoveSolutionExt";
		long start = System.currentTimeMillis();
		CCARequestLogEvents.logRequestStart(HANDLER_NAME,requestType);
		
		try
		{
			String linkStatus = "Unlink";
			String output = null;
			String errorMessage = "";
			boolean isUnlinkedFailed = false;
			// Pauses in milliseconds before each retry: four attempts at most, with up to 610 ms
			// of sleeping in total.
			int crmodConnectRetryTimeArr[] = new int[] { 10, 100, 500 };
			
			// The service request number comes from CCASRKey, falling back to the sr_key request
			// parameter when that key is missing or invalid.
			String srNumber = (String) rc.get("CCASRKey");
			if (!isValidString(srNumber)) {
				srNumber = rc.getUserAgentRequestParameter("sr_key");
			}
			CCARequestLogEvents.logSrNumber(HANDLER_NAME,requestType,srNumber);
	
			if (!isValidString(srNumber)) {
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "Error while removing case link due to missing srNumber (CRMOD service request number)");
				CCARequestLogEvents.logEmptySrNumber(HANDLER_NAME,requestType);
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
						new ErrorResponse(
								CCACRMODHandler.CRMOD_INTERNAL_ERROR,
								"Error while removing case link due to missing srNumber (CRMOD service request number)"));
			}
	
			// A false result throws a HandlerException that the catch below also catches, so both
			// cases report the "removing case link from InfoManager side" message.
			try {
				if (!removeCaseLink(rc)) {
					rc.setParam(LINK_UNLINK_RESULT, FAILED
							+ "Fail to remove case link.");
					throw new HandlerException(
							"ImInternalError",
							new ErrorResponse("ImInternalError",
									"Fail to remove case link."));
				}
			} catch (Exception e) {
				rc.setParam(
						LINK_UNLINK_RESULT,
						FAILED
								+ "Error happened when removing case link from InfoManager side.");
				CCARequestLogEvents.logUnlinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
				throw new HandlerException(
						"ImInternalError",
						null,
						e,
						new ErrorResponse("ImInternalError",
								"Error happened when removing case link from InfoManager side."));
			}
	
			// Each token of CCACheckedAnswersList becomes one answer key; StringTokenizer skips
			// empty tokens, so "k1;;k2" yields two answers, both carrying the XML-escaped request
			// number.
			String checkedAnswers = (String) rc.get("CCACheckedAnswersList");
			ArrayList<CaseAnswerLinkInfo> answers = new ArrayList<CaseAnswerLinkInfo>();
			StringTokenizer st = new StringTokenizer(checkedAnswers, ";");
			while (st.hasMoreElements()) {
				String checkSum = (String) st.nextElement();
				CaseAnswerLinkInfo answer = new CaseAnswerLinkInfo();
				answer.setKey(checkSum);
				answer.setCaseNumber(StringEscapeUtils.escapeXml(srNumber));
				answers.add(answer);
			}
			
			// The same context object goes to every attempt and to the rollback, which runs only
			// when its getExeResults() list is non-empty.
			CRMContext crmContext = new CRMContext(this.useStatefullSessions, this.username, this.password, this.crmodUrn, this.crmodClientName);
	
			// Execute Action
			long unlinkStart = System.currentTimeMillis();
			try {
				CCARequestLogEvents.logCrmUnlinkAnswersStart(HANDLER_NAME,requestType);
				output = gateway.unlinkAnswers(answers, crmContext);
				CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
				// Any output other than "success" (case-insensitive) counts as failure and leads
				// to retries; a null output throws here and is caught as a failure too.
				if (output.equalsIgnoreCase("success")) {
					rc.setParam(LINK_UNLINK_RESULT, SUCCESS);
					CCARequestLogEvents.logCrmUnlinkAnswersSucceeded(HANDLER_NAME,requestType);
				} else {
					isUnlinkedFailed = true;
					CCARequestLogEvents.logCrmUnlinkAnswersFailedWithStatus(HANDLER_NAME,requestType,output);
				}
			}
			catch (Exception e) {
				isUnlinkedFailed = true;
				CCARequestLogEvents.logCrmUnlinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
				// Only the first attempt's exception message is kept; exceptions raised during
				// retries do not change it.
				errorMessage = e.getMessage();
			}
			finally {
				CCARequestLogEvents.logCrmUnlinkAnswersTime(HANDLER_NAME,requestType,System.currentTimeMillis() - unlinkStart);
			}
	
			// retry
			if (isUnlinkedFailed) {
				for (int i = 0; i < crmodConnectRetryTimeArr.length; i++) {
					try {
						CCARequestLogEvents.logCrmUnlinkAnswersRetrying(HANDLER_NAME,requestType,i,crmodConnectRetryTimeArr[i]);
						Thread.sleep(crmodConnectRetryTimeArr[i]);
	
						unlinkStart = System.currentTimeMillis();
						CCARequestLogEvents.logCrmUnlinkAnswersStart(HANDLER_NAME,requestType);
	
						output = gateway.unlinkAnswers(answers, crmContext);
						CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
	
						if ("success".equalsIgnoreCase(output)) {
							CCARequestLogEvents.logCrmUnlinkAnswersSucceeded(HANDLER_NAME,requestType);
							rc.setParam(LINK_UNLINK_RESULT, SUCCESS);
							isUnlinkedFailed = false;
							break;
						} else {
							isUnlinkedFailed = true;
							CCARequestLogEvents.logCrmUnlinkAnswersFailedWithStatus(HANDLER_NAME,requestType,output);
						}
					} catch (Exception e) {
						isUnlinkedFailed = true;
						CCARequestLogEvents.logCrmUnlinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
					}
					finally {
						CCARequestLogEvents.logCrmUnlinkAnswersTime(HANDLER_NAME,requestType,System.currentTimeMillis() - unlinkStart);
					}
				}
			}
			
			// Reached only after all four attempts failed. CRMOD is rolled back first, then IM,
			// and the error text reflects which rollbacks failed; this block always ends by
			// throwing.
			if (isUnlinkedFailed) {
				CCARequestLogEvents.logCrmCommunicationError(HANDLER_NAME,requestType,this.crmodServerLocation);
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "There were errors connecting to the CRMOD server.");
				ErrorResponse errorResponse = null;
				String rollbackErrorMessage = null;
				try
				{
					// Rollback is attempted only when the CRMContext recorded executed results, so
					// nothing is undone in CRMOD if no step ran there.
					if(crmContext.getExeResults().size()>0)
					{
						CCARequestLogEvents.logCrmRollbackUnlinkAnswersStart(HANDLER_NAME,requestType);
						gateway.rollbackUnlinkAnswers(answers, crmContext);
						CCARequestLogEvents.logCrmRollbackUnlinkAnswersSucceeded(HANDLER_NAME,requestType);
					}
				}
				catch(Exception e)
				{
					CCARequestLogEvents.logCrmRollbackUnlinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
					rollbackErrorMessage = e.getMessage();
					errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
														"Error occured when rollback the unlink answers operation in CRMOD:"+rollbackErrorMessage);
				}
				try {
					// LINK makes doRollback call addCaseLink, which relinks the ids that
					// removeCaseLink wrote into CCAContentId.
					doRollback(rc, LINK);
				} catch (Exception e) {
					if(errorResponse == null)
					{
						rollbackErrorMessage = e.getMessage();
						errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
															"Error occured when rollback the unlink answers operation in IM:"+rollbackErrorMessage);
					}
					else
					{
						rollbackErrorMessage = rollbackErrorMessage + "\n\r" +e.getMessage();
						errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
															"Error occured when rollback the unlink answers operation in CRMOD and IM:"+rollbackErrorMessage);
					}
				}
				
				// With no rollback error, the message carries only the first attempt's error;
				// otherwise the rollback text is appended after a "\n\r" separator.
				if(errorResponse == null)
					throw new HandlerException(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
											   new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,"Error occured when remove case link from CRMOD:"+errorMessage));
				else
				{
					errorMessage = errorMessage + "\n\r" + rollbackErrorMessage;
					throw new HandlerException(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
											   new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,"Error occured when remove case link from CRMOD and rollback remove case link:"+errorMessage));
				}
					
			}
		}
		finally 
		{
			CCARequestLogEvents.logTimeRequest(HANDLER_NAME,requestType,System.currentTimeMillis()-start);
		}
		return rc;

	}

	/**
	 * Links the selected answers to the CRMOD service request.
	 */

	public RequestContext handleAddSolution(RequestContext rc) throws HandlerException
	{
		// Links answers in IM first when an answer list is present, then builds the CRMOD answer
		// records either from one clicked document or from the answer context list, and links them
		// with retries. A final failure rolls back CRMOD and unlinks the IM documents through
		// doRollback(UNLINK).
		requestType = "AddSolution";
		long start = System.currentTimeMillis();
		CCARequestLogEvents.logRequestStart(HANDLER_NAME,requestType);
		try
		{
			String errorMessage = "";
			String key = null;
			String docURL = null;
			String docTitle = null;
			String docExcerpt = null;
			String linkStatus = null;
			String userName = null;
			String documentID = null;
			String docType = "";
			String docGUID = null;
			String docVersion = null;
			String status = null;
			String output = null;
			boolean isLinkedFailed = false;
			// Same retry pauses as the unlink path: 10, 100 and 500 ms, so at most four link
			// attempts.
			int crmodConnectRetryTimeArr[] = new int[] { 10, 100, 500 };
			String defaultDateMask = "MM/dd/yyyy HH:mm:ss";
			// A LinkedDateMask in the context overrides the default; an invalid pattern makes
			// SimpleDateFormat throw IllegalArgumentException, and the catch then formats with the
			// default mask.
			String linkedDateMask = rc.get("LinkedDateMask") != null ? (String) rc.get("LinkedDateMask") : defaultDateMask;
			DateFormat formatter = null;
			String linkedDate = null;
			Date currentTime = new Date();
	
			ArrayList<CaseAnswerLinkInfo> answers = new ArrayList<CaseAnswerLinkInfo>();
			
			try {
				formatter = new SimpleDateFormat(linkedDateMask);
				linkedDate = formatter.format(currentTime);
				CCARequestLogEvents.logDateChanged(HANDLER_NAME,requestType,linkedDateMask);
			} catch (IllegalArgumentException e) {
				formatter = new SimpleDateFormat(defaultDateMask);
				linkedDate = formatter.format(currentTime);
				CCARequestLogEvents.logIncorrectDateFormatUseDefault(HANDLER_NAME,requestType,linkedDateMask,defaultDateMask,e);
			}
	
			String srNumber = (String) rc.get("CCASRKey");
			CCARequestLogEvents.logSrNumber(HANDLER_NAME,requestType,srNumber);
	
			// Falls back to the sr_key request parameter and logs the number a second time after
			// the fallback.
			if (!isValidString(srNumber)) {
				srNumber = rc.getUserAgentRequestParameter("sr_key");
				CCARequestLogEvents.logSrNumber(HANDLER_NAME,requestType,srNumber);
			}
	
			if (!isValidString(srNumber)) {
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "Error while adding case link due to missing srNumber (CRMOD service request number is null).");
				CCARequestLogEvents.logEmptySrNumber(HANDLER_NAME,requestType);
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
						new ErrorResponse(
								CCACRMODHandler.CRMOD_INTERNAL_ERROR,
								"Error while adding case link due to missing srNumber (CRMOD service request number is null)"));
			}
			
			CCARequestLogEvents.logAnswerList(HANDLER_NAME,requestType,(String)rc.get("CCAAnswerSolutionsList"));
			
			// add link for IM docs
			if (isValidString(
					(String) rc.get("CCAAnswerSolutionsList"))
					|| isValidString(
							(String) rc.get("CCAIMOnlySolutionsList"))) {
				// IM linking runs only if CCAAnswerSolutionsList or CCAIMOnlySolutionsList is
				// valid. Any failure here, including the false-result exception thrown inside the
				// try, triggers doRollback(UNLINK) to remove the links already recorded in
				// CCAContentId; if that rollback itself fails, its exception propagates instead of
				// this one.
				try {
					CCARequestLogEvents.logImLinkDoc(HANDLER_NAME,requestType);
					if (!addCaseLink(rc)) {
						CCARequestLogEvents.logImLinkDocFailed(HANDLER_NAME,requestType);
						rc.setParam(LINK_UNLINK_RESULT, FAILED + "Fail to add case link.");
						throw new HandlerException(
								"ImInternalError",
								new ErrorResponse("ImInternalError",
										"Fail to add case link."));
					}
				} catch (Exception e) {
					rc.setParam(LINK_UNLINK_RESULT, FAILED + "Error happened when adding case link.");
					CCARequestLogEvents.logImLinkDocFailedWithError(HANDLER_NAME,requestType,e);
					doRollback(rc,UNLINK);
					throw new HandlerException(
							"ImInternalError",
							null,
							e,
							new ErrorResponse("ImInternalError",
									"Error happened when adding case link."));
				}
			}
	
			// The check is case-sensitive, so only the exact string "true" enables the
			// click-through path.
			boolean linkedAnswerClickThru = "true".equals(rc.get("isClickLinked"));
			CCARequestLogEvents.logLinkedAnswerClickThru(HANDLER_NAME,requestType,linkedAnswerClickThru);
			// && binds tighter than ||, so this reads as (none of the three lists is valid) or
			// click-through; either case links the single document described by the Doc*
			// parameters.
			if (!isValidString((String) rc.get("CCAAnswerSolutionsList"))
					&& !isValidString((String) rc.get("CCAIMOnlySolutionsList"))
					&& !isValidString((String) rc.get("ManagedAnswersList")) || linkedAnswerClickThru) {
				docURL = (String) rc.get("DocURL");
				CCARequestLogEvents.logDocUrl(HANDLER_NAME,requestType,docURL);
				
				if (!isValidString(docURL)) {
					rc.setParam(LINK_UNLINK_RESULT, FAILED
							+ "Error happened when adding case link due to document URL is null");
					CCARequestLogEvents.logEmptyDocUrl(HANDLER_NAME,requestType);
					throw new HandlerException(
							"SiebelConnectionError",
							new ErrorResponse(
									"SiebelConnectionError",
									"Error happened when adding case link due to document URL is null"));
				}
				
				// The record key is computed from the document URL by CCAHandler.urlChecksum, so a
				// valid DocURL is required before anything else is built.
				key = CCAHandler.urlChecksum(docURL);
				CCARequestLogEvents.logKey(HANDLER_NAME,requestType,key);
				docTitle = (String) rc.get("DocTitle");
				docExcerpt = (String) rc.get("DocExcerpt");
				linkStatus = (String) rc.get("LinkStatus");
				userName = (String) rc.get("UserName");
				documentID = (String) rc.get("DocumentID");
				docType = (String) rc.get("DocType");
				docGUID = (String) rc.get("DocGUID");
				docVersion = (String) rc.get("DocVersion");
				// Status is always empty here, so setStatus below receives "".
				status = "";
	
				CaseAnswerLinkInfo answer = new CaseAnswerLinkInfo();
				answer.setCaseNumber(srNumber);
				answer.setKey(key);
				answer.setTitle(StringEscapeUtils.escapeXml(docTitle));
				answer.setUrl(docURL);
				// Optional fields default to "" when missing, blank or "null", so the answer
				// record never carries null for them.
				answer.setIMDocId(isValidString(documentID) ? documentID : "");
				// escape the excerpt and cut it down to at most 255 escaped chars
				if (isValidString(docExcerpt)) {
					String escaped = StringEscapeUtils.escapeXml(docExcerpt);
					// Only excerpts whose escaped form exceeds 255 characters are cut; shorter
					// ones are stored escaped and whole.
					if (escaped.length() > 255) {
	
						// Cutting the escaped text at 254 characters can split an entity. For
						// example, "a&b" escapes to "a&amp;b", and a cut inside it leaves "a&am",
						// which no longer unescapes back to a prefix of the original.
						escaped = escaped.substring(0, 254);
						String unescaped = StringEscapeUtils.unescapeXml(escaped);
						// If unescaping does not give a prefix of the original excerpt, or
						// re-escaping it would exceed 254 characters, the loop walks back one
						// character at a time until both hold. The re-escaped text is
						// then a whole-entity prefix of at most 254 characters.
						if (!docExcerpt.startsWith(unescaped)
								|| StringEscapeUtils.escapeXml(unescaped).length() > 254) {
							char[] escapedArray = unescaped.toCharArray();
							// Walks j down from the last index; j = 0 gives an empty prefix, which
							// always passes both tests, so the loop always stops with some prefix.
							for (int j = escapedArray.length - 1; j > -1; j--) {
								if (docExcerpt.startsWith(unescaped.substring(0, j))
										&& StringEscapeUtils.escapeXml(unescaped.substring(0, j)).length() <= 254) {
									unescaped = unescaped.substring(0, j);
									break;
								}
							}
						}
						escaped = StringEscapeUtils.escapeXml(unescaped);
					}
					// From here the excerpt is kept in escaped form, which is what setExcerpt
					// receives.
					docExcerpt = escaped;
				} else {
					docExcerpt = "";
				}
				answer.setExcerpt(docExcerpt);
	
				answer.setDocVersion(isValidString(docVersion) ? docVersion : "");
				answer.setDocType(isValidString(docType) ? docType : "");
				answer.setStatus(isValidString(status) ? status : "");
				answer.setDocGUID(isValidString(docGUID) ? docGUID : "");
				answer.setUserName(isValidString(userName) ? userName : "");
				answer.setLinkedDate(linkedDate);
				CCARequestLogEvents.logAnswer(HANDLER_NAME,requestType,answer);
				
				answers.add(answer);
			} else {
				// List path: one answer record per CCAAnswerContext, each with its own key, URL,
				// excerpt and IM document id.
				Map imDocVersionMap = new HashMap();
				String imDocId = null;
	
				userName = (String) rc.get("UserName");
				
				// answer context from "Answer Solutions"
				List answerContextList = (List) rc.get("CCA_ANSWER_CONTEXT_LIST");
				CCARequestLogEvents.logAnswerList(HANDLER_NAME,requestType,answerContextList);
				// When CCA_ANSWER_CONTEXT_LIST is absent, CCAAnswerSolutionsList is parsed into
				// answer ids and document ids and the contexts are rebuilt from them by
				// CCAHandler.getResultContext.
				if (answerContextList == null) {
					TIntArrayList answerIdList = new TIntArrayList();
					TIntArrayList docIdList = new TIntArrayList();
					CCAHandler.parseSolutionsList(
							(String) rc.get("CCAAnswerSolutionsList"),
							answerIdList, docIdList);
					answerContextList = CCAHandler.getResultContext(rc, answerIdList,
							docIdList);
					CCARequestLogEvents.logAnswerList(HANDLER_NAME,requestType,answerContextList);
				}
				
				docVersion = (String) rc.get("DocVersion");
				if (isValidString(docVersion)) {
					// DocVersion is parsed into a map from IM document id to version; ids without
					// an entry get an empty version below.
					CCAHandler.getIMDocVersionMap(docVersion, imDocVersionMap);
				}
	
				for (int i = 0; i < answerContextList.size(); i++) {
					CaseAnswerLinkInfo answer = new CaseAnswerLinkInfo();
					CCAAnswerContext context = (CCAAnswerContext) answerContextList
							.get(i);
					CCARequestLogEvents.logExternalResponseContext(HANDLER_NAME,requestType,context);
					CCARequestLogEvents.logContextUrl(HANDLER_NAME,requestType,context.getUrl());
					
					key = CCAHandler.urlChecksum(context.getUrl());
					CCARequestLogEvents.logContextProcessingKey(HANDLER_NAME,requestType,key);
					
					imDocId = context.getIMDocumentId();
					// In this path the key is XML-escaped, while the single-document path stores
					// it as computed.
					answer.setKey(StringEscapeUtils.escapeXml(key));
					answer.setTitle(StringEscapeUtils.escapeXml(context.getTitle()));
					// The URL, like the excerpt below, comes from an overridable build method, so
					// a subclass can change what is sent.
					answer.setUrl(buildExternalURL(context));
					answer.setIMDocId(imDocId != null ? imDocId : "");
					String version = (String) imDocVersionMap.get(imDocId);
					answer.setDocVersion(version != null ? version : "");
					// docType keeps its initial "" in this branch and is never null here, so the
					// context's doctype is always taken.
					answer.setDocType(docType != null ? context.getDoctype() : "");
					answer.setStatus("");
					String caseLinkKey = context.getDocGUID();
					answer.setDocGUID(caseLinkKey != null ? caseLinkKey : "");
	
					// escape the excerpt and cut it down to at most 255 escaped chars
					docExcerpt = buildExternalExcerpt(context);
					if (isValidString(docExcerpt)) {
						String escaped = StringEscapeUtils.escapeXml(docExcerpt);
						if (escaped.length() > 255) {
	
							escaped = escaped.substring(0, 254);
							String unescaped = StringEscapeUtils.unescapeXml(escaped);
							if (!docExcerpt.startsWith(unescaped)
									|| StringEscapeUtils.escapeXml(unescaped).length() > 254) {
								char[] escapedArray = unescaped.toCharArray();
								for (int j = escapedArray.length - 1; j > -1; j--) {
									if (docExcerpt
											.startsWith(unescaped.substring(0, j))
											&& StringEscapeUtils.escapeXml(unescaped.substring(0, j)).length() <= 254) {
										unescaped = unescaped.substring(0, j);
										break;
									}
								}
							}
							escaped = StringEscapeUtils.escapeXml(unescaped);
						}
						docExcerpt = escaped;
					} else {
						docExcerpt = "";
					}
					answer.setExcerpt(docExcerpt);
					answer.setLinkedDate(linkedDate);
					answer.setUserName(isValidString(userName) ? userName : "");
					answer.setCaseNumber(srNumber);
					CCARequestLogEvents.logAnswer(HANDLER_NAME,requestType,answer);
					
					answers.add(answer);
				}
			}

			
			// A fresh CRMContext per request; it is shared by every link attempt and by the
			// rollback check below.
			CRMContext crmContext = new CRMContext(this.useStatefullSessions, this.username, this.password, this.crmodUrn, this.crmodClientName);
	
			// Execute Action
			long linkingStart = System.currentTimeMillis();
			try {
				CCARequestLogEvents.logCrmLinkAnswersStart(HANDLER_NAME,requestType);
				output = gateway.linkAnswers(answers, crmContext);
				CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
				// Only "success" (case-insensitive) is accepted; a null output throws and is
				// caught as a failed attempt.
				if ("success".equalsIgnoreCase(output)) {
					CCARequestLogEvents.logCrmLinkAnswersSucceeded(HANDLER_NAME,requestType);
					ArchExecution.assureContext();
					rc.setParam(LINK_UNLINK_RESULT, SUCCESS);
				} else {
					isLinkedFailed = true;
					CCARequestLogEvents.logCrmLinkAnswersFailedWithStatus(HANDLER_NAME,requestType,output);
				}
			} catch (Exception e) {
				isLinkedFailed = true;
				CCARequestLogEvents.logCrmLinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
			} finally {
				CCARequestLogEvents.logCrmLinkAnswersTime(HANDLER_NAME,requestType,System.currentTimeMillis() - linkingStart);
			}
	
			// retry
			if (isLinkedFailed) {
				for (int i = 0; i < crmodConnectRetryTimeArr.length; i++) {
					try {
						CCARequestLogEvents.logCrmLinkAnswersRetrying(HANDLER_NAME,requestType,i,crmodConnectRetryTimeArr[i]);
						Thread.sleep(crmodConnectRetryTimeArr[i]);
						
						linkingStart = System.currentTimeMillis();
						// Retries resend the same answer list and the same CRMContext.
						output = gateway.linkAnswers(answers, crmContext);
						CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
						if ("success".equalsIgnoreCase(output)) {
							CCARequestLogEvents.logCrmLinkAnswersSucceeded(HANDLER_NAME,requestType);
							rc.setParam(LINK_UNLINK_RESULT, SUCCESS);
							isLinkedFailed = false;
							break;
						} else {
							isLinkedFailed = true;
							CCARequestLogEvents.logCrmLinkAnswersFailedWithStatus(HANDLER_NAME,requestType,output);
						}
					} catch (Exception e) {
						isLinkedFailed = true;
						CCARequestLogEvents.logCrmLinkAnswersFailedWithError(HANDLER_NAME,requestType,e);
					}
					finally {
						CCARequestLogEvents.logCrmLinkAnswersTime(HANDLER_NAME,requestType,System.currentTimeMillis() - linkingStart);
					}
				}
			}
	
			// Reached after four failed attempts: CRMOD is rolled back if it recorded results,
			// then doRollback(UNLINK) removes the IM links that addCaseLink recorded in
			// CCAContentId.
			if (isLinkedFailed) {
				CCARequestLogEvents.logCrmCommunicationError(HANDLER_NAME,requestType,this.crmodServerLocation);
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "There were errors connecting to the CRMOD server.");
				ErrorResponse errorResponse = null;
				String rollbackErrorMessage = null;
				try
				{
					if(crmContext.getExeResults().size()>0)
					{
						gateway.rollbackLinkAnswers(answers, crmContext);
					}
				}
				catch(Exception e)
				{
					rollbackErrorMessage = e.getMessage();
					errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
							"Error occured when rollback the link answers operation in CRMOD:"+rollbackErrorMessage);
				}
				try {
					doRollback(rc, UNLINK);
				} catch (Exception e) {
					if(errorResponse == null)
					{
						rollbackErrorMessage = e.getMessage();
						errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
							"Error occured when rollback link answers in IM:"+rollbackErrorMessage);
					}
					else
					{
						rollbackErrorMessage = rollbackErrorMessage + "\n\r" +e.getMessage();
						errorResponse = new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR, 
								"Error occured when rollback link answers in CRMOD and IM:" + rollbackErrorMessage);
					}
				}
				
				// Both branches throw; the second also appends the collected rollback messages
				// after a "\n\r" separator.
				if(errorResponse == null)
					throw new HandlerException(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
							   				 new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,"Error occured when add case link to CRMOD:"+errorMessage));
				else
				{
					errorMessage = errorMessage + "\n\r" + rollbackErrorMessage;
					throw new HandlerException(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
							   				 new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,"Error occured when add case link to CRMOD and rollback add case link:"+errorMessage));
				}
					
			}
		}
		finally
		{
			CCARequestLogEvents.logTimeRequest(HANDLER_NAME,requestType,System.currentTimeMillis() - start);
		}
		return rc;
	}

	// create an email activity for the service request in CRMOD
	public RequestContext handleAddActivity(RequestContext rc)
			throws HandlerException {
		// Checks that the request number, contact id and contact email are present, fills defaults
		// for status, subject and body, and sends one CaseActivity to CRMOD with the usual three
		// retries. A single create call leaves nothing to roll back, so a final failure only sets
		// the result and throws.
		requestType = "AddActivity";
		long start = System.currentTimeMillis();
		CCARequestLogEvents.logRequestStart(HANDLER_NAME,requestType);
		try {
			boolean activityCreationFailed = false;
			String output = null;
			String errorMessage = "";
			int crmodConnectRetryTimeArr[] = new int[] { 10, 100, 500 };
			String defaultDateMask = "MM/dd/yyyy HH:mm:ss";
			DateFormat formatter = null;
			String dueDate = null;
			Date currentTime = new Date();

			try {
				// The due date is the current time in the fixed default mask.
				formatter = new SimpleDateFormat(defaultDateMask);
				dueDate = formatter.format(currentTime);
				CCARequestLogEvents.logDateChanged(HANDLER_NAME,requestType,defaultDateMask);
			} catch (IllegalArgumentException e) {
				CCARequestLogEvents.logIncorrectDateFormat(HANDLER_NAME,requestType,defaultDateMask,e);
			}

			// Each required value is read from its context key first, then from the matching
			// request parameter; a missing value stops the request with a HandlerException before
			// anything is sent.
			String srNumber = (String) rc.get("CCASRKey");
			if (!isValidString(srNumber)) {
				srNumber = rc
						.getUserAgentRequestParameter("sr_key");
			}
			CCARequestLogEvents.logSrNumber(HANDLER_NAME,requestType,srNumber);
			if (!isValidString(srNumber)) {
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "Error while creating activity due to invalid srNumber (CRMOD service request number is null)");
				CCARequestLogEvents.logEmptySrNumber(HANDLER_NAME,requestType);
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
						new ErrorResponse(
								CCACRMODHandler.CRMOD_INTERNAL_ERROR,
								"Error while creating activity due to invalid srNumber (CRMOD service request number is null)"));
			}

			String contactId = (String) rc.get(CCACRMODHandler.CCA_CONTACT_ID);
			if (!isValidString(contactId)) {
				contactId = rc
						.getUserAgentRequestParameter(CCACRMODHandler.COMP_CCA_CONTACT_ID);
			}
			CCARequestLogEvents.logContactId(HANDLER_NAME,requestType,contactId);
			if (!isValidString(contactId)) {
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "Error while creating activity due to invalid contact (CRMOD contact id is null)");
				CCARequestLogEvents.logEmptyContactId(HANDLER_NAME,requestType);
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
						new ErrorResponse(
								CCACRMODHandler.CRMOD_INTERNAL_ERROR,
								"Error while creating activity due to invalid contact (CRMOD contact id is null)"));
			}

			String contactEmail = (String) rc
					.get(CCACRMODHandler.CCA_CONTACT_EMAIL);
			if (!isValidString(contactEmail)) {
				contactEmail = rc
						.getUserAgentRequestParameter(CCACRMODHandler.COMP_CCA_CONTACT_EMAIL);
			}
			CCARequestLogEvents.logSrNumber(HANDLER_NAME,contactEmail,contactEmail);
			if (!isValidString(contactEmail)) {
				rc.setParam(LINK_UNLINK_RESULT, FAILED
						+ "Error while creating activity due to invalid contact email (CRMOD contact email is null)");
				CCARequestLogEvents.logEmptyContactEmail(HANDLER_NAME,requestType);
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
					new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
										"Error while creating activity due to invalid contact email (CRMOD contact email is null)"));
			}

			String emailStatus = (String) rc
					.get(CCACRMODHandler.CCA_EMAIL_STATUS);
			// Optional values fall back to fixed text, e.g. a missing EmailStatus becomes
			// "Completed".
			if (!isValidString(emailStatus)) {
				emailStatus = "Completed";
			}
			CCARequestLogEvents.logEmailStatus(HANDLER_NAME,requestType,emailStatus);
			
			String emailSubject = (String) rc
					.get(CCACRMODHandler.CCA_EMAIL_SUBJECT);
			if (!isValidString(emailSubject)) {
				emailSubject = "Email sent without a subject";
			}
			CCARequestLogEvents.logEmailSubject(HANDLER_NAME,requestType,emailSubject);
			String emailBody = (String) rc
					.get(CCACRMODHandler.CCA_EMAIL_BODY);
			if (!isValidString(emailBody)) {
				emailBody = "Email send without content";
			}
			CCARequestLogEvents.logEmailBody(HANDLER_NAME,requestType,emailBody);
			CaseActivity activity = new CaseActivity();
			activity.setCaseNumber(srNumber);
			activity.setContactId(contactId);
			// The CRMOD subject names the recipient, and the email subject and body are joined
			// into the description with a newline.
			activity.setSubject("Email sent to " + contactEmail);
			activity.setDueDate(dueDate);
			activity.setDescription(emailSubject + "\n" + emailBody);
			activity.setStatus(emailStatus);

			long addingStart = System.currentTimeMillis();
			try {
				CCARequestLogEvents.logCrmAddActivityStart(HANDLER_NAME,requestType);
				output = gateway
						.createActivity(new CaseActivity[] { activity });
				CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
				// Only "success" (case-insensitive) counts; a null output throws here and is
				// handled as a failed attempt.
				if (output.equalsIgnoreCase("success")) {
					CCARequestLogEvents.logCrmAddActivitySucceeded(HANDLER_NAME,requestType);
					rc.setParam(ACTIVITY_CREATION_RESULT, SUCCESS);
				} else {
					activityCreationFailed = true;
					CCARequestLogEvents.logCrmAddActivityFailedWithStatus(HANDLER_NAME,requestType,output);
				}
			} catch (Exception e) {
				activityCreationFailed = true;
				CCARequestLogEvents.logCrmAddActivityFailedWithError(HANDLER_NAME,requestType,e);
			} finally {
				CCARequestLogEvents.logCrmAddActivityTime(HANDLER_NAME,requestType,System.currentTimeMillis() - addingStart);
			}

			// Retries resend the same activity after pauses of 10, 100 and 500 ms and stop at the
			// first success.
			if (activityCreationFailed) {
				for (int i = 0; i < crmodConnectRetryTimeArr.length; i++) {
					try {
						CCARequestLogEvents.logCrmAddActivityRetrying(HANDLER_NAME,requestType,i,crmodConnectRetryTimeArr[i]);
						Thread.sleep(crmodConnectRetryTimeArr[i]);
						addingStart = System.currentTimeMillis();
						output = gateway.createActivity(new CaseActivity[] { activity });
						CCARequestLogEvents.logOutput(HANDLER_NAME,requestType,output);
						if ("success".equalsIgnoreCase(output)) {
							CCARequestLogEvents.logCrmAddActivitySucceeded(HANDLER_NAME,requestType);
							rc.setParam(ACTIVITY_CREATION_RESULT, SUCCESS);
							activityCreationFailed = false;
							break;
						} else {
							activityCreationFailed = true;
							CCARequestLogEvents.logCrmAddActivityFailedWithStatus(HANDLER_NAME,requestType,output);
						}
					} catch (Exception e) {
						activityCreationFailed = true;
						CCARequestLogEvents.logCrmAddActivityFailedWithError(HANDLER_NAME,requestType,e);
					}
					finally {
						CCARequestLogEvents.logCrmAddActivityTime(HANDLER_NAME,requestType,System.currentTimeMillis() - addingStart);
					}
				}
			}

			// After four failed attempts the FAILED result is stored under
			// ACTIVITY_CREATION_RESULT, not the link result key, and the request fails.
			if (activityCreationFailed) {
				CCARequestLogEvents.logCrmCommunicationError(HANDLER_NAME,requestType,this.crmodServerLocation);
				rc.setParam(
						ACTIVITY_CREATION_RESULT,
						FAILED
								+ "There were errors connecting to the CRMOD server.");
				throw new HandlerException(
						CCACRMODHandler.CRMOD_INTERNAL_ERROR,
					new ErrorResponse(CCACRMODHandler.CRMOD_INTERNAL_ERROR,
									"Error while creating an activity in CRMOD:"+ errorMessage));
			}
		} finally {
			CCARequestLogEvents.logTimeRequest(HANDLER_NAME,requestType,System.currentTimeMillis() - start);
		}
		return rc;
	}

	/**
	 * Removes the IM case links only, with no CRMOD call. handle routes CCARemoveSolution to
	 * handleRemoveSolutionExt, not here.
	 */
	public void handleRemoveSolution(RequestContext rc) throws HandlerException
	{
		requestType = "RemoveSolution";
		long start = System.currentTimeMillis();
		CCARequestLogEvents.logRequestStart(HANDLER_NAME,requestType);
		try
		{
			// A false result throws inside the try and is caught below, so every failure surfaces
			// as a "SiebelUnlinkError" HandlerException.
			if(!removeCaseLink(rc))
			{
				rc.setParam(LINK_UNLINK_RESULT, FAILED + "Fail to remove case link.");
				throw new HandlerException(
						"ImInternalError",
						new ErrorResponse("ImInternalError", 
										  "Fail to remove case link."));
			}
		}
		catch(Exception ex)
		{
			CCARequestLogEvents.logUnlinkAnswersFailedWithError(HANDLER_NAME,requestType,ex);
			throw new HandlerException("SiebelUnlinkError",null,ex,
					new ErrorResponse("SiebelUnlinkError","There were erors when unlinking"));
		}
		finally
		{
			CCARequestLogEvents.logTimeRequest(HANDLER_NAME,requestType,System.currentTimeMillis() - start);
		}
		return;
	}

	
	/* private worker methods */
	protected boolean doCaseLink(RequestContext rc, String guid, String documentId, String srNumber, String summary, int iValue, String docTitle, String docUrl)
		throws Exception
	{
		// Links one IM document and records it for rollback. The IM call is made only when guid is
		// non-null or documentId is valid; otherwise the method returns true without doing
		// anything. guid is sent as the content id.
		String result = null;
		if(guid != null || isValidString(documentId))
		{
			CCARequestLogEvents.logImAddCaseLink(HANDLER_NAME,requestType,documentId,srNumber);
			result = addCaseLinkForIMDoc(guid, documentId, srNumber, summary, iValue);
			
			// A null result, which addCaseLinkForIMDoc returns for an empty request number, fails
			// checkResult and makes this link count as failed.
			if(!checkResult(result))
			{
				CCARequestLogEvents.logImAddCaseLinkFailed(HANDLER_NAME,requestType,documentId);
				return false;
			}
			
			if(documentId != null)
			{
				
				// The id goes into the tracking buffer and the whole buffer is rewritten into
				// CCAContentId after each success, so a later rollback unlinks exactly the ids
				// linked so far.
				imdocids.append(documentId).append(IMDOCUMENTID_SPERATOR);
				rc.put("CCAContentId", imdocids.toString());
				CCARequestLogEvents.logImAddCaseLinkSucceeded(HANDLER_NAME,requestType,documentId);
			}
		}
		return true;
	}
	
	/**
	 * add case link for the referred solutions. 
	 * Find out the case number from the request and link it to the IM documents
	 * 
	 * @return true if success, false if failure
	 */
	protected boolean addCaseLink(RequestContext rc) throws Exception
	{
        // Chooses between three sources of ids: the clicked document, the answer contexts, or an
        // existing CCAContentId list that is being relinked during rollback. The incident value
        // sent with each link is always 1.
        long start = System.currentTimeMillis();
        CCARequestLogEvents.logImAddCaseLinksStart(HANDLER_NAME,requestType);
        try
        {
		String srNumber = (String)rc.get("CCASRKey");
		if (!isValidString(srNumber))
			srNumber = rc.getUserAgentRequestParameter("sr_key");
		String summary = (String)rc.get("CCACaseDesc");
		
		String contentIds = (String)rc.get("CCAContentId");
		int iValue = 1;
		
		List contexts = (List)rc.get("CCA_ANSWER_CONTEXT_LIST");
		String result = null;
		
		boolean linkedAnswerClickThru = "true".equals(rc.get("isClickLinked"));
		boolean success=true;
		
		// Clearing the buffer keeps ids from an earlier request on the same instance out of this
		// request's CCAContentId.
		imdocids.delete(0, imdocids.length()); //reset tracking value

		// With no CCAContentId this is a fresh link, so the ids written to CCAContentId by
		// doCaseLink become the rollback list for this request.
		if(null == contentIds)
		{
			CCARequestLogEvents.logImAddCaseLinks(HANDLER_NAME,requestType,contentIds);
			Iterator i;
			String guid = null;
			String documentId = null;
			String docTitle = null;
			String docUrl = null;
			if(linkedAnswerClickThru)
	        {
	            docUrl = (String)rc.get("DocURL");
	            docTitle = (String)rc.get("DocTitle");
	            documentId = (String)rc.get("DocumentID");
	            guid = null;
	            
	            // Click-through links only the single DocumentID and returns its result directly.
	            success = doCaseLink(rc, guid, documentId, srNumber, summary, iValue, docTitle, docUrl);
	            if(!success)
	            	return false;
				return true;
	        }else
	        {
				// If CCA_ANSWER_CONTEXT_LIST is absent it is rebuilt from CCAAnswerSolutionsList.
				// Linking stops at the first failed document, so CCAContentId holds only the ids
				// linked before it.
				if (contexts == null) {
					TIntArrayList answerIdList = new TIntArrayList();
					TIntArrayList docIdList = new TIntArrayList();
					CCAHandler.parseSolutionsList((String) rc.get("CCAAnswerSolutionsList"), answerIdList, docIdList);
					contexts = CCAHandler.getResultContext(rc, answerIdList, docIdList);
				}
				i = contexts.iterator();
				while(i.hasNext())	
				{
					CCAAnswerContext context = (CCAAnswerContext)i.next();
					guid = null;
					documentId = context.getIMDocumentId();
					docTitle = context.getTitle();
					docUrl = context.getUrl();
					success = doCaseLink(rc, guid, documentId, srNumber, summary, iValue, docTitle, docUrl);
					if(!success)
						return false;
				}
				return true;
	        }
		}
		else
		{
			String contentId = null;
			// Relinks the ids in CCAContentId, as written by removeCaseLink ("10;20;"); the buffer
			// stays empty, so CCAContentId is not rewritten in this path.
			StringTokenizer st = new StringTokenizer(contentIds, IMDOCUMENTID_SPERATOR);
			String guid=null;
			while(st.hasMoreElements())
			{
				contentId=(String)st.nextElement();
				guid = null;
				if(contentId != null && contentId.trim().length() > 0)
				{
					CCARequestLogEvents.logImAddCaseLink(HANDLER_NAME,requestType,contentId,srNumber);
					result = addCaseLinkForIMDoc(guid, contentId, srNumber, summary, iValue);
				}
				
				if(!checkResult(result))
				{
					CCARequestLogEvents.logImRemoveCaseLinkFailed(HANDLER_NAME,requestType,contentId);
					return false;
				}
			}
			return true;
		}
        }
		finally
		{
			CCARequestLogEvents.logImAddCaseLinksCompleted(HANDLER_NAME,requestType,System.currentTimeMillis()-start);
		}
	}
	
	/**
	 * remove cases link. if CCAContentId exists then rollback the case links of its ids.
	 * If CCAContentId doesn't exist, then unlink the ids in CCAIMIDList.
	 * @return true if success, false if failure
	 */
	protected boolean removeCaseLink(RequestContext rc) throws Exception
	{
        // Two paths: ids from CCAIMIDList are unlinked and recorded into CCAContentId for a later
        // relink, while an existing CCAContentId list is unlinked without recording. If neither
        // applies, nothing is called and the method returns true.
        long start = System.currentTimeMillis();
        CCARequestLogEvents.logImRemoveCaseLinksStart(HANDLER_NAME,requestType);
        try
        {
		String srNumber = (String)rc.get("CCASRKey");
		if (!isValidString(srNumber))
			srNumber = rc.getUserAgentRequestParameter("sr_key");
		String contentIds = (String)rc.get("CCAContentId");
		String ccaIMIDList = (String)rc.get("CCAIMIDList");
		
		String result = null;

		// Clearing first means CCAContentId ends up listing only ids unlinked by this call.
		imdocids.delete(0, imdocids.length());//reset tracking value
		
		// These two IM error messages mean the document has no link for this case, so the id is
		// skipped and the loop goes on instead of failing.
		String error1 = "ContentId not found";
		String error2 = "Case Number not found";
		
		// Example: CCAIMIDList "10;20" where 10 unlinks and 20 reports "ContentId not found"
		// leaves CCAContentId as "10;", so a rollback relinks only 10.
		if(null == contentIds && isValidString(ccaIMIDList))
		{
			CCARequestLogEvents.logImRemoveCaseLinks(HANDLER_NAME,requestType,ccaIMIDList);
			StringTokenizer st = new StringTokenizer(ccaIMIDList, IMDOCUMENTID_SPERATOR);
			String documentId=null;
			
			String contentId = null;
			while(st.hasMoreElements())
			{
				documentId=(String)st.nextElement();
				contentId = null;
				
				if(documentId != null && documentId.trim().length() > 0)
				{
					long startUnlinking = System.currentTimeMillis();
					try
					{
						CCARequestLogEvents.logImRemoveCaseLink(HANDLER_NAME,requestType,documentId,srNumber);
						result = removeCaseLinkForIMDoc(contentId, documentId, srNumber);
						CCARequestLogEvents.logImResult(HANDLER_NAME,requestType,result);
					}
					catch(IMWSException e)
					{
						String errorMessage = e.getErrorMessage(); 
						if(error1.equals(errorMessage)
								|| error2.equals(errorMessage))
						{
							CCARequestLogEvents.logImCaseLinkNotPresent(HANDLER_NAME,requestType,documentId);
							// No case link is present for the document id.
							continue;
						}
						else
						{
							// some other error, throw exception back
							throw e;
						}
					}
					finally
					{
						CCARequestLogEvents.logImRemoveCaseLinkCompleted(HANDLER_NAME,requestType,System.currentTimeMillis() - startUnlinking);
					}
					
					// A null result, returned when the request number is empty, fails this check
					// and stops the loop with false.
					if(checkResult(result))
					{
						if(documentId != null)
						{
							imdocids.append(documentId).append(IMDOCUMENTID_SPERATOR);
							rc.put("CCAContentId", imdocids.toString());
							CCARequestLogEvents.logImRemoveCaseLinkSucceeded(HANDLER_NAME,requestType,documentId);
						}
					}
					else									
					{
						CCARequestLogEvents.logImRemoveCaseLinkFailed(HANDLER_NAME,requestType,documentId);
						return false;
					}			
				}
			}
			return true;
		}
		else if(null != contentIds)
		{
			CCARequestLogEvents.logImRollbackCaseLinks(HANDLER_NAME,requestType,contentIds);
			StringTokenizer st = new StringTokenizer(contentIds, IMDOCUMENTID_SPERATOR);
			String documentId=null;
			
			String contentId = null;
			while(st.hasMoreElements())
			{
				documentId=(String)st.nextElement();
				contentId = null;
				
				if(documentId != null && documentId.trim().length() > 0)
				{
					try
					{
						result = removeCaseLinkForIMDoc(contentId, documentId, srNumber);
					}
					catch(IMWSException e)
					{
						String errorMessage = e.getErrorMessage(); 
						if(error1.equals(errorMessage)
								|| error2.equals(errorMessage))
						{
							CCARequestLogEvents.logImCaseLinkNotPresent(HANDLER_NAME,requestType,documentId);
							// No case link is present for the document id.
							continue;
						}
						else
						{
							// some other error, throw exception back
							throw e;
						}
					}
					
					if(!checkResult(result))
					{
						CCARequestLogEvents.logImRemoveCaseLinkFailed(HANDLER_NAME,requestType,documentId);
						return false;
					}
					
					CCARequestLogEvents.logImRemoveCaseLinkSucceeded(HANDLER_NAME,requestType,documentId);
				}
			}
		}
			
			return true;
        }
		finally
		{
			CCARequestLogEvents.logImRemoveCaseLinkCompleted(HANDLER_NAME,requestType,System.currentTimeMillis()-start);
		}
	}

	/**
	 * Adds a case link to an IM document by sending a CASELINK XML request
	 * to the IM web service.
	 * 
	 * @return the raw result of the web service, or null if the case number is empty
	 * @throws Exception
	 */
	protected String addCaseLinkForIMDoc(String contentId, String documentId, String caseNumber, String caseDescription, int incidentValue)
			throws Exception
	{
		// Missing arguments become empty strings; an empty case number returns null without
		// calling IM, which callers then treat as a failed link.
		if (contentId == null)
			contentId = "";
		if (documentId == null)
			documentId = "";
		if (caseNumber == null)
			caseNumber = "";
		if (caseDescription == null)
			caseDescription = "";

		if (caseNumber.length() == 0)
			return null;

		// The lowercase words inside the tags are placeholders that the replace calls below
		// substitute everywhere they occur.
		String inputXML = 
				"<CASELINK>\n" +
				"<CONTENTID>contentId</CONTENTID>\n" +
				"<DOCUMENTID>documentId</DOCUMENTID>\n" +
				"<CASENUMBER>caseNumber</CASENUMBER>\n" +
				"<CASEDESCRIPTION>caseDescription</CASEDESCRIPTION>\n" +
				"<INCIDENTVALUE>incidentValue</INCIDENTVALUE>\n" +
				"</CASELINK>\n";

		inputXML = inputXML.replace("contentId",XMLUtil.escapeXML(contentId));
		// The document id is XML-escaped and then URL-encoded as UTF-8, so an id "A B" is sent as
		// "A+B"; the remove request escapes it only.
		inputXML = inputXML.replace("documentId",URLEncoder.encode(XMLUtil.escapeXML(documentId),"utf-8"));
		inputXML = inputXML.replace("caseNumber",XMLUtil.escapeXML(caseNumber));
		inputXML = inputXML.replace("caseDescription",XMLUtil.escapeXML(caseDescription));
		// The incident value is written as plain decimal text, e.g. 1 becomes "1".
		inputXML = inputXML.replace("incidentValue",String.valueOf(incidentValue));

		CCARequestLogEvents.logImInputXml(HANDLER_NAME,requestType,inputXML);

		// The raw response string is returned unchanged and judged by checkResult.
		String results = getIMWS().addCaseLink(inputXML);
		
		CCARequestLogEvents.logImResult(HANDLER_NAME,requestType,results);
		return results;
	}

	/**
	 * Remove the case link from the IM document
	 * 
	 * @return the raw result of the web service, or null if the case number is empty
	 * @throws Exception
	 */
	protected String removeCaseLinkForIMDoc(String contentId, String documentId, String caseNumber) throws Exception
	{
		// Same placeholder template as for adding, without description or incident value; an empty
		// case number returns null without an IM call.
		if (contentId == null)
			contentId = "";
		if (documentId == null)
			documentId = "";
		if (caseNumber == null)
			caseNumber = "";

		if (caseNumber.length() == 0)
			return null;

		String inputXML = 
				"<CASELINK>\n" +
				"<CONTENTID>contentId</CONTENTID>\n" +
				"<DOCUMENTID>documentId</DOCUMENTID>\n" +
				"<CASENUMBER>caseNumber</CASENUMBER>\n" +
				"</CASELINK>\n";

		inputXML = inputXML.replace("contentId", XMLUtil.escapeXML(contentId));
		// Here the document id is only XML-escaped, with no URL encoding.
		inputXML = inputXML.replace("documentId", XMLUtil.escapeXML(documentId));
		inputXML = inputXML.replace("caseNumber", XMLUtil.escapeXML(caseNumber));

		CCARequestLogEvents.logImInputXml(HANDLER_NAME,requestType,inputXML);
		
		String results = getIMWS().removeCaseLink(inputXML);
			
		CCARequestLogEvents.logImResult(HANDLER_NAME,requestType,results);
		return results;
	}
	
	/**
	 * Lazily creates the IM client on first use and reuses it for every later call on this
	 * instance.
	 */
	private IMWSClient getIMWS()
		throws Exception
	{
		if(imws == null)
		{
			imws = new IMWSClient();
		}
		return imws;
	}

	/* private worker methods */

	
	/* Overriden methods */
	protected String buildExternalKey(CCAAnswerContext context) throws HandlerException
	{
		// The base build methods return the context's own values unchanged; subclasses can
		// override them to change the key, URL or excerpt sent to CRMOD.
		return context.getKey();
	}
	
	protected String buildExternalURL(CCAAnswerContext context) throws HandlerException
	{
		return context.getUrl();
	}
	
	protected String buildExternalExcerpt(CCAAnswerContext context) throws HandlerException
	{
		return context.getExcerpt();
	}
	
	/**
	 * Intended to be extended by subclasses to force an external key
	 */
	protected String buildForcedExternalKey(CCAAnswerContext context) throws HandlerException
	{
		/* No forced external by default */
		return null;
	}
	
	/**
	 * Intended to be extended by subclasses to force an external excerpt
	 */
	protected String buildForcedExternalExcerpt(CCAAnswerContext context) throws HandlerException
	{
		// The forced variants fall back to the plain build methods, while the forced key has no
		// default and returns null.
		return buildExternalExcerpt(context);
	}
	
	/**
	 * Intended to be extended by subclasses to force an external URL
	 */
	protected String buildForcedExternalURL(CCAAnswerContext context) throws HandlerException
	{
		return buildExternalURL(context);
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.request.NamedHandler#getHandlerName()
	 */
	public String getHandlerName()
	{
		// Display name reported through NamedHandler; log events use HANDLER_NAME instead.
		return "On Demand CRM CCA";
	}
	
	/**
	 * Rejects null, empty or whitespace-only text and the word "null" in any case: " x " passes,
	 * while "   " and "Null" fail.
	 */
	private boolean isValidString(String str)
	{
		return (null != str && !NULL_STRING.equalsIgnoreCase(str) && !"".equals(str.trim()));
	}
}
