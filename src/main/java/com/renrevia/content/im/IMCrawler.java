/*
 * Base crawler for an IM engine, reached over Apache SOAP RPC or, when the system property
 * im.unittest is true, through local XML files under unittestBaseURL. It loads one repository
 * definition per language and caches it in repositoryResource; getRepositoryDefinition fills that
 * cache and also leaves the last definition it looked up in repositoryDefinition, which
 * getDefaultRepositoryDefinition reads. Replacement tokens are fetched the same way but are never
 * cached here. addLabel walks the cached definitions and builds facet labels and descriptions for
 * channels, discussion boards, forums and typed objects, then saves them through the navigation
 * service. Static helpers build taxonomy and facet names, URL-escape them and strip markup tags.
 * findComplete waits on the download queue and then stores the server time that setMetaInfo
 * recorded into the shared crawl state.
 */
package com.renrevia.content.im;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.SimpleLanguageLabel;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.soap.Fault;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * Abstract base class for the IM crawlers.
 * Subclasses provide the transport used to interact with the IM engine.
 */
public abstract class IMCrawler extends Crawler implements IIMLogConstants,ICMSXMLConstants
{
  protected static final String META_INFO_TAG           ="meta-info";
  protected static final String SERVER_TIME_TAG         ="server-time-millis";
  protected static final String REPOSITORY_ID_TAG       ="repository-id";
  protected static final String REPOSITORY_REFKEY_TAG   ="repository-refkey";
  protected static final String LOCALE_TAG              ="locale-code";

  protected static final String ID_ATTR                 ="id";
  protected static final String INSERTED_TAG            ="inserted";
  protected static final String UPDATED_TAG             ="updated";
  protected static final String DELETED_TAG             ="deleted";

  /**
   * Holds the same text as LOCALE_TAG.
   */
  protected static final String LOCALE_CODE_TAG         ="locale-code";

  /**
   * Matches '<', then any whitespace or slashes, then a letter, then the fewest characters up to
   * the next '>'; DOTALL lets one tag span lines. So "<br/>" and "</p >" match, while "a < 3" and
   * "<=" do not, because no letter follows the '<'.
   */
  public static final Pattern TAG_PATTERN = Pattern.compile("<[\\s/]*?\\p{Alpha}.*?>",Pattern.MULTILINE | Pattern.DOTALL);

  static { new String("$Id: IMCrawler.java 60671 2014-05-02 07:01:35Z dev@build.example $"); }

  /**
   * The queue that findComplete blocks on before it records the crawl timestamp.
   */
  protected DownloadQueue queue;
  protected Log           log;
  /**
   * getRepositoryDefinition checks this for null, but findComplete, getLanguag2ReplacementTokens
   * and getUnitTestReader use it directly, so it must be set before they run.
   */
  protected IMCrawlerState state = null;

  /**
   * Holds whichever definition getRepositoryDefinition returned last, not necessarily the one for
   * the default locale.
   */
  protected IMRepositoryDefinition repositoryDefinition;
  /**
   * Language to IMRepositoryDefinition cache, created on first use and returned as is by
   * getLocaledRepositoryResource.
   */
  protected Map                    repositoryResource;

  protected Timestamp lastCrawlTimestamp;

  /**
   * Set by setMetaInfo; findComplete copies it into the state as the crawl timestamp, so it stays
   * null unless setMetaInfo ran first.
   */
  protected Timestamp serverTimestamp;

  protected boolean firstDoc = true;
  protected boolean unittest = false;
  /**
   * Base for the test files in-<n>.xml, repository_info-<repository>.xml and
   * replacement_tokens-<repository>.xml. Only getUnitTestReplacementTokens gives it a default
   * value.
   */
  protected URL unittestBaseURL;

  /**
   * Sent as the integer "protocol" parameter in both SOAP calls.
   */
  protected static final int PROTOCOL_VERSION = 2;

  protected IMCrawler()
  {
  }
  
  /**
   * Blocks until the download queue drains, then saves the server time as the new crawl timestamp
   * and logs the state at level 3. Returns true in every case.
   */
  public boolean findComplete()
  {
    queue.waitToComplete();
    state.setCrawlTimestamp(serverTimestamp);
    state.log(3);
    
    return true;
  }
  
  protected void setMetaInfo(Timestamp serverTimestamp)
  {
    this.serverTimestamp   =serverTimestamp;  
  }

  /**
   * Neither lifecycle hook does any work at this level.
   */
  public void rundown() throws CrawlerException {}
  public void connect(CrawlerConfig conf) throws CrawlerException {}
  
  /**
   * Factory through which subclasses supply the transport-specific download worker for the given
   * queue and HTTP client.
   */
  abstract DownloadThread createDownloadThread(ThreadGroup tg, String tgname, DownloadQueue q, CloseableHttpClient  httpClient, RequestConfig requestConfig);

  public byte[] getContent(CrawlerConfig conf, Document doc) throws CrawlerException
  {
    return null;
  }

