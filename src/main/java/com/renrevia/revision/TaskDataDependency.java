package com.renrevia.revision;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DataComponent;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.retrieve.newIndex.ContentFileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class that is intended to check for data changes that 
 * necessitate the re-running of certain tasks. 
 */
public class TaskDataDependency implements ILogConstants
{

	// Identification
	static { new String("$Id: TaskDataDependency.java 42649 2012-06-18 16:26:55Z maintainer@build.example $"); }




	/**
	 * Looks for new data in a collection that needs to be preprocessed.
	 * Returns a RevisionMetaData object that represents a range of document
	 * ids that need preprocessing. A return of null indicates no new data
	 * was found.
	 *
	 * @param		collectionName	Name of the collection in question.
	 * @param		full			true if you want to force a full run.
	 */
	public static RevisionMetaData checkForPreprocessing(String collectionName, boolean full)
		throws RevisionException
	{
		DBRevisionMetaData rc = null;
		RevisionMetaData content[] = null;
		RevisionMetaData prep = null;

		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager(ExecutionMode.PREPROCESSING);
		context.log().event(4, "PREP_DATA_DEPENDENCY_COLLECTION", collectionName);

		// Get a list of content revisions.
		try
		{
			content = rm.listMetaData(ContentStoreHelper.buildRevisionedPath(collectionName));
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "PREP_DATA_DEPENDENCY_NO_CONTENT_REVISION", collectionName);
		}

