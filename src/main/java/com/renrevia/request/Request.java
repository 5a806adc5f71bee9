package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.gateway.AgentRequest;
import com.renrevia.infra.security.LoginValuesNode;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request extends Message implements AgentRequest, INameConstants, ILogConstants {

	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: Request.java 62719 2014-07-18 08:27:04Z dev.user@host.example $");
	}

	/**
	 * When true, setters also write the older key names, and getters fall back to them when the
	 * new key is missing.
	 */
	public static boolean COMPATIBILITY_8 = true;

	public static final Set<String> PARAMETER_LOG_SKIP_LIST = new HashSet<String>();

	// parameters that are kept out of the parameter log in compatibility mode
	static {
		if (COMPATIBILITY_8) {
			PARAMETER_LOG_SKIP_LIST.add("QuerySource");
			PARAMETER_LOG_SKIP_LIST.add("UIMode");
			PARAMETER_LOG_SKIP_LIST.add("AgentAddress");
			PARAMETER_LOG_SKIP_LIST.add("ProcessorAddress");
			PARAMETER_LOG_SKIP_LIST.add("ExternalSessionId");
		}
	}

	//Identify messages per instance
	protected static int sequenceGenerator = 0;
	/**
	 * Function initSequence generates a sequence
	 * @return Returns synchronized sequence.
	 */
	protected synchronized static int initSequence() {
		return sequenceGenerator++;
	}

	/** request sequence # */
	protected int sequence = initSequence();

	protected long startTime = System.currentTimeMillis();

	protected long endTime = 0;

	/** session assigned to the request */
	protected Session session = null;

	/** User Agent Request Parameter values */
	protected Properties userAgentRequestParameters = null;

	/** User Agent Request Header values */
	protected Properties userAgentRequestHeaders = null;

	/** User Agent Request Attribute values */
	protected Properties userAgentRequestAttributes = null;

	/** Essentially the same as Request args for logging purposes **/
	protected Properties requestArguments = null;

	/**
	 * User provided login values
	 */
	protected Node loginValues = null;

	/**
	 * Node instantiator factory, used to reconstitute the message.
	 */
	public static NodeProcessor instantiator = new NodeProcessor() {
		// Rebuilds a request tree from decoded XML. For "message" and "session", the children and
		// attributes are copied onto the new node after the switch. "loginValues" (whose node
		// already holds them), constraint-related names and unknown names return directly, so
		// they skip that copy step.
		public Object processNode(String name, Map attrs, List children) throws Exception {
			Node retval = null;

			if (name.equals("message")) {
				retval = new Request();
			}

			else if (name.equals("session")) {
				retval = new SessionNode();
			}
			else if (name.equals("loginValues")) {
				return (Node)LoginValuesNode.instantiator.processNode(name, attrs, children);
			}
			else if (name.equals("constraint") || name.equals("user") || name.equals("name") || name.equals("principal")) {
				return (Node)ConstraintNode.instantiator.processNode(name, attrs, children);
			}
			else {
				return new Node(name, attrs, children);
			}

			Iterator it = children.iterator();
			while (it.hasNext()) {
				retval.addChild((Serializable)it.next());
			}
			Iterator it1 = attrs.entrySet().iterator();
			while (it1.hasNext()) {
				Map.Entry e = (Map.Entry)it1.next();
				retval.putAttribute((String)e.getKey(), (String)e.getValue());
			}
			return retval;
		}
	};

	/**
	 * Full instance constructor
	 */
	protected Request(Map items) {
		this();
		addChild(new Node("params"));
		Iterator it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			put((String)e.getKey(), (String)e.getValue());
		}
	}

	/**
	 * Map constructor
	 */
	public Request(String type, Map items) {
		this(items);
		put("type", type);
	}

	/**
	 * Basic constructor
	 * @param type string field type
	 */
	public Request(String type) {
		this();
		put("type", type);
	}

	/**
	 * Default constructor
	 */
	public Request() {
		super();
		putAttribute("type", "request");
	}

	/**
	 * Template constructor
	 * @param newType string field type
	 * @param template request whose children and values are copied
	 */
	public Request(String newType, Request template) throws NodeEncodingException, NodeDecodingException {
		this(newType);

		// add template children
		List templateChildren = template.getChildren();
		Iterator childIt = templateChildren.iterator();
		while (childIt.hasNext()) {
			Object o1 = childIt.next();
			if (o1 instanceof Node) {
				Node childNode = (Node)o1;

				if (childNode.getName().equals("params")) {
					// add variables from template
					Node templateValues = template.values();

					Iterator it = templateValues.getChildren().iterator();
					while (it.hasNext()) {
						Object o = it.next();
						if (o instanceof Node) {
							Node n = (Node)o;
							put(n.getAttribute("name"), n.getText());
						}
					}
				}
				else if (childNode.getName().equals("constraint")) {
					// create new constraint node
					ConstraintNode newCN = new ConstraintNode((ConstraintNode)childNode);
					setNode(newCN);
				}
				else {
					addChild(new Node(childNode.getName(), childNode.getAttributes(), childNode.getChildren()));
				}
			}
		}

		// Written last because copying the template's params also copies its "type", which would
		// otherwise win over newType.
		put("type", newType);
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Function remove removes a named parameter from the <i>Values</i> node.
	 * @param name name of the parameter
	 * @return the removed value, or null if none
	 */
	public String remove(String name) {
		String rc = null;
		if (values() != null) {
			ListIterator it = values().getChildren().listIterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				if (node.getAttribute("name").equals(name)) {
					rc = node.getText();
					it.remove();
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Function get returns the value of a named parameter.
	 * @param name name of the parameter
	 * @return String
	 */
	public String get(String name) {
		if (values() != null) {
			Iterator it = values().getChildren().iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				if (node.getAttribute("name").equals(name)) {
					return node.getText();
				}
			}
		}
		return null;
	}

	/**
	 * Function setType sets Request Type in response XML
	 * @param requestType string request type.
	 */
	public void setType(String requestType) {
		put("type", requestType);
	}

	/**
	 * Function getType retrieves Request Type for response.
	 * @return Type of the request
	 */
	public String getType() {
		return get("type");
	}

	/**
	 * Function getStartTime retrieves start time for response request. 
	 *  @return startTime
	 *
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Function setEndTime sets end time for the response xml in milliseconds.
	 */
	public void setEndTime() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * Function getEndTime retrieves end time for reponse request. 
	 * @return endTime;
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Function getDuration calculates duration based end and start time in response xml. 
	 * @return rc
	 */
	public long getDuration() {
		long rc = 0;
		if (endTime > 0) {
			rc = endTime - startTime;
		}
		return rc;
	}

	/**
	 * Function setPriorTransactionId sets prior transaction id for response request.
	 * @param newPriorTransactionId value of the new prior request(transaction) id.
	 */
	public void setPriorTransactionId(int newPriorTransactionId) {
		put( "PriorTransactionId", "" + newPriorTransactionId );
		put( "FacetPriorTransactionId", "" + newPriorTransactionId );
	}

	/**
	 * Function getPriorTransactionId retrieves prior transaction id.
	 * @return tmp
	 */
	public int getPriorTransactionId() {
		int rc = Integer.MIN_VALUE;
		String tmp = get("PriorTransactionId");
		if (tmp != null && tmp.length() > 0) {
			try {
				rc = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_PRIOR_TRANSACTION_ID", ex);
			}
		}
		return rc;
	}

	/**
	 * Function getTransactionId retrieves Transaction Id for the response request.
	 * @return value of Transaction Id
	 */
	public int getTransactionId() {
		return super.getTransactionId();
	}

	/**
	 * Function setTransactionId sets Transaction ID for Response Request
	 * @param value integer value of Transaction ID
	 */
	public void setTransactionId(int value) {
		// Only fills in a missing or empty id. An existing transaction id is never overwritten
		// here.
		String tmp = get("TransactionId");
		if (tmp == null || tmp.length() == 0) {
			put("TransactionId", "" + value);
		}
	}

	/**
	 * Function getFacetPriorTransactionId retrieves Facet prior transaction id for response request
	 * @return integer value of transaction ID associated with facet
	 * 
	 */
	public int getFacetPriorTransactionId() {
		int rc = Integer.MIN_VALUE;
		String tmp = get("FacetPriorTransactionId");
		if (tmp != null && tmp.length() > 0) {
			try {
				rc = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_FACET_PRIOR_TRANSACTION_ID", ex);
			}
		}
		return rc;
	}

	/**
	 * Function getActionCode retrieves Action Code associated with response request.
	 * @return value of action code.
	 */
	public int getActionCode() {
		int rc = 0;
		String tmp = get("ActionCode");
		if (tmp != null) {
			try {
				rc = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_ACTION_CODE", ex);
			}
		}
		else {
			throw new RenreviaRuntimeException("NO_ACTION_CODE");
		}
		return rc;
	}

	/**
	 * Function getTrackedURL retrives TrackedURL assigned to response request.
	 * @return the trimmed tracked URL
	 */
	public String getTrackedURL() {
		String rc = get("TrackedURL");
		if (rc == null || (rc = rc.trim()).length() == 0) {
			throw new RenreviaRuntimeException("NO_TRACKED_URL");
		}
		return rc;
	}

	/**
	 * Function getAnswerId retrieves Answer ID associated with response request.
	 * @return value of ANSWER ID
	 */
	public int getAnswerId() {
		int rc = 0;
		String tmp = get("AnswerId");
		if (tmp != null) {
			try {
				rc = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_ANSWER_ID", ex);
			}
		}
		else {
			throw new RenreviaRuntimeException("NO_ANSWER_ID");
		}
		return rc;
	}

	/**
	 * Function getAnswerRelatedIds retrieves List of Answer IDs in a response request.
	 * @return rc list of answer ID's present in response request.
	 */
	public int[] getAnswerRelatedIds() {
		String tmp = get("AnswerRelatedIds");
		if (tmp != null) {
			try {
				String[] idStrings = tmp.split(",");
				int[] ids = new int[idStrings.length];
				for( int i=0; i<idStrings.length; i++) {
					ids[i] = Integer.parseInt(idStrings[i]);
				}
				return ids;
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_ANSWER_ID", ex);
			}
		}
		else {
			throw new RenreviaRuntimeException("NO_ANSWER_RELATED_IDS");
		}
	}

	/**
	 * Function getSession creates a new session request if there is no current session assigned to the response request or retrieves the values of external session Ids
	 * @throws NodeDecodingException, SessionException exception if the operation fails.
	 */
	public Session getSession() throws NodeDecodingException, SessionException {
		boolean checkForClonedSession = false;
		if (session == null) {
			SessionNode node = (SessionNode)child("session");
			if (node != null) {
				session = node.getSession();
				checkForClonedSession = true;
			}
			else {
				session = SessionAccess.get();
				if( session == null ) {
					session = Session.createSession();
					String extSessionId = getExtSessionId();
					if( extSessionId != null && (extSessionId = extSessionId.trim()).length() > 0 ) {
						session.setExternalId(extSessionId);
					}
				}
				else {
					checkForClonedSession = true;
				}
			}
		}
		// Only a session that already existed can belong to a different external id. Comparing the
		// trimmed id keeps " abc" and "abc" from forcing a clone.
		if( checkForClonedSession ) {
			// Check to see if we need to clone session 
			String extSessionId = getExtSessionId();
			if( extSessionId != null && (extSessionId = extSessionId.trim()).length() > 0  ) {
				if( !extSessionId.equals(session.getExternalId())) {
					session = session.cloneSession(extSessionId);
				}
			}
		}
		return session;
	}

	/**
	 * Function setSession sets session for a response request.
	 * @param session session object
	 */
	public void setSession(Session session) throws NodeEncodingException, SessionException {
		this.session = session;
	}

	/**
	 * Function getMaxSimilarResults fetches maximum No. of maximal similar results that are present in a response request.
	 * @return default result value.
	 */
	public int getMaxSimilarResults() {
		int rc = 10;
		String tmp = get("MaxSimilarResults");
		if (tmp != null) {
			try {
				rc = Integer.parseInt(tmp);
				if (rc <= 0 || rc > 50)
					rc = 10;
			}
			catch (NumberFormatException ex) {}
		}
		return rc;
	}

	/**
	 * Function setNode set specific node in a response request
	 * @param node node to add to a response request
	 */
	public void setNode(Node node) {
		List l = getChildren();
		if (l != null) {
			ListIterator it = l.listIterator();
			while (it.hasNext()) {
				Node n = (Node)it.next();
				if (n.getName().equals(node.getName())) {
					it.set(node);
					return;
				}
			}
			l.add(node);
		}
	}

	/**
	 * Function getUserFeedback returns user feedback from response request.
	 * @return string containing user feedback (null if none specified).
	 */
	public String getUserFeedback() {
		return get("UserFeedback");
	}

	/**
	 * Function getUserRating returns user rating from xml.
	 * @return rating integer value of actual numeric value associated with user rating.
	 */
	public int getUserRating() {
		int rc = 0;
		String tmp = get("UserRating");
		if (tmp != null) {
			try {
				rc = Integer.parseInt(tmp);
			}
			catch (NumberFormatException ex) {
				throw new RenreviaRuntimeException("BAD_USER_RATING", ex);
			}
		}
		else {
			rc = -1;
		}
		return rc;
	}

	/**
	 * Function getParameters appends matching values if pattern is true.
	 * @param pattern java.util.regex.Pattern string.
	 */
	public Properties getParameters(Pattern pattern) {
		Properties rc = new Properties();

		if (values() != null) {
			Iterator it = values().getChildren().iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				String name = node.getAttribute("name");
				Matcher m = pattern.matcher(name);
				if (m.find()) {
					rc.put(name, node.getText());
				}
			}
		}
		return rc;
	}

	/**
	 * Built from the parameters on first use and cached. Later put calls with this prefix are not
	 * seen here unless they go through the add or set methods, which update the cache too.
	 */
	public Properties getUserAgentRequestParameters() {
		if (userAgentRequestParameters == null) {
			userAgentRequestParameters = getProperties("user-agent.parameters.");
		}
		return userAgentRequestParameters;
	}

	public Properties getUserAgentRequestHeaders() {
		if (userAgentRequestHeaders == null) {
			userAgentRequestHeaders = getProperties("user-agent.headers.");
		}
		return userAgentRequestHeaders;
	}

	public Properties getUserAgentRequestAttributes() {
		if (userAgentRequestAttributes == null) {
			userAgentRequestAttributes = getProperties("user-agent.attributes.");
		}
		return userAgentRequestAttributes;
	}

	/**
	 * Returns all request parameters, cached after the first call.
	 */
	public Properties getRequestArguments() {
		if (requestArguments == null) {
			requestArguments = getProperties("");
		}
		return requestArguments;
	}

	/**
	 * Function getProperties fetches all the matching values for the response request.
	 * @param prefix prefix for the parameter value.
	 * @return rc
	 */
	protected Properties getProperties(String prefix) {
		Properties rc = new Properties();

		if (values() != null) {
			Iterator it = values().getChildren().iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				String name = node.getAttribute("name");
				// a value put as null (e.g. the web agent's structured_chart) has no place in Properties
				if (name.startsWith(prefix) && node.getText() != null) {
					rc.put(name.substring(prefix.length()), node.getText());
				}
			}
		}
		return rc;
	}

	/**
	 * Function getConstraint
	 * @return constraint node.
	 */
	public ConstraintNode getConstraint() {
		return (ConstraintNode)child("constraint");
	}

	/**
	 * Function assureConstraint assures that constraint node exists.
	 * @return cn constraint node
	 */
	public ConstraintNode assureConstraint() {
		ConstraintNode cn = getConstraint();
		if (cn == null) {
			cn = new ConstraintNode();
			addChild(cn);
		}
		return cn;
	}

	/**
	 * Function getPrincipal retrieves constraint for the node based on principals
	 *@throws exception for security access if node decoding is not successful.
	 */
	public Principal getPrincipal() throws RenreviaSecurityException {
		Principal rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			try {
				rc = cn.getPrincipal();
			}
			catch (NodeDecodingException ex) {
				throw new RenreviaSecurityException(ex);
			}
		}
		return rc;
	}

	/**
	 * Function getUserName retrieves user name for the node
	 * @throws exception for security access if node decoding is not successful.
	 */
	public String getUserName() throws RenreviaSecurityException {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			try {
				rc = cn.getUserName();
			}
			catch (NodeDecodingException ex) {
				throw new RenreviaSecurityException(ex);
			}
		}
		return rc;
	}

	/**
	 * Function getUserAddress retrieves user address for the node
	 */
	public String getUserAddress() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getUserAddress();
		}
		return rc;
	}

	/**
	 * Function getUserHost retrieves user host for the node
	 */
	public String getUserHost() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getUserHost();
		}
		return rc;
	}

	/**
	 * Function getApplication retrieves the application type for the node. 
	 */
	public String getApplication() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getApplication();
		}
		return rc;
	}

	/**
	 * Function getVersion retrieves version for the node. 
	 */
	public String getVersion() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getVersion();
		}
		return rc;
	}

	/**
	 * Function getSynchPoint retrieves the synch point for the node. 
	 */
	public int getSynchPoint() {
		int rc = -1;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getSynchPoint();
		}
		return rc;
	}

	/**
	 * Function getLanguage fetches language associated with response request
	 * based on the local context
	 */
	public Language getLanguage() {
		Language rc = null;
		ConstraintNode cn = getConstraint();
		try {
			if (cn != null) {
				rc = cn.getLanguage();
			}
		}
		catch (NodeDecodingException ex) {
			Execution.context().log().event(0, "LANGUAGE_DECODE_ERROR", ex);
		}
		if (rc == null) {
			Execution cntx = Execution.context();
			if (cntx != null) {
				cntx.log().event(1, "CONSTRAINT_LANGUAGE_NOT_SET");
				rc = cntx.language();
			}
			else {
				rc = Language.EN_US();
			} // Store the resolved language in the constraint so that
			// later uses of it see the same language.
			if (cn != null) {
				if (cntx != null) {
					cntx.log().event(2, "REQUEST_LANGUAGE_OVERRIDE", rc.getName());
				}
				cn.setLanguage(rc.getName());
			}
		}
		return rc;
	}

	/**
	 * Function getDomainGroup retrieves domain group for node
	 */
	public String getDomainGroup() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getDomainGroup();
		}
		return rc;
	}

	/**
	 * Function getQuestionType retrieves question type for node
	 */
	public String getQuestionType() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getQuestionType();
		}
		return rc;
	}

	/**
	 * Function getResultLanguage retrieves result language
	 */
	public String getResultLanguage() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getResultLanguage();
			if (rc != null) {
				// strip any spaces from the value
				rc = rc.replace(" ", "");
			}
		}

		if (rc == null) {
			rc = getLanguage().getName();
		}

		return rc;
	}

	/**
	 * Function getUserSegment retrieves user segment
	 */
	public String getUserSegment() {
		String rc = null;
		ConstraintNode cn = getConstraint();
		if (cn != null) {
			rc = cn.getUserSegment();
		}
		return rc;
	}

	/**
	 * Function setUserName assures that user name value is set in the constraint node. 
	 */
	public void setUserName(String name) throws RenreviaSecurityException {
		ConstraintNode cn = assureConstraint();
		try {
			cn.setUserName(name);
		}
		catch (NodeEncodingException ex) {
			throw new RenreviaSecurityException(ex);
		}
	}

	/**
	 * Function setPrincipal assures that principal value is set for the constraint node. 
	 */
	public void setPrincipal(Principal principal) throws RenreviaSecurityException {
		ConstraintNode cn = assureConstraint();
		try {
			cn.setPrincipal(principal);
		}
		catch (NodeEncodingException ex) {
			throw new RenreviaSecurityException(ex);
		}
	}

	/**
	 * Function setUserAddress assures that user address is set in constraint node. 
	 */
	public void setUserAddress(String addr) {
		ConstraintNode cn = assureConstraint();
		cn.setUserAddress(addr);
	}

	/**
	 * Function: setUserHost assures that user host is set in constraint node.
	 */
	public void setUserHost(String host) {
		ConstraintNode cn = assureConstraint();
		cn.setUserHost(host);
	}

	/**
	 * Function: setApplication assures that application type is set in constraint node.
	 */
	public void setApplication(String application) {
		ConstraintNode cn = assureConstraint();
		cn.setApplication(application);
	}

	/**
	 * Function: setVersion assures that version is set in constraint node.
	 */
	public void setVersion(String version) {
		ConstraintNode cn = assureConstraint();
		cn.setVersion(version);
	}

	/**
	 * Function: setSynchPoint assures that setSynch point is set in constraint node.
	 */
	public void setSynchPoint(int version) {
		ConstraintNode cn = assureConstraint();
		cn.setSynchPoint(version);
	}

	/**
	 * Function: setLanguage assures that language is set in constraint node.
	 */
	public void setLanguage(String language) {
		ConstraintNode cn = assureConstraint();
		cn.setLanguage(language);
	}

	/**
	 * Function: setDomainGroup assures that domain group is set in constraint node.
	 */
	public void setDomainGroup(String domainGroup) {
		ConstraintNode cn = assureConstraint();
		cn.setDomainGroup(domainGroup);
	}

	/**
	 * Function: setQuestionType assures that question type is set in constraint node.
	 */
	public void setQuestionType(String questionType) {
		ConstraintNode cn = assureConstraint();
		cn.setQuestionType(questionType);
	}

	/**
	 * Function: setResultLanguage assures that result language is set in constraint node.
	 */
	public void setResultLanguage(String resultLanguage) {
		ConstraintNode cn = assureConstraint();
		cn.setResultLanguage(resultLanguage);
	}

	/**
	 * Function: setUserSegment assures that user segment is set in constraint node.
	 */
	public void setUserSegment(String segment) {
		ConstraintNode cn = assureConstraint();
		cn.setUserSegment(segment);
	}

	/**
	 * Returns the external session id for this request 
	 */
	public String getExtSessionId() {
		return get("ExternalSessionId");
	}

	/**
	 * Resets the external session id on a particular request
	 */
	public void setExtSessionId(String ext) {
		put("ExternalSessionId", ext);
	}

	public void setSessionExpiration() {
		put("sessionHasExpired", "true");
	}

	/**
	 * Adds a request argument
	 * @param name
	 * @param value
	 */
	public void addArgument(String name, String value) {
		put(name, value);
	}

	/**
	 * Overwrites a user agent request parameter
	 * 
	 * @param name
	 * @param value
	 */
	public void setUserAgentRequestParameter(String name, String value) {
		Properties props = getUserAgentRequestParameters();
		props.setProperty(name, value);
		remove("user-agent.parameters." + name);
		put("user-agent.parameters." + name, value);
	}

	public void addUserAgentRequestParameter(String name, String value) {
		Properties props = getUserAgentRequestParameters();
		props.setProperty(name, value);
		put("user-agent.parameters." + name, value);
	}

	public void addUserAgentRequestHeader(String name, String value) {
		// Header names are lowercased, so "Referer" and "referer" land on the same key. Lookups
		// must use lowercase, as getReferer does.
		String tempName = name.toLowerCase();
		Properties props = getUserAgentRequestHeaders();
		props.setProperty(tempName, value);
		put("user-agent.headers." + tempName, value);
	}

	public void addUserAgentRequestAttribute(String name, String value) {
		String tempName = name.toLowerCase();
		Properties props = getUserAgentRequestAttributes();
		props.setProperty(tempName, value);
		put("user-agent.attributes." + tempName, value);
	}

	// This one WILL overwrite previous values (as opposed to addUserAgentRequestAttribute)
	public void setUserAgentRequestAttribute(String name, String value) {
		String tempName = name.toLowerCase();
		Properties props = getUserAgentRequestAttributes();
		props.setProperty(tempName, value);
		remove("user-agent.attributes." + tempName);
		put("user-agent.attributes." + tempName, value);
	}

	/**
	 * Retrieves name/value pairs passed through the login values parameters
	 * and wraps them in a login values node.
	 */
	public synchronized Node getLoginValues() {
		if (loginValues == null) {
			Properties props = getProperties("field:");
			loginValues = new Node("loginValues");
			Iterator it = props.keySet().iterator();
			while (it.hasNext()) {
				String _name = (String)it.next();
				String _value = props.getProperty(_name);
				Node n = new Node("fieldValue");
				n.putAttribute("name", _name);
				n.setText(_value);
				loginValues.addChild(n);
			}
			// secure field values are masked in the request parameters
			props = getProperties("sfield:");
			it = props.keySet().iterator();
			while (it.hasNext()) {
				String _name = (String)it.next();
				String _value = props.getProperty(_name);
				if (_value != null && _value.length() > 0) {
					put("sfield:" + _name, "***");
					put("user-agent.parameters.sfield:" + _name, "***");
					setUserAgentRequestParameter("sfield:" + _name, "***");
				}
				else {
					put("sfield:" + _name, "");
					put("user-agent.parameters.sfield:" + _name, "");
					setUserAgentRequestParameter("sfield:" + _name, "");
				}
				Node n = new Node("fieldValue");
				n.putAttribute("name", _name);
				n.setText(_value);
				loginValues.addChild(n);
			}
		}
		return loginValues;
	}

	/**
	 * Gets the request source
	 *
	 * @return the request source value
	 */
	public String getRequestSource() {
		return get("RequestSource");
	}

	/**
	 * Sets the navigation application ID
	 *
	 * @param value
	 *        the navigation ID
	 */
	public void setNavigationApplicationId(String value) {
		put("FacetCollectionID", value);
	}

	/**
	 * Get the navigation application ID
	 *
	 * @return the navigation ID
	 */
	public String getNavigationApplicationId() {
		return get("FacetCollectionID");
	}

	/**
	 * Sets the query source value
	 *
	 * @param value
	 */
	public void setQuerySource(String value) {
		put("QuerySource", value);
		if (COMPATIBILITY_8) {
			setUserAgentRequestParameter("query_src", value);
		}
	}

	/**
	 * Get the query source value
	 * 
	 * @return querySource the query source param value from request
	 */
	public String getQuerySource() {
		String rc = get("QuerySource");
		if (rc == null && COMPATIBILITY_8) {
			rc = (String)getUserAgentRequestParameters().get("QuerySource");
		}
		if (rc == null) {
			rc = (String)getUserAgentRequestParameters().get("query_src"); // check user agent request
		}
		return rc;
	}

	/**
	 * Sets the ui mode value
	 *
	 * @param value
	 */
	public void setUIMode(String value) {
		put("UIMode", value);
		if (COMPATIBILITY_8) {
			put("ui_mode", value);
		}
	}

	/**
	 * Get the ui mode value
	 * 
	 * @return uiMode the ui mode param value from request
	 */
	public String getUIMode() {
		String rc = get("UIMode");
		if (rc == null && COMPATIBILITY_8) {
			rc = get("ui_mode");
		}
		return rc;
	}

	/**
	 * Sets the base URL value
	 *
	 * @param value
	 */
	public void setBaseURL(String value) {
		put("baseURL", value);
	}

	/**
	 * Get the base URL value
	 * 
	 * @return baseURL the string base URL value from request
	 */
	public String getBaseURL() {
		return get("baseURL");
	}

	/**
	 * Sets the agent address value
	 *
	 * @param value
	 */
	public void setAgentAddress(String value) {
		put("AgentAddress", value);
		if (COMPATIBILITY_8) {
			put("agentAddress", value);
		}
	}

	/**
	 * Get the agent address value
	 * 
	 * @return agentAddress the string agent address value from request
	 */
	public String getAgentAddress() {
		String rc = get("AgentAddress");
		if (rc == null && COMPATIBILITY_8) {
			rc = get("agentAddress");
		}
		return rc;
	}

	/**
	 * Sets the processor address value
	 *
	 * @param value
	 */
	public void setProcessorAddress(String value) {
		put("ProcessorAddress", value);
		if (COMPATIBILITY_8) {
			put("processorAddress", value);
		}
	}

	/**
	 * Get the processor address value
	 * 
	 * @return processorAddress the string processor address value from request
	 */
	public String getProcessorAddress() {
		String rc = get("ProcessorAddress");
		if (rc == null && COMPATIBILITY_8) {
			rc = get("processorAddress");
		}
		return rc;
	}

	/**
	 * Sets the external session id value
	 *
	 * @param value
	 */
	public void setExternalSessionId(String value) {
		put("ExternalSessionId", value);
		if (COMPATIBILITY_8) {
			put("extSessionId", value);
		}
	}

	/**
	 * Get the external session id value
	 * 
	 * @return externalSessionId the string external session id value from request
	 */
	public String getExternalSessionId() {
		String rc = get("ExternalSessionId");
		if (rc == null && COMPATIBILITY_8) {
			rc = get("extSessionId");
		}
		return rc;
	}

	/**
	 * Sets the referer url
	 *
	 * @param value
	 */
	public void setReferer(String value) {
		put("Referer", value);
		if (COMPATIBILITY_8) {
			addUserAgentRequestHeader("referer", value);
		}
	}

	/**
	 * Get the the referer url
	 * 
	 * @return referer the string referer url from request
	 */
	public String getReferer() {
		String rc = get("Referer");
		if (rc == null && COMPATIBILITY_8) {
			rc = (String)getUserAgentRequestHeaders().get("referer");
		}
		return rc;
	}

	/**
	 * Sets the cookies
	 *
	 * @param value
	 */
	public void setCookies(String value) {
		put("Cookies", value);
		if (COMPATIBILITY_8) {
			addUserAgentRequestHeader("cookies", value);
		}
	}

	/**
	 * Get the the cookies
	 * 
	 * @return cookies the string cookies from request
	 */
	public String getCookies() {
		String rc = get("Cookies");
		if (rc == null && COMPATIBILITY_8) {
			rc = (String)getUserAgentRequestHeaders().get("cookies");
		}
		return rc;
	}

	/**
	 * Set the the maxPageSize
	 * 
	 * @param maxPageSize
	 */
	public void setMaxPageSize(String maxPageSize) {
		ConstraintNode cn = assureConstraint();
		cn.setMaxPageSize(maxPageSize);
	}

	/**
	 * Get the the maxPageSize
	 * 
	 * @return the max page size, or null if not set or invalid
	 */
	public Integer getMaxPageSize() {
		Integer rc = null;
		ConstraintNode cn = getConstraint();
		try {
			if (cn != null && cn.getMaxPageSize() != null) {
				rc = new Integer(cn.getMaxPageSize());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return rc;
	}

	/**
	 * The sequence number tells apart requests that would otherwise print alike.
	 */
	public String toString() {
		return super.toString() + "(" + sequence + ")";
	}

}