  /*
   * Returns the default repository definition (at this moment the locale of the definition is unknown
   * so the concept of "default" does not apply exactly.
   */
  public synchronized IMRepositoryDefinition getDefaultRepositoryDefinition(IMCrawlerConfig conf) throws CrawlerException
  {
    // The map is filled for the configured languages first. Then the default locale of the
    // last-loaded definition picks the entry. With languages [de, en] and default en, this returns
    // the cached en definition. If the default locale is not among the configured languages, get
    // returns null.
    Map repositoryResources=getLocaledRepositoryResource(conf);
    return (IMRepositoryDefinition)repositoryResources.get(repositoryDefinition.getDefaultLocale()); 
  }
  
 /*
  * Cache repository definition (per locale)
  */
  public synchronized IMRepositoryDefinition getRepositoryDefinition(IMCrawlerConfig conf,Language language) throws CrawlerException
  {
    if(repositoryResource==null)
      repositoryResource=new HashMap();
    
    // The shared field is reassigned even on a cache hit, so it always tracks the most recently
    // requested language.
    repositoryDefinition=(IMRepositoryDefinition)repositoryResource.get(language);
    if(repositoryDefinition==null)
    {
      // Boolean.getBoolean is true only when the system property im.unittest equals "true" (case
      // ignored). In that case the definition comes from a local file instead of the SOAP service.
      if(!Boolean.getBoolean("im.unittest"))
        repositoryDefinition=downloadRepositoryDefinition(conf,language);
      else
        repositoryDefinition=getUnitTestRepositoryDefinition(conf,language);
      // Keeps the crawl state in step with each newly loaded definition.
      if(state!=null)
        state.setRepositoryDefinition(repositoryDefinition);
      
      repositoryResource.put(language,repositoryDefinition);
      // Logged only when the definition is first loaded, not on cache hits.
      repositoryDefinition.log(4);
    }
    
    return repositoryDefinition;
  }
  
 /*
  * Returns all repository resources for configured locales of the current collection  
  */
  public synchronized Map getLocaledRepositoryResource(IMCrawlerConfig conf) throws CrawlerException
  {
    List languages=conf.getLanguages();
    // LANG_AUTO in the configuration means every enabled language.
    if(languages.contains(Language.LANG_AUTO))
      languages=Language.getEnabledLanguages();
    
    // Each call only fills the cache. The returned map can also hold languages that earlier calls
    // loaded.
    for(int i=0; i<languages.size(); i++)
      getRepositoryDefinition(conf,(Language)languages.get(i)); 
    
    return repositoryResource; 
  }
  
  /**
   * Every call goes to the service or file again. The last-crawl timestamp is used only on the
   * SOAP path.
   */
  protected synchronized IMReplacementTokens obtainReplacementTokens(IMCrawlerConfig conf,Language language,Timestamp lastCrawlTimestamp) throws CrawlerException
  {  
    IMReplacementTokens replacementTokens;  
    if(!Boolean.getBoolean("im.unittest"))
      replacementTokens=downloadReplacementTokens(conf,language,lastCrawlTimestamp);
    else
      replacementTokens=getUnitTestReplacementTokens(conf,language);
    
    return replacementTokens;
  }
  
 /*
  * The replacement tokens for translations, per language, as cached in the crawler state.
  */
  public Map getLanguag2ReplacementTokens()
  {
    return state.getLanguag2ReplacementTokens();
  }
  
  /**
   * Opens in-<counter>.xml under unittestBaseURL. When level 4 logging is on, the whole file is
   * read into memory and parsed just to log it. Because that consumes the stream, a reader over
   * the buffered text is returned instead, with its lines joined and no line breaks.
   */
  protected Reader getUnitTestReader(IMCrawlerConfig conf,Language language) throws CrawlerException 
  {
    BufferedReader rc=null;
    StringBuffer   buffer;
    URL url=null;
    try
    {
      url = new URL(unittestBaseURL,"in-"+state.getUnitTestCounter()+".xml");
      rc = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"));
      if(Execution.context().log().shouldLog(4))
      {
        buffer = new StringBuffer();
        String line = null;
        while ((line = rc.readLine()) != null)
          buffer.append(line);

        String xmlString = buffer.toString();

        try
        {
          NodeBuilder nb=new NodeBuilder();
          Node n=(Node)nb.process(new StringReader(xmlString));
          Execution.context().log().event(4,"IM_CRAWLER_GET_CONTENT_MSG",(Object)n);    
        }
        catch(NodeBuilderException ex)
        {
          // A file that cannot be parsed is logged raw at fatal level and stops the crawl.
          Execution.context().log().event(LOG_FATAL,"IM_CRAWLER_GET_CONTENT_RESPONSE",(Object)xmlString);    
          throw new CrawlerException("IM_CRAWLER_GET_CONTENT_PARSE_EXCEPTION",(Throwable)ex);
        }
        rc = new BufferedReader(new StringReader(xmlString));
      }  
      // The counter advances only after the file opened, so successive calls read in-3.xml, then
      // in-4.xml, and so on.
      state.incUnitTestCounter();
    }
    catch(IOException ex) 
    {
      // On any I/O failure the reader is closed and the URL is reported. The URL is null if
      // building it failed.
      if(rc!=null)
        try { rc.close(); }catch(IOException ex2) {}

      throw new CrawlerException("UNABLE_TO_CONNECT",new Object[]{url});
    }
    
    return rc;
  }
  