		// Get the latest preprocessing revision.
		try
		{
			prep = getLatestMetaData(rm, collectionName, PreprocessorHelper.buildRevisionedPath(collectionName), true, content);
			context.log().event(4, "PREP_DATA_DEPENDENCY_PREP_REVISION", prep);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "PREP_DATA_DEPENDENCY_NO_PREP_REVISION", collectionName);
		}

		// A rebuild is attempted only when neither side has any revision, which points to a reset
		// revision store rather than an empty collection.
		if ((content == null || content.length == 0) && prep == null)
		{
			// Looks like we need to rebuild the revision from the content store.
			context.log().event(4, "PREP_DATA_DEPENDENCY_REBUILDING_FROM_CONTENT_STORE");
			String comment = "Creating revision from content store, after revision " +
							 "store was reset.";
			content = rebuildRevisionFromContentStore(context, "content", collectionName,
									ContentStoreHelper.buildRevisionedPath(collectionName),
									comment, DataComponent.RAW);

		}

		// Check for content data not covered in preprocessing.
		if (content != null && content.length > 0)
		{
			checkForOverlap("Raw content", collectionName, content);

			// Get the latest content revision processed by preprocessing.
			int prepRevision = -1;
			int prepDeletedDocs = 0;
			if (prep != null)
			{
				// forceFull() is set by the ForceFullRevisionMetaData that getLatestMetaData
				// returns after finding a gap. Its revision number is then ignored and the run
				// covers everything.
				if (prep.forceFull())
				{
					// The local revision manager detected a problem, forcing a full prep run.
					full = true;
					context.log().event(2, "PREP_DATA_DEPENDENCY_FORCE_FULL_PREP_RUN", collectionName);
				}
				else
					if (!full)
					{
						prepRevision = prep.getRevision();
						prepDeletedDocs = prep.getDeletedDocumentCount();
					}
			}

			// Index 0 is taken as the newest content revision. Nothing further happens unless it
			// is newer than what preprocessing last consumed; prepRevision stays -1 for a forced
			// full run, so any revision then qualifies.
			if (content[0].getRevision() > prepRevision)
			{
				// A copy is made so widening its range does not alter the listed metadata.
				rc = buildDBRevisionMetaData(content[0]);

				// A positive first document id means the starting revision carries new documents
				// by itself, before the loop merges any others.
				if(rc.getFirstDocument() > 0)
					rc.setHasNewDocuments(true);

				if (full)
					rc.setIsFull(true);

				context.log().event(4, "PREP_DATA_DEPENDENCY_CLONED_REVISION", rc);

				// Now run through the revisions until we get full
				// coverage of unprocessed content.
				for (int i=1; i<content.length; i++)
				{
					RevisionMetaData rmd = content[i];

					// If we've reached the last unprocessed revision id or hit
					// a full revision, we're finished.
					if (rmd.getRevision() <= prepRevision)
						break;

					context.log().event(4, "PREP_DATA_DEPENDENCY_CONTENT_REVISION", new Integer(i), rmd);

					// Check first document.
				    if (rmd.getFirstDocument() > 0 &&
				        (rmd.getFirstDocument() < rc.getFirstDocument() || rc.getFirstDocument() < 0))
					{
						rc.setFirstDocument(rmd.getFirstDocument());
						rc.setHasNewDocuments(true);
				    }

					// Check last document.
				    if (rmd.getLastDocument() > 0 &&
				        rmd.getLastDocument() > rc.getLastDocument())
					{
						rc.setLastDocument(rmd.getLastDocument());
						rc.setHasNewDocuments(true);
				    }

					// Check deleted document count.
				    if (rmd.getDeletedDocumentCount() > rc.getDeletedDocumentCount())
						rc.setDeletedDocumentCount(rmd.getDeletedDocumentCount());

					// Check if this was a full revision.
					if (rmd.isFull())
					{
						rc.setIsFull(true);
						break;
					}

					context.log().event(4, "PREP_DATA_DEPENDENCY_TEMP_RMD", rc);
				}

				// New deletions are reported only when the merged count exceeds the count
				// preprocessing already saw. With a forced full run the baseline is 0, so any
				// deletion counts.
				if(rc.getDeletedDocumentCount() > prepDeletedDocs)
				{
					rc.setHasNewDeletedDocuments(true);
				}
				else
				{
					rc.setHasNewDeletedDocuments(false);
				}
			}
		}

		context.log().event(2, "CHECK_FOR_PREPROCESSING", collectionName, rc);
		return rc;
	}  // End checkForPreprocessing()




	/**
	 * Instantiates a list of meta data into a DBRevisionMetaData object.
	 *
	 * @param	source	Data source.
	 */
	protected static DBRevisionMetaData buildDBRevisionMetaData(RevisionMetaData source)
	{
		return(new DBRevisionMetaData(
			source.getServiceName(),
			source.getActor(),
			source.getTime(),
			source.getRevision(),
			source.isFull(),
			source.getFirstDocument(),
			source.getLastDocument(),
			source.getDeletedDocumentCount())
		);
	}




	/**
	 * Looks for new data in a collection that needs to be indexed.
	 * Returns a RevisionMetaData object that represents a range of document
	 * ids that need indexing. A return of null indicates no new data
	 * was found.
	 *
	 * @param		collectionName	Name of the collection in question.
	 * @param		full			true if you want to force a full run.
	 */
	public static RevisionMetaData checkForIndexing(String collectionName, boolean full)
		throws RevisionException
	{

		DBRevisionMetaData rc = null;
		RevisionMetaData index = null;
		RevisionMetaData[] prep = null;
		RevisionMetaData ontology = null;

		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager(ExecutionMode.INDEXING);
		context.log().event(4, "INDEX_DATA_DEPENDENCY_COLLECTION", collectionName);

		// Get a list of preprocessing revisions.
		try
		{
			prep = rm.listMetaData(PreprocessorHelper.buildRevisionedPath(collectionName));
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "INDEX_DATA_DEPENDENCY_NO_PREP_REVISION", collectionName);
		}

		//	Get the latest ontology revision.
		try
		{
			String path = "userdata/runtime/ontology";
			ontology = rm.getMetaData(path);
			context.log().event(4, "INDEX_DATA_DEPENDENCY_ONTOLOGY_REVISION", ontology);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "INDEX_DATA_DEPENDENCY_NO_ONTOLOGY_REVISION", collectionName);
		}

		// Get the latest forward index revision.
		try
		{
			index = getLatestMetaData(rm, collectionName, ContentFileStorage.buildRevisionForwardIndexPath(collectionName), true, prep);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "INDEX_DATA_DEPENDENCY_NO_FORWARD_INDEX_REVISION", collectionName);
		}

		if ((prep == null || prep.length == 0) && index == null)
		{
			// Looks like we need to rebuild the revision from the content store.
			String comment = "Creating revision from content store, after revision " +
							 "store was reset.";
			context.log().event(4, "INDEX_DATA_DEPENDENCY_REBUILDING_FROM_CONTENT_STORE");
			prep = rebuildRevisionFromContentStore(context, "preprocessor", collectionName,
									PreprocessorHelper.buildRevisionedPath(collectionName),
									comment, DataComponent.IQXML);
		}

		// Check for preprocessed data not covered in indexing.
		if (prep != null && prep.length > 0)
		{
			checkForOverlap("Preprocessed content", collectionName, prep);

			// Get the latest revision processed by indexing.
			int indexRevision = -1;
			int indexDeletedDocs = 0;
			if (index != null)
			{
				if (index.forceFull())
				{
					// The local revision manager detected a problem, forcing a full index run.
					full = true;
					context.log().event(2, "PREP_DATA_DEPENDENCY_FORCE_FULL_INDEX_RUN", collectionName);
				}
				else if(!full)
				{
					indexRevision = index.getRevision();
					indexDeletedDocs = index.getDeletedDocumentCount();
				}
			}

			// Newer ontology data forces a full index run.
			if (!full && ontology != null && ontology.getRevision() > indexRevision)
			{
				rc = buildDBRevisionMetaData(ontology);
				full = true;
				// Resetting the baselines makes the loop take every preprocessing revision back to
				// the last full one, and makes any deletions count as new.
				indexRevision = -1;
				indexDeletedDocs = 0;	// Just run all of them here.
				context.log().event(2, "PREP_DATA_DEPENDENCY_ONTOLOGY_CHANGE_FORCE_FULL_INDEX_RUN", collectionName);
			}
			else if (prep[0].getRevision() > indexRevision)
			{
				rc = buildDBRevisionMetaData(prep[0]);
			}

			context.log().event(4, "INDEX_DATA_DEPENDENCY_CLONED_REVISION", rc);
			// rc stays null when neither the ontology nor preprocessing is newer than the index,
			// meaning no work is needed.
			if(rc != null)
			{
				if(rc.getFirstDocument() > 0)
					rc.setHasNewDocuments(true);

				if(full)
					rc.setIsFull(true);

				// Now run through the revisions until we get full
				// coverage of unprocessed data.
				for (int i=0; i<prep.length; i++)
				{
					RevisionMetaData rmd = prep[i];

					// If we've reached the last unprocessed revision id or hit
					// a full revision, we're finished.
					if (rmd.getRevision() <= indexRevision)
						break;

					context.log().event(4, "INDEX_DATA_DEPENDENCY_PREP_REVISION", new Integer(i), rmd);

					// Check first document.
					if (rmd.getFirstDocument() > 0 &&
						(rmd.getFirstDocument() < rc.getFirstDocument() || rc.getFirstDocument() < 0))
					{
						rc.setFirstDocument(rmd.getFirstDocument());
						rc.setHasNewDocuments(true);
					}

					// Check last document.
					if (rmd.getLastDocument() > 0 &&
						rmd.getLastDocument() > rc.getLastDocument())
					{
						rc.setLastDocument(rmd.getLastDocument());
						rc.setHasNewDocuments(true);
					}

					// Check deleted document count.
					if (rmd.getDeletedDocumentCount() > rc.getDeletedDocumentCount())
						rc.setDeletedDocumentCount(rmd.getDeletedDocumentCount());

					// Check if this was a full revision.
					if (rmd.isFull())
					{
						rc.setIsFull(true);
						break;
					}

					context.log().event(4, "INDEX_DATA_DEPENDENCY_TEMP_RMD", rc);
				}

				//	Check for deleted data.
				if(rc.getDeletedDocumentCount() > indexDeletedDocs)
				{
					rc.setHasNewDeletedDocuments(true);
				}
				else
				{
					rc.setHasNewDeletedDocuments(false);
				}
			}
		}

		context.log().event(2, "CHECK_FOR_INDEXING", collectionName, rc);
		return rc;
	}  // End checkForIndexing()




	/**
	 * Looks for new data in a collection that needs to be maintained.
	 * Returns a RevisionMetaData object that represents a range of document
	 * ids that need maintenance. A return of null indicates no new data
	 * was found.
	 *
	 * @param	collectionName	Name of the collection being checked.
	 */
	public static RevisionMetaData checkForReverseIndexMaintenance(String collectionName)
		throws RevisionException
	{

		RevisionMetaData rc = null;
		RevisionMetaData reverseIndex = null;
		RevisionMetaData[] index = null;

		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager(ExecutionMode.INDEX_MAINTENANCE);
		context.log().event(4, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_COLLECTION "+ collectionName);

		// Get a list of indexing revisions.
		try
		{
			index = rm.listMetaData(ContentFileStorage.buildRevisionForwardIndexPath(collectionName));
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_NO_FORWARD_INDEX_REVISION " + collectionName);
		}

		// Get the latest reverse index maintenance revision.
		try
		{
			reverseIndex = getLatestMetaData(rm, collectionName, ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "index"), false, null);
			context.log().event(4, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_MAINTENANCE_REVISION " + reverseIndex);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_NO_INDEX_MAINTENANCE_REVISION " + collectionName);
		}

		// Check for indexed data not covered in maintenance.
		if (index != null && index.length > 0)
		{
			checkForOverlap("Indexed content", collectionName, index);

			// Get the latest revision processed by maintenance.
			int maintenanceRevision = -1;
			if (reverseIndex != null)
					maintenanceRevision = reverseIndex.getRevision();

			// Maintenance ignores deleted documents and has no force-full path; only the revision
			// number of the last maintenance run limits the range.
			if (index[0].getRevision() > maintenanceRevision)
			{
				rc = (RevisionMetaData)index[0].clone();
				context.log().event(4, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_CLONED_REVISION" + rc);

				// Now run through the revisions until we get full
				// coverage of unprocessed content.
				for (int i=0; i<index.length; i++)
				{
					RevisionMetaData rmd = index[i];

					// If we've reached the last unprocessed revision id or hit
					// a full revision, we're finished.
					if (rmd.getRevision() <= maintenanceRevision)
						break;

					context.log().event(4, "DEBUG_MESSAGE_3", "INDEX_MAINTENANCE_DATA_DEPENDENCY_INDEX_REVISION ", " "+ new Integer(i) + " ", rmd);

					// Check first document.
					if (rmd.getFirstDocument() > 0 &&
					    (rmd.getFirstDocument() < rc.getFirstDocument() || rc.getFirstDocument() < 0))
						rc.setFirstDocument(rmd.getFirstDocument());

					// Check last document.
					if (rmd.getLastDocument() > 0 &&
					    rmd.getLastDocument() > rc.getLastDocument())
						rc.setLastDocument(rmd.getLastDocument());

					// Check if this was a full revision.
					if (rmd.isFull())
					{
						rc.setIsFull(true);
						break;
					}
					context.log().event(4, "DEBUG_MESSAGE", "INDEX_MAINTENANCE_DATA_DEPENDENCY_TEMP_RMD " + rc);
                  }
			}
		}

		context.log().event(2, "DEBUG_MESSAGE_3", "CHECK_FOR_INDEX_MAINTENANCE ", collectionName + " ", " "+ rc);
		return rc;
	}  // End checkForReverseIndexMaintenance()




    /**
     * Check for global maintenance.
     */
    public static boolean checkForGlobalMaintenance(List collections)
		throws RevisionException
	{
		Iterator i = collections.iterator();
		while(i.hasNext())
		{
			String collectionName = (String) i.next();
			// Returns on the first collection that needs global maintenance; the remaining
			// collections are not checked.
			if(checkForGlobalMaintenance(collectionName))
			{
				return(true);
			}
		}
		return(false);
	} // checkForGlobalMaintenance




	/**
	 * Check for the need to run global maintenance.
	 */
	public static boolean checkForGlobalMaintenance(String collectionName)
		throws RevisionException
	{
		RevisionMetaData[] ranking = null;
		RevisionMetaData[] maintenanceIndex = null;

		ArchExecution context = ArchExecution.context();
		RevisionManager rm = context.revisionManager(ExecutionMode.INDEX_MAINTENANCE);
		context.log().event(4, "DEBUG_MESSAGE", "GLOBAL_MAINTENANCE_DATA_DEPENDENCY_COLLECTION " + collectionName);

		// Get a list of reverse index maintenance revisions.
		try
		{
			maintenanceIndex = rm.listMetaData(ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "index"));
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "DEBUG_MESSAGE", "GLOBAL_MAINTENANCE_DATA_DEPENDENCY_NO_REVERSE_INDEX_REVISION " + collectionName);
		}

		// Get the list of ranking revisions.
		try
		{
			ranking = rm.listMetaData(ContentFileStorage.getRevisionRankingPath());
			context.log().event(4, "DEBUG_MESSAGE", "GLOBAL_MAINTENANCE_DATA_DEPENDENCY_MAINTENANCE_REVISION " + ranking);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "DEBUG_MESSAGE", "GLOBAL_MAINTENANCE_DATA_DEPENDENCY_NO_INDEX_MAINTENANCE_REVISION " + collectionName);
		}

		// Check for data.
		if (ranking == null || ranking.length == 0)
			return true;

		if (maintenanceIndex != null && maintenanceIndex.length > 0)
		{
			// Only the first entry of each list is compared, as returned by listMetaData, without
			// sorting.
			if (maintenanceIndex[0].getRevision() > ranking[0].getRevision())
				return true;
			else
 				return false;
		}
		else
			return false;

	}  // End checkForGlobalMaintenance()




	/**
	 * Check for finalize reverse index.
	 */
	public static boolean checkForFinalizeReverseIndex(String collectionName)
		throws RevisionException
	{
		return(checkForDependentTasks(collectionName,
									  "FINALIZE_REVERSE_INDEX",
									  ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"),
									  ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "index")) != null);
	} // End checkForFinalizeReverseIndex()




	/**
	 * Check for finalize open class. Also requires the global open class
	 * mapping file to exist.
	 */
	public static boolean checkForFinalizeOpenClass(String collectionName)
		throws RevisionException
	{
		boolean dependenciesMet = (checkForDependentTasks(collectionName,
								  			    "FINALIZE_OPEN_CLASS",
								  			    ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"),
								  			    ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "openclass")) != null);

		File mappingDir = ArchExecution.context().revisionManager().get(ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"));
	  	// Both the dependency check and the presence of the global map file in the mapping
	  	// revision directory are required; either one alone returns false.
	  	boolean mappingFileExists = new File(mappingDir, "global_map_openclass").exists();

		return(dependenciesMet && mappingFileExists);
	}




	/**
	 * Check for finalize meta index. Also requires the global meta info
	 * mapping file to exist.
	 */
	public static boolean checkForFinalizeMetaIndex(String collectionName)
		throws RevisionException
	{
		boolean dependenciesMet = (checkForDependentTasks(collectionName,
											    "FINALIZE_META_INDEX",
											    ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"),
											    ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "meta_info")) != null);

		File mappingDir = ArchExecution.context().revisionManager().get(ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"));
	  	boolean mappingFileExists = new File(mappingDir, "global_map_meta_info").exists();

		return(dependenciesMet && mappingFileExists);
	}




	/**
	 * Check for string mapping.
	 */
	public static RevisionMetaData checkForStringMapping(String collectionName)
		throws RevisionException
	{
		return(checkForDependentTasks(collectionName,
									  "STRING_MAPPING",
									  ContentFileStorage.buildRevisionStringPath(collectionName),
									  ContentFileStorage.buildRevisionMappingPath(collectionName)));
	} // End checkForStringMapping()




	/**
	 * Check for open class strings.
	 */
	public static RevisionMetaData checkForOpenClass(String collectionName)
		throws RevisionException
	{
		return(checkForDependentTasks(collectionName,
									  "OPEN_CLASS",
									  ContentFileStorage.buildRevisionStringPath(collectionName),
									  ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "openclass")));
	} // End checkForOpenClass()




	/**
	 * Check for meta index strings.
	 */
	public static RevisionMetaData checkForMetaIndex(String collectionName)
		throws RevisionException
	{
		return(checkForDependentTasks(collectionName,
									  "META_INDEX",
									  ContentFileStorage.buildRevisionStringPath(collectionName),
									  ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "meta_info")));
	} // End checkForMetaIndex()




	/**
	 * Common code used by most of the "check" methods. Compares the revisions
	 * of a task with those of the task that depends on it and returns the
	 * range of data the dependent task still has to process, or null.
	 */
	protected static RevisionMetaData checkForDependentTasks(String collectionName,
															 String taskName,
															 String task1Path,
															 String dependentTaskPath)
		throws RevisionException
	{
		RevisionMetaData rc = null;
		RevisionMetaData dependentTaskMetaData = null;
		RevisionMetaData[] task1MetaData = null;

		ArchExecution context = ArchExecution.context();
		// Dependent-task checks always use the INDEXING revision manager, whatever stage the
		// caller belongs to.
		RevisionManager rm = context.revisionManager(ExecutionMode.INDEXING);
		context.log().event(4, "DEBUG_MESSAGE", taskName + "_DEPENDENCY_COLLECTION " + collectionName);

		// Get a list of the task's revisions.
		try
		{
			task1MetaData = rm.listMetaData(task1Path);
		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, taskName + "_DEPENDENCY_NO_PREP_REVISION", collectionName);
		}

		// Get the latest revision of the dependent task.
		try
		{
            dependentTaskMetaData = getLatestMetaData(rm, collectionName, dependentTaskPath, false, null);
  		}
		catch (RevisionNotAvailableException ex)
		{
			context.log().event(2, "DEBUG_MESSAGE", taskName + "_DEPENDENCY_NO_FORWARD_INDEX_REVISION " + collectionName);
		}

		if (task1MetaData != null && task1MetaData.length > 0)
		{
			checkForOverlap(taskName, collectionName, task1MetaData);

			// Get the latest revision processed by the dependent task.
			int dependentTaskRevision = -1;
			if (dependentTaskMetaData != null)
				dependentTaskRevision = dependentTaskMetaData.getRevision();

			if (task1MetaData[0].getRevision() > dependentTaskRevision)
			{
				// Same merge as the maintenance check: widen a clone of the first revision across
				// every revision newer than the dependent task's, stopping at a full one.
				rc = (RevisionMetaData)task1MetaData[0].clone();
				context.log().event(4, "DEBUG_MESSAGE", taskName + "_DEPENDENCY_CLONED_REVISION " + rc);

				// Now run through the revisions until we get full
				// coverage of unprocessed content.
				for (int i=0; i<task1MetaData.length; i++)
				{
					RevisionMetaData rmd = task1MetaData[i];

					// If we've reached the last unprocessed revision id or hit
					// a full revision, we're finished.
					if (rmd.getRevision() <= dependentTaskRevision)
						break;

					context.log().event(4, "DEBUG_MESSAGE_3", taskName + "_DATA_DEPENDENCY_INDEX_REVISION ", " " + new Integer(i), " " + rmd);

					// Check first document.
					if (rmd.getFirstDocument() > 0 &&
					    (rmd.getFirstDocument() < rc.getFirstDocument() || rc.getFirstDocument() < 0))
						rc.setFirstDocument(rmd.getFirstDocument());

					// Check last document.
					if (rmd.getLastDocument() > 0 &&
					    rmd.getLastDocument() > rc.getLastDocument())
						rc.setLastDocument(rmd.getLastDocument());

					// Check if this was a full revision.
					if (rmd.isFull())
					{
						rc.setIsFull(true);
						break;
					}

					context.log().event(4, "DEBUG_MESSAGE", taskName + "_DATA_DEPENDENCY_TEMP_RMD " + rc);
				}
			}
		}

		context.log().event(2, "DEBUG_MESSAGE", "CHECK_FOR_" + taskName + " " + collectionName + " " + rc);
		return rc;

	} // End checkForDependentTasks()




	/**
	 * Checks to see that a collection has the data to process. Looks at the
	 * content store to see if there is anything there.
	 *
	 * @param	collectionName	Collection to check.
	 * @param	docDataType		Data to check for
	 * @exception	RevisionException on data access errors.
	 * @exception	NoProcessableDataException if the data doesn't exist.
	 */
	public static boolean checkForData(String collectionName, DataComponent docDataType)
		throws RevisionException
	{
		Execution context = Execution.context();
		ContentStore cs = null;
		CollectionInfo ci = null;
		try
		{
			cs = context.content();
			ci = cs.getCollection(collectionName);
		}
		catch (ContentStoreException ex)
		{
			context.log().event(1, "REVISION_UNABLE_TO_CHECK_FOR_DATA",
								collectionName, docDataType.getName(),
								ex.getMessage());
			throw new NoProcessableDataException(collectionName, docDataType.getName());
		}

		return checkForData(context, cs, ci, docDataType);
	}




	/**
	 * Checks to see that a collection has the data to process.
	 *
	 * @param	context			Current context.
	 * @param	cs				Content store object.
	 * @param	ci				Collection information.
	 * @param	docDataType		Data to check for
	 * @exception	RevisionException on data access errors.
	 * @exception	NoProcessableDataException if the data doesn't exist.
	 */
	protected static boolean checkForData(Execution context, ContentStore cs,
										  CollectionInfo ci, DataComponent docDataType)
		throws RevisionException
	{
		boolean rc = false;

		int dataCount;
		try
		{
			dataCount = cs.getDocumentDataCount(ci, docDataType);
			if (dataCount > 0)
			{
				rc = true;
			}
			else
			{
				context.log().event(1, "NO_COLLECTION_DOC_DATA", ci.getName(), docDataType.getName());
			}
			return(rc);
		}
		catch (ContentStoreException ex)
		{
			context.log().event(0, "REVISION_UNABLE_TO_CHECK_FOR_DATA",
								ci.getName(), docDataType.getName(), ex.toString());
			throw new NoProcessableDataException(ci.getName(), docDataType.getName());
		}
	}  // checkForData




	/**
	 * Rebuilds the revision store from the content store.  This is called when
	 * we look at the content store and find data that isn't in the revision
	 * store.
	 *
	 * @param	context			Current context.  Revision manager is attached
	 *							to the context.
	 * @param	serviceName		Name of the service to associate with the rebuild.
	 * @param	collectionName	Collection being rebuilt.
	 * @param	relativePath	Relative revision path to rebuild.
	 * @param	comment			Comment to use for the rebuild.
	 * @param	docDataType		Data to check for
	 * @return	Resulting revisions that need to be processed.
	 * @exception	RevisionException on data access errors.
	 * @exception	NoProcessableDataException if the data doesn't exist.
	 */
	protected static RevisionMetaData[] rebuildRevisionFromContentStore(ArchExecution context,
												  		  				String serviceName,
																		String collectionName,
												  		  				String relativePath,
																		String comment,
																		DataComponent docDataType)
		throws RevisionException
	{
		RevisionMetaData rc[] = null;
		RevisionManager rm = null;

		// If the current configuration doesn't support this operation, we
		// can't do it.
		if (!context.getInstance().isOperationAllowed(Instance.ACCESS_CONTENT_STORE))
			return rc;

		try
		{
			ContentStore cs = context.content();
			CollectionInfo ci = cs.getCollection(collectionName);
			int lastDoc = cs.getLastDocumentId(ci);
			int deletedDocs = cs.getDeletedDocumentCount(ci);
			// A collection with no documents (last id 0 or less) creates no revision and returns
			// null.
			if (lastDoc > 0)
			{

				boolean hasData = true;
		    	if (docDataType != null)
					hasData = checkForData(context, cs, ci, docDataType);

				// Missing document data of the requested type is an error, not an empty result;
				// callers get NoProcessableDataException.
				if (!hasData)
						throw new NoProcessableDataException(collectionName, docDataType.getName());

				if (hasData)
				{

					ExecutionMode priorMode = null;
					try
					{
						// Writing revisions needs a mode that allows changing the revision
						// manager. The mode is switched only when needed and restored in finally,
						// so a failure while writing cannot leave the context in the wrong mode.
						if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER))
							priorMode = context.setExecutionMode(ExecutionMode.PREPROCESSING);

						rm = context.revisionManager();
						rm.createRevision(comment);
						// The rebuilt revision is marked full and covers ids 1 through lastDoc,
						// with the store's current deleted count, so the next pass processes
						// everything.
						rm.create(serviceName, relativePath, comment, true, 1, lastDoc, deletedDocs);
						rm.markComplete("Rebuilt revision from content store successful.");
					}
					catch (TransportException ex)
					{
						throw new RevisionException(ex);
					}
					finally
					{
						if (priorMode != null)
						{
							try
							{
								context.setExecutionMode(priorMode);
								// The manager is reloaded after restoring the mode so the listing
								// below reads through a manager for the restored mode.
								rm = context.reloadRevisionManager();
							}
							catch (TransportException ex)
							{
								throw new RevisionException(ex);
							}
						}
					}

					// Look for the revision we just created.
					try
					{
						rc = rm.listMetaData(relativePath);
					}
					catch (RevisionNotAvailableException ex)
					{
						context.log().event(2, "REBUILD_REVISION_COLLECTION_NOT_IN_CONTENT_STORE",
												serviceName, collectionName);
					}
				}
			}
		}
		catch (ContentStoreException ex)
		{
			context.log().event(0, "REVISION_UNABLE_TO_REBUILD_FROM_CS",
								collectionName, docDataType.getName(), ex.toString());
			throw new NoProcessableDataException(collectionName, docDataType.getName());
		}

		return rc;
	}  // rebuildRevisionFromContentStore




	/**
	 * Checks the revisions in a collection to ensure no overlap of unprocessed
	 * data occurs.  Overlap means that the first document of an older revision
	 * is less than or equal to the last document of an intermediate revision
	 * preceeding it, or alternatively, that the last document of a more recent
	 * revision is less than or equal to the last document of an intermediate
	 * revision that follows.
	 *
	 * @param	step				Name of the preprocessing step in question.
	 * @param	collectionName		Name of the collection that contains the revisions.
	 * @param	revs[]				Array of revisions to be examined for overlap.
	 * @exception	RevisionInconsistencyException on data overlap errors.
	 */
	public static void checkForOverlap(String step,
									   String collectionName,
									   RevisionMetaData[] revs)
		throws RevisionInconsistencyException
	{
		// Initialize variables.
		RevisionInconsistencyException forwardException = null;
		RevisionInconsistencyException reverseException = null;

		// Sort the revisions.
		RevisionMetaData[] sortedMetaData = sortMetaData(revs);

 		// Check for overlaps.
		try
		{
			checkForOverlapForward(step, collectionName, sortedMetaData);
		}
		catch (RevisionInconsistencyException ex)
		{
			forwardException = ex;
		}
		try
		{
			checkForOverlapReverse(step, collectionName, sortedMetaData);
		}
		catch (RevisionInconsistencyException ex)
		{
			reverseException = ex;
		}

		// The forward and reverse methods should both either generate or
		// not generate an exception.  If they don't, log the mismatch.
		if ((forwardException == null) != (reverseException == null))
		{
			// Make sure the meta data have been logged at least one way.
			if (Execution.context().log().shouldLog(4))
					logFullMetaData(step, collectionName, revs);

			Execution.context().log().event(0, "REVISION_DATA_OVERLAP_MISMATCH",
												new Boolean(forwardException == null),
												new Boolean(reverseException == null));
		}

		// Rethrow one of the exceptions if it happened.
		if (forwardException != null)
		{
			// Make sure the meta data have been logged at least one way.
			if (Execution.context().log().shouldLog(4))
					logFullMetaData(step, collectionName, revs);

			throw forwardException;
		}
		else
			if (reverseException != null)
			{
				// Make sure the meta data have been logged at least one way.
				if (Execution.context().log().shouldLog(4))
						logFullMetaData(step, collectionName, revs);

				throw reverseException;
			}
	}  // checkForOverlap




	/**
	 * Sorts a revision array so that the larger document id ranges are first
	 * in the array.  The order of a revision in the array is used in other
	 * methods so it is important the array get sorted this way.
	 *
	 * This also removes any data that doesn't have both a first and last
	 * document id.
	 *
	 * @param	in	Unsorted revision list.
	 * @return		Sorted revision list.
	 */
	protected static RevisionMetaData[] sortMetaData(RevisionMetaData[] in)
	{
		// Remove any that get discarded.
		ArrayList tmp = new ArrayList(in.length + 1);

		for (int i=0; i<in.length; i++)
		{
			RevisionMetaData rmd = in[i];
			// Entries with a negative first or last id are dropped, so every entry kept has a
			// usable range. A full revision is still the stopping point even when it gets dropped.
			if (rmd.getLastDocument() >= 0 && rmd.getFirstDocument() >= 0)
				tmp.add(rmd);

			// If this was the last full, we can bail here, because the
			// rest were already processed after this revision was done.
			if (rmd.isFull())
				break;
		}

		// After filtering, the array is reordered by document range rather than by revision
		// number, so index 0 holds the revision covering the highest ids.
		RevisionMetaData[] rc = (RevisionMetaData[])tmp.toArray(new RevisionMetaData[0]);
		Arrays.sort(rc, new Comparator() {


            // This comparator reports itself equal to no other object; Arrays.sort does not call
            // equals, so the sort order comes only from compare().
            public boolean equals(Object o)
            {
                return(false);
            }


            public int compare(Object o1, Object o2)
            {
                RevisionMetaData rmd1 = (RevisionMetaData)o1;
                RevisionMetaData rmd2 = (RevisionMetaData)o2;
                // Descending order: the larger first document id comes first, ties broken by the
                // larger last document id first. Subtraction can overflow only if ids span more
                // than Integer.MAX_VALUE, which non-negative ids never do. Example: ranges (1,50)
                // and (51,80) sort as (51,80), (1,50).
                int rc = rmd2.getFirstDocument() - rmd1.getFirstDocument();
                if (rc == 0)
                        rc = rmd2.getLastDocument() - rmd1.getLastDocument();
                return rc;
            }
		});

		return rc;
	}  // sortMetaData




	/**
	 * Retrieves the latest meta data for an unprocessed revision.  In addition,
	 * if the check for missed data was made, this method will also properly
	 * integrate the information it gathered.
	 *
	 * @param	rm						Revision manager instance.
	 * @param	collectionName			Collection name
	 * @param	path					Revision store path.
	 * @param	subCollectionCheck		Set to true if data revision we're looking
	 *									for may be spread out across multiple collections.
	 * @param	priorMetaData			Evidence of a prior data revision that may
	 *									be adjusted based on our discovery here.
	 * @return	The latest meta data, a forced full revision if gaps were
	 *			found, or null if there is none.
	 */
	protected static RevisionMetaData getLatestMetaData(RevisionManager rm, String collectionName,
														String path, boolean subCollectionCheck,
														RevisionMetaData[] priorMetaData)
		throws RevisionException
	{
		// Look for the first revision.
		RevisionMetaData rc = null;
		RevisionMetaData[] revs = rm.listMetaData(path);
	    // Sorting is skipped for a single entry, so a lone revision is returned even when its ids
	    // are negative and would otherwise be filtered out.
	    if(revs != null && revs.length > 1)
		{
			revs = sortMetaData(revs);
		}
		// rc is the entry with the highest document range after sorting, not necessarily the
		// newest revision number.
		if (revs != null && revs.length > 0)
				rc = revs[0];

		// If we're looking for collection gaps, do that.
		if (subCollectionCheck && rc != null)
		{
			// Check for holes of missed data.
			int expectedId = -1;
			int minId = Integer.MAX_VALUE;
			int maxId = -1;
			int maxRevId = -1;
			// Walks from the lowest id range upward, so expectedId tracks the id that should start
			// the next range. Example: ranges (1,50) then (51,80) pass; (1,50) then (60,80) is a
			// gap, because 60 differs from the expected 51.
			for (int i=revs.length - 1; i >= 0; i--)
			{
				RevisionMetaData rmd = revs[i];
				int revMinId = -1;
				int revMaxId = -1;

				// Check min id.
				revMinId = rmd.getFirstDocument();
				if (revMinId >= 0 && revMinId < minId)
						minId = revMinId;

				// Check max id.
				revMaxId = rmd.getLastDocument();
				if (revMaxId >= 0 && revMaxId > maxId)
				{
					maxId = revMaxId;
					// maxRevId is the revision number of the entry that supplied the highest last
					// id. It limits how far back the prior list is compared below.
					maxRevId = rmd.getRevision();
				}

				// Leading entries with no valid last id leave expectedId at -1, so checking starts
				// at the first entry that has one.
				if (expectedId == -1)
				{
					// Special case. The first valid max id for indexing should
					// be lastDocumentId + 1. We do this because we start off 0
					// or more empty revisions.
					if (revMaxId >= 0)
							expectedId = revMaxId + 1;
				}
				else
				{
					// Only a valid first id can signal a gap; an entry with a negative first id
					// simply advances expectedId when it has a valid last id.
					if (revMinId >= 0 && revMinId != expectedId)
					{
						// We found a gap.  Deal with this by forcing a full
						// revision.
						RevisionLogEvents.recordTaskDataRevisionGap(collectionName, path, revMinId, expectedId, rmd.toString());
						logFullMetaData("Revision gap detection", collectionName, revs);
						// A gap is resolved by recording a new full revision at this path and
						// returning a force-full marker. Callers see forceFull() and discard their
						// stored revision and deleted-document baselines.
						rm.createRevision("Detected gap in " + rc.getServiceName() + " data with " +
										  "expected id = " + expectedId + ", forcing full run");
						rm.create(rc.getServiceName(),
								  path,
								  "forcing full revision",
								  true);
						rc = new ForceFullRevisionMetaData(rc.getServiceName(),
														   Execution.context().getActor(),
														   new Date());
						Execution.context().log().event(2, "DATA_DEPENDENCY_REVISION_GAP_RESOLUTION",
														new Object[] {collectionName, path, rc});
						return(rc);
					}
					if (revMaxId >= 0)
							expectedId = revMaxId + 1;
				}
			}

			// Compare the check we just did with any passed in prior meta data
			// and adjust to ensure no holes/overlaps exist.
			if (priorMetaData != null && priorMetaData.length > 0)
					priorMetaData = sortMetaData(priorMetaData);
			if (priorMetaData != null && priorMetaData.length > 0)
			{
				int priorMinId = Integer.MAX_VALUE;
				int priorMaxId = -1;
				for (int i=priorMetaData.length - 1; i >= 0; i--)
				{
					RevisionMetaData rmd = priorMetaData[i];

					// If we've searched as far back in the prior revision list
					// as is relevant to the current check for the data component, break.
					if (rmd.getRevision() >= maxRevId)
						break;

					// Check min id.
					int tmp = rmd.getFirstDocument();
					if (tmp >= 0 && tmp < priorMinId)
							priorMinId = tmp;

					// Check max id.
					tmp = rmd.getLastDocument();
					if (tmp >= 0 && tmp > priorMaxId)
							priorMaxId = tmp;
				}

				// Notify about revision gaps.
				if (minId != priorMinId && priorMinId != Integer.MAX_VALUE)
				{
					// We found a gap.  Deal with this by forcing a full
					// revision.
					RevisionLogEvents.recordTaskDataRevisionMissingStart(collectionName, path,
																		 minId, priorMinId);
					logFullMetaData("Revision coverage detection: step ", collectionName, revs);
					logFullMetaData("Revision coverage detection: prior ", collectionName, priorMetaData);

					rm.createRevision("Detected missing start in " + rc.getServiceName() + " data, " +
									  "minId = " + minId + " priorMinId = " + priorMinId);
					rm.create(rc.getServiceName(),
							  path,
							  "forcing full revision",
							  true);
					rc = new ForceFullRevisionMetaData(rc.getServiceName(),
													   Execution.context().getActor(),
													   new Date());
					Execution.context().log().event(2, "DATA_DEPENDENCY_REVISION_MISSING_START_RESOLUTION",
													new Object[] {collectionName, path, rc});
					return(rc);
				}
				// priorMaxId stays -1 when no relevant prior entry had a valid last id; that case
				// is skipped for the same reason.
				if (maxId != priorMaxId && priorMaxId != -1)
				{
					// We found a gap.  Deal with this by forcing a full
					// revision.
					RevisionLogEvents.recordTaskDataRevisionMissingEnd(collectionName, path,
																	   maxId, priorMaxId);
					logFullMetaData("Revision coverage detection: step ", collectionName, revs);
					logFullMetaData("Revision coverage detection: prior ", collectionName, priorMetaData);

					rm.createRevision("Detected missing end in " + rc.getServiceName() + " data, " +
									  "maxId = " + maxId + " priorMaxId = " + priorMaxId);
					rm.create(rc.getServiceName(),
							  path,
							  "forcing full revision",
							  true);
					rc = new ForceFullRevisionMetaData(rc.getServiceName(),
													   Execution.context().getActor(),
													   new Date());
					Execution.context().log().event(2, "DATA_DEPENDENCY_REVISION_MISSING_END_RESOLUTION",
													new Object[] {collectionName, path, rc});
					return(rc);
				}
			}
		}

 		return rc;
	}  // getLatestMetaData




	/**
	 *	Checks the revisions in a data revision for data overlap problems,
	 *  from most recent to oldest.
	 *
	 * @param	step				Name of the preprocessing step in question.
	 * @param	collectionName		Name of the collection that contains the revisions.
	 * @param	revs[]				Array of revisions to be examined for overlap.
	 * @exception	RevisionInconsistencyException on data overlap errors.
	 */
	protected static void checkForOverlapReverse(String step, String collectionName, RevisionMetaData[] revs)
		throws RevisionInconsistencyException
	{
		boolean rc = true;
		int firstDocument = -1;
		int lastDocument = -1;

		// The states array is used to track which revisions caused problems
		// when we generate our exception, or for debugging if the need arose.
		Object[][] states = new Object[revs.length][];

		if (revs != null && revs.length > 0)
		{
			for (int i=0; i<revs.length; i++)
			{
				RevisionMetaData rmd = revs[i];
				int firstDoc;
				int lastDoc;

				// If the first or last document of the current revision
				// falls within the first or last of an older one, we have overlap.
				if (firstDocument > 0 && lastDocument > 0)
				{
					// Check the first document.
					firstDoc = rmd.getFirstDocument();
					if (firstDoc > 0)
					{
						// In the descending sort, each entry should lie wholly below the one
						// before it. A first or last id at or above the previous first id is
						// flagged as overlap. Unlike the forward check, every overlapping entry is
						// marked, not only the first.
						if (firstDoc >= firstDocument)
						{
							states[i] = new Object[] { "firstDocument",
													   new int[] { firstDoc,
																   firstDocument,
																   lastDocument } };
		                    rc = false;
						}
						else
						{
							if (firstDoc >= lastDocument)
							{
								states[i] = new Object[] { "firstDocument",
														   new int[] { firstDoc,
																	   firstDocument,
																	   lastDocument } };
			                    rc = false;
							}
						}
					}

					// Check the last document.
					lastDoc = rmd.getLastDocument();
					if (lastDoc > 0)
					{
						if (lastDoc >= firstDocument)
						{
							states[i] = new Object[] { "lastDocument",
													   new int[] { lastDoc,
																   firstDocument,
																   lastDocument } };
		                    rc = false;
						}
						else
						{
							if (lastDoc >= lastDocument)
							{
								states[i] = new Object[] { "lastDocument",
														   new int[] { lastDoc,
																	   firstDocument,
																	   lastDocument } };
			                    rc = false;
							}
						}
					}
				}

				// Track first and last document.
				firstDocument = rmd.getFirstDocument();
				lastDocument = rmd.getLastDocument();

				// Check to see if we're done.
				if (rmd.isFull())
					break;
			}
		}

		// Generate an exception if overlap was detected.
		if (!rc)
			throwOverlapException(step, collectionName, revs, states);
	}  // checkForOverlapReverse




	/**
	 *	Checks the revisions in a data revision for data overlap problems,
	 *  from oldest to most recent.
	 *
	 * @param	step				Name of the preprocessing step in question.
	 * @param	collectionName		Name of the collection that contains the revisions.
	 * @param	revs[]				Array of revisions to be examined for overlap.
	 * @exception	RevisionInconsistencyException on data overlap errors.
	 */
	protected static void checkForOverlapForward(String step, String collectionName, RevisionMetaData[] revs)
		throws RevisionInconsistencyException
	{
		boolean rc = true;

		// Cache into local variables.
		int firstDocument = -1;
		int lastDocument = -1;

		// The states array is used to track which revisions caused problems
		// when we generate our exception, or for debugging if the need arose.
		Object[][] states = new Object[revs.length][];

		// Loop through the array.
		if (revs != null && revs.length > 0)
		{
			// Walks from the lowest range upward. The first entry found at or below the previous
			// range is flagged, and the scan stops there.
			for (int i=revs.length - 1; i >= 0; i--)
			{
				RevisionMetaData rmd = revs[i];
				int firstDoc;
				int lastDoc;

				// If the first or last document of the current revision
				// falls within the first or last of a newer one, we have overlap.
				if (firstDocument > 0 && lastDocument > 0)
				{
					// Check the first document.
					firstDoc = rmd.getFirstDocument();
					if (firstDoc > 0)
					{
						if (firstDoc <= firstDocument)
						{
							states[i] = new Object[] { "firstDocument",
													   new int[] { firstDoc,
																   firstDocument,
																   lastDocument } };
			                rc = false;
			                break;
						}
						else
							if (firstDoc <= lastDocument)
							{
							 	states[i] = new Object[] { "firstDocument",
													   	   new int[] { firstDoc,
																	   firstDocument,
																	   lastDocument } };
			                	rc = false;
			                	break;
							}
					}

					// Check the last document.
					lastDoc = rmd.getLastDocument();
					if (lastDoc > 0)
					{
						if (lastDoc <= firstDocument)
						{
							states[i] = new Object[] { "lastDocument",
													   new int[] { lastDoc,
																   firstDocument,
																   lastDocument } };
			                rc = false;
			                break;
						}
						else
						{
							if (lastDoc <= lastDocument)
							{
								states[i] = new Object[] { "lastDocument",
														   new int[] { lastDoc,
																	   firstDocument,
																	   lastDocument } };
			                    rc = false;
			                    break;
							}
						}
                    }
				}

				// Check if we're done.
				if (rmd.isFull())
					break;

				// Remember the data for the next pass through.
				firstDocument = rmd.getFirstDocument();
				lastDocument = rmd.getLastDocument();
			}
		}

		// Generate an exception if overlap was detected.
		if (!rc)
			throwOverlapException(step, collectionName, revs, states);
	}  // checkForOverlapForward




	/**
	 * Logs a list of revision meta data. This method does not check to see if
	 * the proper logging level is set. It requires this method to be wrapped
	 * by a statement like this:
	 *
	 * <code>if (Execution.context().log().shouldLog(4))</code><br>
	 * <code>		logFullMetaData(step, collectionName, revs);</code>
	 *
	 * @param	step				Name of the preprocessing step in question.
	 * @param	collectionName		Name of the collection that contains the revisions.
	 * @param	revs				Array of revision meta data to dump to the log.
	 */
	protected static void logFullMetaData(String step, String collectionName,
										  RevisionMetaData[] revs)
	{
		Log log = Execution.context().log();
		log.event(4, "REVISION_META_DATA_LIST", step, collectionName);
		for (int i=0; i<revs.length; i++)
		{
			RevisionMetaData rmd = revs[i];
			log.event(4, "REVISION_META_DATA_LIST_ENTRY", new Integer(rmd.getRevision()), rmd);
		}
	}  // logFullMetaData




	/**
	 * Generates an exception when data overlap is found. This requires a good
	 * chunk of information to do the trick.
	 *
	 * @param	step				Name of the preprocessing step in question.
	 * @param	collectionName		Name of the collection that contains the revisions.
	 * @param	revs				Array of revisions that contain the problem.
	 * @param	states				State array that examines the revisions and identifies
	 *								the one that caused the problem.
	 */
	protected static void throwOverlapException(String step, String collectionName,
												RevisionMetaData[] revs, Object[][] states)
		throws RevisionInconsistencyException
	{
		// Dump everything that can help diagnose the problem.
		Log log = Execution.context().log();
		ArrayList badRevisions = new ArrayList();
		log.event(0, "REVISION_DATA_OVERLAP_INFO", step, collectionName);
		for (int i=0; i<revs.length; i++)
		{
			// Dump the meta data to the log and remember the bad revision.
			Object[] state = states[i];
			RevisionMetaData rmd = revs[i];
			if (state != null)
			{
				badRevisions.add(new Integer(rmd.getRevision()));
				int[] info = (int[])state[1];
				log.event(0, "REVISION_DATA_OVERLAP_RMD_WITH_OVERLAP", new Object[] { new Integer(rmd.getRevision()),
																				   					rmd,
																				   					state[0],
																				   					new Integer(info[0]),
																				   					new Integer(info[1]),
																				   					new Integer(info[2]) });
			}
			else
			{
				log.event(0, "REVISION_DATA_OVERLAP_RMD", new Integer(rmd.getRevision()), rmd);
			}
		}

		// Throw the exception.
		throw new RevisionInconsistencyException("REVISION_DATA_OVERLAP", new Object[] { step, collectionName, badRevisions });
	}  // throwOverlapException




	/**
	 * Command line usage.
	 */
	public static void main(String[] args)
		throws Exception
	{
		boolean prep = false;
		boolean index = false;
		boolean maint = false;
		boolean full = false;

		// Build the list of collections to look at.
		List cols = new ArrayList();
		for (int i=0; i<args.length; i++)
		{
			if (args[i].equals("-prep"))
			{
				prep = true;
			}
			else if (args[i].equals("-index"))
			{
				index = true;
			}
			else if (args[i].equals("-maint"))
			{
				maint = true;
			}
			else if (args[i].equals("-full"))
			{
				full = true;
			}
			else
			{
				cols.add(args[i]);
			}
		}

		// If there were no collections passed in, assume we're checking all
		// of them.
		if (cols.size() == 0)
			cols = CollectionUtils.getConfiguredCollections();

		// If no specific action is indicated, we check them all.
		if (!prep && !index && !maint)
		{
			prep = true;
			index = true;
			maint = true;
		}

		// Do the work.
		for (int i=0; i<cols.size(); i++)
		{
			String collection = (String) cols.get(i);
			if (prep)
				checkForPreprocessing(collection, full);
			if (index)
				checkForIndexing(collection, full);
			if (maint)
				checkForReverseIndexMaintenance(collection);
		}
	}  // End main()


}  // TaskDataDependency
