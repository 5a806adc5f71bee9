/*
 * Checks, per collection, that stored revision metadata passes TaskDataDependency.checkForOverlap
 * and logs the outcome. Each of the three checks asks the current ArchExecution context for a
 * RevisionManager in its own execution mode: preprocessing mode lists raw content revisions,
 * indexing mode lists preprocessed revisions, and index maintenance mode lists forward-index
 * revisions. The overlap check runs only when metadata exists; otherwise a no-revisions event is
 * logged, and an inconsistency is logged rather than thrown. main parses stage flags and
 * collection names, then runs the selected checks collection by collection.
 */
package com.renrevia.revision;

import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.retrieve.newIndex.ContentFileStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for checking the revisions of a collection's
 * raw, preprocessed and indexed content for overlapping tasks/data.
 *
 */
public class CheckForOverlap
	implements ILogConstants {
	private static final String revision =
		new String("$Id: CheckForOverlap.java 42649 2012-06-18 16:26:55Z builder@corp.example $") ;

	public static void checkPreprocessing( final String collection )
		throws RevisionException
		{
		RevisionMetaData[] content = null;
		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager( ExecutionMode.PREPROCESSING );
		try {
			// A RevisionNotAvailableException is swallowed, leaving content null so the branch
			// below logs NO_REVISIONS instead of failing; any other RevisionException from this
			// call propagates before the try with the finally block is entered.
			content = rm.listMetaData( ContentStoreHelper.buildRevisionedPath( collection ) );
			}
		catch (RevisionNotAvailableException ex) {
			}
		try {
			if ( content != null && content.length > 0 ) {
				TaskDataDependency.checkForOverlap( "Raw content", collection, content );
				context.log().event( 2, "CHECK_FOR_OVERLAPP_PREP_SUCCESS", collection );
				}
			else {
				context.log().event( 2, "CHECK_FOR_OVERLAPP_PREP_NO_REVISIONS", collection );
				}
			} 
		catch (RevisionInconsistencyException ex) {
			// An overlap is only logged at level 0, not rethrown, so main goes on to the next
			// check and collection.
			context.log().event( 0, "CHECK_FOR_OVERLAP_FAILED", ex );
			}
		finally {
			context.log().rundown();
			}
		}

	/**
	 * Same steps as checkPreprocessing, but reads preprocessed revisions in INDEXING mode.
	 */
	public static void checkIndexing( final String collection )
		throws RevisionException
		{
		RevisionMetaData[] prep = null;
		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager( ExecutionMode.INDEXING );
		try {
			prep = rm.listMetaData( PreprocessorHelper.buildRevisionedPath( collection ) );
			}
		catch (RevisionNotAvailableException ex) {
			}
		try {
			if ( prep != null && prep.length > 0 ) {
				TaskDataDependency.checkForOverlap( "Preprocessed content", collection, prep );
				context.log().event( 2, "CHECK_FOR_OVERLAPP_INDEXING_SUCCESS", collection );
				}
			else {
				context.log().event( 2, "CHECK_FOR_OVERLAPP_INDEXING_NO_REVISIONS", collection );
				}
			} 
		catch (RevisionInconsistencyException ex) {
			context.log().event( 0, "CHECK_FOR_OVERLAP_FAILED", ex );
			}
		finally {
			context.log().rundown();
			}
		}
	
	/**
	 * Same steps again, reading the collection's forward-index revisions in INDEX_MAINTENANCE
	 * mode.
	 */
	public static void checkIndexMaintenance( final String collection )
		throws RevisionException
		{
		RevisionMetaData[] index = null;
		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager( ExecutionMode.INDEX_MAINTENANCE );
		try {
			index = rm.listMetaData( ContentFileStorage.buildRevisionForwardIndexPath( collection ) );
			}
		catch (RevisionNotAvailableException ex) {
			}
		try {
			if ( index != null && index.length > 0 ) {
				TaskDataDependency.checkForOverlap( "Indexed Content", collection, index );
				context.log().event( 2, "CHECK_FOR_OVERLAPP_INDEX_MAINTENANCE_SUCCESS", collection );
				}
			else {
				context.log().event( 2, "CHECK_FOR_OVERLAPP_INDEX_MAINTENANCE_NO_REVISIONS", collection );
				}
			} 
		catch (RevisionInconsistencyException ex) {
			context.log().event( 0, "CHECK_FOR_OVERLAP_FAILED", ex );
			}
		finally {
			context.log().rundown();
			}
		}
	
	public static void main( 
		final String[] args ) 
		throws Exception
		{
		boolean prep = false, index = false, maint = false, allCollections = false;
		List cols = new ArrayList();
		// Any argument that is not one of the four flags is taken as a collection name; for
		// example -index news sports checks only indexing, for news and then sports.
		for( int i = 0; i < args.length; i++ )
			{
			if ( args[i].equals( "-prep" ) ) {
				prep = true;
				}
			else if ( args[i].equals( "-index" ) ) {
				index = true;
				}
			else if ( args[i].equals( "-maint" ) ) {
				maint = true;
				}
			else if ( args[i].equals( "-a" ) ) {
				allCollections = true;
				}
			else {
				cols.add( args[i] );
				}
			}
		// Both branches load every configured collection: -a replaces any names given, and giving
		// no names at all has the same effect.
		if ( allCollections ) {
			cols = CollectionUtils.getConfiguredCollections();
			}
		else if ( cols.size() == 0 ) {
			cols = CollectionUtils.getConfiguredCollections();
			}
		// With no stage flag all three checks run, so -a alone checks preprocessing, indexing and
		// maintenance for every configured collection.
		if ( prep == false && index == false && maint == false ) {
			prep = index = maint = true;
			}
		for( int i = 0; i < cols.size(); i++ )
			{
			String collection = (String) cols.get( i );
			if ( prep ) {
				checkPreprocessing( collection );
				}
			if ( index ) {
				checkIndexing( collection );
				}
			if ( maint ) {
				checkIndexMaintenance( collection );
				}
			}
		}
	}