  protected IMRepositoryDefinition downloadRepositoryDefinition(IMCrawlerConfig conf,Language language) throws CrawlerException 
  {
    IMRepositoryDefinition rc = null;
    try
    {
      // Builds an RPC call to the configured URN and repository-info method, using SOAP section 5
      // encoding.
      org.apache.soap.rpc.Call call = new org.apache.soap.rpc.Call();
      call.setTargetObjectURI(conf.getURN());
      call.setMethodName(conf.getRepositoryInfoMethod());
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

      org.apache.soap.encoding.soapenc.StringDeserializer stringDeser = new org.apache.soap.encoding.soapenc.StringDeserializer();
      // Maps soapenc:string to a String deserializer so the return value can be read as XML text.
      call.getSOAPMappingRegistry().mapTypes("http://schemas.xmlsoap.org/soap/encoding/",new QName("http://schemas.xmlsoap.org/soap/encoding/","string"),String.class,null,stringDeser);  

      java.util.Vector params = new java.util.Vector();
      // Parameters: siterefkey is the repository, locale is the language's resource bundle prefix,
      // and protocol is PROTOCOL_VERSION.
      org.apache.soap.rpc.Parameter p = new org.apache.soap.rpc.Parameter("siterefkey", java.lang.String.class, conf.getRepository(), null);
      params.addElement(p);
      p = new org.apache.soap.rpc.Parameter("locale", java.lang.String.class, language.getResourceBundlePrefix(), null);
      params.addElement(p);
      p = new org.apache.soap.rpc.Parameter("protocol", java.lang.Integer.class,new Integer(PROTOCOL_VERSION), null);
      params.addElement(p);
      call.setParams(params);

      // Sent to the configured connect URL with an empty SOAPAction.
      Response response=call.invoke(conf.getConnectURL(),"");

      if(response.generatedFault())
      {
        Fault fault = response.getFault();
        // This exception is thrown inside the try, so the catch below wraps it as the cause of
        // IM_CRAWLER_GET_REPOSITORY_INFO_FAILED.
        throw new CrawlerException("IM_CRAWLER_GET_REPOSITORY_INFO_FAULT",new Object[]{fault.getFaultCode(),fault.getFaultString()});
      }
      else
      {
        Parameter result = response.getReturnValue();
        String xmlString=result.getValue().toString();
        // The response is parsed here only to log it as a node tree; the real parse follows.
        if(Execution.context().log().shouldLog(4))
        {
          try
          {
            NodeBuilder nb=new NodeBuilder();
            Node n=(Node)nb.process(new StringReader(xmlString));
            Execution.context().log().event(4,"IM_CRAWLER_GET_REPOSITORY_INFO_MSG",(Object)n);    
          }
          catch(NodeBuilderException ex)
          {
            Execution.context().log().event(LOG_FATAL,"IM_CRAWLER_GET_REPOSITORY_INFO_RESPONSE",(Object)xmlString);    
            throw new CrawlerException("IM_CRAWLER_GET_REPOSITORY_INFO_PARSE_EXCEPTION",(Throwable)ex);
          }
        }
        rc=IMRepositoryDefinition.parseRepositoryDefinition(new BufferedReader(new StringReader(xmlString)), language);
      }
    }
    catch(ThreadDeath td) 
    {
      throw td;
    }
    catch(Throwable t)
    {
      // A refused connection is detected from the exception's text, and
      // IMLogEvents.recordImConnectFailure builds the exception that is thrown.
      if(t.toString().indexOf("java.net.ConnectException:")>=0)
        throw IMLogEvents.recordImConnectFailure(conf.getConnectURL(),t);
      else
        throw new CrawlerException("IM_CRAWLER_GET_REPOSITORY_INFO_FAILED",t); 
    } 

    return rc;
  }

  protected IMRepositoryDefinition getUnitTestRepositoryDefinition(IMCrawlerConfig conf,Language language) throws CrawlerException 
  {
    IMRepositoryDefinition rc = null;
    try
    {
      // Repository "kb1" gives repository_info-kb1.xml. Every language reads the same file, and
      // the language is passed only to the parser.
      URL url = new URL(unittestBaseURL,"repository_info-"+conf.getRepository()+".xml");
      StringBuffer   buffer = new StringBuffer();
      // readLine drops line breaks, so the buffered XML is one joined line.
      BufferedReader br     = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"));
      String line;
      while ((line = br.readLine()) != null) 
        buffer.append(line);

      String xmlString = buffer.toString();
      
      if(Execution.context().log().shouldLog(4))
      {
        try
        {
          NodeBuilder nb=new NodeBuilder();
          Node n=(Node)nb.process(new StringReader(xmlString));
          Execution.context().log().event(4,"IM_CRAWLER_GET_REPOSITORY_INFO_MSG",(Object)n);    
        }
        catch(NodeBuilderException ex)
        {
          Execution.context().log().event(LOG_FATAL,"IM_CRAWLER_GET_REPOSITORY_INFO_RESPONSE",(Object)xmlString);    
          throw new CrawlerException("IM_CRAWLER_GET_REPOSITORY_INFO_PARSE_EXCEPTION",(Throwable)ex);
        }
      }
      rc=IMRepositoryDefinition.parseRepositoryDefinition(new BufferedReader(new StringReader(xmlString)), language);

    }
    catch(ThreadDeath td) 
    {
      throw td;
    }
    catch(Throwable t)
    {
      throw new CrawlerException("IM_CRAWLER_GET_REPOSITORY_INFO_FAILED",t); 
    }
    return rc;
  }

