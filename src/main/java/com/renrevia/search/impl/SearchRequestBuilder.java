/*
 * Builds an ArchRequest for a named request type from four caller-supplied info objects: mode,
 * client, user and search. buildRequest first maps the type through the mode's configured request
 * mapping. It then copies client, user and search data into the request or its constraint node.
 * Last, an optional per-mode helper class found by reflection may add mode data. User data works
 * differently from the rest: with no user in the execution context it copies SSO fields into the
 * request or creates and installs a new user. Any info object may be null, which skips its step.
 */
package com.renrevia.search.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.requestprocessor.RequestConfiguration;
import com.renrevia.infra.security.UserAttribute;
import com.renrevia.infra.security.impl.RoleBasedUser;
import com.renrevia.request.ArchRequest;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.INameConstants;
import com.renrevia.request.Request;
import com.renrevia.search.CCAInfo;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.ModeInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.SearchServiceException;
import com.renrevia.search.SearchServiceLogEvents;
import com.renrevia.search.UserInfo;
import com.renrevia.util.security.SimplePrincipal;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Permissions;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.mail.internet.MimeUtility;

public class SearchRequestBuilder implements INameConstants
{

	protected ModeInfo modeInfo;
	protected ClientInfo clientInfo;
	protected UserInfo userInfo;
	protected SearchInfo searchInfo;
	/**
	 * Configuration key template that lookupRequestType combines with the mode name and the
	 * request type to find a mode-specific request configuration.
	 */
	protected static final Key REQUEST_MAPPING_KEY = new Key(
			"requestprocessor.requestModeMap[].mapping[]");

	/**
	 * The four info objects are kept as given and may each be null; buildRequest skips the step of
	 * any null one.
	 */
	public SearchRequestBuilder(ModeInfo modeInfo, ClientInfo clientInfo, UserInfo userInfo,
			SearchInfo searchInfo)
	{
		this.modeInfo = modeInfo;
		this.clientInfo = clientInfo;
		this.userInfo = userInfo;
		this.searchInfo = searchInfo;

		// The toXml calls run only when this log event is enabled, and a null info object logs as
		// an empty string.
		if (Execution.context().log().shouldWrite(SearchServiceLogEvents.SEARCH_SERVICE_REQUEST_INFO))
		{
			SearchServiceLogEvents.logSearchServiceRequestInfo(
					searchInfo != null ? searchInfo.toXml() : "", 
					userInfo != null ? userInfo.toXml() : "", 
							clientInfo != null ? clientInfo.toXml() : "", 
									modeInfo != null ? modeInfo.toXml() : "",
											"\n    ");
		}
	}

