/*
 * Records concepts for one request and question in REP_QUESTION_CONCEPTS. processConcepts reads
 * SYNSET annotations scoring at least 100, grouped by value, score and name and ordered by first
 * and last offset, and passes each to addConcept. Concepts queued earlier by addCustomConcept go
 * through addConcept afterwards. addConcept first adds one to the occurrence count of rows with
 * the same concept name, and inserts a new row only when that update did not touch exactly one
 * row. Statements come from the DBHelper pool, and committing is left to the caller, as main
 * shows.
 */
package com.renrevia.analytics;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Concepts implements ILogConstants, IAnalyticsConstants
{
	private static final String CONCEPTS_VERSION = "$Id: Concepts.java 42649 2012-06-18 16:26:55Z developer@company.example $";
	
	/**
	 * Parallel static lists shared by every caller: entry i of aConcepts pairs with entry i of
	 * aPrettyNames. addCustomConcept fills them and processConcepts empties them.
	 */
	private static ArrayList aConcepts = new ArrayList();
	private static ArrayList aPrettyNames = new ArrayList();
	
	public static void processConcepts( DBHelper helper, int requestId, int questionId )  throws Exception
	{
		PreparedStatement		synStatement = null;
		ResultSet					synResults = null;
		String					qSelectSyns = "SELECT "
														+ "    MIN(offset), "
														+ "    MAX(offset), "
														+ "    value, "
														+ "    score, "
														+ "    name "
														+ "FROM "
														+ "    REP_ANNOTATIONS "
														+ "WHERE "
														+ "    annotation_type = 'SYNSET' AND "
														+ "    score >= 100 AND "
														+ "    question_id = ? AND "
														+ "    request_id = ? "
														+ "GROUP BY "
														+ "    value, "
														+ "    score, "
														+ "    name "
														+ "ORDER BY "
														+ "    MIN(offset) ASC, "
														+ "    MAX(offset) ASC";
		String					concept;
		String					conceptPrettyName;
		int						i;

		try
		{
			// The pool keys statements by SQL text, so the same PreparedStatement comes back on
			// every call and both parameters must be bound again here, in the query's order:
			// question_id first, then request_id.
			synStatement = helper.getStatement( qSelectSyns );
			synStatement.setInt( 1, questionId );
			synStatement.setInt( 2, requestId );
 			synResults = synStatement.executeQuery();
			while( synResults.next() )
			{
				// Column 3 is the grouped value and column 5 the name. The offsets and score are
				// read only for grouping and ordering.
				concept = synResults.getString( 3 );
				conceptPrettyName = synResults.getString( 5 );
				addConcept( helper, concept, conceptPrettyName );
			}
			// Nulling after the close keeps the finally block from closing it a second time.
			synResults.close();
			synResults = null;
 		}
		catch( SQLException sqlex )
		{
			throw new Exception( sqlex );
		}
		finally
		{
			try
			{
				if( synResults != null )
					synResults.close();
			}
			catch( Exception ex )
			{
			}
		}
		
		// This loop runs only if the query succeeded. If addConcept throws here, the lists are not
		// cleared and the concepts stay queued for the next call.
		for( i = 0; i < aConcepts.size(); i++ )
		{
			concept = (String)aConcepts.get( i );
			conceptPrettyName = (String)aPrettyNames.get( i );
			addConcept( helper, concept, conceptPrettyName );
		}
		aConcepts.clear();
		aPrettyNames.clear();
 	}
	
	public static void addCustomConcept( String concept, String stem )  throws Exception
	{
		aConcepts.add( concept );
		aPrettyNames.add( stem );
 	}
	
	public static void addConcept( DBHelper helper, String concept, String stem )  throws Exception
	{
		  addConcept(helper, concept, stem,-1);
	}
	
	/**
	 * A questionId of -1 selects the insert without a question_id column. The update step matches
	 * on concept_name alone, whatever the questionId.
	 */
	public static void addConcept( DBHelper helper, String concept, String stem, int questionId )  throws Exception
	{
		PreparedStatement		statement = null;
 		ResultSet					results = null;
		String					qUpdate = "UPDATE REP_QUESTION_CONCEPTS SET"
												  + "    concept_occurrences = concept_occurrences + 1 "
												  + "WHERE "
												  + "   concept_name = ? ";
		String					qInsert = "INSERT INTO REP_QUESTION_CONCEPTS "
												  + "( concept_id, concept_name, concept_stem, concept_occurrences ) "
												  + "VALUES"
												  + "( ?, ?, ?, 1 )";

		String					qInsertQId = "INSERT INTO REP_QUESTION_CONCEPTS "
			  + "( concept_id, concept_name, concept_stem, question_id, concept_occurrences ) "
			  + "VALUES"
			  + "( ?, ?, ?, ?, 1 )";

		String					qId = "SELECT MAX(concept_id) + 1 FROM REP_QUESTION_CONCEPTS";
		int             count = 0;
				
		try 
		{
			// count is the number of rows incremented. An SQLException is swallowed, so count
			// stays 0 and the insert path runs.
			statement = helper.getStatement( qUpdate  );
			statement.setString( 1, concept );
			count = statement.executeUpdate();
		}
		catch( SQLException sqlex )
		{
			// we'll ignore this exception here ...
		}
		
		try 
		{
			// Both zero matching rows and several rows with the same name lead to a new insert.
			if( count != 1 )
			{
				statement = helper.getStatement( qId  );
				results = statement.executeQuery();
				
				int newId = 0;
				// MAX(concept_id) + 1 is NULL on an empty table, and wasNull turns that into id 0.
				// With a current maximum of 41, the new id is 42.
				if( results != null && results.next() )
				{
					newId = results.getInt( 1 );
					
					if( results.wasNull() )
						newId = 0;
				}
				results.close();
				results = null;
									
				if (questionId == -1)
				{
					statement = helper.getStatement( qInsert  );
					statement.setInt( 1, newId );
					statement.setString( 2, concept );
					statement.setString( 3, stem );
				}
				else
				{
					statement = helper.getStatement( qInsertQId  );
					statement.setInt( 1, newId );
					statement.setString( 2, concept );
					statement.setString( 3, stem );
					statement.setInt( 4 , questionId);
				}
				
				count = statement.executeUpdate();
				// Any insert count other than 1 is logged with the text of qInsert and raised as
				// ANALYTICS_INSERT_ERROR.
				if( count != 1 )
				{
					Execution.context().log().event( 0, "ANALYTICS_INSERT_ERROR", qInsert.toString() );
					throw new Exception( "ANALYTICS_INSERT_ERROR" );
				}
			}
 		}
		catch( SQLException sqlex )
		{
			throw new Exception( sqlex );
		}
		finally
		{
			try
			{
				if( results != null )
					results.close();
			}
			catch( Exception ex )
			{
			}
		}
	}
	
	public static void main( String args[] ) throws Exception
	{
		try
		{
			DBHelper		helper = new DBHelper( false );
			
			processConcepts( helper, 0, 0 );
			helper.commit();
 		}
		catch( Exception ex )
		{
			Execution.context().log().logStackTrace( ex );
		}
	}
};
