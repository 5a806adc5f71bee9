/*
 * Keeps one query cache store per collection name and ties each store's directory to the current
 * revision of the runtime domain rules. addStore gets the revision manager and builds a store only
 * for a name not yet registered. createStore places the store under the collection's maintenance
 * index path, then a cache folder, then the instance's raw name, and empties and re-stamps that
 * folder when its rule version file is missing or holds another revision. The remaining methods
 * pass shutdown, stream reset, delete and sync-file queries on to every registered store.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class MultiCollectionQueryCacheStoreNew
{
	/**
	 * Name of the file that holds the domain revision the dynamic query cache was built against.
	 */
	private static final String ruleVersionFileName = "rules_version.dat";
	private static final String CACHE_DIR = "cache";
	private static final int BUFFERED_IO_SIZE = 65536;

	/**
	 * Maps collection name to its QueryCacheStoreNew; a name is removed by shutdown(store) and all
	 * names are dropped by shutdown().
	 */
	Hashtable stores = new Hashtable();

	static
	{
		new String ( "$Id: MultiCollectionQueryCacheStoreNew.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $" );
	}

	/**
	 * A RevisionException from the context is wrapped in an IndexException. The new store is
	 * returned only when the name was not registered; a second call for the same name returns null
	 * and leaves the existing store in place, which getStore still returns.
	 */
	public QueryCacheStoreNew addStore ( String collectionName ) throws IndexException
	{
		RevisionManager rm = null;
		try
		{
			rm = ArchExecution.context ( ).revisionManager ( );
		}
		catch ( RevisionException e ) {
			throw new IndexException ( e );
		}
		QueryCacheStoreNew store = null;
		if ( stores.get ( collectionName ) == null )
		{
			store = createStore ( rm, collectionName );
			this.stores.put ( collectionName, store );
		}
		return store;
	}/*end addStore*/

	private QueryCacheStoreNew createStore ( RevisionManager rm, String collectionName ) throws IndexException
	{
		String instanceName = Instance.getInstance ( ).getRawName ( );

		File directory = null;

		//true if the cache directory for this instance does not exist yet.
		boolean brandNew = false;
		File ruleVersionFile;

		try
		{
			// For collection "news" the store lives in <maintenance index path for
			// news>/cache/<instance raw name>, as resolved by the revision manager.
			directory = rm.get ( ContentFileStorage.buildRevisionIndexPath ( "maintenance", collectionName ) );
			directory = new File ( directory, CACHE_DIR );
			directory = new File ( directory, instanceName );

			ruleVersionFile = new File ( directory, ruleVersionFileName );
			// A missing folder means nothing cached exists yet, so there is nothing to validate or
			// delete.
			if ( !directory.exists() )
				brandNew = true;
		}
		catch ( RevisionException e )
		{
			throw new IndexException ( e );
		}

		if ( brandNew == false )
		{
			//the cache directory is present, but is the revision correct?
			if ( ruleVersionFile.exists() == false || hasCorrectRulesVersion ( rm, ruleVersionFile ) == false )
			{
				// Old cache files are removed before the new revision is stamped, so results built
				// against other rules are never read back under the new version.
				QueryCacheStoreNew.deleteStore ( directory );
				writeRuleVersion ( rm, ruleVersionFile );
			}
		}
		else
		{
			//the cache directory is missing and needs to be created.
			directory.mkdirs ( );
			// The version file is written after mkdirs because FileWriter cannot create a file in
			// a missing folder.
			writeRuleVersion ( rm, ruleVersionFile );
		}

		QueryCacheStoreNew store = null;
		try
		{
			store = new QueryCacheStoreNew ( directory, collectionName );
		}
		catch ( Exception e )
		{
			Execution.context ( ).log ( ).event ( 0, "DEBUG_MESSAGE", "Failed to start  sc cache store " + directory.getAbsolutePath ( ) + " " + e.getMessage ( ) );
		}
		Execution.context ( ).log ( ).event ( 2, "DEBUG_MESSAGE", "Starting sc cache store " + store.getCacheDirectory ( ).getAbsolutePath ( ) );
		return store;
	}/*end createStore*/

	public QueryCacheStoreNew getStore ( String collectionName ) throws IndexException
	{
		return ( QueryCacheStoreNew ) stores.get ( collectionName );
	}/*end getStore*/

	/**
	 * A failing store shutdown is only logged; the collection is still removed from the map, so
	 * the name can be added again later.
	 */
	public void shutdown ( QueryCacheStoreNew store ) throws IndexException
	{
		Execution.context ( ).log ( ).event ( 2, "DEBUG_MESSAGE", "Shutting down sc cache store" + store.getCacheDirectory ( ).getAbsolutePath ( ) );
		try
		{
			store.shutdown ( );
		}
		catch ( Exception e )
		{
			Execution.context ( ).log ( ).event ( 0, "DEBUG_MESSAGE", "Failed to shut down sc cache store" + store.getCacheDirectory ( ).getAbsolutePath ( ) + " " + e.getMessage ( ) );
		}
		this.stores.remove ( store.getCollectionName ( ) );
	}/*end shutdown*/

	/**
	 * Store exceptions are not caught here, so an IndexException from one store ends the loop
	 * before clear runs.
	 */
	public void shutdown ( ) throws IndexException
	{
		Enumeration enumberation = stores.elements ( );
		while ( enumberation.hasMoreElements ( ) )
		{
			QueryCacheStoreNew store = ( QueryCacheStoreNew ) enumberation.nextElement ( );
			store.shutdown ( );
		}
		stores.clear ( );
	}/*end shutdown*/

	public void reset_oos ( ) throws IndexException
	{
		Enumeration enumration = stores.elements ( );
		Execution.context ( ).log ( ).event ( 4, "DEBUG_MESSAGE", "Resetting object output streams for SC Cache stores to claim memory" );

		while ( enumration.hasMoreElements ( ) )
		{
			QueryCacheStoreNew store = ( QueryCacheStoreNew ) enumration.nextElement ( );
			store.reset_oos ( );
		}
	}/*end reset_oos*/

	/**
	 * Each store's contents are deleted but the stores stay registered and reachable through
	 * getStore.
	 */
	public void delete ( ) throws IndexException
	{
		Enumeration enumeration = this.stores.elements ( );
		while ( enumeration.hasMoreElements ( ) )
		{
			QueryCacheStoreNew store = ( QueryCacheStoreNew ) enumeration.nextElement ( );
			store.delete ( );
		}
	}/*end delete*/

	Enumeration getStoreObjects ( )
	{
		return stores.elements ( );
	}

	int getSize ( )
	{
		return stores.size ( );
	}

	/**
	 * Returns null when no store is registered. Otherwise it reads the first two files each store
	 * reports and packs them in pairs: with three stores the array has six slots, filled at 0–1,
	 * 2–3 and 4–5.
	 */
	public File[ ] getSynchFiles ( )
	{
		if ( getSize ( ) == 0 )
		{
			return null;
		}
		File[ ] synchFiles = new File[ getSize ( ) * 2 ];
		Enumeration enumeration = stores.elements ( );
		//stores.elements would have at minimum one store
		QueryCacheStoreNew store;
		int counter = 0;
		while ( enumeration.hasMoreElements ( ) )
		{
			store = ( QueryCacheStoreNew ) enumeration.nextElement ( );
			File[ ] storeSynchFiles = store.getSynchFiles ( );
			synchFiles[ counter ] = storeSynchFiles[ 0 ];
			synchFiles[ counter + 1 ] = storeSynchFiles[ 1 ];
			counter += 2;
		}
		return synchFiles;
	}/*end getSynchFiles*/

	/**
	 * Returns true only when the file parses and its root text equals the domain revision as a
	 * decimal string, for example saved "57" and revision 57. A missing file, a parse error or any
	 * other failure logs the problem and returns false, which makes createStore delete the cache
	 * and write a new version file.
	 */
	private boolean hasCorrectRulesVersion ( RevisionManager rm, File ruleVersionFile )
	{
		//compare the revision saved in the rule version file with the current domain revision.
		if ( ruleVersionFile.exists ( ) )
		{
			try
			{
				BufferedReader br = new BufferedReader ( new InputStreamReader ( new FileInputStream ( ruleVersionFile ), "UTF-8" ) );
				NodeBuilder nb = new NodeBuilder ( );
				Node root = ( Node ) nb.process ( br );
				String savedRevision = root.getText ( );

				//get the current revision
				RevisionMetaData metadata = rm.getMetaData ( "userdata/runtime/domain" );
				String currentRevision = Integer.toString ( metadata.getRevision ( ) );

				return ( currentRevision.equals ( savedRevision ) );
			}
			catch ( NodeBuilderException e )
			{
				Execution.context ( ).log ( ).logStackTrace ( e );
				String st = "error reading File " + ruleVersionFile.getAbsolutePath ( );
				st += ". Dynamic Query Cache Files will be deleted";
				Execution.context ( ).log ( ).logStackTrace ( new java.lang.Exception ( st ) );
				return false;
			}
			catch ( Exception e )
			{
				Execution.context ( ).log ( ).logStackTrace ( e );
				String st = "error reading File " + ruleVersionFile.getAbsolutePath ( );
				st += ". Dynamic Query Cache Files will be deleted";
				Execution.context ( ).log ( ).logStackTrace ( new java.lang.Exception ( st ) );
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes an XML declaration, a warning comment and a RuleVersion element whose text is the
	 * domain revision. Failures are only logged, so the store is still created; with no version
	 * file present, the next createStore for the folder deletes the cache again.
	 */
	private void writeRuleVersion ( RevisionManager rm, File ruleVersionFile )
	{
		try
		{
			PrintWriter pw = new PrintWriter ( new BufferedWriter ( new FileWriter ( ruleVersionFile ), BUFFERED_IO_SIZE ) );

			pw.println ( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
			pw.println ( "<!--" );
			pw.println ( "    DO NOT MODIFY THIS FILE, IT IS GENERATED PROGRAMATICALLY!" );
			pw.println ( "-->" );

			RevisionMetaData metadata = rm.getMetaData ( "userdata/runtime/domain" );
			int revision = metadata.getRevision ( );

			Node root = new Node ( "RuleVersion" );
			root.setText ( Integer.toString ( revision ) );
			pw.println ( root );

			pw.flush ( );
			pw.close ( );
		}
		catch ( Exception e )
		{
			//just write the exception to the log and continue processing
			Execution.context ( ).log ( ).logStackTrace ( e );
			Execution.context ( ).log ( ).logStackTrace ( new java.lang.Exception ( "error writing to File " + ruleVersionFile.getAbsolutePath ( ) ) );
		}
	}
}
