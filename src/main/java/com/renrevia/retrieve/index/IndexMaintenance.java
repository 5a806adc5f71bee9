/*
 * Groups maintenance operations on the index: an all-collections flag with accessors, a ranking
 * recalculation that delegates to the content service, and createSCCache, which rebuilds the query
 * cache by replaying a file of questions. createSCCache empties the cache, wraps each question in
 * an XML request, sends it through the gateway under a session it manages, and stores the cache
 * after every question. Cache storing is disabled for the run and turned back on in a finally
 * block, which also closes the file.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.List;

/**
 * This class wraps maintenance operations that affect IndexService and its contents.
 */
public class IndexMaintenance
   {
   // -------------------------------------------------------------------------
   // Constructor

   public IndexMaintenance() throws IndexException
      {
      // Takes the IndexService from the current execution context; the other constructor lets a
      // caller supply one instead.
      indexService = Execution.context().index();
      }
   
   public IndexMaintenance(IndexService index)
      {
      indexService = index;
      }

   // -------------------------------------------------------------------------
   // Public Methods
   public boolean isAllCollections()
		{
		return allCollections;
		}

	public void setAllCollections(boolean newValue)
		{
		allCollections = newValue;
		}

   /**
    * This method currently does nothing.
    * @param collections -- the LogicalCollections to recalculate
    */
   public void recalculateScopeWeights(List collections)
      throws Exception
      {      
      }

   public void calculateRankings()
	throws Exception
		{		
		// Works through the content service of the execution context, not through the stored
		// indexService.
		Execution.context().content().calculateRankings();
		}

   public void createSCCache(String path)
   	 throws Exception
   	 {
		BufferedReader input = null;
		LRUQueryCache qcache = null;
		
		try 
			{
			// A null path falls back to the default question file, which is resolved through
			// getDataFile like any path the caller supplies.
			if (path == null)
				path = "data/sc-questions.txt";
				
			File target = Execution.context().getDataFile(path);
			// A missing file fails fast with an IndexException carrying the path, before the cache
			// has been touched.
			if (!target.exists())
				throw new IndexException("SCC_QUESTION_FILE_DOES_NOT_EXISTS",
											new Object[]{path});			
			IGateway gw = ArchExecution.context().gateway();
			input = new BufferedReader(new InputStreamReader(new FileInputStream(target), "UTF-8"));
			// Dropping the current session here means the session returned by the later assure
			// call is not carried over from before this run.
			SessionAccess.remove();
			SimplePrincipal principal = new SimplePrincipal(System.getProperty("user.name"));
			String hostName = InetAddress.getLocalHost().getHostName();
			String hostAddr = InetAddress.getLocalHost().getHostAddress();		
			NodeBuilder parser = new NodeBuilder(Request.instantiator);		
			String question = null;
			StringBuffer textualRequest = new StringBuffer();
			Session session = SessionAccess.assure();
			qcache = (LRUQueryCache)Execution.context().getUDS().getQueryCache();
			boolean updated = false;
								
			// Storing is switched off and the cache emptied, so the cache is rebuilt only from
			// this file's questions.
			qcache.setStoreEnabled(false);
			qcache.delete();
			
			while ((question = input.readLine()) != null)
				{
				question = question.trim();
				
				// Lines starting with '#' are comments, except the session reset marker
				if (question.startsWith("#"))
					{
					// The reset marker replaces the session, so later questions draw transaction
					// ids from a new session; other lines starting with # are skipped.
					if (question.equals("#SESSION-RESET"))
						{
						SessionAccess.remove();
						session = SessionAccess.assure();
						}
					else
						continue;
					}
													
				// StringBuffer.delete clamps the end index to the current length, so this empties
				// the buffer for reuse.
				textualRequest.delete(0, Integer.MAX_VALUE);										
				textualRequest.append("<message type=\"request\">");
				textualRequest.append("    <params>");
				textualRequest.append("        <param name=\"type\">SCCacheCreation</param>");
				// The question is XML-escaped so that characters such as < or & cannot break the
				// request document.
				textualRequest.append("        <param name=\"Question\">" + XMLUtil.escapeXML(question) + "</param>");
				textualRequest.append("        <param name=\"TransactionId\">" + session.getNextTransactionId() + "</param>");
				textualRequest.append("    </params>");
				textualRequest.append("</message>");
					
				Request request = (Request)parser.process(new StringReader(textualRequest.toString()));
				request.setPrincipal(principal);
				request.setUserHost(hostName);
				request.setUserAddress(hostAddr);	
				try
					{
					// A gateway failure is logged together with the question and does not stop the
					// loop, and the cache is still stored for that line.
					gw.process(request);
					}
				catch (GatewayException gex)
					{
					Execution.context().log().event(0, "GATEWAY_ERROR", question, gex);
					}
				
				IndexLog.logInfo("SC_CACHE_STORE", null);
				qcache.store();	
				updated = true;	
				}
				
			// When no line was processed, the emptied cache is still stored once.
			if(!updated)
				{
				IndexLog.logInfo("SC_CACHE_STORE", null);
				qcache.store();	
				}
			
			}
		finally
			{					
			if (input != null)
				try { input.close(); } catch (IOException exs) {}
			// qcache is still null if the failure happened before it was fetched, so turning
			// storing back on is guarded.
			if (qcache != null)
				qcache.setStoreEnabled(true);
			}   	 		
   	 }

   // -------------------------------------------------------------------------
   // Private Variables


   IndexService indexService = null;
   boolean allCollections = false;
   static final boolean useNew = true;
   }
