package com.renrevia.analytics;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.job.TaskStatus;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is responsible for determining the labels to be applied to questions
 * It is forced to process based on each dimension.  Questions that have NO labels
 * belonging to a particular dimension will be assigned that dimension's unknown label
 * 
 */
public class ReportLabelProcessor
	implements ILogConstants, IAnalyticsConstants {
	
	/**
	 * This variable is used to help format the report times emitted 
	 * to screen
	 */
	private DecimalFormat decimalFormatter = new DecimalFormat("000.000"); 

	
	/**
	 * This map is used to store the standard concepts resolved for all
	 * of the questions from the set of questions that will be processed
	 * during this call.  The map keys are questionId's and values are a
	 * set of concept Id's
	 *
	 */
	private TIntObjectHashMap standardConceptMap = new TIntObjectHashMap();
	
	/**
	 * This map is used to the store of <B>custom</B> concepts resolved for
	 * all of the questions from the set of questions that will be processed
	 * during this call.  The map keys are questionId's and values are set
	 * of custom concept Ids mapped to each question.
	 */
	private TIntObjectHashMap customConceptMap = new TIntObjectHashMap();
	
	/**
	 * An aggregated collection of conceptName type values to ID's.  This is
	 * use by the "complex" concepts when attempting match components with entire
	 * names.
	 */
	private TObjectIntHashMap conceptToIdMap = new TObjectIntHashMap();	
	
	/**
	 * Collection of complex concept instances.  This is used to
	 * match questions against concepts made up of several components.
	 */
	private HashSet complexConceptSet = new HashSet();
	
	/**
	 * Drive the work being done in this class 
	 * @param status current working context
	 * @param helper db connectivity utility
	 * @return true if the processing completed successfully
	 * @throws Exception
	 */
	public boolean doWork( TaskStatus status, DBHelper helper )
		throws Exception {
		
		//pull the concepts ahead of time to make sure they are in place
		initializeConcepts(status,helper);
		
		//obtain the list of dimensions for which we will be
		//attempting to assign labels
		List dimensions = getDimensionList(helper);
		// With no dimensions there is nothing to label, so the work table is left in place rather
		// than cleared.
		if(dimensions.size()==0)
			return true;
		
		//pull the set of target questions that need to be matched
		//against the set of dimensions 
		List questions = getQuestionList(helper);
		// An empty work table ends the run early; nothing is written and removeQuestionList is not
		// called.
		if(questions.size()==0)
			return true;
		
		//foreach dimension we will need to scan the complete set of
		//questions and assign labels...even if that label is one
		//signifying 'unknown'
		for(int i = 0; i<dimensions.size();i++){
			
			//get the list of entries at the current dimension
			List labelEntries = getLabelEntries(helper, (String)dimensions.get(i));
			
			// Each dimension writes at least one row per question, so the total row count is at
			// least dimensions times questions, e.g. 3 dimensions and 200 questions give at least
			// 600 rows.
			assignLabels(status,helper,i,dimensions.size(),(String)dimensions.get(i),labelEntries,questions);
			
		}
		
		//remove the question list when we are done
		removeQuestionList(helper);
		
		//all done
		return true;
	}
	
	/**
	 * Assign all labels to the current dimension from the list of questions
	 * being processed
	 * @param status working context
	 * @param helper db connectivity utility
	 * @param dimensionIndex current dimension being processed
	 * @param totalDimensions total dimensions we will be processing for entire job
	 * @param dimension current dimension name being processed
	 * @param labelEntries current dimensions set of labels, concepts, and rules
	 * @param questions list of question id's we will be processing
	 * @throws Exception
	 */
	private void assignLabels(TaskStatus status, DBHelper helper,
			int dimensionIndex,int totalDimensions,String dimension,List labelEntries,List questions)
		throws Exception {		
		// Start time for the average seconds per question reported every 50 questions below.
		long start = System.currentTimeMillis();
		//for each question we need to determine if it can be mapped to at
		//least one label, if not, we need to map it to the unknown label
		//dimension
		for(int questionIndex=0;questionIndex<questions.size();questionIndex++){
			
			//this hash set will store the labels that have been 
			//assigned so far that pass the rules rules checks
			//we need to use the hash set to make sure that multiple
			//rules that pass on the same single word don't introduce
			//duplicate entries
			HashSet labelNames = new HashSet(); 
			// The list holds Integer objects built by getQuestionList, so the cast always
			// succeeds.
			Integer questionId = (Integer)questions.get(questionIndex);
			// Set only when some concept of the question hits some label of this dimension; it
			// decides between the matched labels and the unknown label.
			boolean foundMatch = false;
			
			status.setMessage("Label assignment: dimension ["+dimensionIndex+" of "+totalDimensions+
								"]  question ["+questionIndex+" of "+questions.size()+"]");
			
			//get the concept id's for the current question
			int[] conceptIds = getQuestionConceptIds(status, helper, questionId);
			
			//attempt to match the question against each label and rule that
			//has been defined for labels in the current dimension
			for(int i=0;i<labelEntries.size();i++){
				ReportEntry entry = (ReportEntry)labelEntries.get(i);
				//now pass the concept id to the entry for inspection
				for(int j=0;j<conceptIds.length;j++){
					int conceptId = conceptIds[j];
					// A label is tried against every concept id of the question, so one label can
					// match several times; the set keeps it once.
					if(entry.isMatch(conceptId)){
						labelNames.add(entry.getLabel());
						foundMatch = true;
					}					
				}				
			}
			
			//if no match was found store the unknown
			if(!foundMatch){
				// One row with the dimension's anti_dimension label is written for each question
				// that has no matching label.
				saveQuestionLabelMapUnknown(helper,dimension,questionId);
			} else {//for each match found load into the DB
				//get a copy iterator of the label set
				Iterator itLabels = labelNames.iterator();
				while(itLabels.hasNext()){
					String label = (String)itLabels.next();
					// Each distinct matched label becomes its own row in REP_DIMENSION_LABEL.
					saveQuestionLabelMap(helper, dimension, label, questionId);
				}				
			}
			
			// The check also fires at index 0, where the span is divided by zero. Java double
			// division then yields Infinity or NaN instead of throwing.
			if(questionIndex % 50 == 0){
				long end = System.currentTimeMillis();
				double span = (end - start)/1000.0;
				// Average seconds per question so far, e.g. 2.5 seconds over 50 questions gives
				// 0.05, formatted as 000.050.
				double avg = span / questionIndex;
				String time = decimalFormatter.format(avg);
				AnalyticsEvents.logEtlReportLabels(questionIndex, time);
			}
			
		}
	}
	
	/**
	 * Returns the request id of the question, or -1 when REP_QUESTION_INSTANCE has no row for it;
	 * with several rows the last one read wins.
	 */
	private int getRequestId(DBHelper helper, int questionId)
		throws Exception {
		
		ResultSet results = null;
		String query = "SELECT request_id FROM REP_QUESTION_INSTANCE WHERE question_id = ?";
		int requestId = -1;
		
		try {
			PreparedStatement statement = helper.getStatement(query);
			statement.setInt(1, questionId);
			results = statement.executeQuery();
			
			while(results.next()){
				requestId = results.getInt(1); 
			}
			
			results.close();
		} catch(SQLException sqlex){
			
			throw new Exception(sqlex);
		} finally{
			if (results != null) {	
				results.close();
			}
		}
		
		return requestId;
		
	}
	
	/**
	 * Builds the concept ids used for label matching. A complex concept whose components are all
	 * present replaces those components, and all other concepts are kept as they are.
	 */
	private int[] getQuestionConceptIds(TaskStatus status, DBHelper helper,int questionId)
		throws Exception {
		
		//collection to store the conceptids of all resolved concepts
		//for a particular question id
		TIntHashSet questionConceptIds = new TIntHashSet();
		
		//holds all  of the remaining concept ids for
		//the current question id
		TIntHashSet matchedConceptIds = new TIntHashSet();
		
		//holds all of the complex concepts that are matched for
		//any given question id
		ArrayList matchedComplexConcepts = new ArrayList();
		
		//get the concepts for the current question id
		int[] retVal = getStandardConceptIds(questionId);
		
		//push the results into the set of questionConceptIds
		questionConceptIds.addAll(retVal);
		
		//get the concepts for the current question id
		retVal = getCustomConceptIds(questionId);
		
		//add the retrieved results to the collection
		questionConceptIds.addAll(retVal);
		
		//now iterate over the complex concepts checking for the possible
		//match against all of the question concepts.  If they match we will
		//add the concept to the matched concepts and then remove its
		//components from the list of standard conceptIds.
		Iterator itComplexConcepts = complexConceptSet.iterator();
		
		while(itComplexConcepts.hasNext()){
			ComplexConcept complexConcept = (ComplexConcept)itComplexConcepts.next();			
			// Every complex concept is tested against the full set before any components are
			// removed, so two complex concepts sharing a component can both match.
			if( complexConcept.isMatch(questionConceptIds)==true){
				matchedConceptIds.add(complexConcept.getConceptId());
				matchedComplexConcepts.add(complexConcept);
			}				
		}
		
		//now remove all of the matched concepts form the
		//set of questionConceptIds
		for(int i=0;i<matchedComplexConcepts.size();i++){
			ComplexConcept cc = (ComplexConcept)matchedComplexConcepts.get(i);
			// Removal happens in a second pass so that one match cannot hide components needed by
			// another complex concept.
			cc.removeComponentConcepts(questionConceptIds);
		}
		
		//finally always add the remaining standard concepts to the matched list
		matchedConceptIds.addAll(questionConceptIds.toArray());
		
		//all done, return the copied array
		return matchedConceptIds.toArray();
	}
	
	/**
	 * A question with no standard concepts yields an empty array, never null.
	 */
	private int[] getStandardConceptIds(int questionId){
		TIntHashSet conceptIds = 
			(TIntHashSet)standardConceptMap.get(questionId);
		
		if(conceptIds==null)
			return new int[0];
		
		return conceptIds.toArray();
	}
	
	/**
	 * A question with no custom concepts yields an empty array, never null.
	 */
	private int[] getCustomConceptIds(int questionId){
		TIntHashSet conceptIds = 
			(TIntHashSet)customConceptMap.get(questionId);
		
		if(conceptIds==null)
			return new int[0];
		
		return conceptIds.toArray();
	}
	

	/**
	 * Obtain from the DB all ROLLED up concept id's, the associated
	 * up question id, and store in a structured hash map
	 * @param status
	 * @param helper
	 * @throws Exception
	 */
	private void initializeConcepts(TaskStatus status, DBHelper helper)
		throws Exception {
		
		ResultSet results = null;
		// Loads only non-complex SYNSET annotations scoring at least 100. The ordering by question
		// id is needed because the loop below starts a new set whenever the id changes.
		String query =	"SELECT REP_ANNOTATIONS.question_id, concept_id, concept_name " + 
						"from REP_QUESTION_CONCEPTS, REP_ANNOTATIONS " +
						"WHERE concept_name = value " +
						"and annotation_type = 'SYNSET' " +
						"and score >=100 " +
						"and REP_QUESTION_CONCEPTS.question_id is NULL " +
						"and (concept_complex IS NULL OR concept_complex = 0) " +
						"order by REP_ANNOTATIONS.question_id";
		
		try {
			
			
			//use the question conceptids table to execute the
			//concept resolution logic for rolled up concepts.  Once the
			//conceptid's have been resolved they can be used to map
			//labels to report dimensions
			
			PreparedStatement statement = helper.getStatement(query);
			results = statement.executeQuery();
			
			//create a set of the concept id's that match
			//during the first round.  When the QuestionId key is found
			//in the map use the collection to store up a TIntHashSet
			TIntHashSet conceptIds = new TIntHashSet(1);
			// -1 is assumed never to be a real question id, so the first row always opens a new
			// set.
			int prevQuestionId = -1;
			int currQuestionId = -1;
			
			//for now store up the rolled concepts as our initial set
			while(results.next()){
				currQuestionId = results.getInt(1);
				
				//we need to check if a new question has been found, if so
				//another conceptIds set needs to be calculated
				if(currQuestionId!=prevQuestionId){
					
					//set the question id
					prevQuestionId = currQuestionId;
					
					//set the new conceptIds
					conceptIds = new TIntHashSet(1);
					
					//store the map of questionId to ConceptIds
					this.standardConceptMap.put(currQuestionId, conceptIds);
				}
				
				//get the concept id and concept name
				int  conceptId = results.getInt(2);
				String conceptName = results.getString(3);
				
				conceptIds.add(conceptId);
				// A concept name seen more than once keeps the id from the last row read.
				// ComplexConcept resolves its tokens through this map.
				conceptToIdMap.put(conceptName,conceptId);
			}
			
			//all done with the basic set of standard
			//concepts
			results.close();
			results = null;
			
		} catch( SQLException sqlex ) {
			throw new Exception(sqlex);
		} finally {
			if(results != null){
				
				results.close();
				results = null;
			}
		}
		
		
		//now create a collection of custom concepts
		query =	"SELECT rcc.question_id, rqc.concept_id, rqc.concept_name " + 
				"from REP_QUESTION_CONCEPTS rqc, REP_CUSTOM_CONCEPTS rcc " +
				"WHERE rqc.concept_name = rcc.concept_name " +
				"order by rcc.question_id";
		
		try {
			
			
			//use the question conceptids table to execute the
			//concept resolution logic for rolled up concepts.  Once the
			//conceptid's have been resolved they can be used to map
			//labels to report dimensions
			
			PreparedStatement statement = helper.getStatement(query);			
			results = statement.executeQuery();
			
			//create a set of the concept id's that match
			//during the first round.  When the QuestionId key is found
			//in the map use the collection to store up a TIntHashSet
			TIntHashSet conceptIds = new TIntHashSet(1);
			int prevQuestionId = -1;
			int currQuestionId = -1;
			
			//for now store up the rolled concepts as our initial set
			while(results.next()){
				currQuestionId = results.getInt(1);
				
				//we need to check if a new question has been found, if so
				//another conceptIds set needs to be calculated
				if(currQuestionId!=prevQuestionId){
					
					//set the question id
					prevQuestionId = currQuestionId;
					
					//set the new conceptIds
					conceptIds = new TIntHashSet(1);
					
					//store the map of questionId to ConceptIds
					this.customConceptMap.put(currQuestionId, conceptIds);
				}
				
				//get the concept id and concept name
				int  conceptId = results.getInt(2);
				String conceptName = results.getString(3);
				
				conceptIds.add(conceptId);
				// Custom names go into the same name-to-id map, so they can also serve as
				// components of complex concepts.
				conceptToIdMap.put(conceptName,conceptId);
			}
			
			//all done with the set of custom
			//concepts
			results.close();
			results = null;
			
		} catch( SQLException sqlex ) {
			throw new Exception(sqlex);
		} finally {
			if(results != null){
				
				results.close();
				results = null;
			}
		}
		
		
		//generate the complex concept set
		query = 
			"SELECT concept_name, concept_id from REP_QUESTION_CONCEPTS WHERE concept_complex = 1";
		
		try{
			PreparedStatement statement = helper.getStatement(query);
			results = statement.executeQuery();
			
			//store up the complex concepts
			while(results.next()){
				
				//get the concept id and concept name
				String conceptName = results.getString(1);
				int  conceptId = results.getInt(2);
				// The set uses identity equality, so each row adds its own instance even when rows
				// repeat.
				this.complexConceptSet.add(new ComplexConcept(conceptName,conceptId,this.conceptToIdMap));
			}
			
			//all done with the set of complex
			//concepts
			results.close();
			results = null;
			
		} catch( SQLException sqlex ) {
			throw new Exception(sqlex);
		} finally {
			if(results != null){				
				results.close();
				results = null;
			}
		}
	}
	
	private String getUnknownLabel(DBHelper helper, String dimension)
		throws Exception {
		
		ResultSet results = null;
		// When several unknown labels exist the last row wins; when none exists the empty string
		// is saved as the label.
		String query = "SELECT report_label FROM REP_REPORT_LABEL WHERE anti_dimension = 1 AND dimension = ?";
		String unknownLabel = "";
		
		try {
			PreparedStatement statement = helper.getStatement(query);
			statement.setString(1, dimension);
			results = statement.executeQuery();
			
			while(results.next()){
				unknownLabel = results.getString(1); 
			}
			
			results.close();
		} catch(SQLException sqlex){
			
			throw new Exception(sqlex);
		} finally{
			if (results != null) {	
				results.close();
			}
		}
		
		return unknownLabel;
	}
	
	private void saveQuestionLabelMap(DBHelper helper, 
			  						  String dimension, String label, int questionId)
		throws Exception {
		
		String query = "INSERT INTO REP_DIMENSION_LABEL(request_id, question_id, dimension, report_label ) " +
						 "VALUES( ?, ?, ?, ? )";
		
		// A missing question instance gives a request id of -1, which is inserted as it is.
		int requestId = getRequestId(helper, questionId);
				
		try{
			PreparedStatement statement = helper.getStatement(query);
			statement.setInt(1, requestId);
			statement.setInt(2, questionId);
			statement.setString(3, dimension);
			statement.setString(4, label);
			
			int count = statement.executeUpdate();
			
			// Anything other than exactly one inserted row is logged and thrown. The commit in
			// finally still runs.
			if(count!=1){
				Execution.context().log().event(
	                    0,
	                    "ANALYTICS_INSERT_ERROR", query);			
				throw new Exception("ANALYTICS_INSERT_ERROR");
			}
		} catch( SQLException sqlex ){
			throw new Exception(sqlex);
		}
		finally {
			// Every insert is committed on its own, so rows saved before a failure remain.
			helper.commit();
		}
	}
	
	/**
	 * Saves the unknown label of the dimension for a question that matched no label.
	 */
	private void saveQuestionLabelMapUnknown(DBHelper helper, String dimension, int questionId)
		throws Exception {
		
		//look up the unknown label defined for this dimension
		String unknownLabel = getUnknownLabel(helper, dimension);
		
		saveQuestionLabelMap(helper,dimension,unknownLabel,questionId);
	}
	
	/**
	 * Groups the rows of the dimension into one ReportEntry per label. This relies on the ORDER BY
	 * keeping each label's rows together.
	 */
	private List getLabelEntries(DBHelper helper, String dimension)
		throws Exception {
		
		ResultSet results = null;
		ArrayList entries = new ArrayList();
		
		//get the labels and their concepts defined for the
		//current dimension
		String query =
			"SELECT " +
				"    rrl.report_label, " +
				"    rqc.concept_id, " +
				"    rqc.concept_name " +
				"FROM " + 
				"    REP_REPORT_ENTRIES rre, " +
				"    REP_QUESTION_CONCEPTS rqc, " +
				"    REP_REPORT_LABEL rrl " +
				"WHERE " + 
				"    rrl.anti_dimension is NULL AND " +  
				"    rre.dimension = ? AND " +
				"    rre.label_id = rrl.label_id AND " +
				"    rqc.concept_id = rre.concept_id " +
				"ORDER BY " +
				"    rrl.report_label, " + 
				"    rqc.concept_id";

		try{
			
			PreparedStatement statement = helper.getStatement(query);
			statement.setString(1,dimension);
			
			//setup supporting vars
			ReportEntry reportEntry = null;
			results = statement.executeQuery();
			
			//if we have results
			while(results.next()){
				String label = results.getString(1);
				int conceptId = results.getInt(2);
				String conceptName = results.getString(3);

				//check if a report entry needs to be created or added to
				if(reportEntry==null){
					reportEntry = new ReportEntry();
					entries.add(reportEntry);
				}

				// addEntry refuses a row whose label differs from the entry's label, and a new
				// entry is started for it.
				if(!reportEntry.addEntry(dimension,label,conceptId, conceptName)){
					
					//the label changed, so start a new entry
					reportEntry = new ReportEntry();
					entries.add(reportEntry);
					reportEntry.addEntry(dimension,label,conceptId, conceptName);
				}				
			}
			
			results.close();			
		} catch( SQLException sqlex ) {
			throw new Exception(sqlex);
		} finally {
			if(results != null){
				
				results.close();
			}
		}
		
		return entries;
	}
	
	/**
	 * Remove the current question list contained in the REP_REPORT_WORK table
	 * @param helper the active DBHelper utility class
	 */
	private void removeQuestionList(DBHelper helper)
		throws Exception {
		
		//sql
		String query = "DELETE FROM REP_REPORT_WORK WHERE question_id is NOT NULL";
		
		// Clears every question id from the work table so the next run starts empty.
		try {
			PreparedStatement statement = helper.getStatement(query);
			statement.executeUpdate();
		} catch(SQLException sqlex){
			helper.rollback();
			throw new Exception(sqlex);
		} finally{
			// Commit also runs after the rollback on failure, which has no further effect there.
			helper.commit();
		}
	}
	
	/**
	 * Obtain the list of questionIds that are defined in the
	 * REP_REPORT_WORK table for doing processing in this task
	 * @param helper the DBHelper utility currently being used 
	 */
	private List getQuestionList(DBHelper helper)
		throws Exception {
		
		ResultSet results = null;
		String query = "SELECT question_id FROM REP_REPORT_WORK WHERE question_id IS NOT NULL";
		
		//holds the questions being returned
		ArrayList questions = new ArrayList();
		
		try {
			PreparedStatement statement = helper.getStatement(query);
			results = statement.executeQuery();
			
			while(results.next()){
				// The Integer boxing here matches the cast in assignLabels.
				questions.add(new Integer(results.getInt(1)));
			}
			
			results.close();
		} catch(SQLException sqlex){
			
			throw new Exception(sqlex);
		} finally{
			if (results != null) {	
				results.close();
			}
		}
		
		return questions;
	}
	
	/**
	 * This method gets the list of dimensions that need to be processed during
	 * doWork.
	 * @param helper currently active db utility
	 * @throws Exception
	 */
	private List getDimensionList(DBHelper helper)
		throws Exception {
		
		ResultSet results = null;
		// DISTINCT means each dimension is processed once, whatever the number of detail rows.
		String query = "SELECT DISTINCT dimension FROM REP_DIMENSION_DETAIL";
		ArrayList dimensions = new ArrayList();
		
		try {
			PreparedStatement statement = helper.getStatement(query);
			results = statement.executeQuery();
			
			while(results.next()){
				dimensions.add(results.getString(1)); 
			}
			
			results.close();
		} catch(SQLException sqlex){			
			throw new Exception(sqlex);
		} finally{
			if (results != null) {	
				results.close();
			}
		}
		
		return dimensions;		
	}
	
	/**
	 * Holds the concepts mapped to a single label of a dimension
	 */
	private class ReportEntry {

		
		String dimension;
		String label;
		ArrayList concepts;
		ArrayList conceptIds;
		
		public ReportEntry() {
			concepts = new ArrayList();
			conceptIds = new ArrayList();
			dimension = null;
			label = null;
		}


		/**
		 * @return Returns the dimension.
		 */
		public String getDimension() {
			return dimension;
		}
		/**
		 * @return Returns the label.
		 */
		public String getLabel() {
			return label;
		}


		/**
		 * The first call fixes the dimension and label. A later call with a different pair returns
		 * false and adds nothing.
		 */
		public boolean addEntry( String dimension, String label, int conceptId, String conceptName ){
		    
			if(this.dimension == null){
				this.dimension = dimension;
				this.label = label;
			} else if(!this.dimension.equals(dimension) || !this.label.equals(label)){
				return false;
			}
			
			//add the conceptId
			conceptIds.add(new Integer(conceptId));
			
			//add the string name of the conceptId
			concepts.add(conceptName);
			
			return true;
		}
		
		/**
		 * Method to be called upon resolving a concept id for a particular question.
		 * The passed conceptId will be tested against this entries list of usable
		 * conceptId's to determine if it's part of this label
		 * @param conceptId conceptId to be tested
		 * @return true if the conceptId is in the list of conceptIds
		 */
		public boolean isMatch(int conceptId){
			
			// This is a linear scan, so the cost grows with the concept count of the label for
			// every question concept.
			for(int i=0;i<conceptIds.size();i++){
				Integer temp = (Integer)conceptIds.get(i);
				if(temp.intValue()==conceptId)
					return true;
			}			
			
			return false;
		}
	}
	
	
	/**
	 * Inner class used to store the components of a complex concept
	 */
	private class ComplexConcept {
		
		//holds the ordered list of conceptNames that 
		//make up this complex concept
		private ArrayList componentConceptNames = new ArrayList();
		
		//holds the list of component concept Ids
		private TIntArrayList componentConceptIds = new TIntArrayList();
		
		//holds the complex concept name
		private String complexConceptName;
		
		//holds the complex concept id 
		private int  complexConceptId;
		
		/**
		 * Construct a new Complex concept by splitting the passed
		 * concept on spaces and "&", keeping only the tokens that
		 * are known concept names.
		 * The matching of the concept string to the conceptId is
		 * done absolute.  
		 * @param fullConceptName the complex concept string
		 * @param conceptId the full concept id for the concept 
		 * @param conceptToIdMap
		 */
		public ComplexConcept(String fullConceptName, 
							  int conceptId,
							  TObjectIntHashMap conceptToIdMap ){
			
			//set the global var
			complexConceptName = fullConceptName;
			complexConceptId = conceptId;
			
			//separate the complex part...basically we 
			//don't put the connectors into the complex concept
			//store only the components of the individual field
			//concepts
			StringTokenizer tokenizer = 
				new StringTokenizer(fullConceptName," &");
			
			//start walking the tokens and storing away
			//the resolved component concept Id's
			while(tokenizer.hasMoreTokens()){
				// Tokens that are not known concept names are dropped, so the component list can
				// be shorter than the name.
				String token = tokenizer.nextToken().trim();
				
				//make sure the current concept name has the
				//conceptid being stored.
				if(conceptToIdMap.containsKey(token)){
					int tempId = conceptToIdMap.get(token);
					//store away this is a positive match
					this.componentConceptNames.add(token);
					this.componentConceptIds.add(tempId);
				}
			}
			
		}
		
		public String getConceptName(){
			return complexConceptName;
		}
		
		public int getConceptId(){
			return complexConceptId;
		}
		
		/**
		 * Method used to remove all components of the complex concept
		 * this should only be done after isMatch is called
		 * @param tokens set of concept ids
		 */
		public void removeComponentConcepts(TIntHashSet tokens ){
			
			// Removing an id that is not in the set has no effect.
			for(int i=0;i<componentConceptIds.size();i++){
				tokens.remove(componentConceptIds.get(i));
			}
		}
		
		/**
		 * Method used to check if the concept contains all of its
		 * components
		 * @param allQuestionConceptIds set of question concept ids to be tested
		 * @return true if all components of the complex concept match
		 */	
		public boolean isMatch(final TIntHashSet allQuestionConceptIds){
			
			//for each componentConceptId 
			for(int i=0;i<componentConceptIds.size();i++){
				int id = componentConceptIds.get(i); 
				if(!allQuestionConceptIds.contains(id))
					return false;					
			}					
			
			
			//all done, if no concept fails we will return true
			return true;
		}
	}
}
