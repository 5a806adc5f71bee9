package com.renrevia.infra.gateway.html;

import com.renrevia.infra.gateway.AgentException;
import com.renrevia.infra.gateway.AgentRequest;
import com.renrevia.infra.gateway.AgentResponse;
import com.renrevia.infra.gateway.CustomResolver;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.INameConstants;
import com.renrevia.util.CheckLocation;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

/**
 * The AbstractAgent class contains the request handling logic shared by the
 * concrete agent implementations.
 * <BR>
 * Each request mode builds an agent request from the HTTP request parameters,
 * headers and attributes, hands it to the processor and transforms the
 * response with the matching template.
 * <BR>
 * Subclasses implement the abstract methods such as createRequest(),
 * processRequest(), transformResponse(), handleException() and
 * getNextTransactionId().
 *
 * Debugging is enabled by adding a parameter to the request URL: debug=true
 *
 */
public abstract class AbstractAgent
	extends com.renrevia.infra.gateway.AbstractAgent
	implements INameConstants, IRequestNames, ILogConstants
{

	static
	{
		new String("$Id: AbstractAgent.java 62696 2014-07-17 14:36:33Z developer@vendor.example $");
	}

	/** HTTP Session key for the session. */
	public final static String HTTP_SESSION_KEY = "com.renrevia.session";

	public final static String HTTP_SESSION_LANGUAGE_KEY = "com.renrevia.language";

	/** HTTP Session key for the principal. */
	protected final static String HTTP_PRINCIPAL_KEY = "com.renrevia.principal";


	protected static Object lock = new Object();

	//
	// HTTP parameter names.
	//
	public static final String HTTP_PARAM_ACTION = "iq_action";
	public static final String HTTP_PARAM_SUB_ACTION = "id";
	public static final String HTTP_PARAM_ANSWER_ID = "answer_id";
	public static final String HTTP_PARAM_ANSWER_URL = "answer_url";
	public static final String HTTP_PARAM_ANSWER_RELATED_IDS = "related_ids";
	public static final String HTTP_PARAM_QUESTION = "question_box";
	
	public static final String HTTP_PARAM_HIGHLIGHT_INFO = "highlight_info";
	
	public static final String HTTP_PARAM_MODE = "ui_mode";
	public static final String HTTP_PARAM_REQUEST_TYPE = "request";
	public static final String HTTP_PARAM_PRIOR_TRANSACTION_ID = "prior_transaction_id";
	public static final String HTTP_PARAM_DIRECTION = "direction";
	public static final String HTTP_PARAM_USER_FEEDBACK = "feedback";
	public static final String HTTP_PARAM_USER_RATING = "rating";
	public static final String HTTP_PARAM_NAVIGATION_PURPOSE = "navigation_purpose";
	public static final String HTTP_PARAM_TRACKED_URL = "turl";
	public static final String HTTP_PARAM_TRACK_URL = "trackURL";
	public static final String HTTP_PARAM_ANSWER_START = "page_start";
	public static final String HTTP_PARAM_PAGE_NUMBER = "page_number";
	public static final String HTTP_PARAM_MAX_PER_PAGE = "max_per_page";
	public static final String HTTP_PARAM_PAGE_SIZE = "page_size";
	public static final String HTTP_PARAM_NEW_PAGE_SIZE = "answers_shown";
	public static final String HTTP_PARAM_OPERATION = "operation";
	public static final String HTTP_PARAM_APPLICATION = "application";
	public static final String HTTP_PARAM_LANGUAGE = "language";
	public static final String HTTP_PARAM_RESULT_LANGUAGE = "result_language";
	public static final String HTTP_PARAM_DOMAIN_GROUP = "domaingroup";
	public static final String HTTP_PARAM_SUBJECT = "QuestionType";
	public static final String HTTP_PARAM_SEGMENT = "segment";
	public static final String HTTP_PARAM_SCREEN = "screen";
	public static final String HTTP_PARAM_CONTACT_RESPONSE = "response";

	public static final String HTTP_PARAM_STRUCTURED_CHART = "structured_chart";

	public static final String HTTP_PARAM_CCA_CONNECTED_FLAG  = "cca_connected";
	public static final String HTTP_PARAM_CCA_SR_KEY		  = "sr_key";
	public static final String HTTP_PARAM_CCA_SYSTEM 		  = "cca_system";
	public static final String HTTP_PARAM_CCA_CASE_DESC 	  = "cca_case_desc";
	public static final String HTTP_PARAM_CCA_CONTENT_ID	  = "cca_content_id";
	public static final String HTTP_PARAM_CCA_TYPES			  = "cca_types";
	public static final String HTTP_PARAM_CCA_EXT_SOL_LIST	  = "ext_sol";

	/** Parameter carrying one or more solution IDs to add. */
	public static final String HTTP_PARAM_CCA_ANSWER_SOLUTIONS_LIST = "solutions";
	
	public static final String HTTP_PARAM_AGENT_ADDRESS = "agentAddress";
	public static final String HTTP_PARAM_PROCESSOR_ADDRESS = "processorAddress";
	
	
	/** Wizard id to which the fields in the request belongs to. */
	public static final String HTTP_PARAM_WIZARD_ID = "wizard_id";
	
	public static final String HTTP_PARAM_FACET = "facet";

	public static final String HTTP_PARAM_FACET_SHOW_ALL = "facetShowAll";
	
	public static final String HTTP_PARAM_FACET_COLLECTION_ID = "facetCollectionID";

	
	public final static String HTTP_PARAM_FACET_RESET = "facetReset";

	public final static String HTTP_PARAM_SEARCH_WITHIN = "searchWithin";

	/** Encoding sent as "search within" encoding. */
	public final static String HTTP_PARAM_SEARCH_WITHIN_ENCODING = "search_within_encoding";

	/** Name of search within document to use. */
	public final static String HTTP_PARAM_SEARCH_WITHIN_URL = "search_within_url";

	//
	// Possible values for the HttpParam_Mode parameter
	//
	public static final String HTTP_PARAM_MODE_INITIAL_SCREEN = "initial_screen";
	public static final String HTTP_PARAM_MODE_QUESTION = "question";
	public static final String HTTP_PARAM_MODE_NAVIGATE = "navigate";
	public static final String HTTP_PARAM_MODE_ANSWER = "answer";
	public static final String HTTP_PARAM_MODE_FEEDBACK = "feedback";
	public static final String HTTP_PARAM_MODE_PAGING = "paging";
	public static final String HTTP_PARAM_MODE_DUMMY = "dummy";
	public static final String HTTP_PARAM_MODE_GETPAGE = "get_page";
	public static final String HTTP_PARAM_MODE_LOGIN = "login";
	public static final String HTTP_PARAM_MODE_ADMIN = "admin";
	/** Query mode to check the resources. */
	public static final String HTTP_PARAM_MODE_CHECK_RESOURCE = "check_resource";
	public static final String HTTP_PARAM_MODE_UTILITY = "utility";
	public static final String HTTP_PARAM_MODE_INITIAL_CONTACT = "initial_contact";
	public static final String HTTP_PARAM_MODE_QUESTION_CONTACT = "question_contact";
	public static final String HTTP_PARAM_MODE_RESPOND_CONTACT = "response_contact";
	public static final String HTTP_PARAM_MODE_ANSWER_CONTACT = "answer_contact";
	public static final String HTTP_PARAM_MODE_PAGING_CONTACT = "paging_contact";
	public static final String HTTP_PARAM_MODE_GETPAGE_CONTACT = "get_page_contact";

	public static final String HTTP_PARAM_MODE_GET_SESSION_STATE = "get_session_state";


	public static final String HTTP_PARAM_MODE_CCA_REFRESH 	= "refresh";
	public static final String HTTP_PARAM_MODE_ADD_SOLUTION 	= "add_solution";
	public static final String HTTP_PARAM_MODE_REMOVE_SOLUTION = "remove_solution";
	public static final String HTTP_PARAM_MODE_SEARCH_WITHIN		= "search_within";
	public static final String HTTP_PARAM_MODE_FINISH_WIZARD    = "wizard_finish";
	public static final String HTTP_PARAM_MODE_GAT_WORKCLIENT_STATUS = "getstatus";
	public static final String HTTP_PARAM_MODE_WORKCLIENT = "workclient";

	// Possible values for the HttpParam_Direction parameter
	/** Paging request, next results. */
	public static final String HTTP_PARAM_DIRECTION_NEXT = "next";
	/** Paging request, previous results. */
	public static final String HTTP_PARAM_DIRECTION_PREVIOUS = "previous";
	/** Paging request, current results. */
	public static final String HTTP_PARAM_DIRECTION_CURRENT = "current";

	/** Request attribute name for the base URL. */
	public static final String REQUEST_BASE_URL = "baseURL";


	/** Default web application language. */
	protected static final String DEFAULT_LANGUAGE = "en-US";

	//
	// HTTP request/response instances
	//

	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	protected ServletConfig config = null;
	protected HttpSession httpSession = null;

	//
	// print writers
	//
	protected PrintWriter _pw = null;
	protected OutputStream _os = null;

	// Character encoding used for the request and the response content type.
	protected String charEncoding = null;

	/** Initialize debug mode according to what's specified in the request. */
	protected boolean debug = false;

	/**
	 * Servlet context init parameter names read once by clinit().
	 */
	protected static final String
		INIT_CHAR_ENCODING = "characterEncoding";
	protected static final String
		INIT_LANGUAGE = "language";
	protected static final String
		INIT_P3P = "P3P";
	
	/**
	 * Used when the P3P init parameter is missing or blank.
	 */
	protected static final String
		DEFAULT_P3P_PARAM = "CP=\"CAO PSA OUR\"";

	// Our P3P privacy header value.
	protected static String p3pParam = null;

	protected static String
		webAppCharEncoding = null;
	protected static String
		webAppLanguage = null;

	/** Cached instance of RequestItemsFilter. */
	protected RequestItemsFilter requestItemsFilter = null;
	
	/**
	 * User-configured base URL. It may be null if the site's base URL is
	 * obtained from the actual request URL.
	 */
	protected String configuredBaseURL = null;
	
	/** Flag indicating that the configured URL is a full URL. */
	protected boolean fullBaseURL = false;

	/**
	 * Loads the templates and reads the web application's character encoding,
	 * language and P3P settings once, falling back to defaults.
	 *
	 * @param config
	 * @param loadTemplates
	 * @throws TransformerException
	 */
	protected static synchronized void clinit(ServletConfig config, boolean loadTemplates)
		throws TransformerException
	{
		// webAppCharEncoding acts as the "already initialised" flag for templates, encoding and
		// language together. It is assigned only after the template call returns, so if that call
		// throws, the next agent retries the whole block.
		if (webAppCharEncoding == null)
		{
			clinit(CustomResolver.getAlternateTemplateLocation(config), loadTemplates);

			webAppCharEncoding = config.getServletContext().getInitParameter(INIT_CHAR_ENCODING);
			// A missing or blank init parameter falls back to UTF-8. A value such as " ISO-8859-1
			// " is kept trimmed.
			if (webAppCharEncoding == null || (webAppCharEncoding = webAppCharEncoding.trim()).length() == 0)
			{
				webAppCharEncoding = "UTF-8";
			}

			webAppLanguage = config.getServletContext().getInitParameter(INIT_LANGUAGE);
			if (webAppLanguage == null || (webAppLanguage = webAppLanguage.trim()).length() == 0)
			{
				webAppLanguage = DEFAULT_LANGUAGE;
			}
		}

		// P3P has its own null guard, so it is read once per class, independent of the block
		// above.
		if (p3pParam == null)
		{
			p3pParam = config.getServletContext().getInitParameter(INIT_P3P);
			// A blank or missing P3P init parameter uses DEFAULT_P3P_PARAM.
			if (p3pParam == null || (p3pParam = p3pParam.trim()).length() == 0)
			{
				p3pParam = DEFAULT_P3P_PARAM;
			}
		}
	}

	/**
	 * Method contructs instance of this class from the parameters passed in.
	 * 
	 * @param request
	 * @param response
	 * @param context
	 * @param httpSession
	 * @param out
	 * @param loadTemplates
	 * @throws AgentException
	 */
	public AbstractAgent(HttpServletRequest request,
		HttpServletResponse response, PageContext context,
		HttpSession httpSession, JspWriter out, boolean loadTemplates)
		throws AgentException
	{
		this(request, response, context, httpSession, out, null,
			loadTemplates);
	}

	/**
	 * Method contructs instance of this class from the parameters passed in.
	 * 
	 * @param request
	 * @param response
	 * @param context
	 * @param httpSession
	 * @param out
	 * @param charEncoding
	 * @param loadTemplates
	 * @throws AgentException
	 */
	public AbstractAgent(HttpServletRequest request,
		HttpServletResponse response, PageContext context,
		HttpSession httpSession, JspWriter out, String charEncoding,
		boolean loadTemplates)
		throws AgentException
	{
		this(request, response, context.getServletConfig(),
			httpSession, charEncoding, loadTemplates);
	}

	/**
	 * Method contructs instance of this class from the parameters passed in.
	 * 
	 * @param request
	 * @param response
	 * @param config
	 * @param httpSession
	 * @param charEncoding
	 * @param loadTemplates
	 * @throws AgentException
	 */
	public AbstractAgent(HttpServletRequest request,
		HttpServletResponse response, ServletConfig config,
		HttpSession httpSession, String charEncoding, boolean loadTemplates)
		throws AgentException
	{
		try
		{
			// Runs before the fields are assigned, so the static encoding, language and P3P values
			// exist before establishCharEncoding() or pw() read them. A template failure ends
			// construction as an unchecked exception with the original failure kept as cause.
			clinit(config, loadTemplates);
		}
		catch (TransformerException ex)
		{
			RuntimeException wrapper = new RuntimeException("Unable to locate XSL resources.");
			initCause(wrapper, ex);
			throw wrapper;
		}

		this.request = request;
		this.response = response;
		this.config = config;
		this.httpSession = httpSession;

		// The request encoding has to be set before any parameter is read, because the servlet
		// container decodes parameters only once. An explicit non-empty encoding overrides
		// whatever the request declares; otherwise the web application default fills in only when
		// the request declares none.
		if (charEncoding != null && charEncoding.length() != 0)
		{
			// Change initial request encoding if necessary.
			try
			{
				String tmp = request.getCharacterEncoding();
				if (tmp == null || tmp.length() == 0 || !tmp.equals(charEncoding))
				{
					request.setCharacterEncoding(charEncoding);
				}
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new AgentException("Bad servlet character encoding \""
					+ charEncoding + "\".", ex);
			}
			catch (RuntimeException ex)
			{
				// Wraps unchecked failures from the container while the encoding is changed, so
				// callers see only AgentException from this constructor.
				throw new AgentException("Unable to establish request encoding.", ex);
			}

			this.charEncoding = charEncoding;
		}
		else
		{
			// Determine default encoding for the response.
			this.charEncoding = establishCharEncoding(config, request, response);
		}

		// This must stay last. It reads the "debug" parameter through getRequestItemsFilter(),
		// which needs config and request set above and the request encoding already fixed. It also
		// creates and caches the filter while debug is still false, so that instance is always
		// built with debug off.
		debug = checkForDebugMode() ;
	}

	/**
	 * Indicates if the debug mode is enabled.
	 *
	 * @return
	 */
	protected boolean checkForDebugMode()
	{
		boolean rc = false;

		String tmp = getRequestParameter("debug");
		if(tmp != null)
		{
			rc = getBoolean(tmp);
		}

		return rc;
	}

	/**
	 * Method used to disable debug mode.
	 *
	 */
	public void disableDebugMode() 
	{
		debug = false ;
	}

	/**
	 * Method determines character encoding specified by servlet engine for
	 * incoming HTTP requests. If the request specifies no character encoding,
	 * it is set to the web application's character encoding.
	 * 
	 * @param config
	 * @param request
	 * @param response
	 * @return String representation of character encoding
	 * @throws AgentException
	 */
	public static synchronized String establishCharEncoding(ServletConfig config,
		HttpServletRequest request, HttpServletResponse response)
		throws AgentException
	{
		// Determine default encoding for the response.
		String rc = request.getCharacterEncoding();
		// Keeps an encoding the request already declares. Only an absent or empty one is replaced
		// by the web application encoding, which requires clinit() to have run first.
		if (rc == null || rc.length() == 0)
		{
			try
			{
				rc = webAppCharEncoding;

				request.setCharacterEncoding(rc);
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new AgentException("Bad servlet character encoding \"" + rc + "\".", ex);
			}
		}

		return rc;
	}

	/**
	 * Returns the print writer for the HTTP response.
	 * @return PrintWriter
	 * @throws IOException
	 */
	protected PrintWriter pw()
		throws IOException
	{
		if(_pw == null)
		{
			_pw = pw(null);
		}

		return _pw;
	}

	/**
	 * Returns the print writer for the HTTP response.
	 * @param contentType
	 * @return PrintWriter
	 * @throws IOException
	 */
	protected PrintWriter pw(String contentType)
		throws IOException
	{

		if(_pw == null)
		{
			if(contentType == null || contentType.length() == 0)
			{
				// Used only when no writer exists yet, for example "text/html; charset=UTF-8".
				// Once _pw is set, later content types are ignored and the P3P header is not sent
				// again.
				contentType = "text/html; charset=" + (charEncoding != null ?
					charEncoding : webAppCharEncoding);
			}

			response.setContentType(contentType);
			response.setHeader("P3P", p3pParam);

			_pw = response.getWriter();
		}

		return _pw;
	}

	/**
	 * Returns the output stream for the HTTP response.
	 * @param contentType
	 * @return OutputStream
	 * @throws IOException
	 */
	protected OutputStream os(String contentType)
		throws IOException
	{

		// Only one of pw() and os() may be used per response, because the servlet container
		// rejects getOutputStream() after getWriter() and the reverse. No P3P header is set on
		// this path.
		if(_os == null)
		{
			if (contentType != null && contentType.length() > 0)
			{
				response.setContentType(contentType);
			}
			_os = new BufferedOutputStream(response.getOutputStream());
		}

		return _os;
	}

	/**
	 * Constructs a new request from the HTTP request parms and processes it, by
	 * transferring the request to the next higher module and transforming the
	 * response with the given templates.
	 *
	 *   HTTP Parm.	Value
	 *   ui_mode =          initial_screen
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processInitialScreen(AgentRequest rq, Templates templates,
		String uiMode)
	{

		Object rc = null;

		AgentResponse rs = null;

		try
		{
			// The transaction id is taken first and the ui_mode next. Request parameters, headers
			// and attributes are copied after them. Any failure, including one from
			// processRequest, goes to handleException with rs still null.
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			if(uiMode != null)
			{
				rq.addArgument(HTTP_PARAM_MODE, uiMode);
			}
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Processes the InitialScreen request. This request is used for a standard
	 * interface.
	 *
	 * @return
	 */
	public Object processInitialScreen()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{

			String tmp = getRequestParameter(HTTP_PARAM_REQUEST_TYPE);

			// A request type of exactly "Login" turns the initial screen into a login rendered
			// with the initial screen template and no ui_mode.
			if (tmp != null && tmp.equals("Login"))
			{
				rc = _processLoginMode(initialScreenStyleTemplate, null);
			}
			else
			{

				rq = createRequest("EmptyRequest");

				rc = _processInitialScreen(rq, initialScreenStyleTemplate, null);
			}
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the InitialScreen request. This request is used for CCA.
	 *
	 * @return
	 */
	public Object processInitialCCAScreen()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("EmptyRequest");

			populateCCAInfo(rq);
			rc = _processInitialScreen(rq, ccaStyleTemplate, null);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the InitialContact request and transfers the request to the
	 * next higher module and returns it as a contact page template.
	 *
	 *   HTTP Agent Parm.    Value
	 *   ui_mode =           initial_contact
	 *
	 * @return Object
	 */
	public Object processInitialContact()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("InitialContact");

			rc = _processInitialScreen(rq, contactStyleTemplate,
				HTTP_PARAM_MODE_INITIAL_CONTACT);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method constructs a new request from the HTTP request parms and calls the 
	 * processor to have the request executed. The prior transaction id and the
	 * wizard id are required.
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processFinishWizard(AgentRequest rq, Templates templates, String uiMode)
	{
		Object rc = null;
		AgentResponse rs = null;
		
		try
		{
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			// Required here, and no FacetPriorTransactionId is added.
			addPriorTransactionId(rq, false, false);

			String wizardId = getRequestParameter(HTTP_PARAM_WIZARD_ID);
			// A blank wizard id is rejected; otherwise it is sent trimmed.
			if (wizardId == null || (wizardId = wizardId.trim()).length() == 0)
			{
				throw new AgentException("UNDEFINED_WIZARD_ID");
			}
			rq.addArgument("WizardId", wizardId);

			if(uiMode != null)
			{
				rq.addArgument(HTTP_PARAM_MODE, uiMode);
			}
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}
	
	/**
	 * Method processes the FinishWizard request. This request is used for a standard 
	 * interface.
	 * 
	 * @return
	 */
	public Object processFinishWizard()
	{
		Object rc = null;

		AgentRequest rq = null;

		try
		{
			rq = createRequest("FinishWizard");

			rc = _processFinishWizard(rq, initialScreenStyleTemplate, null);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the FinishWizard request. This request is used for CCA.
	 */
	public Object processCCAFinishWizard()
	{
		Object rc = null;

		AgentRequest rq = null;

		try
		{
			rq = createRequest("FinishWizard");

			rc = _processFinishWizard(rq, ccaStyleTemplate, null);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}


	/**
	 * Method constructs a new request from the HTTP request parms and calls the 
	 * processor to have the request executed.
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processGetPage(AgentRequest rq, Templates templates,
		String uiMode)
	{
		Object rc = null;
		AgentResponse rs = null;

		try
		{
			rq.addArgument("TransactionId", getNextTransactionId() + "");

			// Added even when uiMode is null, unlike the initial screen path.
			rq.addArgument(HTTP_PARAM_MODE, uiMode);

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the GetPage request and transfers the request to the next 
	 * higher module.
	 * 
	 * @return
	 */
	public Object processGetPage()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("GetPage");

			rc = _processGetPage(rq, getPageStyleTemplate, HTTP_PARAM_MODE_GETPAGE);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the GetPage request and transfers the request to the next 
	 * higher module and returns it as a contact page template.
	 * 
	 * @return
	 */
	public Object processGetPageContactMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("GetPage");

			rc = _processGetPage(rq, contactStyleTemplate, HTTP_PARAM_MODE_GETPAGE_CONTACT);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the GetPage request and transfers the request to the next 
	 * higher module.
	 * 
	 * @return
	 */
	public Object processGetPageCCA()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("CCAGetPage");
			populateCCAInfo(rq);
		    // Read from the servlet request directly rather than through getRequestParameter(). An
		    // empty value is not forwarded.
		    String answerID = request.getParameter(HTTP_PARAM_ANSWER_ID);
			if(answerID!=null && !"".equals(answerID))
			{
				rq.addUserAgentRequestParameter(HTTP_PARAM_ANSWER_ID, answerID);
			}
			
			rc = _processGetPage(rq, ccaStyleTemplate, HTTP_PARAM_MODE_GETPAGE);
			
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request.
	 *
	 *   HTTP Agent Parm.    Value
	 *   ui_mode =           answer
	 *   iq_action =         integer value
	 *   answer_id =         answer ID
	 *   prior_transaction_id id
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return
	 */
	protected Object _processAnswerMode(AgentRequest rq, Templates templates,
		String uiMode)
	{
		Object rc = null;

		AgentResponse rs = null;

		try
		{
			int action = 0;

			// check action
			String tmp = getRequestParameter(HTTP_PARAM_ACTION);

			// All checks run before any argument is added, so a rejected request carries no
			// partial answer arguments to handleException.
			if(tmp == null || (tmp = tmp.trim()).length() <= 0)
			{
				throw new AgentException("NO_ACTION");
			}

			try
			{
				action = Integer.parseInt(tmp);

				// The action must be a non-zero integer: "3" passes, while "0" and "x" both give
				// INVALID_ACTION. The AgentException thrown here is not caught by the
				// NumberFormatException handler below.
				if(action == 0)
				{
					throw new AgentException("INVALID_ACTION", action + "");
				}
			}
			catch(NumberFormatException ex)
			{
				throw new AgentException("INVALID_ACTION", tmp + "");
			}

			// check answer id
			String id = getRequestParameter(HTTP_PARAM_ANSWER_ID);

			if(id == null || (id = id.trim()).length() == 0)
			{
				throw new AgentException("NO_ANSWER_ID");
			}

			String relatedIds = getRequestParameter(HTTP_PARAM_ANSWER_RELATED_IDS);
			

			// check & add prior transaction id
			int prior = -1;

			tmp = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			// The prior transaction id is required and must be a non-negative integer after
			// trimming: " 12 " gives 12, while "-1" and "abc" are rejected.
			if(tmp == null || (tmp = tmp.trim()).length() <= 0)
			{
				throw new AgentException("NO_PRIOR_TRANSACTION_ID");
			}

			try
			{
				prior = Integer.parseInt(tmp);

				if(prior < 0)
				{
					throw new AgentException("INVALID_PRIOR_TRANSACTION_ID",
						prior + "");
				}
			}
			catch(NumberFormatException ex)
			{
				throw new AgentException("INVALID_PRIOR_TRANSACTION_ID",
					tmp + "");
			}

			// check and add tracked URL
			String trackedURL = getRequestParameter(HTTP_PARAM_TRACKED_URL);
			rq.addArgument("ActionCode", action + "");
			rq.addArgument("AnswerId", id);
			// relatedIds is optional and is added even when null.
			rq.addArgument("AnswerRelatedIds", relatedIds);
			// add prior transactionid
			rq.addArgument("PriorTransactionId", prior + "");
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			rq.addArgument(HTTP_PARAM_MODE, uiMode);
			rq.addArgument("FacetPriorTransactionId", prior + "");
			

			// A tracked URL is forwarded trimmed, and only when non-blank.
			if(trackedURL != null && (trackedURL = trackedURL.trim()).length() > 0)
			{
				rq.addArgument("TrackedURL", trackedURL);
			}

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the ProcessAnswer request and transfers it to the next 
	 * higher module.
	 * 
	 * @return
	 */
	public Object processAnswerMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("ProcessAnswer");
			
			String searchWithin = getRequestParameter(HTTP_PARAM_SEARCH_WITHIN);
			if(searchWithin != null && searchWithin.length() > 0)
			{
				rq.addArgument("SearchWithin", getRequestParameter(HTTP_PARAM_SEARCH_WITHIN));
			}
			rc = _processAnswerMode(rq, processAnswerStyleTemplate, HTTP_PARAM_MODE_ANSWER);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the ProcessAnswer request and transfers it to the next 
	 * higher module and returns it as a contact page template.
	 * 
	 * @return
	 */
	public Object processAnswerContactMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("ProcessAnswer");

			rc = _processAnswerMode(rq, contactStyleTemplate, HTTP_PARAM_MODE_ANSWER_CONTACT);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the ProcessAnswer request and transfers it to the next 
	 * higher module and construct reply. This is used for CCA.
	 * 
	 * @return
	 */
	public Object processAnswerCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("CCAProcessAnswer");

			populateCCAInfo(rq);

			rc = _processAnswerMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_ANSWER);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request.
	 *
	 *   HTTP Agent Parm.     Value
	 *   ui_mode =            question
	 *   question_box =       "Natural language question"
	 *   facet =              URL encoded facet (optional)
	 *   prior_transaction_id id (optional)
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @param addPriorTransactionId
	 * @return
	 */
	protected Object _processQuestionMode(AgentRequest rq, Templates templates,
		String uiMode, boolean addPriorTransactionId)
	{
		Object rc = null;
		AgentResponse rs = null;

		try
		{
			// question request
			String question = getRequestParameter(HTTP_PARAM_QUESTION);
			String chart = getRequestParameter(HTTP_PARAM_STRUCTURED_CHART);

			rq.addArgument("Question", question);
			rq.addArgument(HTTP_PARAM_STRUCTURED_CHART, chart);
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			rq.addArgument(HTTP_PARAM_MODE, uiMode);
			String facet = getRequestParameter(HTTP_PARAM_FACET);
			if (facet!=null)
			{
				// The facet arrives URL encoded and is decoded as UTF-8, so "a%20b" and "a+b" both
				// become "a b". A malformed escape such as "%g1" throws IllegalArgumentException,
				// which reaches handleException.
				facet =  URLDecoder.decode(facet, "UTF-8") ;
			}
			rq.addArgument("Facet",facet);
			rq.addArgument("SearchWithin",getRequestParameter(HTTP_PARAM_SEARCH_WITHIN));
			rq.addArgument("FacetShowAll", getRequestParameter(HTTP_PARAM_FACET_SHOW_ALL));
			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);
			// An empty or missing prior id adds neither argument. It is not checked to be an
			// integer here. PriorTransactionId is forwarded only when the caller asks for it;
			// FacetPriorTransactionId is forwarded whenever the id is present.
			if (priorTransactionId != null && !priorTransactionId.equals(""))
			{
				if (addPriorTransactionId)
				{
					rq.addArgument("PriorTransactionId", priorTransactionId);
				}
				rq.addArgument("FacetPriorTransactionId", priorTransactionId);
				
			}
			// add submitted parms & cookies
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the Question request and transfers it to the next 
	 * higher module.
	 * 
	 * @return
	 */
	public Object processQuestionMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			String tmp = getRequestParameter(HTTP_PARAM_REQUEST_TYPE);

			// Same "Login" diversion as the initial screen, but rendered with the question
			// template.
			if (tmp != null && tmp.equals("Login"))
			{
				rc = _processLoginMode(questionAnswerStyleTemplate, null);
			}

			else
			{
				rq = createRequest("AnswerQuestion");


				rc = _processQuestionMode(rq, questionAnswerStyleTemplate,
					HTTP_PARAM_MODE_QUESTION, false);
			}
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the Question request and transfers it to the next 
	 * higher module and returns it as a contact page template.
	 * 
	 * @return
	 */
	public Object processQuestionContactMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("AnswerContact");

			rc = _processQuestionMode(rq, contactStyleTemplate,
				HTTP_PARAM_MODE_QUESTION_CONTACT, false);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the Question request and transfers it to the next 
	 * higher module.
	 * 
	 * @return
	 */
	public Object processQuestionCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("CCAAnswerQuestion");

			populateCCAInfo(rq);

			rc = _processQuestionMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_QUESTION,
				false);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}
	/**
	 * Method constructs a new search within request from the HTTP request parms
	 * and calls the processor to have the request executed. The action
	 * parameter is optional.
	 * 
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processSearchWithin(AgentRequest rq, Templates templates, String uiMode)
	{
		Object rc = null;
		AgentResponse rs = null;		
		try
		{
			int action = 0;			
			String actionValue = getRequestParameter(HTTP_PARAM_ACTION);						
			// Unlike answer mode, a missing or blank action is allowed and is sent as ActionCode
			// "0". A given action must still be a non-zero integer.
			if (actionValue != null && (actionValue = actionValue.trim()).length() > 0)
			{
				try
				{
					action = Integer.parseInt(actionValue);
					if (action == 0)
					{
						throw new AgentException("INVALID_ACTION", action + "");
					}
				}
				catch(NumberFormatException ex)
				{
					throw new AgentException("INVALID_ACTION", actionValue + "");
				}
			}					
			
			// question request
			String question = getRequestParameter(HTTP_PARAM_QUESTION);
			String chart = getRequestParameter(HTTP_PARAM_STRUCTURED_CHART);

			rq.addArgument("Question", question);
			rq.addArgument(HTTP_PARAM_STRUCTURED_CHART, chart);
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			rq.addArgument("ActionCode", action + "");
			rq.addArgument(HTTP_PARAM_MODE, uiMode);
			String facet = getRequestParameter(HTTP_PARAM_FACET);
			if (facet!=null)
			{
				facet =  URLDecoder.decode(facet, "UTF-8") ;
			}
			rq.addArgument("Facet",facet);
			rq.addArgument("SearchWithin",getRequestParameter(HTTP_PARAM_SEARCH_WITHIN));
			rq.addArgument("SearchWithinDocEncoding",getRequestParameter(HTTP_PARAM_SEARCH_WITHIN_ENCODING));
			rq.addArgument("SearchWithinDocUrl",getRequestParameter(HTTP_PARAM_SEARCH_WITHIN_URL));
			rq.addArgument("FacetShowAll", getRequestParameter(HTTP_PARAM_FACET_SHOW_ALL));
			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);
			if (priorTransactionId != null && !priorTransactionId.equals(""))
			{
				rq.addArgument("PriorTransactionId", priorTransactionId);
				rq.addArgument("FacetPriorTransactionId", priorTransactionId);
			}

			// add submitted parms & cookies
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);

			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}
		return rc;
	}

	/**
	 * Method processes the SearchWithinQuestion request.
	 * 
	 */
	public Object processSearchWithin()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("SearchWithinQuestion");

			rc = _processSearchWithin(rq, questionAnswerStyleTemplate, HTTP_PARAM_MODE_SEARCH_WITHIN);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}
		return rc;
	}
	
	/**
	 * Method processes the NavigationMode request.
	 * 
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processNavigationMode(AgentRequest rq,
		Templates templates, String uiMode)
	{
		Object rc = null;

		try
		{
			// Always navigate mode, and the only caller that passes true, so navigation forwards
			// PriorTransactionId while question mode does not.
			rc = _processQuestionMode(rq, templates, HTTP_PARAM_MODE_NAVIGATE,
				true);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the NavigationMode request and calls the
	 * <CODE>_processNavigationMode</CODE> method which  transfers the request 
	 * higher up the chain to the processor.
	 * 
	 * @return Object
	 */
	public Object processNavigateMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("Navigate");

			rc = _processNavigationMode(rq, questionAnswerStyleTemplate,
				HTTP_PARAM_MODE_NAVIGATE);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the NavigationMode request for CCA and calls the 
	 * <CODE>_processNavigationMode</CODE> method which  transfers the request 
	 * higher up the chain to the processor.
	 *	 
	 * @return Object
	 */
	public Object processNavigateCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("CCANavigate");

			populateCCAInfo(rq);

			rc = _processNavigationMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_NAVIGATE);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Method processes the Refresh request for CCA
	 * 
	 * @return Object
	 */
	public Object processRefreshCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("CCARefresh");

			populateCCAInfo(rq);

			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			// Added here because _processQuestionMode is called with false and would not add
			// PriorTransactionId itself.
			if (priorTransactionId != null && !priorTransactionId.equals(""))
			{
				rq.addArgument("PriorTransactionId", priorTransactionId);
			}

			rc = _processQuestionMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_CCA_REFRESH, false);

		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the AddSolution request for CCA
	 * 
	 * @return Object
	 */
	public Object processAddSolutionCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;
		
		try
		{
			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			rq = createRequest("CCAAddSolution");

			populateCCAInfo(rq);

			rq.addArgument("TransactionId", getNextTransactionId() + "");

			// Added even when the parameter is absent or empty; the facet copy is added only for a
			// non-empty value.
			rq.addArgument("PriorTransactionId",
						   priorTransactionId);

			if ( priorTransactionId != null && !priorTransactionId.equals(""))
			{
			rq.addArgument("FacetPriorTransactionId",priorTransactionId);
			}

			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_ADD_SOLUTION);
			
			rq.addArgument("CCAAnswerSolutionsList", getRequestParameter(HTTP_PARAM_CCA_ANSWER_SOLUTIONS_LIST));

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);

			rs = processRequest(rq);
			rc = transformResponse(ccaStyleTemplate, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the RemoveSolution request for CCA
	 * 
	 * @return Object
	 */
	public Object processRemoveSolutionCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;
		
		try
		{
			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);
			rq = createRequest("CCARemoveSolution");
			populateCCAInfo(rq);
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			// Added even when absent, as in processAddSolutionCCAMode.
			rq.addArgument("PriorTransactionId",priorTransactionId);
			if ( priorTransactionId != null && !priorTransactionId.equals(""))
			{
			rq.addArgument("FacetPriorTransactionId",priorTransactionId);
			}

			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_REMOVE_SOLUTION);

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(ccaStyleTemplate, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Processes the request by transferring it to the processor and
	 * transforming the response with the given templates.
	 *
	 * HTTP Agent Parm.	Value
	 * ui_mode =            feedback
	 * feedback =           feedback text
	 * rating =             integer value from 1 to 5
	 * prior_transaction_id id
	 *
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processFeedbackMode(AgentRequest rq, Templates templates, String uiMode)
	{
		Object rc = null;
		AgentResponse rs = null;

		try
		{
			String tmp;

			String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			rq.addArgument("TransactionId", getNextTransactionId() + "");
			// The prior id is forwarded unchecked and may be null.
			rq.addArgument("PriorTransactionId",priorTransactionId);
			rq.addArgument("FacetPriorTransactionId",priorTransactionId);

			// user feedback
			tmp = getRequestParameter(HTTP_PARAM_USER_FEEDBACK);

			if(tmp != null)
			{
				rq.addArgument("UserFeedback", tmp);
			}

			// user rating
			tmp = getRequestParameter(HTTP_PARAM_USER_RATING);

			if(tmp != null)
			{
				try
				{
					// The rating must parse as an integer from 1 to 5 inclusive. "0" and "6" are
					// out of range; " 3" fails to parse because parseInt does not trim. The
					// original string is forwarded, not the parsed number.
					int rating = Integer.parseInt(tmp);

					// check range
					if(rating < 1 || rating > 5)
					{
						throw new AgentException("BAD_RATING_VALUE", "rating = " + rating);
					}
				}
				catch(NumberFormatException ex)
				{
					throw new AgentException("BAD_RATING_VALUE", ex);
				}

				rq.addArgument("UserRating", tmp);
			}

			rq.addArgument(HTTP_PARAM_MODE, uiMode);

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Processes the RateQuestion request by transferring it to the processor.
	 *
	 * HTTP Agent Parm.	Value
	 * ui_mode =            feedback
	 * feedback =           feedback text
	 * rating =             integer value
	 * prior_transaction_id id
	 *
	 * @return Object
	 */
	public Object processFeedbackMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("RateQuestion");

			rc = _processFeedbackMode(rq, feedbackStyleTemplate, HTTP_PARAM_MODE_FEEDBACK);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the CCA RateQuestion request by transferring it to the processor.
	 *
	 * HTTP Agent Parm.	Value
	 * ui_mode =            feedback
	 * feedback =           feedback text
	 * rating =             integer value
	 * prior_transaction_id id
	 *
	 * @return Object
	 */
	public Object processFeedbackCCAMode()
	{
		Object rc = null;
		AgentRequest rq = null;

		try
		{
			rq = createRequest("CCARateQuestion");

			populateCCAInfo(rq);

			rc = _processFeedbackMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_FEEDBACK);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request by transferring it to the processor and
	 * transforming the response with the given templates.
	 *
	 *   HTTP Agent Parm.		Value
	 *   ui_mode =            paging
	 *   prior_transaction_id id
	 *   answers_shown =      number (optional)
	 *   page_start =         number (optional)
	 *   page_number =        number (optional)
	 *
	 * @param rq
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processPagingMode(AgentRequest rq, Templates templates, String uiMode)
	{
		// These reads sit outside the try block, so a failure here leaves the method and is
		// handled by the calling process method instead.
		String navigationPurposes = getRequestParameter(HTTP_PARAM_NAVIGATION_PURPOSE);
		String priorTransactionId = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);
		String answerStart = getRequestParameter(HTTP_PARAM_ANSWER_START);
		String pageNumber = getRequestParameter(HTTP_PARAM_PAGE_NUMBER);
		String pageSize = getRequestParameter(HTTP_PARAM_PAGE_SIZE);
		String newPageSize = getRequestParameter(HTTP_PARAM_NEW_PAGE_SIZE);
		String chart = getRequestParameter(HTTP_PARAM_STRUCTURED_CHART);
		String facetReset  = getRequestParameter(HTTP_PARAM_FACET_RESET);
		
		Object rc = null;
		AgentResponse rs = null;

		try
		{
			// Purpose
			rq.addArgument("NavigationPurpose", navigationPurposes);

			rq.addArgument("TransactionId", getNextTransactionId() + ""); // new transaction
			rq.addArgument("PriorTransactionId", priorTransactionId);
			rq.addArgument("FacetPriorTransactionId",priorTransactionId);
			rq.addArgument(HTTP_PARAM_MODE, uiMode);

			
			// prior answer size
			if(pageSize != null)
			{
				rq.addArgument("PageSize", pageSize);
				
			}

			// new answer size
			if(newPageSize != null)
			{
				rq.addArgument("NewPageSize", newPageSize);
			}

			// Answers start
			if(answerStart != null)
			{
				rq.addArgument("AnswerStart", answerStart);
			}

			// Page number
			if(pageNumber != null)
			{
				rq.addArgument("PageNumber", pageNumber);
			}

			if (chart != null){
				
				rq.addArgument(HTTP_PARAM_STRUCTURED_CHART,chart);
			}
			
			
			if (facetReset != null)
			{
				rq.addArgument("FacetReset",facetReset);
			}
			
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Processes the request.
	 *
	 *   HTTP Agent Parm.     Value
	 *   ui_mode =            paging
	 *   direction =          previous | next | current
	 *   prior_transaction_id id
	 *   answers_shown =      number (optional)
	 *   page_start =         number (optional)
	 *   page_number =        number (optional)
	 * @return Object
	 */
	public Object processPagingMode()
	{

		String direction = getRequestParameter(HTTP_PARAM_DIRECTION);
		Object rc = null;
		AgentRequest rq = null;

		String requestType = "CurrentResults";

		// Matching is exact and case-sensitive. A missing direction, "current" or any unknown
		// value falls back to the current-results request type.
		if(direction != null)
		{
			if(direction.equals(HTTP_PARAM_DIRECTION_PREVIOUS))
			{
				requestType = "PreviousResults";
			}
			else if(direction.equals(HTTP_PARAM_DIRECTION_NEXT))
			{
				requestType = "NextResults";
			}
		}

		try
		{
			rq = createRequest(requestType);

			rc = _processPagingMode(rq, pagingStyleTemplate, HTTP_PARAM_MODE_PAGING);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request.
	 *
	 *   HTTP Agent Parm.     Value
	 *   ui_mode =            paging
	 *   direction =          previous | next | current
	 *   prior_transaction_id id
	 *   answers_shown =      number (optional)
	 *   page_start =         number (optional)
	 *   page_number =        number (optional)
	 * 
	 * @return Object
	 */
	public Object processPagingCCAMode()
	{

		String direction = getRequestParameter(HTTP_PARAM_DIRECTION);
		Object rc = null;
		AgentRequest rq = null;

		String requestType = "CCACurrentResults";

		if(direction != null)
		{
			// Same direction mapping as processPagingMode, with CCA request types.
			if(direction.equals(HTTP_PARAM_DIRECTION_PREVIOUS))
			{
				requestType = "CCAPreviousResults";
			}
			else if(direction.equals(HTTP_PARAM_DIRECTION_NEXT))
			{
				requestType = "CCANextResults";
			}
		}

		try
		{
			rq = createRequest(requestType);

			populateCCAInfo(rq);

			rc = _processPagingMode(rq, ccaStyleTemplate, HTTP_PARAM_MODE_PAGING);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request. 
	 *
	 *   HTTP Agent Parm.     Value
	 *   ui_mode =            paging
	 *   direction =          previous | next | current
	 *   prior_transaction_id id
	 *   answers_shown =      number (optional)
	 *   page_start =         number (optional)
	 *   page_number =        number (optional)
	 *   
	 *   @return Object
	 */
	public Object processPagingContactMode()
	{

		String direction = getRequestParameter(HTTP_PARAM_DIRECTION);
		Object rc = null;
		AgentRequest rq = null;

		String requestType = "CurrentResults";

		if(direction != null)
		{
			if(direction.equals(HTTP_PARAM_DIRECTION_PREVIOUS))
			{
				requestType = "PreviousResults";
			}
			else if(direction.equals(HTTP_PARAM_DIRECTION_NEXT))
			{
				requestType = "NextResults";
			}
		}

		try
		{
			rq = createRequest(requestType);

			rc = _processPagingMode(rq, contactStyleTemplate,
				HTTP_PARAM_MODE_PAGING_CONTACT);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, null);
		}

		return rc;
	}

	/**
	 * Processes the request. The value of ui_mode=admin.
	 *
	 *   HTTP Agent Parm.    Value
	 *   ui_mode =           admin
	 *
	 *   @return Object
	 */
	public Object processAdminMode()
	{

		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			// Checked before the Login branch, so without an admin template even a login through
			// admin mode fails with ADMIN_NOT_AVAILABLE.
			if(adminStyleTemplate == null)
			{
				throw new AgentException("ADMIN_NOT_AVAILABLE");
			}

			String tmp = getRequestParameter(HTTP_PARAM_REQUEST_TYPE);

			if (tmp != null && tmp.equals("Login"))
			{
				rc = _processLoginMode(adminStyleTemplate, null);
			}

			else 
			{

				rq = createRequest("Admin");
				rq.addArgument("TransactionId", getNextTransactionId() + "");

				// Filtering is switched off only while the admin request parameters are copied,
				// and is switched on again before headers are read. The field is non-null here
				// because getRequestParameter() above has already created the filter.
				requestItemsFilter.enable(false);
				addHttpRequestParameters(rq);
				requestItemsFilter.enable(true);
				addHttpRequestHeaders(rq);
				addHttpRequestAttributes(rq);
				rs = processRequest(rq);

				rc = transformResponse(adminStyleTemplate, rq, rs);
			}
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Processes the GetInfo request.
	 *
     * @return Object
	 */
	public Object processGetInfo()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			if(infoStyleTemplate == null)
			{
				throw new AgentException("INFO_NOT_AVAILABLE");
			}

			String tmp = getRequestParameter(HTTP_PARAM_REQUEST_TYPE);

			if (tmp != null && tmp.equals("Login"))
			{
				rc = _processLoginMode(infoStyleTemplate, null);
			}

			else {


				rq = createRequest("GetInfo");
				rq.addArgument("TransactionId", getNextTransactionId() + "");

				addHttpRequestParameters(rq);
				addHttpRequestHeaders(rq);
				addHttpRequestAttributes(rq);
				rs = processRequest(rq);
				rc = transformResponse(infoStyleTemplate, rq, rs);
			}
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the Login request by calling the method 
	 * <CODE>_processLoginMode</CODE>.
	 * 
	 * @return	Object
	 * @see		_processLoginMode
	 */
	public Object processLoginMode()
	{
		return _processLoginMode(loginStyleTemplate, HTTP_PARAM_MODE_LOGIN);
	}

	/**
	 * Method processes the Login request and transfers it to the next higher 
	 * module.
	 * 
	 * @param templates
	 * @param uiMode
	 * @return Object
	 */
	protected Object _processLoginMode(Templates templates, String uiMode)
	{
        Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("Login");

			Enumeration e = request.getParameterNames();

			while(e.hasMoreElements())
			{
				String tmp = (String)e.nextElement();

				// Only parameters named with a "field:" or "sfield:" prefix become login
				// arguments. Their values are still read through the filter, and the same
				// parameters are also copied again by addHttpRequestParameters below.
				if(!tmp.startsWith("field:") && !tmp.startsWith("sfield:"))
				{
					continue;
				}

				rq.addArgument(tmp, getRequestParameter(tmp));
			}

			// Check to see if this is meant to proceed to a non-default request once successful login.
			String nextRequest = getRequestParameter("nextRequest");
			if(nextRequest != null)
			{
				// A blank nextRequest is treated as absent; otherwise the value is passed on
				// trimmed.
				nextRequest = nextRequest.trim();
				if(nextRequest.length() != 0)
				{
					rq.addArgument("nextRequest", nextRequest);
				}
			}
			
			rq.addArgument("TransactionId", getNextTransactionId() + "");
			
			if(uiMode != null)
			{
				rq.addArgument(HTTP_PARAM_MODE, uiMode);
			}

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(templates, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Method processes the GetStatus request and transfers it to the next
	 * higher module.
	 * 
	 * @return Object
	 */
	public Object processGetStatus()
	{

		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("GetStatus");

			rq.addArgument("TransactionId", getNextTransactionId() + "");
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(adminStyleTemplate, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}
	
	/**
	 * Processes the dummy request by writing a notice that this mode is no
	 * longer supported to the response stream.
	 */
	public void processDummyMode()
	{

		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			// The first pw() call sets the HTML content type and the P3P header.
			pw().println("<P><H4>Request</H4><BR>" +
						 "<XMP>HTTP_PARAM_DUMMY_MODE is no longer supported for security reasons!</XMP></P>");
			pw().println("<P><H4>Response</H4><BR>" +
						 "<XMP>HTTP_PARAM_DUMMY_MODE is no longer supported for security reasons!</XMP></P>");
		}
		catch(Exception ex)
		{
			handleException(ex, rq, rs);
		}
	}

	/**
	 * Method processes the UTILITY request and transfers it to the next 
	 * higher module. The value of the <CODE>HTTP_PARAM_OPERATION</CODE> 
	 * (operation) parameter is passed on.
	 *
	 * HTTP Agent Parm.    Value
	 * ui_mode =           utility
	 * operation =         operation
	 *
	 * @return Object
	 */
	public Object processUtilRequest()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("Utility");
			rq.addArgument("TransactionId", getNextTransactionId() + "");

			String operation = getRequestParameter(HTTP_PARAM_OPERATION);

			rq.addArgument(HTTP_PARAM_OPERATION, operation);
			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_UTILITY);

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(processAnswerStyleTemplate, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Constructs the error page by handling an invalid mode exception.
	 *
	 * @param mode
	 * @return Object
	 * @see handleException
	 */
	public Object processInvalidMode(String mode)
	{
		// Always reports INVALID_MODE with no request or response.
		return handleException(new AgentException("INVALID_MODE"), null, null);
	}

	/**
	 * Method processes the contact response request, by constructing the 
	 * request and transferring it to the next higher module.
	 * 
	 * @return Object
	 */
	public Object processRespondContactMode()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("RespondContact");
			rq.addArgument("TransactionId", getNextTransactionId() + "");

			// Only "true" in any case, optionally padded, counts as true; anything else, including
			// a missing value, is sent as "false". This local shadows the response field.
			boolean response = getBoolean(getRequestParameter(HTTP_PARAM_CONTACT_RESPONSE));

			// check & add prior transaction id
			int prior = -1;
			String tmp = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			if(tmp == null || (tmp = tmp.trim()).length() <= 0)
			{
				throw new AgentException("NO_PRIOR_TRANSACTION_ID");
			}

			try
			{
				prior = Integer.parseInt(tmp);
				if(prior < 0)
				{
					throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", prior + "");
				}
			}
			catch(NumberFormatException ex)
			{
				throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", tmp + "");
			}

			rq.addArgument("PriorTransactionId", prior + "");
			rq.addArgument(HTTP_PARAM_CONTACT_RESPONSE, response + "");
			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_RESPOND_CONTACT);

			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(contactStyleTemplate, rq, rs);
		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Transfers the request for session state to the next higher module.
	 * Returns null if the request fails.
	 *
	 *    HTTP Agent Parm.		Value
	 *    ui_mode =             get_session_state
	 *
	 * @param prior
	 * @return
	 */
	public AgentResponse getSessionState(int prior)
	{
		AgentRequest rq = null;
		AgentResponse rs = null;
		try
		{
			rq = createRequest("GetSessionState");

			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_GET_SESSION_STATE);
			rq.addArgument("TransactionId", getNextTransactionId() + "");

			// The id is validated only after a transaction id has been consumed. On any failure
			// handleException is called, its result is discarded, and null is returned.
			if(prior < 0)
			{
				throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", prior + "");
			}

			rq.addArgument("PriorTransactionId", prior + "");
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);

		}
		catch(Exception ex)
		{
			handleException(ex, rq, rs);
			return null;
		}

		return rs;
	}

	/**
	 * Transfers the request for session state to the next higher module.
	 *
	 * <PRE>
	 *   HTTP Agent Parm.		Value
	 *   ui_mode =            get_session_state
	 *   prior_transaction_id id
	 * </PRE>
	 * @return Object
	 */
	public Object processGetSessionState()
	{
		Object rc = null;
		AgentRequest rq = null;
		AgentResponse rs = null;

		try
		{
			rq = createRequest("GetSessionState");
			rq.addArgument(HTTP_PARAM_MODE, HTTP_PARAM_MODE_GET_SESSION_STATE);
			rq.addArgument("TransactionId", getNextTransactionId() + "");

			// check & add prior transaction id
			int prior = -1;

			String tmp = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);

			// Same rule as answer mode: required, trimmed and non-negative.
			if(tmp == null || (tmp = tmp.trim()).length() <= 0)
			{
				throw new AgentException("NO_PRIOR_TRANSACTION_ID");
			}

			try
			{
				prior = Integer.parseInt(tmp);

				if(prior < 0)
				{
					throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", prior + "");
				}
			}
			catch(NumberFormatException ex)
			{
				throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", tmp + "");
			}

			rq.addArgument("PriorTransactionId", prior + "");
			addHttpRequestParameters(rq);
			addHttpRequestHeaders(rq);
			addHttpRequestAttributes(rq);
			rs = processRequest(rq);
			rc = transformResponse(contactStyleTemplate, rq, rs);

		}
		catch(Exception ex)
		{
			rc = handleException(ex, rq, rs);
		}

		return rc;
	}

	/**
	 * Verifies requested resources are available. Resources are specified as
	 * the values of the HTTP parameter named "resource". The "class" parameter,
	 * if present, needs to qualify a class that is reachable by the class
	 * loader; resources are then looked up relative to that class. Default is
	 * to search for the resource relative to the agent class. If the "tag"
	 * parameter is true, tag information is shown for each location.
	 */
	public void processCheckLocation()
	{
		String[] resourceNames = getRequestParameterValues("resource");

		String className = getRequestParameter("class");
		String tmp = getRequestParameter("tag");

		// Any value other than "true" turns the tag column off.
		boolean checkForTag = getBoolean(tmp);

		Class clazz = getClass();

		PrintWriter pw = null;

		try
		{
			pw = pw();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();

			return;
		}

		pw.println("<HTLM><HEAD><TITLE>Resource Check</TITLE></HEAD><BODY>");

		if(className != null)
		{
			try
			{
				// If the class cannot be loaded, the error is printed and the lookup continues
				// relative to the agent class.
				clazz = Class.forName(className);
			}
			catch(Exception ex)
			{
				pw.println("<P><H3>Unable to find class: " + XMLUtil.escapeXML(className)
					+ "<H3></P>");

				pw.println("Reason: " + XMLUtil.escapeXML(ex.toString()));
			}
		}

		if(resourceNames == null || resourceNames.length == 0)
		{
			pw.println("<P><H3>No resources specified.</H3></P>");
		}
		else
		{
			ArrayList info = CheckLocation.locate(clazz, Arrays.asList(resourceNames), checkForTag);

			if(info == null)
			{
				pw.println("<P><H3>No information retrieved.</H3></P>");
			}
			else
			{
				pw.println("<TABLE border=\"1\" width=\"100%\">");

				Iterator it = info.iterator();

				// Results are paired with resource names by position; output stops at whichever
				// list runs out first.
				for(int i = 0; i < resourceNames.length && it.hasNext(); i++)
				{
					pw.println("<tr><td colspan=\"2\"><B>Resource: " + XMLUtil.escapeXML(resourceNames[i]) + "</B></td></tr>");

					List resourceInfo = (List)it.next();

					pw.println("<tr><td width=\"10\">&nbsp;</td>");

					if(resourceInfo == null || resourceInfo.size() == 0)
					{
						pw.println("<td><B>Not found!</B></td>");
					}
					else
					{
						Iterator it2 = resourceInfo.iterator();

						pw.println("<td><table border=\"1\" width=\"100%\">");

						while(it2.hasNext())
						{
							pw.println("<tr>");
							tmp = (String)it2.next();

							pw.println("<td>" + tmp + "<td> ");

							// With tags on, entries come in location/tag pairs. An odd trailing
							// location is shown with "No tag!".
							if(checkForTag)
							{
								if(it2.hasNext())
								{
									tmp = (String)it2.next();
								}
								else
								{
									tmp = null;
								}

								if(tmp == null)
								{
									pw.println("<td>No tag!<td> ");
								}
								else
								{
									pw.println("<td>" + tmp + "<td> ");
								}
							}

							pw.println("</tr>");
						}

						pw.println("</table><td>");
					}

					pw.println("</tr>");
				}

				pw.println("</table>");
			}
		}

		pw.println("<body></html>");
	}

	/** Reloads templates. */
	public void reloadTemplates()
	{
		PrintWriter pw = null;

		try
		{
			pw = pw();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();

			return;
		}

		pw.println("<HTLM><HEAD><TITLE>Reloading Templates</TITLE></HEAD><BODY>");

		try
		{
			// Reloads the shared templates from the alternate location; a failure is reported in
			// the page and does not propagate.
			reloadTemplates(config);
			pw.println("<H1>Reloaded templates successfully.</H1>");
		}
		catch(TransformerException ex)
		{
			pw.println("<H1>Failed to reload templates, cause:</H1><BR/>");
			pw.println(ex.toString());
		}

		pw.println("<BODY></HTML>");
	}
	
	/**
	 * Gets RequestItemsFilter subclass.
	 * @return the RequestItemsFilter instance
	 */
	protected RequestItemsFilter getRequestItemsFilter()
	{
		// Cache the filter instance; the factory is shared per servlet context.
   		if (requestItemsFilter == null) 
   		{
   			ServletContext servletContext = config.getServletContext();
   			RequestItemsFilterFactory factory;
   			
   			// Check for filter factory presence and create if necessary
   			synchronized (servletContext) 
   			{
   				// The factory is shared by every agent in the servlet context under this attribute
   				// name. The lock on the context makes sure concurrent first requests create only
   				// one factory.
   				factory = (RequestItemsFilterFactory) servletContext.getAttribute("com.renrevia.infra.gateway.html.RequestItemsFilterFactory");
   				
				if (factory == null) 
   				{
   					factory = createRequestItemsFilterFactory(servletContext);
   					servletContext.setAttribute("com.renrevia.infra.gateway.html.RequestItemsFilterFactory", factory);						
   				}

   			}

   			// One filter is cached per agent instance. It is built from the request and the debug
   			// flag current at the time of this first call.
   			requestItemsFilter = factory.newInstance(request, debug);
   		}
		
		return requestItemsFilter;
	}	
	
	/**
	 * Creates instance of factory to be used for creation of 
	 * RequestItemsFilter implementation. The created factory is stored in the
	 * servlet context and reused.
	 *  
	 * @param servletContext
	 * @return The RequestItemsFilterFactory instance implementation
	 */
	protected abstract RequestItemsFilterFactory createRequestItemsFilterFactory(ServletContext servletContext);
	
	/**
	 * Gets the value of single valued request parameter.
	 * 
	 * This method always uses RequestItemsFilter instance to retrieve the 
	 * parameter.
	 * 
     * @param name parameter name
     * @return the value of the parameter or null
     * @see getRequestItemsFilter
     */
	protected String getRequestParameter(String name)
	{
      	return getRequestItemsFilter().getParameter(name);
	}

   	/**
	 * Gets the values of request parameter. This is for multi-valued 
     * parameters.
	 * 
	 * This method always uses RequestItemsFilter instance to retrieve the 
	 * parameters.
	 * 
     * @param name parameter name
     * @return the values of the parameter or null
     * @see getRequestItemsFilter
	 */
    protected String[] getRequestParameterValues(String name)
    {
    	return getRequestItemsFilter().getParameterValues(name);
    }
    
	/**
     * Goes through all request parms and copies them into the request object
     * to be passed to the next higher tier module.
     *
     * <BR>
     *
     * If we have multiple values then we will construct a parameter name
     * as follows <parameter-name>[<index>]
     * 
     * @param rq	the agent request
     */
	protected void addHttpRequestParameters(AgentRequest rq)
	{
		Enumeration e = request.getParameterNames();
	
	  	if (e != null)		
	 	{
			RequestItemsFilter filter = getRequestItemsFilter();
			while (e.hasMoreElements())
	  		{
	  			String name = (String) e.nextElement();
	  			// Parameter names come from the raw servlet request, but values come through the
	  			// filter.
	  			String[] o = filter.getParameterValues(name);

				// A single non-null value keeps the plain name. Several values are indexed by
				// position and null entries are skipped without renumbering, so values {"a", null,
				// "c"} give name[0]=a and name[2]=c. A single null value adds nothing.
				if (o.length == 1 && o[0] != null)
	  			{
	  			     // A single value keeps the original parameter name.
	  			     rq.addUserAgentRequestParameter(name, o[0]);
	  			}
	  			else
	  			{
	                for (int i = 0; i < o.length; i++)
	                {
	                    if (o[i] != null)
	                    {
	                        rq.addUserAgentRequestParameter(name + "[" + i + "]", o[i]);
	                    }
	                }
	  			}
	  		}
	    }
	}
	
	/**
	 * Copies the HTTP request headers into the agent request.
	 * 
	 * @param rq the agent request
	 */
	protected void addHttpRequestHeaders(AgentRequest rq)
	{
		Enumeration e = request.getHeaderNames();
	
  		// getHeaderNames() may return null when the container does not allow header access. In
  		// that case only the cookie and referer headers are tried.
  		if(e != null)
  		{
	  		while (e.hasMoreElements())
	  		{
	  			String name = (String) e.nextElement();
	  			copyIfPresentHttpRequestHeader(rq, name);
			}
		}
		else
		{
			// We might be running on a platform that does not 
			// implement getHeaderNames.
			copyIfPresentHttpRequestHeader(rq, "cookie");
			copyIfPresentHttpRequestHeader(rq, "referer");
		}
	}
	
	/**
	 * Copies the non-null HTTP request attributes into the agent request.
	 * 
	 * @param rq the agent request
	 */
	protected void addHttpRequestAttributes(AgentRequest rq)
	{
		Enumeration e = request.getAttributeNames();
	
  		if (e != null)		
		{
			while (e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				Object o = request.getAttribute(name);
				if (o != null)
				{
				    // Attribute values are passed on as their toString() text. Null attributes are
				    // left out.
				    rq.addUserAgentRequestAttribute(name, o.toString());
				}
		    }
		}
	}
	
	/**
	 * Gets a (header) value from the request and if 
	 * non-null then adds it.
	 * @param rq the request to set the header value
	 * @param name the name of header
	 */
	protected void copyIfPresentHttpRequestHeader(AgentRequest rq, String name)
	{
	    // The header is read through the request items filter.
		String value = getRequestItemsFilter().getHeader(name);
	    // The header value is read through the request items filter, and a null result adds
	    // nothing.
	    if (value != null)
	    {
			rq.addUserAgentRequestHeader(name, value);
	    }
	}

	/**
	 * Handles page warping by redirecting to the page specified at location.
	 *
	 * @param location
	 * @return boolean
	 * @throws AgentException
	 */
	protected boolean handlePageWarp(String location)
		throws AgentException
	{

		try
		{
			// Any failure, such as a response that is already committed, turns into a false return
			// rather than an exception.
			response.reset();
			response.sendRedirect(location);			
		}
		catch(Exception ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Handle redirection by either trying a pagewarp or a send redirect and 
	 * write back out a page to the client that redirects.
	 *
	 * @param location
	 * @param type
	 * @return boolean
	 * @throws AgentException
	 */
	protected boolean handleRedirect(String location, String type)
		throws AgentException
	{
		// If appropriate handle page warps,
		// otherwise simply redirect the reply.
		if (type != null && type.equals("PageWarp"))
		{
			return handlePageWarp(location);
		}

	    
		try

		{
		
			// reset() drops any buffered output and headers set so far, so the redirect is not
			// mixed with partial page content.
			response.reset();
	
			// Drop the fragment and URL encode the parameter values,
			// unless the location carries a token.
		    int index = location.indexOf("#");
		    if(index > -1)
		    {
				location = location.substring(0, index);
		    }
		    
		    StringBuffer temp = new StringBuffer();
		    // Locations that carry "?token=" are sent unchanged apart from the fragment cut, so
		    // their values are never re-encoded.
		    if (!location.contains("?token="))
		    {
				// Only the values are URL encoded; everything up to and including each "=" is
				// copied as is. For example "page?a=x y&b=1" becomes "page?a=x+y&b=1": "page?a="
				// is copied, "x y" up to the next "&" is encoded to "x+y", then "&b=" is copied
				// and the last value "1" is encoded. A value that itself holds "=" is encoded
				// whole, so "q=a=b" gives "q=a%3Db".
				while ((index = location.indexOf("=")) != -1) 
				{
					temp.append(location.substring(0, index + 1));
					location = location.substring(index+1);
					if(location.indexOf("&") != -1)
					{
						index = location.indexOf("&");
						try
						{
							temp.append(URLEncoder.encode(location.substring(0,index), "UTF-8"));
						}
						catch(UnsupportedEncodingException e)
						{
							// This AgentException, like any other failure in this try block, is
							// caught by the catch below. It produces the fallback page instead of
							// leaving the method.
							throw new AgentException(e);
						}
					}
					else
					{
						try
						{
							temp.append(URLEncoder.encode(location, "UTF-8"));
						}
						catch(UnsupportedEncodingException e)
						{
							throw new AgentException(e);
						}
						index = location.length();
					}
					location = location.substring(index);
				}
		    }
			// A location with no "=" leaves temp empty, and the original location is then used as
			// is.
			if (temp.length() > 0)
			{
				location = temp.toString();
			}
			response.sendRedirect(location);
	
	
		}
	
		catch(Exception ex)
	
		{
	
	
			StringBuffer sb = new StringBuffer();

			// The fallback page embeds the location in an attribute and in link text, so it is XML
			// escaped first. A null location is written as the text "null".
			String safeLocation = location != null ? XMLUtil.escapeXML(location) : null;
	
	
			sb.append("<HTML>\n");
	
	
			sb.append("<HEAD>\n");
	
	
			// Add the refresh meta tag to the head.
	
			sb.append("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=" + safeLocation + "\">\n");
	
	
			sb.append("<TITLE>Redirect</TITLE>\n");
	
	
			sb.append("</HEAD>\n");
	
	
			sb.append("<BODY>\n");
	
	
			sb.append("<H2>Automatic Redirect</H2>\n");
	
	
			sb.append("If your browser does not automatically refresh in a few seconds, please click on the link below.<BR>\n");
	
	
			sb.append("<a href=\""+ safeLocation + "\">" + safeLocation + "</a>\n");
	
	
			sb.append("</BODY>\n");
	
	
			sb.append("</HTML>\n");
	
	
			String tmp = sb.toString();
	
	
			try
			{
				// If the writer was already obtained earlier, the "text/html" content type passed
				// here is ignored. Only a failure to write the page leaves this method as an
				// exception; the fallback path still returns true.
				pw("text/html").write(tmp);
			}
			catch(Exception writeEx)
			{
				throw new AgentException(writeEx);
			}
		}
		
		return true;	
	}

	/**
	 * Populates agent request with CCA related request parameters.
	 *  
	 * @param request
	 */
	protected void populateCCAInfo(AgentRequest request)
	{
		
		String generatedKey = getRequestParameter(HTTP_PARAM_CCA_CONNECTED_FLAG);
		if(generatedKey!=null && generatedKey.length()>0)
		{
			request.addArgument("CCAConnected",generatedKey);
		}
		
		String ccaSystem = getRequestParameter(HTTP_PARAM_CCA_SYSTEM);
		if(ccaSystem!=null && ccaSystem.length()>0)
		{
			request.addArgument("CCASystem",ccaSystem);
		}
		
		String ccaCaseDesc = getRequestParameter(HTTP_PARAM_CCA_CASE_DESC);
		if(ccaCaseDesc!=null && ccaCaseDesc.length()>0)
		{
			request.addArgument("CCACaseDesc",ccaCaseDesc);
		}
		
		String contentId = getRequestParameter(HTTP_PARAM_CCA_CONTENT_ID);
		if(contentId!=null && contentId.length()>0)
		{
			request.addArgument("CCAContentId",contentId);
		}
		
		// The SR key and external solution list are added even when absent; the other CCA values
		// only when non-empty.
		request.addArgument("CCASRKey",getRequestParameter(HTTP_PARAM_CCA_SR_KEY));
		
		request.addArgument("CCAExtSolList",getRequestParameter(HTTP_PARAM_CCA_EXT_SOL_LIST));
		
		String ccaTypes = getRequestParameter(HTTP_PARAM_CCA_TYPES);
		if(ccaTypes!=null && ccaTypes.length()>0)
		{
			request.addArgument("CCATypes",ccaTypes);
			// The whole list is forwarded as CCATypes. Each comma-separated token is then used
			// both as an argument name and as the parameter to read: "a,b" adds a and b with their
			// own parameter values. Empty tokens are skipped ("a,,b" gives a, b), but tokens are
			// not trimmed, so "a, b" looks up " b".
			StringTokenizer tokenizer = new StringTokenizer(ccaTypes,",");
			while(tokenizer.hasMoreTokens())
			{
				String ccaTypeKey = tokenizer.nextToken();
				request.addArgument(ccaTypeKey, 
									getRequestParameter(ccaTypeKey));
			}
		}

	}
				
	/**
	 * Create the request.
	 *
	 * @param requestType
	 *
	 * @return AgentRequest
	 */
	abstract protected AgentRequest createRequest(String requestType)
		throws AgentException;

	/**
	 * Get the next transaction id.
	 *
	 * @return int
	 */
	abstract protected int getNextTransactionId();

	/**
	 * Called by the actual agent implementation to transform the result.
	 * @param templates
	 * @param rq
	 * @param rs
	 * @return
	 * @throws AgentException
	 */
	abstract public Object transformResponse(Templates templates, AgentRequest rq,
		AgentResponse rs)
		throws AgentException;

	/**
	 * Invokes the node's main request processing.
	 *
	 * @param rq request
	 *
	 * @return response object of type <tt>AgentResponse</tt>
	 *
	 * @throws AgentException on exception
	 */
	abstract protected AgentResponse processRequest(AgentRequest rq)
		throws AgentException;

	/**
	 * Called by the actual agent implementation to handle an exception.
	 *
	 * @param ex
	 * @param rq
	 * @param rs
	 *
	 * @return Object
	 */
	abstract public Object handleException(Throwable ex, AgentRequest rq,
		AgentResponse rs);

	/**
	 * Called when an agent response is obtained so that a subclass can set
	 * cookies from the agent response into the http response.
	 *
	 * @param rs
	 */
	abstract protected void populateCookies(AgentResponse rs);

	/**
	 * Gets the encoded password in conjunction with the user name and iterations.
	 * 
	 * @param user user name
	 * @param password  password as entered by user
	 * @param iterations number of iterations used in encoding
	 * @return the encoded string
	 * @throws Exception 
	 */
	abstract protected String encodePassword(String user, String password, 
		int iterations) throws Exception;

	/**
	 * Store user information in the agent response into session where it is 
	 * available when the agent instance is created on subsequent requests.
	 */
	abstract protected void storeUserInSession(AgentResponse rs);

	/**
	 * Sets initial (root) cause of throwable.
	 *
	 * @param exceptionToInitialize the exceptionToInitialize to set the cause
	 * on
	 * @param cause the cause of exceptionToInitialize
	 *
	 * @return the exceptionToInitialize
	 */
	abstract protected Throwable initCause(Throwable exceptionToInitialize,
		Throwable cause);

	/**
	 * Gets the literal boolean value from a string. If the input is null or 
	 * not equal to true then false is returned.
	 *
	 * @param input this could be true/false or null
	 *
	 * @return true or false
	 */
	public static boolean getBoolean(String input)
	{
		boolean rc = false;

		// Surrounding spaces and case are ignored: " TRUE " gives true, while "yes", "1" and null
		// give false.
		if(input != null && input.trim().equalsIgnoreCase("true"))
		{
			rc = true;
		}

		return rc;
	}
	
  /**
   * Reloads templates.
   * 
   * @param config  Servlet config
   * 
   * @throws TransformerException on failure to load
   */
  protected static void reloadTemplates(ServletConfig config) throws TransformerException 
  {
		// Reloads only the templates; encoding, language and P3P keep their first values.
		loadTemplates(CustomResolver.getAlternateTemplateLocation(config));
  }
  
  /**
   * Configure a base URL for this servlet.
   * 
   * @param baseURL  Either the full or local base URL
   * @param fullBaseURL  If true, the baseURL is considered a full URL.
   */
  public void setConfiguredBaseURL(String baseURL, boolean fullBaseURL)
  {
  	// A null baseURL makes getBaseURL() derive the URL from the request.
  	this.configuredBaseURL = baseURL;
  	this.fullBaseURL = fullBaseURL;
  }
	
	/**
	 * Get the base URL. If a base URL is configured, it is used as-is when it
	 * is a full URL, otherwise the request URI is appended to it. Without a
	 * configured base URL, the URL is built from the request's scheme, server
	 * name, port and request URI.
	 * 
	 * @return URL with host name and port 
	 */
	public String getBaseURL()
	{
		String rc;
		
		if (configuredBaseURL != null)
		{
			if (fullBaseURL)
			{
				// Use configured value as-is
				rc = configuredBaseURL;	
			}
			else
			{
				StringBuffer buffer;
				
				buffer = new StringBuffer(configuredBaseURL);
				buffer.append(request.getRequestURI());
				
				rc = buffer.toString();
				
			}

		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(request.getScheme()).append("://");
			buffer.append(request.getServerName()).append(":");
			buffer.append(request.getServerPort());
			buffer.append(request.getRequestURI());
			
			rc = buffer.toString();

		}

		return rc;
	}

	/**
	 * Adds the prior transaction id to the target agent request if the request
	 * parameter prior_transaction_id is present. 
	 * 
	 * @param isOptional true, if the prior transaction id parameter is optional 
	 * @throws AgentException if the prior transaction id is not set properly
	 */
	protected void addPriorTransactionId(AgentRequest rq, 
		boolean isOptional, boolean addFacetPriorTransactionId)
		throws AgentException
	{
        String tmp = getRequestParameter(HTTP_PARAM_PRIOR_TRANSACTION_ID);
        // Trimmed before parsing, so " 7 " is sent as "7". A negative or non-numeric value always
        // fails; absence fails only when isOptional is false.
        if(tmp != null && (tmp = tmp.trim()).length() > 0)
        {
            try
            {
	            int prior = Integer.parseInt(tmp);
	            if(prior < 0)
	            {
	                throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", prior + "");
	            }
	            
	            rq.addArgument("PriorTransactionId", prior + "");
	            if (addFacetPriorTransactionId)
	            {
					rq.addArgument("FacetPriorTransactionId", prior + "");
	            }
            }
	        catch(NumberFormatException ex)
	        {
	             throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", tmp);
	        }
        }
        else if (!isOptional)
        {
       		throw new AgentException("NO_PRIOR_TRANSACTION_ID");
        }
	}


}