  protected IMReplacementTokens downloadReplacementTokens(IMCrawlerConfig conf,Language language,Timestamp lastCrawlTimestamp) throws CrawlerException 
  {
    IMReplacementTokens rc = null;
    try
    {
      org.apache.soap.rpc.Call call = new org.apache.soap.rpc.Call();
      call.setTargetObjectURI(conf.getURN());
      call.setMethodName(conf.getReplacementTokensMethod());
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

      org.apache.soap.encoding.soapenc.StringDeserializer stringDeser = new org.apache.soap.encoding.soapenc.StringDeserializer();
      call.getSOAPMappingRegistry().mapTypes("http://schemas.xmlsoap.org/soap/encoding/",new QName("http://schemas.xmlsoap.org/soap/encoding/","string"),String.class,null,stringDeser);  

      java.util.Vector params = new java.util.Vector();
      org.apache.soap.rpc.Parameter p = new org.apache.soap.rpc.Parameter("siterefkey", java.lang.String.class, conf.getRepository(), null);
      params.addElement(p);
      p = new org.apache.soap.rpc.Parameter("locale", java.lang.String.class, language.getResourceBundlePrefix(), null);
      params.addElement(p);

      // With no previous crawl, fromdate is -1. Otherwise it is the last crawl time in epoch
      // milliseconds, so the service can restrict the tokens to that point.
      Long lastCrawlTime=new Long(-1);
      if(lastCrawlTimestamp!=null)
        lastCrawlTime=new Long(lastCrawlTimestamp.getTime());

      p = new org.apache.soap.rpc.Parameter("fromdate", java.lang.Long.class, lastCrawlTime, null);
      params.addElement(p);

      p = new org.apache.soap.rpc.Parameter("protocol", java.lang.Integer.class,new Integer(PROTOCOL_VERSION), null);
      params.addElement(p);

      call.setParams(params);

      Response response=call.invoke(conf.getConnectURL(),"");

      if(response.generatedFault())
      {
        Fault fault = response.getFault();
        // A fault saying "No such operation '<method>'" means the service lacks the tokens method.
        // It is logged and NOOP tokens are used so the crawl goes on. Any other fault is thrown
        // and then wrapped by the catch below.
        if (fault.getFaultString().indexOf("No such operation '"
                                               + conf.getReplacementTokensMethod() + "'") < 0)
          throw new CrawlerException("IM_CRAWLER_GET_REPLACEMENT_TOKENS_FAULT",new Object[]{fault.getFaultCode(), fault.getFaultString()});
        else
        {
          Execution.context().log().event(LOG_ERROR,"IM_CRAWLER_GET_REPLACEMENT_TOKENS_NOT_AVAILABLE",(Object)fault.getFaultString());
          rc=IMReplacementTokens.NOOP;
        }
      }
      else
      {
        Parameter result = response.getReturnValue();

        String xmlString=result.getValue().toString();
        if(Execution.context().log().shouldLog(4))
        {
          try
          {
            NodeBuilder nb=new NodeBuilder();
            Node n=(Node)nb.process(new StringReader(xmlString));
            // The log line includes the fromdate value that was sent.
            Execution.context().log().event(4,"IM_CRAWLER_GET_REPLACEMENT_TOKENS_MSG with timestamp "+lastCrawlTime,(Object)n);    
          }
          catch(NodeBuilderException ex)
          {
            Execution.context().log().event(LOG_FATAL,"IM_CRAWLER_GET_REPLACEMENT_TOKENS_RESPONSE",(Object)xmlString);    
            throw new CrawlerException("IM_CRAWLER_GET_REPLACEMENT_TOKENS_PARSE_EXCEPTION",(Throwable)ex);
          }
        }
        rc=IMReplacementTokens.parseReplacementTokens(new BufferedReader(new StringReader(xmlString)));
      }  
    }
    catch(ThreadDeath td) 
    {
      throw td;
    }
    catch(Throwable t)
    {
      throw new CrawlerException("IM_CRAWLER_GET_REPLACEMENT_TOKENS_FAILED",t); 
    }


    return rc;
  }
  
