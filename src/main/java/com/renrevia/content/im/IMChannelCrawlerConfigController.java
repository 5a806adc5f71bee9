/*
 * Turns one raw settings map into an IMChannelCrawlerConfig for the named collection. get reads
 * every key up front, checks the required ones, range-checks the thread settings, and builds the
 * config. It then applies the optional settings, the global crawl rules from the execution
 * configuration and the URL checker setup, in that order. Any failure inside the build, including
 * a wrong value type, comes out wrapped in a ConfigControllerException that carries the raw map.
 */
package com.renrevia.content.im;

import com.renrevia.config.AggregateIdAwareController;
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
import com.renrevia.util.regex.RegexReplacement;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Builds the crawler configuration for a particular repository channel.
 * 
 */
public class IMChannelCrawlerConfigController extends AggregateIdAwareController implements Controller, IIMLogConstants, IIMConfigConstants {
	static {
		new String("$Id: IMChannelCrawlerConfigController.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
	}

	/**
	 * Construct the controller.
	 */
	public IMChannelCrawlerConfigController() {
	}

	public Object get(String name, Object value) throws ConfigControllerException {
		IMChannelCrawlerConfig rc = null;
		// This check sits outside the try block, so whatever it throws is not wrapped with the
		// map.
		CrawlerConfig.validateCollectionName(name);
		try {
			if (value == null)
				throw new IncompleteConfigurationException("NULL_VALUE");

			// Values are cast without type checks; a value of the wrong type throws
			// ClassCastException, which the catch at the end wraps.
			Map imConfig = (Map) value;
			IURLBuilder urlBuilder = (IURLBuilder) imConfig.get("buildURL");
			IURLBuilder attachmentUrlBuilder = (IURLBuilder) imConfig.get("attachmentBuildURL");
			List docFilters = (List) imConfig.get("documentFilter");
			DocumentTypeDetector docTypeDetector = (DocumentTypeDetector) imConfig.get("documentTypeDetector");
			Boolean unstructuredAttr = (Boolean) imConfig.get("unstructuredAttribute");
			Boolean requiresSecurity = (Boolean) imConfig.get("requiresSecurity");
			Boolean forcedPublic = (Boolean) imConfig.get("forcedPublic");
			Boolean allowIMPreFilter = (Boolean) imConfig.get("allowIMPreFilter");
			Language language = (Language) imConfig.get("language");
			List languages = (List) imConfig.get("languages");
			CharacterEncoding encoding = (CharacterEncoding) imConfig.get("encoding");
			URL url = (URL) imConfig.get("connectionURL");
			String repository = (String) imConfig.get("repository");
			String channel = (String) imConfig.get("channel");
			IMCrawlMode crawlMode = (IMCrawlMode) imConfig.get("mode");
			Integer nConsumerSize = (Integer) imConfig.get("consumerSize");
			Integer nThreadPriorityDelta = (Integer) imConfig.get("threadPriorityDelta");
			List categoryAttributes = (List) imConfig.get("categoryAttribute");
			String documentTitlePattern = (String) imConfig.get("documentTitlePattern");
			IMCustomizeDocumentInvocation customizeDocument = (IMCustomizeDocumentInvocation) imConfig.get("customizeDocument");
			List urlChecks = (List) imConfig.get("url-checks");
			Map validationConditions = (Map) imConfig.get("validationCondition");
			PreprocessingFilter prepFilter = (PreprocessingFilter) imConfig.get("preprocessingFilter");
			Boolean forceHttpAccess = (Boolean) imConfig.get("forceHTTPAccess");
			String publicUserGroup = (String) imConfig.get("publicUserGroup");
			RegexReplacement accessBaseURLReplacement = (RegexReplacement) imConfig.get("accessBaseURLReplacement");
			Boolean generateLegacyGrants = (Boolean) imConfig.get("generateLegacyGrants");
			int consumerSize = 1;
			int threadPriorityDelta = 0;

			if (url == null)
				throw new IncompleteConfigurationException("NO_CONNECTION_URL");
			// Repository and channel are trimmed before the emptiness test, and the trimmed values
			// are what the config receives.
			if ((repository == null) || ((repository = repository.trim()).length() == 0))
				throw new IncompleteConfigurationException("NO_REPOSITORY");
			if ((channel == null) || ((channel = channel.trim()).length() == 0))
				throw new IncompleteConfigurationException("NO_CHANNEL");
			if (crawlMode == null)
				throw new IncompleteConfigurationException("NO_CRAWL_MODE");
			if (docTypeDetector == null)
				throw new IncompleteConfigurationException("NO_DOC_TYPE_DETECTOR");

			// One of language or languages must be set.
			if (languages == null && language == null)
				throw new ConfigControllerException("BAD_LANGUAGE", new Object[] { languages }, null);
			// If only language is set, use it as the languages list and default to automatic detection
			if (language != null && languages == null) {
				languages = new ArrayList();
				languages.add(language);
				language = Language.LANG_AUTO;
			}
			if (nConsumerSize != null) {
				consumerSize = nConsumerSize.intValue();
				// The consumer count must be within 1..256; it defaults to 1 when absent.
				if ((consumerSize < 1) || (consumerSize > 256))
					throw new ConfigControllerException("BAD_CONSUMER_SIZE", new Object[] { new Integer(consumerSize) }, null);
			}
			if (nThreadPriorityDelta != null) {
				threadPriorityDelta = nThreadPriorityDelta.intValue();
				// The priority delta must be within -9..9; it defaults to 0 when absent.
				if (Math.abs(threadPriorityDelta) > 9)
					throw new ConfigControllerException("BAD_THREAD_PRIORITY_DELTA", new Object[] { new Integer(threadPriorityDelta) }, null);
			}
			rc = new IMChannelCrawlerConfig(url, repository, channel, languages, crawlMode, consumerSize, threadPriorityDelta);
			if (unstructuredAttr != null)
				rc.setHasUnstructuredAttribute(unstructuredAttr.booleanValue());
			// requiresSecurity is applied first, so an explicit forcedPublic value overrides it
			// when both are present.
			if (requiresSecurity != null)
				rc.setForcedPublic(!requiresSecurity.booleanValue());
			if (forcedPublic != null)
				rc.setForcedPublic(forcedPublic.booleanValue());
			if (allowIMPreFilter != null)
				rc.setAllowIMPreFilter(allowIMPreFilter.booleanValue());
			if (urlBuilder != null)
				rc.setURLBuilder(urlBuilder);
			if (attachmentUrlBuilder != null)
				rc.setAttachmentURLBuilder(attachmentUrlBuilder);
			if (docFilters != null)
				rc.setDocumentFilters(docFilters);
			if (docTypeDetector != null)
				rc.setDocumentTypeDetector(docTypeDetector);
			if (encoding != null)
				rc.setDefaultEncoding(encoding);
			if (language != null)
				rc.setDefaultLanguage(language);
			if (categoryAttributes != null)
				rc.setCategoryAttributes(categoryAttributes);
			if (documentTitlePattern != null && documentTitlePattern.length() > 0)
				rc.setDocumentTitlePattern(documentTitlePattern);
			if (customizeDocument != null)
				rc.setIMCustomizeDocumentInvocation(customizeDocument);
			if (urlChecks != null)
				rc.setUrlChecks(urlChecks);
			if (validationConditions != null)
				rc.setValidationConditions(validationConditions);
			if (prepFilter != null)
				rc.setPreprocessingFilter(prepFilter);

			// Set the global crawl rules
			GenericCrawlerFilterConfig genericCrawlerFilterConfig =
					(GenericCrawlerFilterConfig) Execution.context().config().get(new Key("content.general-crawler-reject-pattern"));
			// Without the general reject-pattern config, an empty rule list is set rather than
			// leaving the rules unset.
			if (genericCrawlerFilterConfig != null) {
				List globalCrawlRules = genericCrawlerFilterConfig.getGenericCrawlerFilterList();
				rc.setGlobalCrawlRules(globalCrawlRules);
			} else {
				rc.setGlobalCrawlRules(Collections.EMPTY_LIST);
			}

			// Initialize the URL checker once the URL checks and global crawl rules are set.
			rc.initializeURLChecker();
			rc.setCollectionName(name);
			// Set before anything calls useFileAccess, so it still affects the cached local-access
			// decision.
			if (forceHttpAccess != null)
				rc.setForceHTTPAccess(forceHttpAccess.booleanValue());

			// The groups are comma-separated and blank entries are dropped. For example, " admins,
			// ,guests " yields {admins, guests}. If nothing remains, no grant set is applied.
			if (publicUserGroup != null && (publicUserGroup = publicUserGroup.trim()).length() > 0) {
				HashSet groups = new HashSet(2);
				for (StringTokenizer st = new StringTokenizer(publicUserGroup, ","); st.hasMoreTokens();) {
					String token = st.nextToken().trim();
					if (token.length() > 0)
						groups.add(token);
				}
				if (groups.size() > 0)
					rc.setGrantAllUserGroupRefKeys(groups);
			}

			if(accessBaseURLReplacement != null) {
				rc.setAccessBaseURLReplacement(accessBaseURLReplacement);
			}
			
			if (generateLegacyGrants != null){
				rc.setGenerateLegacyGrants(generateLegacyGrants);
			}
		} catch (Exception ex) {
			// Also wraps the ConfigControllerExceptions thrown above, so callers always receive
			// the raw map together with the underlying cause.
			throw new ConfigControllerException(value, ex);
		}

		return rc;
	}
}