	public ArchRequest buildRequest(String requestType) throws SearchServiceException
	{
		ArchRequest arch = null;
		// The request gets both the possibly mapped type from lookupRequestType and the type as
		// asked for. A null mode name or a configuration failure surfaces here as
		// SearchServiceException, before any data is copied.
		arch = new ArchRequest(this.lookupRequestType(requestType), requestType);
		
		// populate request with client information
		if (clientInfo != null)
		{
			populateClientInfo(arch);
		}
		
		// populate request with user information
		if (userInfo != null)
		{
			populateUserInfo(arch);
		}
		
		// populate request with search info
		if (searchInfo != null)
		{
			populateSearchInfo(arch);
		}
		
		// let the optional <ModeName>ModeHelper class add mode specific data
		if (modeInfo != null)
		{
			// The helper is looked up whenever modeInfo is non-null, whether or not the mode is
			// active. A missing helper class, a missing populate method or a SecurityException is
			// caught and ignored, so the request is returned without mode data.
			try
			{
				// For a mode named Chat, this loads com.renrevia.search.impl.ChatModeHelper from
				// the same package as this class.
				String modeHelperClassName = SearchRequestBuilder.class.getPackage().getName() + "."
						+ modeInfo.getName() + "ModeHelper";
				Class clazz = Class.forName(modeHelperClassName);
				Method m = clazz.getMethod("populate", new Class[]
						{ ModeInfo.class , Request.class });
				// Both PUBLIC and STATIC must be set, because invoke passes a null target; a
				// non-static populate is skipped without error.
				if ((m.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == (Modifier.PUBLIC | Modifier.STATIC))
				{
					try
					{
						m.invoke(null, new Object[]
								{ modeInfo , arch });
					}
					catch (InvocationTargetException ex)
					{
						// An exception thrown inside populate arrives wrapped in
						// InvocationTargetException and is rethrown as a search service exception.
						throw SearchServiceLogEvents.recordSearchServiceModePopulationFailed(ex);
					}
					catch (IllegalAccessException ex)
					{
						throw SearchServiceLogEvents.recordSearchServiceModePopulationFailed(ex);
					}
				}
			}
			catch (SecurityException ex)
			{
			}
			catch (NoSuchMethodException ex)
			{
			}
			catch (ClassNotFoundException ex)
			{
			}
		}

		return arch;
	}

	/**
	 * Each value is copied only when non-null and non-empty, so a blank field never overwrites
	 * what the request already holds. The base URL, navigation id, query source and UI mode go on
	 * the request itself; the other values go on its constraint node.
	 */
	protected void populateSearchInfo(Request request)
	{
		ConstraintNode constraintNode = request.assureConstraint();
		String value = searchInfo.getBaseURL();
		if ((value != null) && (value.length() > 0))
		{
			request.setBaseURL(value);
		}
		value = searchInfo.getLanguage();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setLanguage(value);
		}
		value = searchInfo.getResultLanguages();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setResultLanguage(value);
		}

