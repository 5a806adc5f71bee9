/*
 * Holds the connection, credential, template and crawl settings for the Siebel crawler and creates
 * crawlers bound to this config. The crawler reads the URL, user, password, URL builder
 * properties, date format and batch count from here. XSL transformers come from a template
 * resolved by name; the factory is shared by all configs and the compiled template is cached per
 * instance, both under one static lock.
 */
package com.renrevia.content.siebel;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.ModificationDateConfig;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.CustomResolver;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

public class SiebelCrawlerConfig  extends ModificationDateConfig implements ILogConstants {
	/**
	 * Shared by every instance; guards creation of the factory and of each compiled template.
	 */
	private static Object lock = null;
	private static TransformerFactory tFactory = null;
	/**
	 * Compiled form of templateName; set back to null when the name changes so the next
	 * getTransformer recompiles it.
	 */
	private Templates template = null;
	private boolean compareToUpdated = false;
	private URL connectionURL;
	private Properties connectionProps;
	private String objectType; 
	private String templateName = "standard.xsl";
	private String user = null;
	private String password = null;
	/**
	 * Thirty seconds, in milliseconds.
	 */
	protected static final long DEFAULT_RETRY_SLEEP = 30 * 1000;
	protected long retrySleep = DEFAULT_RETRY_SLEEP;
	protected int retryCount = 0;	
	/**
	 * 7200 seconds is two hours.
	 */
	protected int timeoutSeconds = 7200;
	/**
	 * Null until setDateFormat is called; the crawler uses it both to parse and to format extract
	 * times.
	 */
	protected SimpleDateFormat dateFormat = null;
    private Boolean isHttp = null;
	static {
	  lock = new Object();
	  tFactory = null; // created lazily in getTransformer
	  // declare version
	   new String("$Id: SiebelCrawlerConfig.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}
	private String loginMachine = "";
	private String loginDomain = "";
	private String loginUser = "";
	private String loginPassword = "";
	private String resultLocation = "";
	private String xslLocation = "";
	private String siebelDataMapKey = "";
	private ProcessingDocumentXml processingXml = null;
	private boolean skipSiebelRetrieval = false;
	private boolean isLocalAccess = true;
	private int objectModifiedDays = -1;
	static final String FIELD_RENREVIA_CHANGE = "Renrevia_Change";	
	static final String FIELD_UPDATED = "Updated";
	/**
	 * Zero by default, which makes the crawler send a single detail request.
	 */
	protected int siebelBatchCount = 0;
	protected boolean contentAsIM = false;
	
	/**
	 * ctor storing the connection information given.  
	*/
	public SiebelCrawlerConfig(URL connectionURL, Properties props, String user, String password, String objectType, Boolean isHttp) {
	  this.connectionURL = connectionURL;
	  // The entries are copied into a new Properties, so later changes to the caller's object do
	  // not reach this config; null gives an empty set.
	  connectionProps = new Properties();
	  if (props != null) connectionProps.putAll(props);
	  this.objectType = objectType;
	  this.user = user;
	  this.password = password;
      this.isHttp=isHttp;
	}
	
	/**
	 * This constructor leaves connectionProps, objectType and isHttp null.
	 */
	public SiebelCrawlerConfig(URL connectionURL, String user, String password) {
	  this.connectionURL = connectionURL;
	  this.user = user;
	  this.password = password;
	}
	
	/**
	 * set the retry count
	 */
	void setRetry (int retryCount, int retrySleep) {
		this.retryCount = retryCount;
		this.retrySleep = retrySleep;
	}
	
	/**
	 * set the timeout to be used for all server calls made 
	 */
	void setTimeoutSeconds(int timeoutSecs) {
		this.timeoutSeconds = timeoutSecs;
	}

	/**
	 * set the template to use during transformation of the crawled data
	 * 
	 * @param templateName the xsl template to use during crawling operations
	 */
	public void setTemplate (String templateName) {
		// Null, blank or unchanged names are ignored; " my.xsl " is trimmed to "my.xsl" before
		// comparison.
		if (templateName != null) {
			if ((templateName = templateName.trim()).length() > 0) {
				if (!this.templateName.equals(templateName)) {
					this.templateName = templateName;
					template = null;
				}
			}
		}
	}

	public boolean isContentAsIM() {
		return contentAsIM;
	}

	public void setContentAsIM(boolean contentAsIM) {
		this.contentAsIM = contentAsIM;
	}

	/**
	 * construct a url that conforms to the url builder given
	 *
	 * @param sd the search document filled out with the crawled information
	 *
	 * @return the value constructed from the URL builder
	 *
	 * @throws CrawlerException thrown if there is a problem generating
	 * the url for the document provided.
	 */
	public String buildDisplayURL (Document sd) throws CrawlerException {
	   // without a url builder the fetch url is used as the display url
		String rc = null;
		// With a URL builder its URL is returned. Without one, the fetch URL is also stored as the
		// document's display URL.
		if (urlBuilder != null) {
			rc = urlBuilder.buildURL(sd);
		} else {
			rc = sd.getFetchURL();
			sd.setDisplayURL(rc);
			System.out.println("displayURL = " + sd.getDisplayURL());
		}
		return rc;
	}
   
   /*
    * (non-Javadoc)
    * @see com.renrevia.content.CrawlerConfig#getCrawler()
    */
   public Crawler getCrawler() throws CrawlerException {
      return new SiebelCrawler(this);
   }
   
   
   /* (non-Javadoc)
    * @see com.renrevia.content.CrawlerConfig#fetchExistingContent()
    */
   public boolean fetchExistingContent() {
      return true;
   }

   /**
    * @return the connection url
    */
   public URL getConnectionURL() {
      return connectionURL;
   }

   /**
    * @return the connection properties
    */
   public Properties getConnectionProps() {
      return connectionProps;
   }

 /**
  * The factory is created once for all configs, and the template once per instance and name,
  * resolved through CustomResolver. A null template raises TEMPLATE_LOCATION_FAILED, and a
  * TransformerException is logged and wrapped. Each call returns a new Transformer because a
  * Transformer is not thread-safe, while Templates can be shared.
  */
 protected Transformer getTransformer() throws SiebelException {
   Transformer rc = null;
   try {
     synchronized (lock) {
       if (tFactory == null) {
         tFactory = TransformerFactory.newInstance();
       }
       if (template == null) { 

          // The template name is tried against each of these prefixes.
          CustomResolver r = new CustomResolver(new String[]{"", "/", "/webapps/", "/webapps/xsl/"});
       template = tFactory
               .newTemplates(r.resolve(templateName,""));
         if (template == null) {
           throw new SiebelException("TEMPLATE_LOCATION_FAILED", new Object[] {templateName});
         }
       }
       rc = template.newTransformer();
     }
   }
   catch (TransformerException ex) {
     Execution.context().log().event(LOG_FATAL, "TEMPLATE_FAILURE", ex);
     throw new SiebelException("TEMPLATE_FAILURE", new Object[] {templateName}, ex);
   }
   return rc;
 }

   public void setLoginMachine(String loginMachine) {
      this.loginMachine = loginMachine;
   }

   public void setLoginDomain(String loginDomain) {
      this.loginDomain = loginDomain;
   }

   public void setLoginUser(String loginUser) {
      this.loginUser = loginUser;
   }

   public void setLoginPassword(String loginPassword) {
      this.loginPassword = loginPassword;
   }

   public void setResultLocation(String resultLocation) {
      this.resultLocation = resultLocation;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.content.CrawlerConfig#getCSType()
    */
   public ContentSourceType getCSType() {
      return ContentSourceType.SIEBEL;
   }

   public String getXslLocation() {
      return xslLocation;
   }

   public void setXslLocation(String xslLocation) {
      xslLocation.replace(File.pathSeparatorChar, '/');
      // Guarantees a trailing slash, so "xsl" is stored as "xsl/".
      if (!xslLocation.endsWith("/")) {
         xslLocation += "/"; 
      }
      this.xslLocation = xslLocation;
   }

   public ProcessingDocumentXml getProcessingXml() {
      return processingXml;
   }

   public void setProcessingXml(ProcessingDocumentXml processingXml) {
      this.processingXml = processingXml;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public void setSkipSiebelRetrieval(boolean skipSiebelRetrieval) {
      this.skipSiebelRetrieval = skipSiebelRetrieval;
   }

   public void setObjectModifiedDays(int objectModifiedDays) {
      this.objectModifiedDays = objectModifiedDays;
   }

   public void setLocalAccess(boolean localAccess) {
      isLocalAccess = localAccess;
   }

	public void setCompareToUpdated(boolean compareToUpdated) {
		this.compareToUpdated = compareToUpdated;
	}

	public boolean getCompareToUpdated () {
		return compareToUpdated; 
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getUser() {
		return user;
	}
	
	/**
	 * Returns the shared instance; SimpleDateFormat is not thread-safe, so concurrent crawlers
	 * share its state.
	 */
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}
	
    public String getSiebelDataMapKey() {
      return siebelDataMapKey;
   }

   public void setSiebelDataMapKey(String siebelDataMapKey) {
      this.siebelDataMapKey = siebelDataMapKey;
   }
   
   
   /**
    * A value of zero or less makes the crawler send one request for all SRs.
    */
   public int getSiebelBatchCount() {
	   return siebelBatchCount;
   }
   
   public void setSiebelBatchCount(int siebelBatchCount) {
	   this.siebelBatchCount = siebelBatchCount;
   }   

}