  protected IMReplacementTokens getUnitTestReplacementTokens(IMCrawlerConfig conf,Language language) throws CrawlerException 
  {
    IMReplacementTokens rc = null;
    try
    {
      // With no base set, the file name resolves against "file:", the process's current directory.
      if(unittestBaseURL==null)
        unittestBaseURL=new URL("file:");
      
      URL url = new URL(unittestBaseURL,"replacement_tokens-"+conf.getRepository()+".xml");
      StringBuffer   buffer = new StringBuffer();
      BufferedReader br     = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"));
      String line;
      while ((line = br.readLine()) != null) 
        buffer.append(line);

      String xmlString = buffer.toString();
      
      if(Execution.context().log().shouldLog(4))
      {
        try
        {
          NodeBuilder nb=new NodeBuilder();
          Node n=(Node)nb.process(new StringReader(xmlString));
          Execution.context().log().event(4,"IM_CRAWLER_GET_REPLACEMENT_TOKENS_MSG",(Object)n);    
        }
        catch(NodeBuilderException ex)
        {
          Execution.context().log().event(LOG_FATAL,"IM_CRAWLER_GET_REPLACEMENT_TOKENS_RESPONSE",(Object)xmlString);    
          throw new CrawlerException("IM_CRAWLER_GET_REPLACEMENT_TOKENS_PARSE_EXCEPTION",(Throwable)ex);
        }
      }
      rc=IMReplacementTokens.parseReplacementTokens(new BufferedReader(new StringReader(xmlString)));

    }
    catch(ThreadDeath td) 
    {
      throw td;
    }
    catch(Throwable t)
    {
      throw new CrawlerException("IM_CRAWLER_GET_REPLACEMENT_TOKENS_FAILED",t); 
      
    }
    return rc;
    
  }

  /**
   * Marks every not-yet-deleted document of the collection as deleted, one update each, then
   * commits once. A null collection is skipped. A content store failure is logged with the
   * collection name and is not rethrown.
   */
  public void deletePreviousDocuments(IMCrawlerConfig conf){
    try{
      ContentStore cs = Execution.context().content();
      Collection currentContent=cs.getContent(conf);
      if(currentContent!=null){
        Iterator itCurrent=currentContent.iterator();
        Document oldDoc=null;
        while(itCurrent.hasNext()){
          oldDoc=(Document) itCurrent.next();
          if(!oldDoc.isDeleted()){
            oldDoc.markDeleted(true);
            cs.updateDocument(conf, oldDoc);
          }
        }
        cs.commit();
      }
    } catch(ContentStoreException e){
      log.event(LOG_ERROR,"IM_CRAWLER_DATA_CLEAR_FAILED", conf.getCollectionName());
    }
  }


  public void addLabel(IMCrawlerConfig conf, ArrayList activeLans){
    // A null or empty language list writes no labels; only an error is logged.
    if(activeLans!=null && activeLans.size()>0){
      boolean facetLabelUseDefaultLocalLabelNotRefKey = false;
      boolean facetPathUseLabelNotRefKey = false;
      try{
        // If a navigation flag cannot be read, it stays false.
        facetLabelUseDefaultLocalLabelNotRefKey = Execution.context().navigation().getParameters().facetLabelUseDefaultLocalLabelNotRefKey();
      } catch(NavigationException e){
        Execution.context().log().event(LOG_ERROR,"FacetLabelUseDefaultLocalLabelNotRefKey_NOT_FOUND", e);
      }
      try{
        facetPathUseLabelNotRefKey = Execution.context().navigation().getParameters().facetPathUseLabelNotRefKey();
      } catch(NavigationException e){
        Execution.context().log().event(LOG_ERROR,"FacetPathUseLabelNotRefKey_NOT_FOUND", e);
      }

      boolean descWritten = false;
      // Copied into an array because SimpleLanguageLabel is built from the full set of languages.
      Language [] lans = new Language[activeLans.size()];
      for(int i=0; i<activeLans.size(); i++)
        lans[i] = (Language)activeLans.get(i);

      Language defaultLan = null;
      SimpleLanguageLabel ll = new SimpleLanguageLabel(lans);
      IMRepositoryDefinition defaultRepository=null;
      try{
        for(int i=0;i<lans.length;i++){
          IMRepositoryDefinition repositoryDef = getRepositoryDefinition(conf, lans[i]);
          boolean isDefaultRep = false;
          // The default locale comes from each definition in turn. The default repository is
          // loaded only once, from the first definition's default locale.
          defaultLan = repositoryDef.getDefaultLocale();

          if(defaultRepository == null) defaultRepository = getRepositoryDefinition(conf, defaultLan);
          // Only the pass whose language is the default locale is a description pass. It writes
          // descriptions and, in default-label mode, the only labels.
          if(lans[i].getName().equals(defaultLan.getName())){
            descWritten = true;
            isDefaultRep = true;
          }
          addObjectLabels(conf, defaultRepository, repositoryDef, lans[i], ll, 
                          facetLabelUseDefaultLocalLabelNotRefKey, facetPathUseLabelNotRefKey, isDefaultRep);
        }
        // If no active language is the default locale, one more pass uses the default repository
        // in its own locale. For example, active [de, fr] with default en adds en labels and all
        // descriptions.
        if(!descWritten){
          addObjectLabels(conf, defaultRepository, defaultRepository, defaultLan, ll, 
                          facetLabelUseDefaultLocalLabelNotRefKey, facetPathUseLabelNotRefKey, !descWritten);
        }
      } catch(CrawlerException e){
        // A failed definition load stops the loop, but labels gathered so far are still saved
        // below.
        Execution.context().log().event(LOG_ERROR,"IM_CRAWLER_Exception", e);
      }

      try {
        // Saved for the collection; a failure to save is ignored.
        Execution.context().navigation().saveLanguageLabels(ll, conf.getCollectionName(), false);
      } catch(NavigationException ex){}
    } else
      Execution.context().log().event(LOG_ERROR,"Active languages is null");

  }

