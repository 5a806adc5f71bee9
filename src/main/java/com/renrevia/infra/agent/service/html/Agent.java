package com.renrevia.infra.agent.service.html;

import com.renrevia.client.serviceclient.IQServiceClient;
import com.renrevia.client.serviceclient.IQServiceClientManager;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.client.ClientException;
import com.renrevia.infra.client.ClientHelper;
import com.renrevia.infra.gateway.AgentException;
import com.renrevia.infra.gateway.AgentRequest;
import com.renrevia.infra.gateway.html.AbstractAgent;
import com.renrevia.infra.gateway.html.RequestItemsFilterFactory;
import com.renrevia.infra.gateway.html13.AgentBinaryResponse;
import com.renrevia.infra.gateway.html13.AgentDOMResponse;
import com.renrevia.infra.gateway.html13.AgentTextResponse;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.util.PageDirectionEnum;
import com.renrevia.util.io.StreamUtils;
import com.renrevia.util.security.SecurityHelper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

/**
 * Servlet-side agent for the search UI. Each process*Mode method gets the session's
 * IQServiceClient, sets the UI mode, calls the search request and renders the returned GIML
 * through an XSLT template. Any exception is rendered by handleException. All instances share one
 * static error writer.
 */
public class Agent extends AbstractAgent {
	static {
		String cvsId = new String("$Id: Agent.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}

	/**
	 * This property tells if the user wants his/her own error log file instead
	 * of using the servlet container's error log. If this property is not set
	 * or set to <code>null</code> or blank String the container error facility
	 * is used.
	 */
	protected static final String ERROR_LOG_PROPERTY_NAME = "com.renrevia.infra.agent.service.html.errorLogFile";

	/**
	 * This is the log file used to write all kind of error messages. It is
	 * populated with any error that fulfills any of these conditions:
	 * <ul>
	 * <li> There is no error configuration file or it does not specify one of
	 * the standard error reporting Web Application init parameters.</li>
	 * <li> Error message to be reported occurs (or might occur) while
	 * initializing the servlet. This is a "catch-all" log that contains every
	 * error that is reported through the
	 * {@link #log(java.lang.String) log(String)} or
	 * {@link #log(java.lang.String, java.lang.Throwable) log(String, Throwable)}
	 * easy access methods.</li>
	 * <li> The error can not be reported neither to the user (using the
	 * response) nor to the server administrator (using the Servlet container
	 * {@link javax.servlet.GenericServlet#log(java.lang.String) log(String)} and
	 * {@link javax.servlet.GenericServlet#log(java.lang.String, java.lang.Throwable)
	 * log(String, Throwable)} methods).
	 * </p>
	 * </ul>
	 * The error log file name is specified using a property, via -D switch in
	 * the Java runtime's command line or using the System object. This property
	 * is <code>{@link #ERROR_LOG_PROPERTY_NAME}</code>. If the property is
	 * not specifies or is empty or blank, the following method is used to get
	 * log file information:
	 * <ul>
	 * <li> Take a substring starting from the last "." character until the end
	 * of the property name. This is just text that starts having any character
	 * just after the last "." character in the property name. If there is no
	 * "." character in the name, the full property name is used.</li>
	 * <li> Get the value of the property using System class.</li>
	 * <li> If the property is still <code>null</code> or is blank, the
	 * container error facility is used.</li>
	 * </ul>
	 * The necessity to used System properties is caused by the fact that there
	 * is no way to know if Servlet configuration object (
	 * <code>javax.servlet.ServletConfig</code>) exists at servlet init time.
	 * There is also no standard way to pass the servlet configuration object
	 * from an Application Server to the servlet class, so we need to use
	 * another method to at least guaranties that an error log file will be
	 * create as early as possible during servlet initialization.
	 * </p>
	 * This variable is <code>static</code> so static methods like
	 * {@link #log(String) log} can easily
	 * use it.
	 * </p>
	 * This is initialized when this class it loaded as no one else would be
	 * using until something goes wrong while initializing the servlet.
	 */
	protected static PrintWriter errorPW;

	/**
	 * <code>false</code> if we have a valid error log file property and
	 * <code>true</code> if we can only use container error logging facility.
	 */
	protected static boolean logThroughContainer = false;

	/**
	 * This "transaction counter" is not supposed to keep any information in the
	 * future it will advance only to avoid repeated request identifiers. Thus
	 * it might be reset when the servlet is reloaded without any notice.
	 */
	protected static int counter;

	/**
	 * This session attribute holds either an IQServiceClient (stored by getClient) or a String
	 * (read by createRequest), so readers must check the type.
	 */
	protected static final String HTTP_SESSION_KEY = "com.renrevia.serviceclient.session";
	protected static final String HTTP_USER_NAME_KEY = "com.renrevia.serviceclient.userName";

	protected IQServiceClient client = null;
	protected String xmlRequest = null;
	protected String sessionLanguage = null;
	protected String workLanguage = null;

	static {

		// First we try to find a property that we can use to define the
		// error log file name.
		String tmp = System.getProperty(ERROR_LOG_PROPERTY_NAME);
		// The assignment inside the condition keeps the trimmed value, and trim runs only on a
		// non-null value. A blank value counts as unset.
		if (tmp == null || (tmp = tmp.trim()).length() == 0) {
			// Property was not found, we use just the name of the property
			// until the end of the property name as alternative property to
			// find.
			tmp = System.getProperty(ERROR_LOG_PROPERTY_NAME.substring(ERROR_LOG_PROPERTY_NAME.lastIndexOf(".") + 1));
		}

		// This checks the fallback value as well, so a blank fallback also routes logging through
		// the container.
		if (tmp != null && (tmp = tmp.trim()).length() > 0) {
			try {
				// FileOutputStream truncates an existing file, so each class load starts a fresh
				// log. The writer is buffered, so entries reach disk only on flush.
				errorPW = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")));
				System.err.println("##############################################################################");
				System.err.println("Created error log file " + tmp);
				System.err.println("##############################################################################");
			} catch (IOException ex) {
				// Could not create the error log file, fall back to System.err.
				System.err.println("##############################################################################");
				System.err.println("Unable to create error log file " + tmp + " Cause: " + ex.toString());
				System.err.println("##############################################################################");
				// logThroughContainer stays false here, so the container log is not used even
				// though output now goes to System.err.
				errorPW = new PrintWriter(new OutputStreamWriter(System.err));

			}
		} else {
			// Error log file will use container's service.
			logThroughContainer = true;
			// Every branch assigns errorPW, so it is never null after class load. All the
			// synchronized(errorPW) blocks depend on that.
			errorPW = new PrintWriter(new OutputStreamWriter(System.err));
		}

		// Ids restart at 0 whenever the class is reloaded.
		counter = 0;
	}

	/**
	 * Constructor for Agent. Constructs an Agent associated with an HTTP request
	 * and response. An additional agent state might be ssociated with the agent
	 * through the associated session (or the one passed in the
	 * <code>httpSession</code> param.
	 * 
	 * @param request
	 *        the request object.
	 * @param response
	 *        the response object.
	 * @param config
	 *        the servlet config as provided to the servlet.
	 * @param httpSession
	 *        the session to be used. It might be <code>null</code>
	 *        indicating an standard httpSession be used.
	 * @throws AgentException
	 */
	public Agent(HttpServletRequest request, HttpServletResponse response,
			ServletConfig config, HttpSession httpSession)
			throws AgentException {
		// Same as passing a null character encoding.
		this(request, response, config, httpSession, null);
	}

	/**
	 * Constructor for Agent. Constructs an Agent associated with an HTTP request
	 * and response and using a specific character encoding. An additional agent
	 * state might be ssociated with the agent through the associated session (or
	 * the one passed in the <code>httpSession</code> param.
	 * 
	 * @param request
	 *        the request object.
	 * @param response
	 *        the response object.
	 * @param config
	 *        the servlet config as provided to the servlet.
	 * @param httpSession
	 *        the session to be used. It might be <code>null</code>
	 *        indicating an standard httpSession be used.
	 * @param charEncoding
	 *        the encoding that must be used to write character based response
	 *        info.
	 * @throws AgentException
	 */
	public Agent(HttpServletRequest request, HttpServletResponse response,
			ServletConfig config, HttpSession httpSession, String charEncoding)
			throws AgentException {
		// Public construction always loads templates.
		this(request, response, config, httpSession, charEncoding, true);
	}

	/**
	 * Constructor for Agent. Constructs an Agent associated with an HTTP request
	 * and response and using a specific character encoding. An additional agent
	 * state might be ssociated with the agent through the associated session (or
	 * the one passed in the <code>httpSession</code> param. This constructor
	 * allows to provide a flag indicating if templates are needed for the agent
	 * or not. The templates are required to process normal requests that must be
	 * formatted before they are sent back to the user agent.
	 * </p>
	 * This protected constructor is provided to be used by decorator/wrapper
	 * classes as delegate agents that delegate part of their functionality to the
	 * base class Agent.
	 * 
	 * @param request
	 *        the request object.
	 * @param response
	 *        the response object.
	 * @param config
	 *        the servlet config as provided to the servlet.
	 * @param httpSession
	 *        the session to be used. It might be <code>null</code>
	 *        indicating an standard httpSession be used.
	 * @param charEncoding
	 *        the encoding that must be used to write character based response
	 *        info.
	 * @param loadTemplates
	 *        <code>true</code> if templates should be loaded or not. Normal
	 *        behavior is to this parameter at <code>true</code>.
	 * @throws AgentException
	 */
	protected Agent(HttpServletRequest request, HttpServletResponse response,
			ServletConfig config, HttpSession httpSession, String charEncoding,
			boolean loadTemplates) throws AgentException {
		super(request, response, config, httpSession, charEncoding, loadTemplates);

		this.client = client;

		// CheckSession Processing
		if (httpSession == null) {
			// Makes sure a container session exists. sessionLanguage is read only when the caller
			// passes a session in.
			httpSession = request.getSession(true);
		} else {
			sessionLanguage = (String) httpSession
					.getAttribute("com.renrevia.language");
		}
	}

	/**
	 * The client can be assigned only once. getClient also assigns it lazily, so calling setClient
	 * after getClient throws.
	 */
	public void setClient(IQServiceClient value) {
		if (client == null) {
			client = value;
		} else {
			throw new RenreviaRuntimeException("CLIENT_IS_ALREADY_SET");
		}
	}

	protected IQServiceClient getClient() {

		// Reuses the client stored in the session by an earlier request before opening a new
		// connection.
		if (client == null) {
			client = (com.renrevia.client.serviceclient.IQServiceClient) this.httpSession
					.getAttribute(Agent.HTTP_SESSION_KEY);
		}

		// TODO: we should use a config-driven
		String user = "Administrator";
		String password = "<PASSWORD>";
		String imUrl = "";
		String searchUrl = "http://localhost:8080/htmlagent/services/RequestProcessor";
		String domain = null;
		String repository = "SYSTEM";

		if (this.client == null) {
			// A new connection is tied to this HTTP session id and agent URL, then stored in the
			// session so later requests reuse it.
			client = IQServiceClientManager.connect(user, password, domain,
					repository, imUrl, searchUrl, true);
			ClientInfo ci = client.getClientInfo();
			ci.setExtSessionId(this.httpSession.getId());
			ci.setAgentAddress(this.request.getRequestURL().toString());
			ci.setProcessorAddress(searchUrl);
			this.httpSession.setAttribute(HTTP_SESSION_KEY, client);
			System.out.println("created to IQServiceClient: " + client);
		} else {
			System.out.println("found IQServiceClient: " + client);
		}

		// populate client info.
		ClientInfo ci = client.getClientInfo();
		// These per-request values are refreshed on every call because the client outlives the
		// request. The referer header may be null.
		ci.setReferrer(this.request.getHeader("referer"));
		ci.setHost(this.request.getRemoteHost());
		ci.setAddress(this.request.getRemoteAddr());

		// populate the SearchInfo object
		SearchInfo si = client.getSearchInfo();
		si.setBaseURL(this.getBaseURL());
		// The UI mode is cleared on every call. Mode methods must set it after getClient, or this
		// line wipes it out.
		si.setUiMode(null);
		

		return client;
	}

	/**
	 * Creates an send a response for an initial screen request. This method can
	 * be overridden to provide specific initial screen processing.
	 * <p>
	 * The returned object is only informative. Usually the agent uses the
	 * <code>response</code> object that was passed in the constructor but some
	 * agents can provide an alternative response. This value tells subclass
	 * processors where the response was sent.
	 * </p>
	 * 
	 * @return the response object that was used.
	 */
	public Object processInitialScreen() {

		// rs is passed to handleException as far as it got, so it may still be null there.
		Object rc = null;
		com.renrevia.infra.gateway.AgentRequest rq = null;
		com.renrevia.infra.gateway.AgentResponse rs = null;
		com.renrevia.search.util.GIML giml = null;

		com.renrevia.client.serviceclient.request.IQSearchRequest request = null;

		try {
			request = this.getClient().getSearchRequest();
			giml = request.initialScreen();
			rs = com.renrevia.infra.gateway.html13.AgentResponse13
					.createResponse(giml.value);
			// A null request is passed because no AgentRequest is built for these modes.
			rc = this.transformResponse(this.initialScreenStyleTemplate,
					(com.renrevia.infra.gateway.AgentRequest) null,
					rs);
		} catch (Exception ex) {
			rc = this.handleException((Throwable) ex,
					rq,
					rs);
		}

		return rc;
	}

	/**
	 * Creates an send a response for a Natural Language question. This method can
	 * be overridden to provide specific NL question processing.
	 * 
	 * <p>
	 * The returned object is only informative. Usually the agent uses the
	 * <code>response</code> object that was passed in the constructor but some
	 * agents can provide an alternative response. This value tells subclass
	 * processors where the response was sent.
	 * </p>
	 * 
	 * @return the response object that was used.
	 */
	public Object processQuestionMode() {

		Object rc = null;
		com.renrevia.infra.gateway.AgentRequest rq = null;
		com.renrevia.infra.gateway.AgentResponse rs = null;
		com.renrevia.search.util.GIML giml = null;

		com.renrevia.client.serviceclient.request.IQSearchRequest request = null;

		try {
			request = this.getClient().getSearchRequest();

			// TODO: implement language parm

			String question = this.getRequestParameter("question_box");

            // Uses the field that getClient assigned just above.
            client.getSearchInfo().setUiMode("question");

            giml = request.askQuestion(question, true);

			rs = com.renrevia.infra.gateway.html13.AgentResponse13
					.createResponse(giml.value);
			rc = this.transformResponse(this.questionAnswerStyleTemplate,
					(com.renrevia.infra.gateway.AgentRequest) null,
					rs);
		} catch (Exception ex) {
			rc = this.handleException((Throwable) ex,
					rq,
					rs);
		}

		return rc;
	}

	/**
	 * Creates an send a response for an hyperlink navigation mode. This is slight
	 * variation of question mode because it is actually boiling down to a
	 * question processing but through a simplified single parameter method and
	 * the mode is recorded so following navigations are recorded correctly.
	 * <p>
	 * The returned object is only informative. Usually the agent uses the
	 * <code>response</code> object that was passed in the constructor but some
	 * agents can provide an alternative response. This value tells subclass
	 * processors where the response was sent.
	 * </p>
	 * The following variable request parameters are expected:
	 * <dl>
	 * <dt>prior_transaction_id</dt>
	 * <dd>Prior transaction represents the hit list transaction whose state must
	 * be navigated. This is the value returned by the server to the agent in each
	 * response message.</dd>
	 * <dt>facet</dt>
	 * <dd>A string representing the facet link that was navigated.</dd>
	 * <dt>facetShowAll</dt>
     * <dd>=true will cause all facet values to be returned for the facet. If false, the default number configured on the server will be used</dd>
	 * </dl>
	 * For this method processing to be successful other agent/server state
	 * variables are required because this is simplified version of a question
	 * request. See <code>processQuestionMode()</code> method.
	 * 
	 * @return the response object that was used.
	 */
	public Object processNavigateMode() {
		Object rc = null;
		com.renrevia.infra.gateway.AgentRequest rq = null;
		com.renrevia.infra.gateway.AgentResponse rs = null;
		com.renrevia.search.util.GIML giml = null;

		com.renrevia.client.serviceclient.request.IQSearchRequest request = null;

		try {
			request = this.getClient().getSearchRequest();

			this.client.getSearchInfo().setUiMode("navigate");

			// -1 is sent to the server when the parameter is missing or empty. Spaces around the
			// number make parseInt fail, and handleException takes over.
			int priorTransactionId = -1;
			String tmp = this.getRequestParameter("prior_transaction_id");

			if (tmp != null && !tmp.equals("")) {
				priorTransactionId = Integer.parseInt(tmp);
			}

			String facet = this.getRequestParameter("facet");

			tmp = this.getRequestParameter("facetShowAll");
			// Boolean.valueOf gives true only for "true" in any case. A missing parameter gives
			// false.
			boolean facetShowAll = Boolean.valueOf(tmp).booleanValue();

			giml = request.navigate(priorTransactionId, facet, facetShowAll);

			rs = com.renrevia.infra.gateway.html13.AgentResponse13
					.createResponse(giml.value);
			rc = this.transformResponse(this.questionAnswerStyleTemplate,
					(com.renrevia.infra.gateway.AgentRequest) null,
					rs);
		} catch (Exception ex) {
			rc = this.handleException((Throwable) ex,
					rq,
					rs);
		}

		return rc;
	}

	/**
	 * Creates an send a response for a paging request. This method can be
	 * overridden to provide specific paging processing.
	 * <p>
	 * The returned object is only informative. Usually the agent uses the
	 * <code>response</code> object that was passed in the constructor but some
	 * agents can provide an alternative response. This value tells subclass
	 * processors where the response was sent.
	 * </p>
	 * The following request parameters are expected:
	 * <dl>
	 * <dt>direction</dt>
	 * <dd>A String decoded by the
	 * {@link com.renrevia.search.util.PageDirectionEnum PageDirectionEnum} class.</dd>
	 * <dt>navigation_purpose</dt>
	 * <dd>A plain string describing the navigation purpose.
	 * </dd>
	 * <dt>prior_transaction_id</dt>
	 * <dd>Prior transaction represents the hit list transaction whose state must
	 * be paged. This is the value returned by the server to the agent in each
	 * response message.</dd>
	 * <dt>page_number</dt>
	 * <dd>A number that represents this request must get this page
	 * within the paged result set.</dd>
	 * <dt>answers_shown</dt>
	 * <dd>A number indicating the paging size, if different to the one fetched
	 * before or <code>-1</code> if original paging size must be used.</dd>
	 * </dl>
	 * For this method processing to be successful other agent/server state
	 * variables are required because this is simplified version of a question
	 * request. See <code>processQuestionMode()</code> method.
	 * 
	 * @return the response object that was used.
	 */
	public Object processPagingMode() {
		Object rc = null;
		com.renrevia.infra.gateway.AgentRequest rq = null;
		com.renrevia.infra.gateway.AgentResponse rs = null;
		com.renrevia.search.util.GIML giml = null;

		com.renrevia.client.serviceclient.request.IQSearchRequest request = null;

		try {
			request = this.getClient().getSearchRequest();

			this.client.getSearchInfo().setUiMode("paging");

			PageDirectionEnum pagingDirection = PageDirectionEnum
					.decode(getRequestParameter("direction"));
			// A null from decode means the direction was not recognized. The raw parameter goes
			// into the exception.
			if (pagingDirection == null) {
				throw new AgentException("BAD_PAGING_DIRECTION",
						(getRequestParameter("direction")));
			}

			String navigationPurpose = getRequestParameter("navigation_purpose");

			// Each numeric parameter defaults to -1 when missing or empty. For answers_shown, -1
			// keeps the original page size.
			int pageNumber = -1;
			String tmp = getRequestParameter("page_number");
			if (tmp != null && !tmp.equals("")) {
				pageNumber = Integer.parseInt(tmp);
			}

			int newPageSize = -1;
			tmp = getRequestParameter("answers_shown");
			if (tmp != null && !tmp.equals("")) {
				newPageSize = Integer.parseInt(tmp);
			}

			int priorTransactionId = -1;
			tmp = getRequestParameter("prior_transaction_id");
			if (tmp != null && !tmp.equals("")) {
				priorTransactionId = Integer.parseInt(tmp);
			}

			giml = request.pageResults(priorTransactionId, navigationPurpose,
					pagingDirection, newPageSize, pageNumber);

			rs = com.renrevia.infra.gateway.html13.AgentResponse13
					.createResponse(giml.value);
			rc = this.transformResponse(this.pagingStyleTemplate,
					(com.renrevia.infra.gateway.AgentRequest) null,
					rs);

		} catch (Exception ex) {
			rc = this.handleException((Throwable) ex,
					rq,
					rs);
		}

		return rc;
	}

	/**
	 * Creates an send a response for an answer action. An answer action represents
	 * something the user wants to do with an answer (or several answers). This
	 * includes visit an answer (click thru) and similar answers. It also
	 * includes highlighting one or more answers.
	 * <p>
	 * The returned object is only informative. Usually the agent uses the
	 * <code>response</code> object that was passed in the constructor but some
	 * agents can provide an alternative response. This value tells subclass
	 * processors where the response was sent.
	 * </p>
	 * The following request parameters are expected:
	 * <dl>
	 * <dt>iq_action</dt>
	 * <dd>An integer that represents the bitwise combination of the actions to be
	 * performed. The actions are defined using the bits 0-3 like this:<br/>
	 * <code>
	 * Action = value<br/>
	 ************************************************************************
	 * <br/>
	 * <br/>
	 * IQ_HIGHLIGHT_ACTION = 1;<br/>
	 * IQ_HIGHLIGHT_VISUAL = IQ_HIGHLIGHT_ACTION &lt;&lt; 1;<br/>
	 * IQ_CLICK_THROUGH    = IQ_HIGHLIGHT_ACTION &lt;&lt; 2;<br/>
	 * IQ_SIMILAR_ANSWERS  = IQ_HIGHLIGHT_ACTION &lt;&lt; 3;<br/>
	 * </code>
	 ************************************************************************
	 * </dd>
	 * <dt>prior_transaction_id</dt>
	 * <dd>Prior transaction represents the hit list transaction to which the
	 * answer id is related. This is the value returned by the server to the agent
	 * in each response message.</dd>
	 * <dt>answer_id</dt>
	 * <dd>The ID of the answer whose action must be performed</dd>
	 * <dt>turl</dt>
	 * <dd>tracked URL to be used to visit the answer associated to the given
	 * call.</dd>
	 * </dl>
	 * 
	 * For this method processing to be successful other agent/server state
	 * variables are required. The question state is the main component of such
	 * responses because answer must be related to hit list. See
	 * <code>processQuestionMode()</code> method.
	 * 
	 * @return the response object that was used.
	 */
	public Object processAnswerMode() {
		Object rc = null;
		com.renrevia.infra.gateway.AgentRequest rq = null;
		com.renrevia.infra.gateway.AgentResponse rs = null;
		com.renrevia.search.util.GIML giml = null;

		com.renrevia.client.serviceclient.request.IQSearchRequest request = null;

		try {
			request = this.getClient().getSearchRequest();

			this.client.getSearchInfo().setUiMode("paging");

			String tmp = getRequestParameter("iq_action");

			int actionCode = 0;
			// The trimmed value is kept for parsing, because parseInt rejects surrounding spaces.
			if (tmp == null || (tmp = tmp.trim()).length() <= 0) {
				// iq_action parameter is missing
				throw new AgentException("NO_ACTION");
			}

			try {
				actionCode = Integer.parseInt(tmp);
				// Zero is rejected here. This AgentException is not a NumberFormatException, so it
				// passes the inner catch and reaches handleException.
				if (actionCode == 0) {
					throw new AgentException("INVALID_ACTION", ""
							+ actionCode);
				}

			} catch (NumberFormatException ex) {
				// User provided an invalid action code.
				throw new AgentException("INVALID_ACTION", "" + tmp);
			}

			tmp = getRequestParameter("prior_transaction_id");

			int priorTransactionId = -1;
			if (tmp == null || (tmp = tmp.trim()).length() <= 0) {
				// prior_transaction_id parameter is missing
				throw new AgentException("NO_PRIOR_TRANSACTION_ID");
			}

			try {
				priorTransactionId = Integer.parseInt(tmp);
				// Zero is a valid id. Only negative values are rejected.
				if (priorTransactionId < 0) {
					throw new AgentException("INVALID_PRIOR_TRANSACTION_ID",
							"" + priorTransactionId);
				}

			} catch (NumberFormatException ex) {
				// User provided an invalid prior transaction id.
				throw new AgentException("INVALID_PRIOR_TRANSACTION_ID", tmp);
			}

			tmp = getRequestParameter("answer_id");

			int answerId = -1;
			if (tmp == null || (tmp = tmp.trim()).length() <= 0) {
				// answer_id parameter is missing
				throw new AgentException("NO_ANSWER_ID");
			}

			try {
				answerId = Integer.parseInt(tmp);
				if (answerId < 0) {
					throw new AgentException("INVALID__ANSWER_ID", ""
							+ answerId);
				}

			} catch (NumberFormatException ex) {
				// User provided an invalid answer id.
				throw new AgentException("INVALID_ANSWER_ID", tmp);
			}

			String trackedURL = getRequestParameter("turl");

			// The checks run in a fixed order: highlight (bits 0 or 1), then similar answers (bit
			// 3), then click-through (bit 2). Only the first match runs. For example, 5 (1|4) only
			// highlights and 12 (8|4) only shows similar answers.
			if ((actionCode & 0x03) != 0) {
				// Highlighted HTML page is the result.
				String highlightInfo = getRequestParameter("highlight_info");
				String highlightedPage = null;
				highlightedPage = request.highlightAnswer(priorTransactionId,
						answerId, trackedURL, -1,
						(((actionCode & 2) != 0) ? true : false), true,
						highlightInfo);

				// The highlighted page is written as is, with no template, and rc stays null.
				pw().print(highlightedPage);

			} else if ((actionCode & 8) != 0) {
				// Similar answers option
				String relatedIds = getRequestParameter("related_ids");
				giml = request.showSimilarAnswers(priorTransactionId,
						answerId, trackedURL, relatedIds);
				// note this is a paging giml
				rs = com.renrevia.infra.gateway.html13.AgentResponse13
						.createResponse(giml.value);

				// Similar answers come back as a paging GIML, so the paging template renders them.
				rc = this.transformResponse(this.pagingStyleTemplate,
						(com.renrevia.infra.gateway.AgentRequest) null,
						rs);

			} else if ((actionCode & 4) != 0) {
				// click through option selected for the answer.
				request.clickThru(priorTransactionId, answerId, trackedURL,
						-1, (actionCode & 1024) == 0);

				// This answer must be opened elsewhere. No content is returned
				// by the agent.
				this.response.reset();
				this.response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else {
				// Bad bitwise code combination - A very remote possibility
				throw new AgentException("BAD_ACTION_CODE", "" + actionCode);
			}
		} catch (Exception ex) {
			rc = this.handleException((Throwable) ex,
					rq,
					rs);
		}

		return rc;
	}

	/**
	 * Factory method that subclasses should implement to build the type of request
	 * objects they use.
	 * 
	 * @param requestType
	 *        The type of request object to build.
	 * @return a new default Agent request based on the given parameters.
	 */
	protected com.renrevia.infra.gateway.AgentRequest createRequest(
			String requestType) {

		com.renrevia.infra.gateway.html13.AgentRequest13 rc = null;

		String userName = null;
		if (this.httpSession != null) {
			userName = (String) this.httpSession
					.getAttribute(HTTP_USER_NAME_KEY);
		}

		// The user stored in the session takes precedence over the container principal. Both may
		// be absent, leaving userName null.
		if (userName == null) {
			Principal p = this.request.getUserPrincipal();
			if (p != null) {
				userName = p.getName();
			}
		}

		String userHost = this.request.getRemoteHost();
		String userAddress = this.request.getRemoteAddr();
		String baseURL = this.getBaseURL();
		String extSessionId = null;
		boolean hasSessionExpired = false;
		if (this.httpSession != null) {
			extSessionId = this.httpSession.getId();
			// A new session while the browser sent a session id means the container no longer knew
			// that id.
			if (this.httpSession.isNew()
					&& (this.request.getRequestedSessionId() != null)) {
				// Session should have been created with the same ID!. It means
				// session expired.
				hasSessionExpired = true;
			}

		}

		String xmlSession = null;
		if (this.httpSession != null
				&& this.httpSession.getAttribute(HTTP_SESSION_KEY) instanceof String) {
			xmlSession = (String) this.httpSession
					.getAttribute(HTTP_SESSION_KEY);
		}

		String language = getRequestParameter("language");
		// Language precedence: the request parameter, then the session language, then the web
		// application default. workLanguage is the value handleException reports.
		if (language != null && (language = language.trim()).length() > 0) {
			// User provided the language as request parameter.
			workLanguage = language;
		} else if (sessionLanguage != null && sessionLanguage.length() > 0) {
			// User provided language for session.
			workLanguage = sessionLanguage;
			language = sessionLanguage;
		} else {
			language = this.webAppLanguage;
			workLanguage = this.webAppLanguage;
		}

		String resultLang = getRequestParameter("result_language");

		// A missing or blank result language falls back to the language chosen above.
		if (resultLang == null || (resultLang = resultLang.trim()).length() <= 0) {
			// User did not specify a result language. Use regular one!
			resultLang = language;
		}

		String domain = request.getParameter("domaingroup");
		if (domain != null) {
			domain = domain.trim();
		}

		String segment = getRequestParameter("segment");
		if (segment != null) {
			segment = segment.trim();
		}

		String questionType = getRequestParameter("QuestionType");
		if (questionType != null) {
			questionType = questionType.trim();
		}

		rc = new com.renrevia.infra.gateway.html13.AgentRequest13(requestType,
				language, resultLang, domain, this.charEncoding, userName,
				userAddress, userHost, baseURL, extSessionId, segment,
				questionType, hasSessionExpired, xmlSession);
		// Every request carries the agent's own URL as an argument.
		rc.addArgument("agentAddress", this.request.getRequestURL().toString());
		String application = this.request.getParameter("application");
		if (application != null) {
			rc.setApplication(application);
		}

		String facetCollectionID = getRequestParameter("facetCollectionID");
		// The FacetCollectionID argument is added only for a non-blank value.
		if (facetCollectionID != null
				&& (facetCollectionID = facetCollectionID.trim()).length() > 0) {
			// User provided an request parameter to hit a Facet Collection id
			rc.addArgument("FacetCollectionID", facetCollectionID);
		}

		return rc;
	}

	protected synchronized int getNextTransactionId() {
		// Post-increment, so the first id after class load is 0.
		return counter++;
	}

	protected Transformer getStyleSheet(
			Templates templates,
			com.renrevia.infra.gateway.html13.AgentDOMResponse response)
			throws TransformerException {
		// XSL_MODE ADMIN or CONTACT overrides the given templates. Any other value keeps them.
		// This is only consulted for error and info responses.
		String xslMode = response.getAttribute("XSL_MODE");
		if (xslMode != null) {
			if (xslMode.equals("ADMIN")) {
				templates = super.adminStyleTemplate;
			} else if (xslMode.equals("CONTACT")) {
				templates = super.contactStyleTemplate;
			}
		}

		return templates.newTransformer();
	}

	/**
	 * Given a response object this method does the needed transformations to
	 * allow the user to see the formatted response. This is the client side method
	 * that prepares the response to be returned to the user.
	 * 
	 * @param template
	 *        the prepared style sheet templates to be used in the
	 *        transformation process.
	 * @param arq
	 *        the request object that was sent to the server. This param is
	 *        currently ignored but subclasses might use it.
	 * @param ars
	 *        the response object that was returned from the server.
	 * @return The response object that was used. Some agents can delegate the
	 *         response writing to another agent.
	 * @throws AgentException
	 */
	public Object transformResponse(Templates template,
			AgentRequest arq,
			com.renrevia.infra.gateway.AgentResponse ars)
			throws AgentException {
		try {
			com.renrevia.infra.gateway.html13.AgentResponse13 rs = (com.renrevia.infra.gateway.html13.AgentResponse13) ars;
			// Pass-through responses skip XSLT entirely.
			if (rs.isPassThrough()) {
				// No need to build DOM. This is a pass-through response and needs no
				// transformation
				if (rs instanceof AgentTextResponse) {
					AgentTextResponse atr = (AgentTextResponse) rs;
					// Cookies are headers, so they are added before the body is written.
					this.populateCookies(rs);

					pw(atr.getContentType()).print(atr.getContent());
				} else {
					// This is a binary response. Send it back in binary as is.
					AgentBinaryResponse abr = (AgentBinaryResponse) rs;
					byte[] bytes = abr.getContent();
					String contentType = abr.getContentType();

					// reset also drops any headers or cookies set earlier, so binary responses
					// carry none. A committed response throws here, which is wrapped at the
					// bottom.
					this.response.reset();

					// The content length is the exact byte count of the payload.
					this.response.setContentLength(bytes.length);

					java.io.OutputStream os = os(contentType);
					StreamUtils.writeFromByteArray(bytes, os);

					os.flush();
					this.response.flushBuffer();
				}
			} else {
				boolean processed = false;

				if (rs.isRedirect()) {
					AgentTextResponse atr = (AgentTextResponse) rs;
					// When handleRedirect reports false, the response continues through the DOM
					// path below.
					processed = this.handleRedirect(atr.getContent(),
							atr.getContentType());
				}

				if (!processed) {
					Transformer transformerStyleSheet = null;
					AgentDOMResponse atr = (AgentDOMResponse) rs;
					String responseType = atr.getResponseType();
					if (responseType.equals("error")) {
						transformerStyleSheet = getStyleSheet(errorStyleTemplate,
								atr);
					} else if (responseType.equals("info")) {
						transformerStyleSheet = getStyleSheet(infoStyleTemplate,
								atr);
					} else if (responseType.equals("response")) {
						// Normal responses use the caller's template directly, so XSL_MODE does
						// not apply to them.
						transformerStyleSheet = template.newTransformer();
					} else {
						// The message goes to the page before the exception, so it appears ahead
						// of whatever handleException writes.
						pw().println(
								"got a bad response type <" + responseType
										+ ">!");
						throw new AgentException("BAD_RESPONSE_TYPE",
								responseType);
					}

					if (transformerStyleSheet != null) {
						javax.xml.transform.dom.DOMSource xslIn = new javax.xml.transform.dom.DOMSource(
								atr.getDocument());
						javax.xml.transform.stream.StreamResult xslOut = new javax.xml.transform.stream.StreamResult(
								pw());

						// Cookies are added before transform starts writing the body.
						this.populateCookies(rs); // A cookies list for agents
													// that need to persist data

						// Set the HTML encoding to be used
						transformerStyleSheet
								.setOutputProperty(
										javax.xml.transform.OutputKeys.ENCODING,
										this.charEncoding != null ? this.charEncoding
												: this.webAppCharEncoding);

						// writing out the transformation
						transformerStyleSheet.transform(xslIn, xslOut);

						// Debug output is appended after the rendered page.
						if (this.debug) {
							pw().println(
									"<P><H4>Request</H4><BR><XMP>"
											+ this.xmlRequest + "</XMP></P>");
							pw().print("<P><H4>Response</H4><BR><XMP>");
							com.renrevia.util.xml.XMLUtil.writeXML(
									atr.getDocumentElement()
											.getOwnerDocument(), pw(), true);
							pw().println("</XMP></P>");
						}

					} else {
						throw new AgentException("NULL_TEMPLATE_FOUND");
					}
				}
			}
		} catch (Exception ex) {
			// Every failure is wrapped as AgentException. The process*Mode methods catch it and
			// call handleException.
			throw new AgentException(ex);
		}
		// Always returns null. The output has already been written to this agent's response.
		return null;
	}

	protected com.renrevia.infra.gateway.AgentResponse processRequest(
			com.renrevia.infra.gateway.AgentRequest arq)
			throws com.renrevia.infra.gateway.AgentException {
		// The cast only checks that arq is an AgentRequest13; any other type ends in
		// PROCESSING_ERROR. This always returns null.
		com.renrevia.infra.gateway.html13.AgentResponse13 rc = null;

		try {
			com.renrevia.infra.gateway.html13.AgentRequest13 rq = (com.renrevia.infra.gateway.html13.AgentRequest13) arq;
		} catch (Throwable t) {
			throw new com.renrevia.infra.gateway.AgentException("PROCESSING_ERROR", t);
		}

		return rc;
	}

	/**
	 * Process the exception that might be thrown while processing the request. We
	 * do not use the classical <code>throws</code> clause to allow any other
	 * <code>Throwable</code> not declared in the method throws clause to be
	 * caught and processed.
	 * 
	 * @param t
	 *        the Throwable thrown during processing. It can be any kind of
	 *        <code>Throwable</code> an unknown kind
	 * @param arq
	 *        the request. It might be <code>null</code>, in this case some
	 *        defaults are used in the response object.
	 * @param ars
	 *        the response. It might be <code>null</code> or a partially
	 *        filled instance with info that should be reported in the error.
	 * @return the response object that was used.
	 */
	public Object handleException(Throwable t,
			AgentRequest arq,
			com.renrevia.infra.gateway.AgentResponse ars) {
		com.renrevia.infra.gateway.html13.ErrorResponse13 ers = null;
		try {
			ers = new com.renrevia.infra.gateway.html13.ErrorResponse13(
					"ServerError", t.toString(), t);

			// Every caller in this class passes a null request, so the language then comes from
			// workLanguage.
			if (arq != null) {
				com.renrevia.infra.gateway.html13.AgentRequest13 rq = (com.renrevia.infra.gateway.html13.AgentRequest13) arq;
				ers.copyArguments(rq);

				String lang = rq.getLanguage();
				if (lang != null) {
					ers.setLanguage(lang);
				} else if (this.workLanguage != null) {
					ers.setLanguage(this.workLanguage);
				}
			} else if (this.workLanguage != null) {
				ers.setLanguage(this.workLanguage);
			}

			// Only AgentException carries a message code for the error template.
			if (t instanceof com.renrevia.infra.gateway.AgentException) {
				com.renrevia.infra.gateway.AgentException ae = (com.renrevia.infra.gateway.AgentException) t;
				ers.setMessageCode(ae.getMessageCode());
			}

			// We log the error into our own external log file if it exists
			// otherwise, we log it to System.err.
			synchronized (errorPW) {
				errorPW
						.println("##############################################################################");
				errorPW.println("Error processing request:");
				errorPW.println("    Time:         " + new Date());
				errorPW.println("    User Address: "
						+ this.request.getRemoteAddr());
				// TODO: Should we log also user property values and/or cookies?
				errorPW.println("    Request:");
				errorPW.println("        URL:         "
						+ this.request.getRequestURL());
				errorPW.println("        QueryString: "
						+ this.request.getQueryString());
				errorPW.println("        XML:         " + this.xmlRequest);
				errorPW.println("    Cause: ");
				t.printStackTrace(errorPW);

				// TODO: Might get useful to get more info about this particular
				// error. e.g.
				// Someway to track session if any and request issuer for
				// example.
				errorPW
						.println("##############################################################################");
				errorPW.flush();
			}

			// We might have partially sent the response so it might be too late
			// to send additional info. We just write into the writer.
			Transformer transformerStyleSheet = this.errorStyleTemplate
					.newTransformer();
			// The error response is serialized and parsed again as the XSLT input. Its output
			// follows whatever was already written to pw().
			javax.xml.transform.stream.StreamSource xslIn = new javax.xml.transform.stream.StreamSource(
					new java.io.StringReader(ers.toString()));
			javax.xml.transform.stream.StreamResult xslOut = new javax.xml.transform.stream.StreamResult(
					pw());

			// writing out the transformation
			transformerStyleSheet.transform(xslIn, xslOut);

			if (this.debug) {
				pw().println(
						"<P><H4>Request</H4><BR><XMP>" + this.xmlRequest
								+ "</XMP></P>");
				pw().println(
						"<P><H4>Response</H4><BR><XMP>" + ers.toString()
								+ "</XMP></P>");
			}

		} catch (Exception ex) {
			try {
				synchronized (errorPW) {
					errorPW
							.println("##############################################################################");
					errorPW.println("Error sending error response:");
					errorPW.println("    Time:         " + new Date());
					errorPW.println("    User Address: "
							+ this.request.getRemoteAddr());
					// TODO: Should we log also user property values and/or
					// cookies?
					errorPW.println("    Request:");
					errorPW.println("        URL:         "
							+ this.request.getRequestURL());
					errorPW.println("        QueryString: "
							+ this.request.getQueryString());
					// TODO: log also request stream as if the Agent were
					// receiving it
					// from the servlet container
					errorPW.println("    Cause: ");
					ex.printStackTrace(errorPW);

					// TODO: Might get useful to get more info about this
					// particular error. e.g.
					// Someway to track session if any and what file are we sink
					// in for example.
					errorPW
							.println("##############################################################################");
					errorPW.flush();
				}

				/*
				 * Send an standard error text back to the user. At this point the
				 * error might be anything but we send the same text response no
				 * matter which exception was thrown.
				 */
				pw().println("<H2>Error</H2><BR>");
				pw().println("We are sorry but we are unable to "
						+ "process the request due to an internal processing error.<BR>");
				pw().println("If this error persist please contact the support staff.");
			} catch (IOException ex2) {
				synchronized (errorPW) {
					errorPW
							.println("##############################################################################");
					errorPW.println("Error sending error text:");
					errorPW.println("    Time:         " + new Date());
					errorPW.println("    User Address: "
							+ this.request.getRemoteAddr());
					// TODO: Should we log also user propery values and/or
					// cookies?
					errorPW.println("    Request:");
					errorPW.println("        URL:         "
							+ this.request.getRequestURL());
					errorPW.println("        QueryString: "
							+ this.request.getQueryString());
					// TODO: log also request stream as if the Agent were
					// receiving it
					// from the servlet container
					errorPW.println("    Cause: ");
					ex2.printStackTrace(errorPW);

					// TODO: Might get useful to get more info about this
					// particular error. e.g.
					// Someway to track session if any and what file are we sink
					// in for example.
					errorPW
							.println("##############################################################################");
					errorPW.flush();
				}
			}
		}

		// Always returns null, so callers' rc is null after an error.
		return null;
	}

	/**
	 * Adds a list of cookies to the response. These cookies can be used later to
	 * store information into the user browser.
	 * <p>
	 * Cookie info is composed of {cookie_name, domain, cookie_value, cookie_path}.
	 * Cookies without a domain are skipped.
	 * </p>
	 * 
	 * @param ars
	 *        the response object which holds the list of cookies info.
	 */
	protected void populateCookies(
			com.renrevia.infra.gateway.AgentResponse ars) {
		com.renrevia.infra.gateway.html13.AgentResponse13 rs = (com.renrevia.infra.gateway.html13.AgentResponse13) ars;

		List cookies = rs.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.size(); i++) {
				String[] cookie = (String[]) cookies.get(i);
				try {
					// Each entry is {name, domain, value, optional path}. Entries without a domain
					// are skipped without logging.
					if ((cookie[1] != null) && (cookie[1].length() > 0)) {
						// The Cookie constructor rejects invalid names. The per-cookie catch lets
						// the remaining cookies still be sent.
						Cookie sendingCookie = new Cookie(cookie[0], cookie[2]);

						sendingCookie.setDomain(cookie[1]);

						// The path is optional and applied only when the array has a fourth,
						// non-empty element.
						if (cookie.length > 3) {
							String path = cookie[3];
							if (path != null && path.length() > 0) {
								sendingCookie.setPath(path);
							}
						}

						this.response.addCookie(sendingCookie);
					}
				} catch (Exception ex) {
					// If unable to set the cookie we can safety continue without
					// writing the cookie
					// but we log the error.
					synchronized (errorPW) {
						errorPW
								.println("##############################################################################");
						if (cookie.length > 3) {
							errorPW.println("Error adding Cookie: "
									+ cookie[0] + "->" + cookie[2] + " for "
									+ cookie[1] + " path " + cookie[3]);
						} else {
							errorPW.println("Error adding Cookie: "
									+ cookie[0] + "->" + cookie[2] + " for "
									+ cookie[1]);
						}

						errorPW.println("    Time:         " + new Date());
						errorPW.println("    User Address: "
								+ this.request.getRemoteAddr());
						// TODO: Should we log also user property values and/or
						// cookies?
						errorPW.println("    Request:");
						errorPW.println("        URL:         "
								+ this.request.getRequestURL());
						errorPW.println("        QueryString: "
								+ this.request.getQueryString());
						// TODO: log also request stream as if the Agent were
						// receiving it
						// from the servlet container
						errorPW.println("    Cause: ");
						ex.printStackTrace(errorPW);

						errorPW.flush();
					}

				}
			}
		}
	}

	/**
	 * Returns the encoded form of clear text password.
	 * 
	 * @param userName
	 *        the name of the user that will require this password.
	 * @param rawPassword
	 *        the clear text password supplied by the user.
	 * @param newTransactionId
	 *        the new transaction id assigned getNextTransactionId()
	 *        method for the current request.
	 * @return the encoded password.
	 * @throws Exception
	 *         if any error occurs while trying to generate the encoded
	 *         password.
	 */
	protected String encodePassword(String userName,
			String rawPassword,
			int newTransactionId) throws Exception {
		// The transaction id is an input, so the same password encodes differently per
		// transaction.
		return SecurityHelper.encodePassword(userName, rawPassword,
				newTransactionId);
	}

	/**
	 * Stores the user in the HTTP session so this info is not transported back to
	 * the server every time. User name is associated to user's session (browser
	 * instance session, not Renrevia's session) and will be kept available while
	 * user's browser and servlet session remain is active.
	 * 
	 * @param ars
	 *        The response object that contains the new userName info.
	 */
	protected void storeUserInSession(
			com.renrevia.infra.gateway.AgentResponse ars) {
		com.renrevia.infra.gateway.html13.AgentResponse13 rs = (com.renrevia.infra.gateway.html13.AgentResponse13) ars;

		String userName = rs.getUserName();
		// A null user name leaves any stored name unchanged.
		if (userName != null && this.httpSession != null) {
			this.httpSession.setAttribute(HTTP_USER_NAME_KEY, userName);
		}
	}

	/**
	 * This method prepares a RequestItemsFilterFactory object to be used by filter
	 * to identify regular expressions matches. The implementation returned is
	 * chosen based on whether the JDK 1.4 regular expression API is available.
	 */
	protected RequestItemsFilterFactory createRequestItemsFilterFactory(
			ServletContext servletContext) {
		// Both factories get the same error writer and logging mode. Only the regex implementation
		// differs.
		if (ClientHelper.checkJDK14()) {
			// Use the built-in regular expression classes.
			return new com.renrevia.infra.gateway.html13.RequestItemsFilterFactoryImpl14(
					servletContext, Agent.errorPW, logThroughContainer);
		} else {
			synchronized (Agent.errorPW) {
				Agent.errorPW
						.println("Using external regular expression classes");
				Agent.errorPW.flush();
			}
			// The container log is written only when no private log file was configured.
			if (logThroughContainer) {
				// Use container's log facility
				servletContext
						.log("Using external regular expression classes");
			}
			return new com.renrevia.infra.gateway.html13.RequestItemsFilterFactoryImpl13(
					servletContext, Agent.errorPW, logThroughContainer);
		}
	}

	/**
	 * This method tries to initialize the cause of Throwable <code>wrapper</code>
	 * using JDK 1.4 initCause(Throwable) method. If this fails, the initialization
	 * is not performed, but the <code>Throwable</code> error chain is available
	 * as the wrapper and the cause are reported in the log that this class
	 * maintains.
	 * <p>
	 * This method performs the following steps to init the cause of
	 * <code>wrapper</code>:
	 * <ol>
	 * <li> Use Reflection to get a handle of "initCause" method in the
	 * wrapper.</li>
	 * <li> Call this method passing <code>wrapper</code> and
	 * <code>cause</code>. This will init the cause.</li>
	 * <li> If step 1 fails, this is not JDK 1.4 so <code>initCause()</code>
	 * can not be used. In this case, this method just writes information about
	 * the error so it can be checked.</li>
	 * </ol>
	 * 
	 * @param wrapper
	 *        the wrapper Throwable.
	 * @param cause
	 *        the cause of the wrapper throwable.
	 * @return the <code>wrapper</code> <code>Throwable</code> which cause
	 *         has been initialized.
	 */
	protected Throwable initCause(Throwable wrapper, Throwable cause) {
		// We try to use Throwable.initCause( Throwable ).
		// If it does not exist (not JDK 1.4) we just write error info
		// into the error facility.
		if (ClientHelper.checkJDK14() || wrapper instanceof ClientException) {

			try {
				Method m = wrapper.getClass().getMethod("initCause",
						new Class[] { Throwable.class });
				if (m != null) {
					try {
						// initCause throws IllegalStateException if a cause is already set.
						// Through reflection that arrives as InvocationTargetException and is
						// logged instead of thrown.
						m.invoke(wrapper, new Object[] { cause });
					} catch (IllegalAccessException iae) {
						handleInitCauseException(iae, wrapper, cause);
					} catch (IllegalArgumentException iae) {
						handleInitCauseException(iae, wrapper, cause);
					} catch (InvocationTargetException ite) {
						handleInitCauseException(ite, wrapper, cause);
					}
				}
			} catch (NoSuchMethodException nsme) {
				// JDK 1.3 or earlier: can't init the cause.
				handleInitCauseException(nsme, wrapper, cause);
			}
		} else {
			// JDK 1.3 or earlier: can't init the cause.
			synchronized (Agent.errorPW) {
				Agent.errorPW
						.println("##############################################################################");
				Agent.errorPW.println("Error: " + wrapper.toString());
				Agent.errorPW.print("Cause: ");
				cause.printStackTrace(Agent.errorPW);
				Agent.errorPW
						.println("##############################################################################");

			}
		}

		// Returns the same wrapper instance whether or not its cause was set.
		return wrapper;
	}

	/**
	 * This behavior is common for any exception thrown while initializing the
	 * cause of the wrapper Throwable.
	 * 
	 * @param reflectionCause
	 *        the cause that occurred when trying to init the cause of the
	 *        wrapper throwable. This is only used to report info. It might
	 *        be <code>null</code>. In case this exception is not
	 *        <code>null</code> reporting must include both errors, the
	 *        original throwable and the error that prevented cause
	 *        initialization.
	 * @param wrapper
	 *        the wrapper Throwable.
	 * @param cause
	 *        the cause of the wrapper throwable.
	 */
	protected void handleInitCauseException(Throwable reflectionCause,
			Throwable wrapper, Throwable cause) {
		synchronized (Agent.errorPW) {
			Agent.errorPW
					.println("##############################################################################");
			Agent.errorPW
					.println("Error initializing cause of Throwable "
							+ wrapper.toString());
			Agent.errorPW.print("Original cause: ");
			cause.printStackTrace(Agent.errorPW);
			// reflectionCause may be null. The original cause is logged either way.
			if (reflectionCause != null) {
				Agent.errorPW.print("Reflection cause: ");
				reflectionCause.printStackTrace(Agent.errorPW);
			}
			Agent.errorPW
					.println("##############################################################################");
		}
	}

	/**
	 * Writes a message into the error log file.
	 * <p>
	 * One of the objectives in this class design is to reduce the dependencies
	 * on the container's services. This class is loaded and initialized before we
	 * know if the Servlet container is already initialized. The decision of using
	 * a different log file uses JVM properties because such properties are
	 * available at the very beginning of the servlet container's life cycle.
	 * </p>
	 * 
	 * @param msg
	 *        the message to be logged.
	 */
	public static void log(String msg) {
		// Static logging always writes to errorPW, even when logThroughContainer is true.
		synchronized (Agent.errorPW) {
			Agent.errorPW.println(msg);
			Agent.errorPW.flush();
		}
	}

	/**
	 * Writes a throwable info into the error log file.
	 * <p>
	 * See {@link #log(String) log(String msg)} method.
	 * </p>
	 * 
	 * @param msg
	 *        the message to be logged.
	 * @param t
	 *        the error to be logged.
	 */
	public static void log(String msg, Throwable t) {
		synchronized (Agent.errorPW) {
			Agent.errorPW.println(msg);
			// t must not be null.
			t.printStackTrace(Agent.errorPW);
			Agent.errorPW.flush();
		}
	}
}
