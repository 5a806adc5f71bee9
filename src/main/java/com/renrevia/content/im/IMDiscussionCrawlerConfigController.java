/*
 * Turns a configuration map into an IMDiscussionCrawlerConfig for the named collection. get first
 * checks the collection name, then reads every entry from the map and rejects a missing connection
 * URL, repository, discussion board, document type detector or language, and out-of-range thread
 * settings. Only after these checks does it build the config and apply the optional settings that
 * are present. It also fetches global crawl reject rules from the execution context's
 * configuration and splits the public user group entry into a set of group keys.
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A controller implementation to create IM discussion crawler configs.
 * 
 * 
 */

public class IMDiscussionCrawlerConfigController extends
        AggregateIdAwareController implements Controller, IIMLogConstants,
        IIMConfigConstants {

    static {
        new String(
                "$Id: IMDiscussionCrawlerConfigController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    public Object get(String name, Object value)
            throws ConfigControllerException {
        IMDiscussionCrawlerConfig rc = null;
        // Called before the try block, so anything it throws reaches the caller without being
        // wrapped together with the value.
        CrawlerConfig.validateCollectionName(name);

        try {
            if (value == null)
                throw new IncompleteConfigurationException("NULL_VALUE");

            // A value that is not a Map, or an entry of the wrong type, fails with
            // ClassCastException here or in the casts below, and the catch at the end wraps it.
            Map imConfig = (Map) value;

            IURLBuilder urlBuilder = (IURLBuilder) imConfig.get("buildURL");
            List docFilters = (List) imConfig.get("documentFilter");
            DocumentTypeDetector docTypeDetector = (DocumentTypeDetector)
                    imConfig.get("documentTypeDetector");
            Boolean unstructuredAttr = (Boolean) imConfig
                    .get("unstructuredAttribute");
            Boolean requiresSecurity = (Boolean) imConfig
                    .get("requiresSecurity");
            Boolean forcedPublic = (Boolean) imConfig.get("forcedPublic");
            Language language = (Language) imConfig.get("language");
            List languages = (List) imConfig.get("languages");
            CharacterEncoding encoding = (CharacterEncoding) imConfig.get("encoding");
            URL url = (URL) imConfig.get("connectionURL");
            String repository = (String) imConfig.get("repository");
            String board = (String) imConfig.get("discussionBoard");
            Integer nConsumerSize = (Integer) imConfig.get("consumerSize");
            Integer nThreadPriorityDelta = (Integer) imConfig
                    .get("threadPriorityDelta");
            List urlChecks = (List) imConfig.get("url-checks");
            Map validationConditions = (Map) imConfig
                    .get("validationCondition");
            PreprocessingFilter prepFilter = (PreprocessingFilter) imConfig
                    .get("preprocessingFilter");
            // May be null, for example when IMCustomizePostInvocationController maps its own NOOP
            // method to null; the config then keeps no invocation and its customizePost step does
            // nothing.
            IMCustomizePostInvocation customizePost = (IMCustomizePostInvocation) imConfig
                    .get("customizePost");
            // When absent, the config keeps allowHTML at its field default of true.
            Boolean allowHTMLTags = (Boolean) imConfig.get("allowHTMLTags");
            String publicUserGroup = (String) imConfig.get("publicUserGroup");
            Boolean generateLegacyGrants = (Boolean) imConfig
                    .get("generateLegacyGrants");
            Boolean prepAtCrawlTime = (Boolean) imConfig
                    .get("prepAtCrawlTime");
            Boolean forceHTTPAccess = (Boolean) imConfig
                    .get("forceHTTPAccess");

            // These defaults apply when consumerSize or threadPriorityDelta is absent from the
            // map.
            int consumerSize = 1;
            int threadPriorityDelta = 0;

            if (url == null)
                throw new IncompleteConfigurationException("NO_CONNECTION_URL");

            // The trimmed string is assigned back, so the config receives the trimmed name, and a
            // whitespace-only value counts as missing.
            if (repository == null || (repository = repository.trim()).length() == 0)
                throw new IncompleteConfigurationException("NO_REPOSITORY");

            if (board == null || (board = board.trim()).length() == 0)
                throw new IncompleteConfigurationException("NO_DISCUSSION_BOARD");

            if (docTypeDetector == null)
                throw new IncompleteConfigurationException("NO_DOC_TYPE_DETECTOR");

            // Either key satisfies the check. When both are given, the languages list is used and
            // the single language is ignored.
            if ((languages == null) && (language == null)) {
                throw new ConfigControllerException("BAD_LANGUAGE",
                        new Object[] { languages }, null);
            }

            // Convert single language to list
            if ((language != null) && (languages == null)) {
                languages = new ArrayList();
                languages.add(language);
            }

            // Optional consumer size
            if (nConsumerSize != null) {
                consumerSize = nConsumerSize.intValue();
                // Accepted range is 1 to 256 inclusive: 0 and 257 are rejected, 256 passes.
                if (consumerSize < 1 || consumerSize > 256)
                    throw new ConfigControllerException("BAD_CONSUMER_SIZE",
                            new Object[] { new Integer(consumerSize) }, null);
            }

            // Optional thread priority delta
            if (nThreadPriorityDelta != null) {
                threadPriorityDelta = nThreadPriorityDelta.intValue();
                // Accepts deltas from -9 to 9. For example, -9 passes and 10 is rejected.
                if (Math.abs(threadPriorityDelta) > 9)
                    throw new ConfigControllerException(
                            "BAD_THREAD_PRIORITY_DELTA",
                            new Object[] { new Integer(threadPriorityDelta) },
                            null);
            }

            rc = new IMDiscussionCrawlerConfig(url, repository, board,
                    languages, consumerSize, threadPriorityDelta);

            if (unstructuredAttr != null)
                rc.setHasUnstructuredAttribute(unstructuredAttr.booleanValue());

            // requiresSecurity is applied first as the negation of forcedPublic, so an explicit
            // forcedPublic entry below overrides it. For example, requiresSecurity true with
            // forcedPublic true ends as forced public.
            if (requiresSecurity != null)
                rc.setForcedPublic(!requiresSecurity.booleanValue());

            if (forcedPublic != null)
                rc.setForcedPublic(forcedPublic.booleanValue());

            if (prepAtCrawlTime != null)
                rc.setShouldPrepAtCrawltime(prepAtCrawlTime.booleanValue());

            if (forceHTTPAccess != null)
                rc.setForceHTTPAccess(forceHTTPAccess.booleanValue());

            if (urlBuilder != null)
                rc.setURLBuilder(urlBuilder);

            if (docFilters != null)
                rc.setDocumentFilters(docFilters);

            if (docTypeDetector != null)
                rc.setDocumentTypeDetector(docTypeDetector);

            if (encoding != null) {
                rc.setDefaultEncoding(encoding);
            }
            if (validationConditions != null) {
                rc.setValidationConditions(validationConditions);
            }

            if (prepFilter != null)
                rc.setPreprocessingFilter(prepFilter);

            // Rules shared by all crawlers. If no entry exists under this key, an empty list is
            // set, so the config never holds null global rules.
            GenericCrawlerFilterConfig genericCrawlerFilterConfig =
                (GenericCrawlerFilterConfig) Execution.context().config().get(
                new Key("content.general-crawler-reject-pattern"));
            if (genericCrawlerFilterConfig != null) {
                List globalCrawlRules =
                    genericCrawlerFilterConfig.getGenericCrawlerFilterList();
                rc.setGlobalCrawlRules(globalCrawlRules);
            } else {
                rc.setGlobalCrawlRules(Collections.EMPTY_LIST);
            }

            rc.initializeURLChecker();

            rc.setCollectionName(name);

            // set allow html flag
            if (allowHTMLTags != null)
                rc.setAllowHTML(allowHTMLTags.booleanValue());

            if (customizePost != null)
                rc.setIMCustomizePostInvocation(customizePost);

            // public user group refkey value
            if (publicUserGroup != null
                    && (publicUserGroup = publicUserGroup.trim()).length() > 0) {
                // Example: " a, ,b,a " is trimmed to "a, ,b,a" and yields tokens "a", " ", "b" and
                // "a". Trimming each drops the blank one, and the set removes the duplicate,
                // giving {a, b}.
                HashSet groups = new HashSet(2);
                StringTokenizer st = new StringTokenizer(
                        publicUserGroup, ",");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken().trim();
                    if (token.length() > 0) {
                        groups.add(token);
                    }
                }
                // A value made only of commas and spaces, such as ", ,", gives an empty set, and
                // the grant groups are then left unset.
                if (groups.size() > 0) {
                    rc.setGrantAllUserGroupRefKeys(groups);
                }
            }

            if (generateLegacyGrants != null) {
                rc.setGenerateLegacyGrants(generateLegacyGrants.booleanValue());
            }

        } catch (Exception ex) {
            // Also catches the IncompleteConfigurationException and ConfigControllerException
            // thrown above, so callers always get them wrapped with the original value.
            throw new ConfigControllerException(value, ex);
        }

        // Non-null whenever no exception was thrown, since the config is constructed before any
        // optional setting is applied.
        return rc;
    }
}