		value = searchInfo.getDomainGroup();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setDomainGroup(value);
		}

		value = searchInfo.getSubject();
		if ((value != null) && (value.length() > 0))
		{
			// The subject value is stored as the constraint's question type.
			constraintNode.setQuestionType(value);
		}

		value = searchInfo.getNavigationApplicationId();
		if ((value != null) && (value.length() > 0))
		{
			request.setNavigationApplicationId(value);
		}

		value = searchInfo.getSegment();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setUserSegment(value);
		}

		value = searchInfo.getQuerySource();
		if ((value != null) && (value.length() > 0))
		{
			request.setQuerySource(value);
		}

		value = searchInfo.getUiMode();
		if ((value != null) && (value.length() > 0))
		{
			request.setUIMode(value);
		}
	}

	/**
	 * Touches the request only in the SSO case. The other branches create a user in the execution
	 * context or just print differences.
	 */
	protected void populateUserInfo(Request request)
	{
		IUser user = Execution.context().getUser();

		if (user == null)
		{
			Map<String, String> ssoFields = userInfo.getSSOFieldMap();
			String userId = userInfo.getId();

			// A non-empty SSO map takes precedence, and the id, domain and other user fields are
			// then ignored.
			if ((ssoFields != null) && (ssoFields.size() > 0))
			{
				for (Iterator keys = ssoFields.keySet().iterator(); keys.hasNext();)
				{
					String name = (String) keys.next();
					String value = ssoFields.get(name);
					// Names keep an existing field: or sfield: prefix, and any other name gets
					// field: added; for example field4 becomes field:field4, while sfield:field3
					// stays as it is.
					if (!(name.startsWith("field:")) && !(name.startsWith("sfield:")))
					{
						name = "field:" + name;
					}
					request.put(name, value);
				}
			}
			else if ((userId != null) && (userId.length() > 0))
			{
				// A missing domain is only reported, and the user is still built with the null or
				// empty domain.
				String domain = userInfo.getDomain();
				if ((domain == null) || (domain.length() == 0))
				{
					System.out.println("domain is not specified");
				}

				String displayName = userInfo.getDisplayName();
				String emailAddress = userInfo.getEmail();

				Map<String, String> userAttributes = userInfo.getAttributeMap();
				Principal principal = null;

				// The principal text is decoded as base64, inflated, then read as one serialized
				// object. Any failure in this chain is swallowed and leaves the principal null.
				String value = userInfo.getPrincipal();
				if ((value != null) && (value.length() > 0))
				{
					try
					{
						// the text of a BinaryNode holding a SimplePrincipal; no other class is read
						ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(MimeUtility.decode(
								new ByteArrayInputStream(value.getBytes("US-ASCII")), "base64")));
						// The filter must be set before readObject; the pattern admits
						// SimplePrincipal and rejects every other class.
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(SimplePrincipal.class.getName() + ";!*"));
						principal = (Principal) ois.readObject();
						ois.close();
					}
					catch (Exception ex)
					{
					}
				}

				// The new user starts with no roles, empty permissions and the current time in
				// milliseconds.
				RoleBasedUser newUser = new RoleBasedUser(userId, domain, displayName, principal,
						new HashSet(), new Permissions(), new Date().getTime());

				if ((emailAddress != null) && (emailAddress.length() > 0))
				{
					newUser.setEmailAddress(emailAddress);
				}

				if (userAttributes != null)
				{
					for (Iterator keys = userAttributes.keySet().iterator(); keys.hasNext();)
					{
						String name = (String) keys.next();
						// Attribute names that UserAttribute.decode does not recognise are
						// reported and skipped rather than stored.
						UserAttribute userAttr = UserAttribute.decode(name);
						if (userAttr != null)
						{
							newUser.setAttribute(userAttr, userAttributes.get(name));
						}
						else
						{
							System.out.println("user attribute " + name + " is not defined");
						}

					}

				}

				try
				{
					System.out.println("setting user to " + newUser);
					// Installs the new user in the execution context, so a later populateUserInfo
					// in the same context takes the mismatch-check branch; a failure here is
					// printed and not rethrown.
					ArchExecution.context().setUser(newUser);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}
		else
		{
			// With a user already in the context, the request and the user are left unchanged, and
			// differences in id or domain are only printed.
			if (!(user.getUserId().equals(userInfo.getId())))
			{
				System.out.println("user id mismatch: " + user.getUserId() + " is not equal "
						+ userInfo.getId());
			}

			// Null-aware comparison: two null domains match, while a null on only one side counts
			// as a mismatch.
			if ((user.getDomain() == null) ? (userInfo.getDomain() != null) : !(user.getDomain().equals(userInfo.getDomain())))
			{
				System.out.println("user domain mismatch: " + user.getDomain() + " is not equal "
						+ userInfo.getDomain());
			}
		}
	}

	/**
	 * Header, parameter and attribute maps are copied entry by entry, with values passed as they
	 * are, even empty ones. Scalar values are copied only when non-empty; address and host go on
	 * the constraint node, and the rest go on the request.
	 */
	protected void populateClientInfo(Request request)
	{
		ConstraintNode constraintNode = request.assureConstraint();

		Map<String, String> requestHeaders = clientInfo.getRequestHeaderMap();
		if (requestHeaders != null)
		{
			for (Iterator names = requestHeaders.keySet().iterator(); names.hasNext();)
			{
				String name = (String) names.next();
				request.addUserAgentRequestHeader(name, requestHeaders.get(name));
			}
		}

		Map<String, String> requestParameters = clientInfo.getRequestParameterMap();

		if (requestParameters != null)
		{
			for (Iterator names = requestParameters.keySet().iterator(); names.hasNext();)
			{
				String name = (String) names.next();
				request.addUserAgentRequestParameter(name, requestParameters.get(name));
			}
		}

		Map<String, String> requestAttributes = clientInfo.getRequestAttributeMap();
		if (requestAttributes != null)
		{
			for (Iterator names = requestAttributes.keySet().iterator(); names.hasNext();)
			{
				String name = (String) names.next();
				request.addUserAgentRequestAttribute(name, requestAttributes.get(name));
			}
		}
		String value = clientInfo.getAgentAddress();
		if ((value != null) && (value.length() > 0))
		{
			request.setAgentAddress(value);
		}

		value = clientInfo.getProcessorAddress();
		if ((value != null) && (value.length() > 0))
		{
			request.setProcessorAddress(value);
		}

		value = clientInfo.getExtSessionId();
		if ((value != null) && (value.length() > 0))
		{
			request.setExternalSessionId(value);
		}

		value = clientInfo.getReferrer();
		if ((value != null) && (value.length() > 0))
		{
			request.setReferer(value);
		}

		value = clientInfo.getCookies();
		if ((value != null) && (value.length() > 0))
		{
			request.setCookies(value);
		}

		value = clientInfo.getAddress();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setUserAddress(value);
		}

		value = clientInfo.getHost();
		if ((value != null) && (value.length() > 0))
		{
			constraintNode.setUserHost(value);
		}
	}

	/**
	 * Returns the request type unchanged when there is no mode or the mode is inactive. Otherwise
	 * it returns the name of the mode-specific RequestConfiguration if one is configured, or the
	 * type as given.
	 */
	protected String lookupRequestType(String requestType) throws SearchServiceException
	{
		if ((this.modeInfo == null) || (!(this.modeInfo.isActive())))
		{
			return requestType;
		}

		String modeName = this.modeInfo.getName();
		// An active mode must have a name, because the mapping key is built from it.
		if (modeName == null)
			throw SearchServiceLogEvents.recordSearchServiceNullModeName(this.modeInfo.getClass()
					.getName());
		try
		{
			Key fullKey = new Key(REQUEST_MAPPING_KEY, new String[]
					{ modeName , requestType });
			RequestConfiguration requestConfig = (RequestConfiguration) Execution.context().config()
					.get(fullKey);

			// A null result means no mode-specific mapping exists, so the base request type is
			// kept.
			if (requestConfig != null)
			{
				System.out.println("found mode specific request type " + requestConfig.getName()
						+ " for base request " + requestType + " for mode " + modeName);
				requestType = requestConfig.getName();
			}

		}
		catch (ConfigException ex)
		{
			// Configuration errors are wrapped with the request type and mode name for the log.
			throw SearchServiceLogEvents.recordSearchServiceRequestMappingFailed(requestType,
					modeName, ex);
		}
		return requestType;
	}

	/**
	 * Runs two builds with the same client, search and mode data, first with an SSO-only user and
	 * then with an id-based user, and prints each request.
	 */
	public static void main(String[] args) throws Exception
	{
		ClientInfo clientInfo = createClientInfo();
		UserInfo userInfo = createSSOUserInfo();
		SearchInfo searchInfo = createSearchInfo();
		ModeInfo modeInfo = createCCAInfo();
		SearchRequestBuilder srb = new SearchRequestBuilder(modeInfo, clientInfo, userInfo,
				searchInfo);

		Request rc = srb.buildRequest("AnswerQuestion");
		System.out.println(rc);

		userInfo = createUserInfo();
		srb = new SearchRequestBuilder(modeInfo, clientInfo, userInfo, searchInfo);

		rc = srb.buildRequest("AnswerQuestion");
		System.out.println(rc);

		System.out.println("Done.");
	}

	/**
	 * Mixes prefixed and unprefixed keys so that populateUserInfo's prefixing is exercised: three
	 * keep their prefix and field4 gains field:.
	 */
	public static UserInfo createSSOUserInfo()
	{
		UserInfo userInfo = new UserInfoImpl();
		Map<String,String> ssoMap = new HashMap<String,String>();
		ssoMap.put("field:field1", "SSO-FIELD1-VALUE");
		ssoMap.put("field:field2", "SSO-FIELD2-VALUE");
		ssoMap.put("sfield:field3", "SSO-FIELD3-VALUE");
		ssoMap.put("field4", "SSO-FIELD4-VALUE");
		userInfo.setSSOFieldMap(ssoMap);
		return userInfo;
	}

	/**
	 * Has no SSO map, so populateUserInfo takes the id branch. The attribute map includes names
	 * that UserAttribute.decode may not recognise, which exercises the skip-and-report path.
	 */
	public static UserInfo createUserInfo()
	{
		UserInfo userInfo = new UserInfoImpl();
		userInfo.setId("MY_ID");
		userInfo.setDomain("MY_DOMAIN");
		userInfo.setEmail("ME@MY_DOMAIN");
		userInfo.setDisplayName("My Name");
		Map<String,String> attrMap = new HashMap<String,String>();
		attrMap.put("FIRST_NAME", "FIRST");
		attrMap.put("UNKNOWN", "UNKNOWN-DATA");
		attrMap.put("CUSTOM_ATTRIBUTE", "CUSTOM-DATA");
		userInfo.setAttributeMap(attrMap);
		return userInfo;
	}

	/**
	 * Fills every client value and map that populateClientInfo reads.
	 */
	public static ClientInfo createClientInfo()
	{
		ClientInfo clientInfo = new ClientInfoImpl();
		clientInfo.setAgentAddress("AGENT-ADDRESS-DATA");
		clientInfo.setProcessorAddress("PROCESSOR-ADDRESS-DATA");
		clientInfo.setExtSessionId("EXT-SESSION-ID-DATA");
		clientInfo.setReferrer("REFERRER-DATA");
		clientInfo.setCookies("COOKIES-DATA");
		clientInfo.setAddress("ADDRESS-DATA");
		clientInfo.setHost("HOST-DATA");
		
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("firstHeader", "FIRST-HEADER-DATA");
		headers.put("secondHeader", "SECOND-HEADER-DATA");
		clientInfo.setRequestHeaderMap(headers);
		
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("firstParameter", "FIRST-PARAMETER-DATA");
		parameters.put("secondParameter", "SECOND-PARAMETER-DATA");
		clientInfo.setRequestParameterMap(parameters);
		
		Map<String,String> attributes = new HashMap<String,String>();
		attributes.put("firstAttribute", "FIRST-ATTRIBUTE-DATA");
		attributes.put("secondAttribute", "SECOND-ATTRIBUTE-DATA");
		clientInfo.setRequestAttributeMap(attributes);
		
		return clientInfo;
	}

	/**
	 * Sets the request source too, which populateSearchInfo does not read.
	 */
	public static SearchInfo createSearchInfo()
	{
		SearchInfo searchInfo = new SearchInfoImpl();
		searchInfo.setLanguage("LANGUAGE-DATA");
		searchInfo.setResultLanguages("RESULT-LANGUAGES-DATA");
		searchInfo.setDomainGroup("keyword");
		searchInfo.setNavigationApplicationId("Default");
		searchInfo.setSegment("SEGMENT-DATA");
		searchInfo.setQuerySource("QUERY-SOURCE-DATA");
		searchInfo.setUiMode("UI-MODE-DATA");
		searchInfo.setRequestSource("REQUEST-SOURCE-DATA");
		searchInfo.setSubject("SUBJECT-DATA");
		return searchInfo;
	}

	/**
	 * Marks the mode as connected and sets the case data that a mode helper could copy into the
	 * request.
	 */
	public static ModeInfo createCCAInfo()
	{
		CCAInfo ccaInfo = new CCAInfoImpl();

		ccaInfo.setConnected(true);
		ccaInfo.setSRKey("SR-KEY-DATA");
		ccaInfo.setSystem("SYSTEM-DATA");
		ccaInfo.setExtSolutionList("EXT_SOLUTION-LIST-DATA");
		ccaInfo.setContentIds("CONTENT-ID-DATA");
		ccaInfo.setCaseDescription("CASE-DESCRIPTION-DATA");		
		ccaInfo.setAnswerSolutionList("ANSWER-SOLUTION-LIST-DATA");
		
		return ccaInfo;
	}
}
