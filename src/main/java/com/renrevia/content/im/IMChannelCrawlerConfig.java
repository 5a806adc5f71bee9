/*
 * Holds the crawl settings for one channel of a repository and turns them into the URLs and
 * decisions the channel crawler uses. The controller in this package creates it, fills it through
 * the setters, and hands it to the crawler that getCrawler creates. Display URLs come from a
 * configured builder or are assembled from the HTTP path and the document's channel and repository
 * reference keys. Category attribute specs such as "Name[option,option]" are parsed into inner
 * CategoryAttributeInstructions objects, keyed by attribute name. Whether resources are read from
 * local files is worked out once, by resolving the connect host, and then cached.
 */
package com.renrevia.content.im;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.infra.Execution;
import com.renrevia.util.regex.RegexReplacement;
import com.renrevia.util.xml.Node;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A configuration for a particular channel of a repository.
 */
public class IMChannelCrawlerConfig extends IMCrawlerConfig
	implements IIMLogConstants {
	
	static {
		new String("$Id: IMChannelCrawlerConfig.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
	}

	protected static final String URN = "ContentCrawler";

	/** The channel. */
	protected String channel;
	/**
	 * Passed in at construction; it has no setter, so it stays fixed for the life of the config.
	 */
	protected IMCrawlMode crawlMode;
	protected IURLBuilder attachmentURLBuilder;
	/**
	 * Unmodifiable map from attribute name to its CategoryAttributeInstructions; it stays null
	 * until setCategoryAttributes runs.
	 */
	protected Map categoryAttributes;
	protected String documentTitlePattern;
	protected IMCustomizeDocumentInvocation customizeDocument;
	/**
	 * Tri-state: null means not yet decided; useFileAccess fills it on first call and
	 * setUseFileAccess forces it to true.
	 */
	protected Boolean isLocal;
	protected String httpPath;
	protected String resourcePath;
	protected String metaHttpPath;
	protected String metaResourcePath;
	protected RegexReplacement accessBaseURLReplacement;

	protected boolean allowIMPreFilter = false;

	protected boolean forceHttpAccess = false;

	/**
	 * Construct a crawler config.
	 */
	public IMChannelCrawlerConfig(URL connectURL, String repository, String channel, List languages,
			IMCrawlMode crawlMode, int consumerSize, int threadPriorityDelta) {
		super(connectURL, repository, languages, consumerSize, threadPriorityDelta);
		this.channel = channel;
		this.crawlMode = crawlMode;
	}

	public void setAttachmentURLBuilder(IURLBuilder urlBuilder) {
		this.attachmentURLBuilder = urlBuilder;
	}

	/**
	 * Get the channel.
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * Get the crawl mode.
	 * 
	 * @return Returns the crawlMode.
	 */
	public IMCrawlMode getCrawlMode() {
		return crawlMode;
	}

	/**
	 * Get the crawler.
	 * 
	 * @see com.renrevia.content.CrawlerConfig#getCrawler()
	 */
	public Crawler getCrawler() {
		return new IMChannelCrawler(this);
	}

	/**
	 * Build the display URL for the specified document.
	 */
	public String buildDisplayURL(IMDocument document) throws CrawlerException {
		String rc = document.getDisplayURL();
		if (urlBuilder != null)
			rc = urlBuilder.buildURL(document);
		else {
			StringBuffer buf = null;
			int idx = httpPath.indexOf("://");
			if (idx > 0) {
				idx = httpPath.indexOf("/", idx + 3);
				if (idx > 0)
					buf = new StringBuffer(httpPath.substring(0, idx + 1));
			}
			if (buf == null)
				buf = new StringBuffer(httpPath);

			IMChannelDefinition channelDefinition = document.getChannelDefinition();
			buf.append(channelDefinition.getRepositoryDefinition().getRefKey()).append("/");
			buf.append("index?channel=").append(channelDefinition.getRefKey()).append("&");
			// Published documents get an "S:" marker before their external id, so the same id maps
			// to different display links depending on publication state.
			if (!document.isPublished())
				buf.append("id=").append(document.getExternalDocId());
			else
				buf.append("id=S:").append(document.getExternalDocId());
			buf.append("&actp=SEARCH");
			rc = buf.toString();
		}
		// Only the builder branch can leave rc null, since the assembled URL is never null; the
		// fetch URL is then used.
		if (rc == null)
			rc = document.getFetchURL();
		return rc;
	}

	public String buildAttachmentDisplayURL(IMDocument document) throws CrawlerException {
		String rc = null;
		if (attachmentURLBuilder != null) {
			rc = attachmentURLBuilder.buildURL(document);
		}
		// Fall back to the document's display URL, then its access URL
		if (rc == null) {
			rc = document.getDisplayURL();
			if (rc == null)
				rc = document.getAccessURL();
		}
		return rc;
	}

	public String getURN() {
		return URN;
	}

	/**
	 * Parse the category attributes.
	 */
	synchronized void setCategoryAttributes(List names) {
		// Each entry is "name" or "name[instructions]". For example,
		// "Product[categoryPrefix=Prod,includeText]" gives the key "Product" and the instruction
		// text "categoryPrefix=Prod,includeText". A duplicate name replaces the earlier entry. The
		// whole map is swapped in at the end, so readers never see a half-built map.
		HashMap tmp = new HashMap();
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = ((String) it.next()).trim();
			int idx = name.indexOf("[");
			CategoryAttributeInstructions cai;
			// idx > 0 means a '[' at position 0 is not split off, and the whole trimmed text stays
			// the name.
			if (idx > 0) {
				int end = name.indexOf("]");
				// A missing closing bracket is tolerated: the instructions run to the end of the
				// string.
				if (end < 0)
					end = name.length();

				String instructions = name.substring(idx + 1, end);
				name = name.substring(0, idx);
				cai = new CategoryAttributeInstructions(name, instructions);
			} else
				cai = new CategoryAttributeInstructions(name, null);
				
			tmp.put(name, cai);
		}
		categoryAttributes = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Returns null, not an empty collection, when no category attributes were configured.
	 */
	public Collection getCategoryAttributeInstructions() {
		if (categoryAttributes != null)
			return categoryAttributes.values();
		else
			return null;
	}

	/**
	 * Builds a new set on every call, and returns it empty when nothing is configured.
	 */
	public Set getCategoryAttributes() {
		HashSet tmp = new HashSet();
		if (categoryAttributes != null) {
			for (Iterator it = categoryAttributes.values().iterator(); it.hasNext();) {
				CategoryAttributeInstructions cai = (CategoryAttributeInstructions) it.next();
				tmp.add(cai.configString());
			}
		}
		return tmp;
	}

	/**
	 * Get the category attribute instructions for this field definition.
	 */
	public CategoryAttributeInstructions getCategoryAttributeInstructions(IMChannelDefinition.IMFieldDefinition fieldDef) {
		CategoryAttributeInstructions rc = null;
		// The lookup key is the field's full reference key, so configured names must match that
		// form exactly.
		if (categoryAttributes != null)
			rc = (CategoryAttributeInstructions) categoryAttributes.get(fieldDef.getFullReferenceKey());
		return rc;
	}

	public void setDocumentTitlePattern(String documentTitlePattern) {
		this.documentTitlePattern = documentTitlePattern;
	}

	public String getDocumentTitlePattern() {
		return documentTitlePattern;
	}

	public IMCustomizeDocumentInvocation getCustomizeDocument() {
		return customizeDocument;
	}

	public void setIMCustomizeDocumentInvocation(IMCustomizeDocumentInvocation customizeDocument) {
		this.customizeDocument = customizeDocument;
	}

	/**
	 * Does nothing without a configured invocation. Only InvocationTargetException is wrapped into
	 * a CrawlerException; anything else the invocation throws propagates unchanged.
	 */
	public void customizeDocument(IMDocument document, Node documentNode) throws CrawlerException {

		if (customizeDocument != null) {
			try {
				customizeDocument.invoke(document, documentNode, this);
			} catch (InvocationTargetException ex) {
				throw new CrawlerException("CUSTOMIZE_DOCUMENT_ERROR", ex);
			}
		}
	}

	public IURLBuilder getAttachmentURLBuilder() {
		return this.attachmentURLBuilder;
	}

	void setHttpPath(String httpPath) {
		this.httpPath = httpPath;
	}

	public String getHttpPath() {
		return this.httpPath;
	}

	void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	void setMetaResourcePath(String metaResourcePath) {
		this.metaResourcePath = metaResourcePath;
	}

	void setMetaHttpPath(String metaHttpPath) {
		this.metaHttpPath = metaHttpPath;
	}

	synchronized void setUseFileAccess() {
		isLocal = new Boolean(true);
	}

	/**
	 * These accessors are synchronized with useFileAccess because the flag is read there while the
	 * cached decision is computed.
	 */
	public synchronized boolean isForceHTTPAccess() {
		return forceHttpAccess;
	}

	public synchronized void setForceHTTPAccess(boolean forceAccess) {
		this.forceHttpAccess = forceAccess;
	}

	public boolean isAllowIMPreFilter() {
		return allowIMPreFilter;
	}

	public void setAllowIMPreFilter(boolean allowIMPreFilter) {
		this.allowIMPreFilter = allowIMPreFilter;
	}

	/**
	 * Return ContentSource type for crawler config.
	 * 
	 * @return fixed "IM"
	 */
	public ContentSourceType getCSType() {
		return ContentSourceType.IM;
	}

	/**
	 * Return whether the the configuration indicates a local file access of IM resources.
	 * 
	 * @return whether the the configuration indicates a local file access of IM resources.
	 */
	public synchronized boolean useFileAccess() {
		// Computed once: forceHttpAccess is consulted only on this first call, so changing it
		// afterwards does not change the cached result. A host that cannot be resolved leaves the
		// decision at false.
		if (isLocal == null) {
			isLocal = Boolean.FALSE;
			if (!forceHttpAccess) {
				try {
					InetAddress local = InetAddress.getLocalHost();
					// The connect host counts as local if any of its addresses is a loopback
					// address or equals this machine's primary address; the first match ends the
					// search.
					InetAddress ias[] = InetAddress.getAllByName(connectURL.getHost());
					for (int i = 0; i < ias.length; i++) {
						InetAddress ia = ias[i];
						if (ia.isLoopbackAddress()) {
							Execution.context().log().event(LOG_INFORMATION, "IM_CRAWLER_FILE_ACCESS_WITH_LOOPBACK");
							isLocal = Boolean.TRUE;
							break;
						}
						if (ia.equals(local)) {
							Execution.context().log().event(LOG_INFORMATION, "IM_CRAWLER_FILE_ACCESS_WITH_LOCAL_MACHINE");
							isLocal = Boolean.TRUE;
							break;
						}
					}
				} catch (UnknownHostException ex) {
					// Ignore
				}
			}
		}
		// Even a local host needs both resource paths configured; otherwise HTTP access is used.
		return isLocal.booleanValue() && resourcePath != null && metaResourcePath != null;
	}
	
	/**
	 * Stores the configured replacement for the access base URL.
	 * 
	 * @param accessBaseURLReplacement
	 */
	public void setAccessBaseURLReplacement(RegexReplacement accessBaseURLReplacement) {
		this.accessBaseURLReplacement = accessBaseURLReplacement;
	}

	/**
	 * Replaces the URL base with the configured value, if any.
	 * 
	 * @param originalURL 
	 * @return modified URL
	 */
	public String processAccessBaseURLReplacement(String originalURL) {
		String rc = originalURL;
		System.out.println("processAccessBaseURLReplacement: called for " + originalURL);
		if (this.accessBaseURLReplacement != null) {
			System.out.println("processAccessBaseURLReplacement: found " + accessBaseURLReplacement );
			// Without a configured replacement the URL is returned unchanged.
			rc = accessBaseURLReplacement.replaceAll(rc);
			System.out.println("processAccessBaseURLReplacement: changed to " + rc);
		}
		return rc;
	}


	/**
	 *  Describes instructions for generating a category path from an attribute value.
	 */
	public class CategoryAttributeInstructions {
		/**
		 * LITERAL_VALUE_PREFIX etc. start with their bare keyword, so a startsWith test on the
		 * bare keyword also matches the "=value" form.
		 */
		public static final String LITERAL_VALUE = "literalValue";
		public static final String LITERAL_VALUE_PREFIX = LITERAL_VALUE + "=";
		public static final String CATEGORY_PREFIX = "categoryPrefix=";
		public static final String INCLUDE_TEXT = "includeText";
		public static final String INCLUDE_TEXT_PREFIX = INCLUDE_TEXT + "=";
		public static final String LOOKUP_VALUES = "lookupValues";
		public static final String LOOKUP_VALUES_PREFIX = LOOKUP_VALUES + "=";

		protected String name;
		protected boolean escapeValue = true;
		protected String categoryPrefix = null;
		protected boolean includeText = false;
		protected Properties lookupValues = null;

		/**
		 * Instructions are split on commas and the tokens are not trimmed, so a token with a
		 * leading space matches no keyword and is ignored. Later tokens override earlier ones for
		 * the same setting.
		 */
		public CategoryAttributeInstructions(String name, String instructions) {
			this.name = name;
			if (instructions != null) {
				
				for (StringTokenizer st = new StringTokenizer(instructions, ","); st.hasMoreTokens();) {
					String instruction = st.nextToken();
					// "literalValue" alone or "literalValue=true" turns escaping off; only an
					// explicit false value, as in "literalValue=false", leaves escapeValue true.
					if (instruction.startsWith(LITERAL_VALUE) || instruction.startsWith(LITERAL_VALUE_PREFIX)) {
						boolean setting = false;
						if (instruction.length() > LITERAL_VALUE_PREFIX.length()) {
							setting = !Boolean.valueOf(instruction.substring(LITERAL_VALUE_PREFIX.length())).booleanValue();
						}
						escapeValue = setting;
					} 
					else if (instruction.startsWith(CATEGORY_PREFIX)) {
						String setting = null;
						// "categoryPrefix=" with nothing after it resets the prefix to null;
						// otherwise a trailing dot is ensured, so "Prod" becomes "Prod.".
						if (instruction.length() > CATEGORY_PREFIX.length()) {
							setting = instruction.substring(CATEGORY_PREFIX.length());
							if (!setting.endsWith("."))
								setting += ".";
						}
						categoryPrefix = setting;
					}
					else if (instruction.startsWith(INCLUDE_TEXT) || instruction.startsWith(INCLUDE_TEXT_PREFIX)) {
						// A bare "includeText" enables it; "includeText=false" disables it.
						boolean setting = true;
						if (instruction.length() > INCLUDE_TEXT_PREFIX.length()) {
							setting = Boolean.valueOf(instruction.substring(INCLUDE_TEXT_PREFIX.length())).booleanValue();
						}
						includeText = setting;
					}
					else if (instruction.startsWith(LOOKUP_VALUES_PREFIX)) {
						lookupValues = new Properties();
						// Pairs are separated by '|' within a single comma token, so values cannot
						// contain commas. For example, "lookupValues=a=1|b=2" maps a to 1 and b to
						// 2. Pairs with no '=' or an empty key are skipped.
						StringTokenizer st2 = new StringTokenizer(instruction.substring(LOOKUP_VALUES_PREFIX.length()), "|");
						while (st2.hasMoreTokens()) {
							String value = st2.nextToken().trim();
							int idx = value.indexOf("=");
							if (idx > 0)
								lookupValues.put(value.substring(0, idx),
										value.substring(idx + 1, value.length()));
						}
					}
				}
			}
		}

		public String getName() {
			return name;
		}

		public boolean escapeValue() {
			return escapeValue;
		}

		public String getCategoryPrefix() {
			return categoryPrefix;
		}

		public boolean includeText() {
			return includeText;
		}

		public Properties getLookupValues() {
			return lookupValues;
		}

		/**
		 * Rebuilds a bracketed spec listing only the non-default settings, for example
		 * "Product[categoryPrefix=Prod.,includeText=true]". found tracks whether the bracket is
		 * already open, so that commas go only between entries. Lookup values are written in the
		 * Properties toString form, not the '|' input syntax.
		 */
		public String configString() {
			StringBuffer sb = new StringBuffer(name);
			boolean found = false;
			if (!escapeValue) {
				sb.append("[");
				found = true;
				sb.append(LITERAL_VALUE_PREFIX).append(true);
			} 
			if (categoryPrefix != null) {
				if (found)
					sb.append(",");
				else {
					sb.append("[");
					found = true;
				}
				sb.append(CATEGORY_PREFIX).append(categoryPrefix);
			}
			if (includeText) {
				if (found)
					sb.append(",");
				else {
					sb.append("[");
					found = true;
				}
				sb.append(INCLUDE_TEXT_PREFIX).append(true);
			} 
			if (lookupValues != null && lookupValues.size() > 0) {
				if (found)
					sb.append(",");
				else {
					sb.append("[");
					found = true;
				}
				sb.append(LOOKUP_VALUES_PREFIX).append(lookupValues);
			}
			if (found)
				sb.append("]");
			return sb.toString();
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Diagnostic form. Unlike configString it shows escapeValue when it is true, that is,
			// at its default.
			StringBuffer sb = new StringBuffer(super.toString()).append("(");
			sb.append("name=" + name);
			if (escapeValue)
				sb.append(":escapeValue");
			if (categoryPrefix != null)
				sb.append(":categoryPrefix=").append(categoryPrefix);
			if (includeText)
				sb.append(":includeText");
			if (lookupValues != null && lookupValues.size() > 0)
				sb.append(":lookupValues").append(lookupValues);
			sb.append(")");
			return sb.toString();
		}
	}
}
