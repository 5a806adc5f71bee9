/*
 * Turns a map of raw crawler settings into a ready HttpCrawlerConfig. get checks the collection
 * name, creates the config class named under "class" (or the default one) and reads every setting
 * by its key with a cast. It fills missing flags and counts with defaults and pushes everything
 * into the config through its setters. List settings are normalized by convertToList, and header
 * strings are parsed by buildHttpHeaders, which makes sure a User-Agent header is present. A
 * static block loads one JCE security provider per class load, and get installs it only when NTLM
 * support is configured.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.BadConfigValueException;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.DocumentTypeDetector;
import com.renrevia.content.GenericCrawlerFilterConfig;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.infra.Execution;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.util.i18n.Language;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class HttpCrawlerConfigController extends AggregateIdAwareController
		implements Controller, ILogConstants,
		IConfigConstants {

	static {
		@SuppressWarnings("unused")
		String cvsid = "$Id: HttpCrawlerConfigController.java 61736 2014-06-13 16:10:52Z dev.a@corp.example $";
	}

	/**
	 * Set once by the static block below from the "WebSphere" system property, and not changed by
	 * any code in this class afterwards.
	 */
	protected static String securityProviderClassName = null;
	/**
	 * One provider instance shared by every controller instance; it stays null if loading fails
	 * with InstantiationException or ClassNotFoundException, since those branches only print the
	 * trace.
	 */
	static Provider securityProvider = null;
 

	static {
		// Only the text "true", in any case, selects the alternative provider class; a missing
		// property or any other value selects the default one.
		String strWebSphereProperty = System.getProperty("WebSphere");
		// IBM specific changes
		if (strWebSphereProperty != null && strWebSphereProperty.equalsIgnoreCase("true"))
			{
				securityProviderClassName = "com.ibm.crypto.provider.IBMJCE";
			}
		else
	
		{
			securityProviderClassName = "com.sun.crypto.provider.SunJCE";
		}
		try {
			// Reflective creation needs a public no-argument constructor on the provider class.
			securityProvider = (Provider) Class.forName(securityProviderClassName)
					.newInstance();
		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {
			// Java 9+ does not export the provider's package: take the installed instance.
			securityProvider = java.security.Security.getProvider("SunJCE");
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}

	}

	public HttpCrawlerConfigController() {
	}

	@Override
	public Object get(String name, Object value) throws ConfigControllerException {
		HttpCrawlerConfig config = null;
		// Runs before the try block, so a rejected name propagates as thrown and is not wrapped
		// with the value.
		CrawlerConfig.validateCollectionName(name);
		try {
			IURLHandler urlHandler = null ;
			CustomUrlExtractor cue = null ;
			if (value == null)
				throw new IncompleteConfigurationException("NULL_VALUE");
			Map values = (Map) value;
			// A caller may put a HttpCrawlerConfig subclass here; it needs a public no-argument
			// constructor, or getConstructor fails and the error is wrapped.
			Class httpCrawlerConfigClass = (Class) values.get("class");
			if (httpCrawlerConfigClass == null) {
				httpCrawlerConfigClass = Class
						.forName("com.renrevia.content.javahttp.HttpCrawlerConfig");
			}
			// Passing null as the parameter types asks for the public no-argument constructor.
			Constructor cstr = httpCrawlerConfigClass.getConstructor((Class[]) null);
			config = (HttpCrawlerConfig) cstr.newInstance((Object[]) null);

			NtlmSupport ntlmSupport = (NtlmSupport) values.get("ntlmSupport");
			BasicAuthSupport basicAuthSupport = (BasicAuthSupport) values.get("basicAuthSupport");
			ProxySupport proxySupport = (ProxySupport) values.get("proxySupport");

			Class handler = (Class) values.get("urlHandler") ;
			DocumentTypeDetector docTypeDetector = (DocumentTypeDetector) values
					.get("documentTypeDetector");
			Boolean unstructuredSearchAttribute = (Boolean) values
					.get("unstructuredAttribute");
			// The "ignore-robots" value goes straight to setIgnoreRobots, so true means robots
			// rules are ignored.
			Boolean useRobots = (Boolean) values.get("ignore-robots");
			Boolean useCookies = (Boolean) values.get("use-cookies");
			Boolean spiderToDisk = (Boolean) values.get("spider-to-disk");
			Boolean allowAnyHost = (Boolean) values.get("allow-any-host");
			Boolean flexibleHostCheck = (Boolean) values.get("host-check");
			Boolean localizeLinks = (Boolean) values.get("localize");
			List docAttrSelectors = (java.util.List) values
			.get("documentAttributeSelector");
			List docSupertitleSelectors = (java.util.List) values
			.get("documentSupertitleSelector");
			List rules = (java.util.List) values.get("rule");
			List startingPoints = (java.util.List) values.get("StartPoint");
			List allowUrls = (java.util.List) values.get("allowurls");
			List visitMany = (java.util.List) values.get("visit-many");
			List formFields = (java.util.List) values.get("form-fields");
			List urlChecks = (java.util.List) values.get("url-checks");
			String basicAuthUser = (String) values.get("basic-login-user");
			String basicAuthPassword = (String) values.get("basic-login-password");
			String spiderDirectory = (String) values.get("directory");
			String startReferer = (String) values.get("start-referer");
			String incrementalMethod = (String) values.get("incrementalMethod");
			Integer sleepTime = (Integer) values.get("sleep-time");
			Integer maxDepth = (Integer) values.get("max-depth");
			Integer bandwidth = (Integer) values.get("bandwidth");
			Integer maxDLThreads = (Integer) values.get("max-download-threads");
			Integer downloadTimeout = (Integer) values.get("download-timeout");
			Language language = (Language) values.get("language");
			CharacterEncoding encoding = (CharacterEncoding) values.get("encoding");
			Integer cookiePolicy = (Integer) values.get("cookie-policy");

			Map validationConditions = (Map) values.get("validationCondition");
			Boolean prepAtCrawlTime = (Boolean) values.get("prepAtCrawlTime");
			List httpheaders = (List) values.get("httpHeaders");
			IURLBuilder urlBuilder = (IURLBuilder) values.get("buildURL");
			Integer maxBlockedThreads = (Integer) values.get("max-blocked-threads");
			PreprocessingFilter prepFilter = (PreprocessingFilter) values.get("preprocessingFilter");
			Boolean detectDuplicates = (Boolean) values.get("detectDuplicates");
			Boolean storeRejectedUrl = (Boolean) values.get("storeRejectedUrl");
			Boolean requiresSecurity = (Boolean) values.get("requiresSecurity");
			Boolean forcedPublic = (Boolean) values.get("forcedPublic");
			Boolean contentAsIM = (Boolean) values.get("contentAsIM");
			Class customUrlExtractor = (Class) values.get("customUrlExtractor");

			// A missing method becomes an empty string, so the helper never receives null.
			if (incrementalMethod == null)
				incrementalMethod = "";
			config
					.setIncrementalMethod(IncrementalMethodHelper
							.getIncrementalMethodIntValue(incrementalMethod));
			if (ntlmSupport != null) {
				config.setNtlmSupport(ntlmSupport);
				// Running get again is harmless here, because Security.addProvider does not add a
				// provider that is already installed.
				Security.addProvider(securityProvider);
			}

			if (customUrlExtractor != null){
			    
				try{
					// Only a wrong class type is remapped to the config error below; failures of
					// Class.newInstance itself reach the outer catch.
					cue = (CustomUrlExtractor)customUrlExtractor.newInstance() ;
				}
				catch(ClassCastException e){
					throw new BadConfigValueException("CONTENT_HTTP_CRAWLER_INVALID_CUSTOM_URL_EXTRACTOR_CLASS", "");
				}			    
			}
			
			

			if (basicAuthSupport != null)
				config.setBasicAuthSupport(basicAuthSupport);

			if (proxySupport != null)
			{
				config.setProxySupport(proxySupport);
			}

			if(handler != null){
				try{
					urlHandler = (IURLHandler)handler.newInstance() ;
				}
				catch(ClassCastException ccex){
					throw new BadConfigValueException("CONTENT_HTTP_CRAWLER_INVALID_URLHANDLER_CLASS", "");

				}
			}
			// These defaults make sure the boolean setters further down never receive null.
			if (unstructuredSearchAttribute == null)
				unstructuredSearchAttribute = Boolean.FALSE;
			if (useRobots == null)
				useRobots = Boolean.FALSE;
			if (useCookies == null)
				useCookies = Boolean.FALSE;
			if (spiderToDisk == null)
				spiderToDisk = Boolean.FALSE;
			if (allowAnyHost == null)
				allowAnyHost = Boolean.FALSE;
			if (flexibleHostCheck == null)
				flexibleHostCheck = Boolean.FALSE;
			if (localizeLinks == null)
				localizeLinks = Boolean.FALSE;
			// Worked values: 45 stays 45, while 0 or -5 become 20, and a missing entry also gives
			// 20.
			if (downloadTimeout != null) {
				int timeout = downloadTimeout.intValue();
				if (timeout <= 0)
					timeout = 20;
				config.setDownloadTimeout(timeout);
			}
			else
			{
				config.setDownloadTimeout(20);
			}
			// After this step these three lists are never null, because convertToList returns an
			// empty list for null input.
			startingPoints = convertToList(startingPoints);
			allowUrls = convertToList(allowUrls);
			visitMany = convertToList(visitMany);
			// Unwrapping runs first, so header entries given as single-entry maps become plain
			// "name=value" strings before parsing.
			httpheaders = buildHttpHeaders(convertToList(httpheaders));

			// The document type detector is the only required entry; without it the build stops
			// with IncompleteConfigurationException, wrapped by the catch.
			if (docTypeDetector == null)
				throw new IncompleteConfigurationException("NO_DOC_TYPE_DETECTOR");
			config.setDocumentTypeDetector(docTypeDetector);
			// A missing or blank referer is stored as "-" rather than left unset.
			if ((startReferer != null) && (startReferer.trim().length() > 0))
				config.setStartReferer(startReferer);
			else
				config.setStartReferer("-");

			if (sleepTime != null) {
				config.setSleepTime(sleepTime.intValue());
			}
			if (maxDepth != null) {
				config.setMaxDepth(maxDepth.intValue());
			}
			if(docAttrSelectors != null){
				config.setDocumentAttributeSelectors(docAttrSelectors);
			}
			if(docSupertitleSelectors != null){
				config.setDocumentSupertitleSelectors(docSupertitleSelectors);
			}
			if (bandwidth != null) {
				config.setBandwidth(bandwidth);
			}
			if ((spiderDirectory != null) && (spiderDirectory.trim().length() > 0)) {
				config.setSpiderDirectory(spiderDirectory);
			}
			if ((basicAuthUser != null) && (basicAuthUser.trim().length() > 0)) {
				config.setBasicAuthUser(basicAuthUser);
			}
			if ((basicAuthPassword != null) && (basicAuthPassword.trim().length() > 0))
				config.setBasicAuthPassword(basicAuthPassword);
			// Defaults when the entries are absent: one download thread and five blocked threads.
			if (maxDLThreads != null)
				config.setMaxDownloadingThreads(maxDLThreads.intValue());
			else
				config.setMaxDownloadingThreads(1);

			if (maxBlockedThreads != null)
				config.setMaxBlockedThreads(maxBlockedThreads.intValue());
			else
				config.setMaxBlockedThreads(5);
			// Only a positive policy is applied; zero, a negative value or a missing entry leaves
			// the config's own default.
			if (cookiePolicy != null && cookiePolicy.intValue() > 0) 
				config.setCookiePolicy(cookiePolicy);

			config.setHasUnstructuredAttribute(unstructuredSearchAttribute);
			config.setIgnoreRobots(useRobots);
			config.setEnableCookies(useCookies);
			// Crawl rules, form fields and URL checks are passed as given and may be null, unlike
			// the lists normalized above.
			config.setCrawlRules(rules);
			config.setStartPoints(startingPoints);
			config.setHttpHeaders(httpheaders);
			if (spiderToDisk != null)
				config.setSpiderToDisk(spiderToDisk);
			config.setAllowAnyHost(allowAnyHost);
			config.setFlexibleHostCheck(flexibleHostCheck);
			config.setLocalizeLinks(localizeLinks);
			config.setAllowUrls(allowUrls);
			config.setVisitMany(visitMany);
			config.setFormFields(formFields);
			config.setUrlChecks(urlChecks);
			config.setCollectionName(name);
			config.setURLHandler(urlHandler) ;

			config.setCustomUrlExtractor(cue) ;
			
			if (language != null) {
				config.setDefaultLanguage(language);
			}
			if (encoding != null) {
				config.setDefaultEncoding(encoding);
			}

			if(urlBuilder!=null) {
				config.setURLBuilder(urlBuilder);
			}

			if (validationConditions != null) {
				config.setValidationConditions(validationConditions);
			}

			if (prepAtCrawlTime != null) {
				config.setShouldPrepAtCrawltime(prepAtCrawlTime);
			}

			if (prepFilter != null) {
				config.setPreprocessingFilter(prepFilter);
			}

			// Global reject patterns come from the execution context's configuration, not from the
			// map; an empty list stands in when none are configured.
			GenericCrawlerFilterConfig genericCrawlerFilterConfig = 
			(GenericCrawlerFilterConfig) Execution.context().config().get(new Key("content.general-crawler-reject-pattern"));
			if(genericCrawlerFilterConfig != null) {
				List globalCrawlRules = genericCrawlerFilterConfig.getGenericCrawlerFilterList();
				config.setGlobalCrawlRules(globalCrawlRules);
			}
			else
			{
				config.setGlobalCrawlRules(Collections.EMPTY_LIST);
			}					

			// Called after the allow list, URL checks, crawl rules and global rules have all been
			// set, and it is not called again later in this method.
			config.initializeURLChecker();

			if (detectDuplicates != null) {
				config.setDetectDuplicates(detectDuplicates);
			}
			if (storeRejectedUrl != null) {
				config.setStoreRejectedUrl(storeRejectedUrl);
			}
			// Visibility has a clear order: public by default, then requiresSecurity=true turns it
			// off, and an explicit forcedPublic wins over both. For example, requiresSecurity=true
			// with forcedPublic=true ends up public.
			config.setForcedPublic(true);
			if (requiresSecurity != null) {
				config.setForcedPublic(!requiresSecurity.booleanValue());
			}
			if (forcedPublic != null) {
				config.setForcedPublic(forcedPublic);
			}
			
			if (contentAsIM != null) {
				config.setContentAsIM(contentAsIM);
			}

			return config;
		} catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
	}

	/**
	 * helper method to accommodate Nexus style list construction
	 */
	private List convertToList(List input) {
		// Keeps non-null entries and replaces each Map entry with its first value, so [{url=a},
		// "b", null] becomes ["a", "b"]. An empty map entry makes next() throw
		// NoSuchElementException, which get wraps. A null input returns the shared immutable empty
		// list.
		ArrayList temp = new ArrayList();

		if (input == null)
			return Collections.EMPTY_LIST;

		for (int i = 0; i < input.size(); i++) {
			Object o = input.get(i);
			if (o != null) {
				if (o instanceof Map) {
					temp.add(((Map) o).values().iterator().next());
				} else {
					temp.add(o);
				}
			}
		}

		return temp;
	}

	/**
	 * Every element must be a String. Each non-empty entry is split at its first "=", and both
	 * sides are trimmed, so " Accept = text/html " gives name "Accept" and value "text/html". An
	 * entry with no "=", or one that starts with "=" such as "=x", becomes a header whose name is
	 * the whole trimmed text and whose value is empty.
	 */
	protected List buildHttpHeaders(List input) {
		// The extra slot leaves room for the default User-Agent that may be appended at the end.
		ArrayList rc = new ArrayList(input.size() + 1);
		boolean foundUserAgent = false;

		for (int i = 0; i < input.size(); i++) {
			String text = (String) input.get(i);
			if ((text != null) && (text.length() > 0)) {
				int idx = text.indexOf("=");
				String name = null;
				String value = "";

				if (idx > 0) {
					name = text.substring(0, idx).trim();
					if (idx + 1 < text.length()) {
						value = text.substring(idx + 1).trim();
					}
				} else {
					name = text.trim();
				}
				// The match ignores case, so an entry "user-agent=bot" is enough to suppress the
				// default header.
				if (name.equalsIgnoreCase("User-Agent")) {
					foundUserAgent = true;
				}

				BasicHeader h = new BasicHeader(name, value);
				rc.add(h);
			}
		}

		if (!foundUserAgent) {
			// The default header is appended after every configured header.
			rc.add(HttpCrawlerConfig.buildDefaultUserAgentHeader());
		}

		return rc;
	}
}