  /**
   * For each channel and board, builds a repository-scoped key "CMS-CHANNEL_REF.<repo>.<channel>"
   * and a plain key "CMS-CHANNEL.<channel>". Repository kb with channel news gives
   * "CMS-CHANNEL_REF.kb.news" and "CMS-CHANNEL.news". Labels in the given language are skipped
   * only when default-label mode is on and this is not the description pass. Descriptions are
   * written only on the description pass, as the display value in default-label mode and as the
   * refkey otherwise.
   */
  protected void addObjectLabels(IMCrawlerConfig conf, IMRepositoryDefinition defaultRepository, IMRepositoryDefinition repDefinition, Language language, SimpleLanguageLabel ll, 
                                 boolean facetLabelUseDefaultLocalLabelNotRefKey, boolean facetPathUseLabelNotRefKey, boolean descWritten) throws CrawlerException{
    Collection channelRefKeys=repDefinition.getChannelRefKeys();
    Iterator it = channelRefKeys.iterator();
    while(it.hasNext()){
      IMChannelDefinition channelDef=repDefinition.getChannelDefinition((String)it.next());
      String key = "CMS-CHANNEL_REF."+repDefinition.getRefKey()+"."+channelDef.getRefKey();
      String key2 = "CMS-CHANNEL."+channelDef.getRefKey();
      if(!facetLabelUseDefaultLocalLabelNotRefKey || descWritten){
        ll.setLabel(key, language, channelDef.getDisplayValue());
        ll.setLabel(key2, language, channelDef.getDisplayValue());
      }
      if(descWritten){
        if(facetLabelUseDefaultLocalLabelNotRefKey){
          ll.setDesc(key, channelDef.getDisplayValue());
          ll.setDesc(key2, channelDef.getDisplayValue());
        } else{
          ll.setDesc(key, channelDef.getRefKey());
          ll.setDesc(key2, channelDef.getRefKey());
        }
      }
    }

    Collection boardRefKeys=repDefinition.getDiscussionBoardRefKeys();
    it = boardRefKeys.iterator();
    while(it.hasNext()){
      IMDiscussionBoardDefinition boardDef=repDefinition.getDiscussionBoardDefinition((String)it.next());
      String key = "CMS-FORUM_REF."+repDefinition.getRefKey()+"."+boardDef.getRefKey();
      String key2 = "CMS-FORUM."+boardDef.getRefKey();
      if(!facetLabelUseDefaultLocalLabelNotRefKey || descWritten){
        ll.setLabel(key, language, boardDef.getDisplayValue());
        ll.setLabel(key2, language, boardDef.getDisplayValue());
      }
      if(descWritten){
        if(facetLabelUseDefaultLocalLabelNotRefKey){
          ll.setDesc(key, boardDef.getDisplayValue());
          ll.setDesc(key2, boardDef.getDisplayValue());
        } else{
          ll.setDesc(key, boardDef.getRefKey());
          ll.setDesc(key2, boardDef.getRefKey());
        }
      }
      Collection forums=boardDef.getForums();
      Iterator forumIt = forums.iterator();
      while(forumIt.hasNext()){
        IMDiscussionForumDefinition forumDef=(IMDiscussionForumDefinition)forumIt.next();
        // Forum keys extend their board's keys, for example "CMS-FORUM_REF.kb.b1.f1" and
        // "CMS-FORUM.b1.f1".
        String forumkey = key+"."+forumDef.getRefKey();
        String forumkey2 = key2+"."+forumDef.getRefKey();
        if(!facetLabelUseDefaultLocalLabelNotRefKey || descWritten){
          ll.setLabel(forumkey,language,forumDef.getDisplayValue());
          ll.setLabel(forumkey2,language,forumDef.getDisplayValue());
        }
        if(descWritten){
          if(facetLabelUseDefaultLocalLabelNotRefKey){
            ll.setDesc(forumkey, forumDef.getDisplayValue());
            ll.setDesc(forumkey2, forumDef.getDisplayValue());
          } else{
            ll.setDesc(forumkey, forumDef.getRefKey());
            ll.setDesc(forumkey2, forumDef.getRefKey());
          }
        }
      }
    }

    String objectType=null;
    String prefix;
    String prefix2;
    Collection objectTypes=repDefinition.getObjectTypes();
    it = objectTypes.iterator();
    while(it.hasNext()){
      objectType=(String)it.next();
      prefix=null;
      prefix2=null;
      // USER_GROUP first labels its top-level objects under "CMS_SECURITY.grant.", then all
      // objects under the repository-scoped ref prefix. CATEGORY and VIEW get a ref prefix and a
      // second naming prefix. Any other type is logged and gets no labels.
      if(objectType.equals("USER_GROUP")){
        prefix="CMS_SECURITY.grant.";
        // The default repository's map is passed with the current one so that non-ref facet names
        // come from default-locale entries and match in every language.
        addObjectLabels(ll, conf, defaultRepository.getTopLevelObjectsMap(objectType),
                        repDefinition.getTopLevelObjectsMap(objectType), language, prefix, facetLabelUseDefaultLocalLabelNotRefKey, facetPathUseLabelNotRefKey, descWritten);
        prefix="CMS-USERGROUP_REF."+repDefinition.getRefKey()+"."; //Special refKey facet
      }
      else if(objectType.equals("CATEGORY")){
        prefix="CMS-CATEGORY_REF."+repDefinition.getRefKey()+"."; //Special refKey facet
        prefix2="CMS-CATEGORY-"+repDefinition.refKey+"-";
      }
      else if(objectType.equals("VIEW")){
        prefix="CMS-VIEW_REF."+repDefinition.getRefKey()+"."; //Special refKey facet
        prefix2="CMS-VIEW.";
      }
      if(prefix!=null) {
        addObjectLabels(ll, conf, defaultRepository.getObjectsMap(objectType),
                        repDefinition.getObjectsMap(objectType), language, prefix, facetLabelUseDefaultLocalLabelNotRefKey, facetPathUseLabelNotRefKey, descWritten);
      }
      else
        Execution.context().log().event(LOG_ERROR,"skipping language label definition for objects of type "+objectType);
      if(prefix2!=null)
        addObjectLabels(ll, conf, defaultRepository.getObjectsMap(objectType),
                        repDefinition.getObjectsMap(objectType), language, prefix2, facetLabelUseDefaultLocalLabelNotRefKey, facetPathUseLabelNotRefKey, descWritten);
    }
  }

  /**
   * The separator pattern matches any character except a backslash followed by a dot, so escaped
   * dots do not split. Missing info or ref path gives null. Take prefix "CMS-CATEGORY-kb-", ref
   * "top.sub" and label path "Top.Sub" with path-label mode on: the result is
   * "CMS-CATEGORY-kb-top." plus "Sub", so "CMS-CATEGORY-kb-top.Sub". In any other case the whole
   * ref is appended, giving "CMS-CATEGORY-kb-top.sub".
   */
  private String getFacetName(String prefixe, String[] hierarchyInfo, boolean facetPathUseLabelNotRefKey){

    Pattern facetSeparator = Pattern.compile("[^\\\\]\\.");    

    StringBuffer facetName = new StringBuffer(prefixe);
    String fullRef=null;
    if(hierarchyInfo!=null)
      fullRef=hierarchyInfo[2];
    if(fullRef==null)
      return null;
    
    Matcher mRef = facetSeparator.matcher(fullRef);
    if(mRef.find()){
      if(facetPathUseLabelNotRefKey && prefixe.startsWith("CMS-CATEGORY-")){
        // The match starts one character before the dot, so +1 keeps the first segment without the
        // dot, and the dot is added back explicitly.
        facetName.append(fullRef.substring(0,mRef.start(0)+1)).append(".");
        //take full path
        String fullName = hierarchyInfo[3];
        Matcher mName = facetSeparator.matcher(fullName);
        if(mName.find()){
          // idx points at the dot in the label path, so idx+1 keeps the label text after the first
          // segment.
          int idx = mName.start(0) + 1;
          facetName.append(fullName.substring(idx + 1));
        }
      } else facetName.append(fullRef);
    }else facetName.append(fullRef);

    return facetName.toString();
  }


  /**
   * Each entry maps an id to an info array. Index 0 is used as the refkey description, 1 as the
   * display label, 2 as the ref path, and 4 appears in the log as the type. Ref prefixes take
   * info[2] from the current language's entry directly. Other prefixes take the facet name from
   * the default-locale entry with the same id, so one facet carries labels in every language.
   */
  protected void addObjectLabels(SimpleLanguageLabel ll, IMCrawlerConfig conf, Map defaultObjects, Map objects, 
                                 Language language, String prefix, boolean facetLabelUseDefaultLocalLabelNotRefKey, boolean facetPathUseLabelNotRefKey, boolean descWritten) throws CrawlerException 
  {
    Iterator it=objects.keySet().iterator();
    String id;
    String[] info;
    String facetName;
    while(it.hasNext()) 
    {
      id=(String)it.next();
      info=(String[])objects.get(id);
      boolean refFacet = prefix.startsWith("CMS-USERGROUP_REF.") || prefix.startsWith("CMS-CATEGORY_REF.") || prefix.startsWith("CMS-VIEW_REF.");
      facetName = refFacet ? prefix + info[2] : getFacetName(prefix, (String[]) defaultObjects.get(id), facetPathUseLabelNotRefKey);
      // An entry without a facet name or ref path gets no label; its refkey and type are logged
      // instead.
      if(facetName!=null && info!=null && info[2]!=null) {
        if(!facetLabelUseDefaultLocalLabelNotRefKey || descWritten){
          ll.setLabel(facetName,language,info[1]);
        }
        if(descWritten){
          if(facetLabelUseDefaultLocalLabelNotRefKey){
            ll.setDesc(facetName,info[1]);
          } else ll.setDesc(facetName,info[0]);
        }
      }
      else
        Execution.context().log().event(LOG_ERROR,"object refkey "+info[0]+" of type "+info[4]+" not resolved!");
    }
  }

  /**
   * Subclasses log per-document crawl state in their own format.
   */
  protected abstract void logCrawlStateDetail(Document doc);

 /*
  * Builds the taxonomy name for the repository of the given configuration
  */
  public static StringBuffer getTaxonomyName(IMCrawlerConfig conf,String type,String name)
  {
    return getTaxonomyName(conf.getRepository(), type, name);
  }

  /**
   * Repository "kb", type "CATEGORY" and name "top." give "CMS-CATEGORY-kb-top."; a null name
   * gives "CMS-CATEGORY-kb".
   */
  public static StringBuffer getTaxonomyName(String repositoryReferenceKey,  String type, String name){
    StringBuffer rc=new StringBuffer("CMS-");
    
    rc.append(type).append("-").append(repositoryReferenceKey);
    if(name!=null)
      rc.append("-").append(name);

    return rc;
  }

  public static StringBuffer getTaxonomyName(String repositoryReferenceKey,  String type, String[] info){ 
    /*
     * Unless the dot compatible mode is set, the reference path is cut
     * after the first facet separator found in it.
     */
    String name=info[2];

    boolean facetDotCompatibleWith812=false;
    try{
      facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
    } catch(NavigationException e){
      Execution.context().log().event(LOG_ERROR,"FacetDotCompatibleWith812_NOT_FOUND", e);
    }

    // In dot-compatible mode the whole path is kept: the label path (info[3]) when path-label mode
    // is on, otherwise the ref path. A failure to read path-label mode leaves it false with no log
    // entry.
    if(facetDotCompatibleWith812){
      boolean facetPathUseLabelNotRefKey = false;
      try{
         facetPathUseLabelNotRefKey = Execution.context().navigation().getParameters().facetPathUseLabelNotRefKey();
      } catch(NavigationException e){}

      String partialName=null;
      if(facetPathUseLabelNotRefKey)
        name=info[3];
      else
        name=info[2];
    }
    else{
      // Otherwise the ref path is cut through the first character of the first separator match,
      // unless the match starts at index 0. The cut name and info then go to
      // DownloadThread.buildFacetName.
      Matcher m=DownloadThread.FIND_FACET_SEPARATOR.matcher(name);
      if(m.find()){
        int idx=0;
        idx=m.start(0);
        if(idx>0)
          name=name.substring(0,idx+1);
      }
    }
    return DownloadThread.buildFacetName(getTaxonomyName(repositoryReferenceKey, type, name),info);
  }

  public static String escapeFacetName(String in) {
    return escapeFacetName(in, true);
  }

  /**
   * With encodeName set, Facet.encodeName runs first, then the text is URL-encoded as UTF-8. So a
   * space becomes "+", "#" becomes "%23" and "/" becomes "%2F". UTF-8 is always supported, so the
   * empty catch does not run in practice.
   */
  public static String escapeFacetName(String in, boolean encodeName)
  {
    String rc=in;
    
    if (encodeName) {
      // escapes backslashes and dots in the facet names
      rc = Facet.encodeName(in);
    }

    rc.replaceAll("#","%23");
	// URL-encode special characters
    try {
	  rc=URLEncoder.encode(rc,"UTF-8");
	} catch (UnsupportedEncodingException ex) {}

    return rc;
  }
  
  /**
   * Returns the matcher already positioned on the first tag, or null when the text has no tag.
   * cleanText depends on that position.
   */
  protected static Matcher containsTags(String rawText)
  {
    Matcher m=TAG_PATTERN.matcher(rawText);
    if(false==m.find())
      m=null;
    return m;
  }

  
  /**
   * Needs a matcher from containsTags. Because the loop handles the current match before calling
   * find, a matcher with no match yet would make appendReplacement throw IllegalStateException.
   * For example, "a<b>c</b>" becomes "ac".
   */
  protected static String cleanText(Matcher m, String rawText)
  {
    StringBuffer sb = new StringBuffer(rawText.length());
    do
    {
      // An empty replacement drops the tag and has no group references to expand.
      m.appendReplacement(sb,"");
    }while(m.find());
    // Copies the text after the last tag.
    m.appendTail(sb);
    return sb.toString();
  }
  
}
