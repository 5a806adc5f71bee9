/*
 * Defines the collection-maintenance event catalogue as static EventDefinition constants and wraps
 * each one in static helpers that report it to an EventManager. Step events such as GLOBAL_RANKING
 * or CREATE_META_DATA are built with EventHelper.create and opened through eventManager.start.
 * Failures, warnings and one-off conditions are built with EventHelper.createAtomic and written
 * through eventManager.record. Every helper name has two forms: one fetches the manager from
 * Execution.context() and forwards, the other takes an explicit EventManager and makes the call.
 * Each value array is filled in the order of the parameter names given to its definition, and
 * endEvent passes a started instance back to EventManager.end.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;
import com.renrevia.retrieve.index.IndexException;

/**
 * CollectionMaintainer service uses this class to log events and errors 
 * into the event store.
 */
public class CMLogEvents implements MessageConstants, EventConstants
{
    static private final String __ident = "$Revision: 6225 $";
    /**
     * Module key shared by every event and message definition in this class. It is the first
     * argument to each EventHelper and MessageDefinition factory call, so editing it changes the
     * module of all of them at once. Its text is the same as the package name.
     */
    static private final String COLLECTION_MAINTENANCE_MODULE = "com.renrevia.retrieve.newIndex";
      //#event   GLOBAL_MAINTENANCE
      //#cause   global maintanance started
      //#effect  global maintanance continues
      //#remark  signals that global maintanance started
      //#severity 0
      //#category 9
      static public final EventDefinition GLOBAL_MAINTENANCE =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "GLOBAL_MAINTENANCE",
                             0, 
                             new String[] {},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "GLOBAL_MAINTENANCE",
                                                      3,
                                                      0,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   GLOBAL_MAINTENANCE_FAILED
      //#cause   global maintanance failed
      //#effect  global maintanance aborted
      //#remark  signals that global maintanance has failed due to unexpected cause.
      //#severity 4
      //#category 9
      static public final EventDefinition GLOBAL_MAINTENANCE_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "GLOBAL_MAINTENANCE_FAILED",
                               4,
                               0,
                               new String[] {"Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "GLOBAL_MAINTENANCE_FAILED",
                                                        3,
                                                        1,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   GLOBAL_RANKING
      //#cause   global ranking started
      //#effect  global ranking is ongoing
      //#remark  marks that global ranking has been started.
      //#severity 0
      //#category 9
      static public final EventDefinition GLOBAL_RANKING =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "GLOBAL_RANKING",
                             0, 
                             new String[] {},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "GLOBAL_RANKING",
                                                      3,
                                                      0,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   GLOBAL_RANKING_FAILED
      //#cause   global ranking failed due to unexpected reason
      //#effect  global ranking is aborted and tolerated.
      //#remark  marks that global ranking has failed due to unexpected reason
      //#severity 4
      //#category 9
      static public final EventDefinition GLOBAL_RANKING_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "GLOBAL_RANKING_FAILED",
                               4,
                               0,
                               new String[] {"Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "GLOBAL_RANKING_FAILED",
                                                        3,
                                                        1,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   GLOBAL_RECENCY
      //#cause    global recency started
      //#effect  global recency continues
      //#remark  signals that global recency has started
      //#severity 0
      //#category 9
      static public final EventDefinition GLOBAL_RECENCY =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "GLOBAL_RECENCY",
                             0, 
                             new String[] {},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "GLOBAL_RECENCY",
                                                      3,
                                                      0,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   GLOBAL_RECENCY_FAILED
      //#cause   global recency failed
      //#effect  global recency aborted and tolerated
      //#remark  signals that global recency has failed
      //#severity 4
      //#category 9
      static public final EventDefinition GLOBAL_RECENCY_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "GLOBAL_RECENCY_FAILED",
                               4,
                               0,
                               new String[] {"Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "GLOBAL_RECENCY_FAILED",
                                                        3,
                                                        1,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   REDEPLOYING_APPLICATION_IN_SCHEDULER
      //#cause   scheduler needs redeployment to finish the job
      //#effect  scheduler redeployment is in progress. 
      //#remark  signals that scheduler needs redployment to finish the job
      //#severity 0
      //#category 9
      static public final EventDefinition REDEPLOYING_APPLICATION_IN_SCHEDULER =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "REDEPLOYING_APPLICATION_IN_SCHEDULER",
                             0, 
                             new String[] {},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "REDEPLOYING_APPLICATION_IN_SCHEDULER",
                                                      3,
                                                      0,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   REDEPLOY_APPLICATION_IN_SCHEDULER_FAILED
      //#cause   failed to redeploy the scheduler job
      //#effect  last update job aborted. 
      //#remark  signals that scheduler job redployment failed
      //#severity 4
      //#category 9
      static public final EventDefinition REDEPLOY_APPLICATION_IN_SCHEDULER_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "REDEPLOY_APPLICATION_IN_SCHEDULER_FAILED",
                               4,
                               0,
                               new String[] {"Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "REDEPLOY_APPLICATION_IN_SCHEDULER_FAILED",
                                                        3,
                                                        1,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   COLLECTION_MAINTENANCE
      //#cause   collection maintenance started
      //#effect  collection maintenance is in progress
      //#remark  signals that collection maintenance has been started
      //#severity 0
      //#category 9
      static public final EventDefinition COLLECTION_MAINTENANCE =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "COLLECTION_MAINTENANCE",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "COLLECTION_MAINTENANCE",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   COLLECTION_MAINTENANCE_FAILED
      //#cause   collection maintenance failed
      //#effect  collection maintenance aborted
      //#remark  signals that collection maintenance failed
      //#severity 4
      //#category 9
      static public final EventDefinition COLLECTION_MAINTENANCE_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "COLLECTION_MAINTENANCE_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "COLLECTION_MAINTENANCE_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REVERSE_INDEX
      //#cause   creatation of reverse index started.
      //#effect  creatation of reverse index continues
      //#remark  signals that creatation of reverse index started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REVERSE_INDEX =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REVERSE_INDEX",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REVERSE_INDEX",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REVERSE_INDEX_FAILED
      //#cause   creatation of reverse index failed
      //#effect  creatation of reverse index is canceled
      //#remark  signals that creatation of reverse index failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REVERSE_INDEX_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REVERSE_INDEX_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REVERSE_INDEX_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_LOCAL_STRING_MAPPING
      //#cause   CM process step create local string mapping started
      //#effect  locla string mapping creation continued
      //#remark  signals that the CM process for creating local string mapping is started.
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_LOCAL_STRING_MAPPING =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_LOCAL_STRING_MAPPING",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_LOCAL_STRING_MAPPING",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_LOCAL_STRING_MAPPING_FAILED
      //#cause   CM process step create local string mapping failed
      //#effect  local string mapping creation failed
      //#remark  signals that the CM process step for creating local string mapping is failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_LOCAL_STRING_MAPPING_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_LOCAL_STRING_MAPPING_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_LOCAL_STRING_MAPPING_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REVERSE_INDEX_DATA
      //#cause   creatation or rebuild of reverse index start.
      //#effect  creatation or rebuild reverse index continues
      //#remark  signals that creatation or rebuild of reverse index started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REVERSE_INDEX_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REVERSE_INDEX_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REVERSE_INDEX_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REVERSE_INDEX_DATA_FAILED
      //#cause   creatation or rebuild of reverse index failed
      //#effect  creatation reverse index is canceled
      //#remark  signals that creatation or rebuild of reverse index failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REVERSE_INDEX_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REVERSE_INDEX_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REVERSE_INDEX_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_EXCERPT_DATA
      //#cause   creatation or rebuild of excerpt data started
      //#effect  creation of excerpt data continues
      //#remark  signals that creatation or rebuild of excerpt data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_EXCERPT_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_EXCERPT_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_EXCERPT_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_EXCERPT_DATA_FAILED
      //#cause   creatation or rebuild of excerpt data failed
      //#effect  creatation of excerpt data is canceled
      //#remark  signals that creatation or rebuild of excerpt data failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_EXCERPT_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_EXCERPT_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_EXCERPT_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_EXTRA_DOC_DATA
      //#cause   creatation or rebuild of extraDoc data started
      //#effect  creatation of extraDoc data continues
      //#remark  signals that creatation or rebuild of extraDoc data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_EXTRA_DOC_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_EXTRA_DOC_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_EXTRA_DOC_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_EXTRA_DOC_DATA_FAILED
      //#cause   creatation or rebuild of extraDoc data failed
      //#effect  creatation of extraDoc data is canceled
      //#remark  signals that creatation or rebuild of extraDoc data disabled
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_EXTRA_DOC_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_EXTRA_DOC_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_EXTRA_DOC_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_INDEX
      //#cause   creatation of reference index started
      //#effect  creatation of reference index continues
      //#remark  signals that creatation reference index started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_INDEX =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REFERENCE_INDEX",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REFERENCE_INDEX",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_INDEX_FAILED
      //#cause   creatation of reference index failed
      //#effect  creatation of reference index is canceled
      //#remark  signals that creatation reference index is failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_INDEX_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REFERENCE_INDEX_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REFERENCE_INDEX_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_FORWARD_DATA
      //#cause   creatation or rebuild of reference forward datastarted
      //#effect  creatation reference forward data continues
      //#remark  signals that creatation or rebuild of reference data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_FORWARD_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REFERENCE_FORWARD_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REFERENCE_FORWARD_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_FORWARD_DATA_FAILED
      //#cause   creatation or rebuild of reference forward data failed
      //#effect  creatation reference forward data is canceled
      //#remark  signals that creatation or rebuild of reference data failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_FORWARD_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REFERENCE_FORWARD_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REFERENCE_FORWARD_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_STRING_MAPPING
      //#cause   creatation or rebuild of reference string mapping started
      //#effect  creatation reference string mapping continues
      //#remark  signals that creatation or rebuild of reference data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_STRING_MAPPING =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REFERENCE_STRING_MAPPING",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REFERENCE_STRING_MAPPING",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_STRING_MAPPING_FAILED
      //#cause   creatation or rebuild of string mapping failed
      //#effect  creatation reference string mapping is canceled
      //#remark  signals that creatation or rebuild of reference string mapping failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_STRING_MAPPING_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REFERENCE_STRING_MAPPING_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REFERENCE_STRING_MAPPING_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_REVERSE_DATA
      //#cause   creatation or rebuild of reference reverse data started
      //#effect  creatation reference reverse data continues
      //#remark  signals that creatation or rebuild of reference data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_REVERSE_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_REFERENCE_REVERSE_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_REFERENCE_REVERSE_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_REFERENCE_REVERSE_DATA_FAILED
      //#cause   creatation or rebuild of reverse data failed
      //#effect  creatation reference reverse data is canceled
      //#remark  signals that creatation or rebuild of reference reverse data failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_REFERENCE_REVERSE_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_REFERENCE_REVERSE_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_REFERENCE_REVERSE_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_OPEN_CLASS
      //#cause   creatation or rebuild of open class data started
      //#effect  creatation open calss data continues
      //#remark  signals that creatation or rebuild of open class data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_OPEN_CLASS =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_OPEN_CLASS",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_OPEN_CLASS",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_OPEN_CLASS_FAILED
      //#cause   creatation or rebuild of open class data is failed
      //#effect  creatation open class data is canceled
      //#remark  signals that creatation or rebuild of open class data failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_OPEN_CLASS_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_OPEN_CLASS_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_OPEN_CLASS_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------

      //#event   CREATE_META_DATA
      //#cause   creatation or rebuild of meta data started
      //#effect  creatation meta calss data continues
      //#remark  signals that creatation or rebuild of meta data started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_META_DATA =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_META_DATA",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_META_DATA",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_META_DATA_FAILED
      //#cause   creatation or rebuild of meta data is failed
      //#effect  creatation meta calss data is canceled
      //#remark  signals that creatation or rebuild of meta data failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_META_DATA_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_META_DATA_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_META_DATA_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   CREATE_STRING_MAPPING
      //#cause   creatation or rebuild of string mapping started
      //#effect  LUCY rules string mapping contiues
      //#remark  signals that creatation or rebuild of string mapping started
      //#severity 0
      //#category 9
      static public final EventDefinition CREATE_STRING_MAPPING =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "CREATE_STRING_MAPPING",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "CREATE_STRING_MAPPING",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   CREATE_STRING_MAPPING_FAILED
      //#cause   creatation or rebuild of string mapping failed
      //#effect  string mapping generation is canceled
      //#remark  signals that creatation or rebuild of string mapping failed
      //#severity 4
      //#category 9
      static public final EventDefinition CREATE_STRING_MAPPING_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CREATE_STRING_MAPPING_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Casue"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CREATE_STRING_MAPPING_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //-------------------------------------------------------------------------
      //#event   FINALIZE_INDEX
      //#cause   finalizing of index started
      //#effect  finalizing of index countinued
      //#remark  marks the event that finalizing of index started
      //#severity 0
      //#category 9
      static public final EventDefinition FINALIZE_INDEX =
          EventHelper.create(COLLECTION_MAINTENANCE_MODULE,
                             "FINALIZE_INDEX",
                             0, 
                             new String[] {"CollectionName"},
                             MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                      "FINALIZE_INDEX",
                                                      3,
                                                      1,
                                                      8));
    //-------------------------------------------------------------------------
      //#event   FINALIZE_INDEX_FAILED
      //#cause   an error occure during indexing
      //#effect  finalizing of index canceled
      //#remark  signales that finalizing of current index canceled
      //#severity 4
      //#category 9
      static public final EventDefinition FINALIZE_INDEX_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "FINALIZE_INDEX_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName",
                                             "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "FINALIZE_INDEX_FAILED",
                                                        3,
                                                        2,
                                                        8));
      //#event   NO_ACTIVE_DOCUMENTS
      //#cause   there is no any active document in the index
      //#effect  indexing process is aborted
      //#remark  signales that no any active document in the index
      //#severity 4
      //#category 9
      static public final EventDefinition NO_ACTIVE_DOCUMENTS =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "NO_ACTIVE_DOCUMENTS",
                               4,
                               0,
                               new String[] {},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "NO_ACTIVE_DOCUMENTS",
                                                        3,
                                                        0,
                                                        8));

      //#event   CM_OUT_OF_MEMORY
      //#cause   an "outOFMem" has catched
      //#effect  indexing process is aborted
      //#remark  signales that an "out of memory" has catched for this collection
      //#severity 4
      //#category 9
      static public final EventDefinition CM_OUT_OF_MEMORY =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CM_OUT_OF_MEMORY",
                               4,
                               0,
                               new String[] {"CollectionName"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CM_OUT_OF_MEMORY",
                                                        3,
                                                        1,
                                                        8));
      //#event   CM_NO_FORWARD_DATA
      //#cause   The collection maintainer job could not be able to find forward 
      //         DataStore 
      //#effect  indexing process is aborted
      //#remark  signales that no forward DataStore
      //#severity 1
      //#category 9
      static public final EventDefinition CM_NO_FORWARD_DATA =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CM_NO_FORWARD_DATA",
                               1,
                               0,
                               new String[] {"CollectionName"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CM_NO_FORWARD_DATA",
                                                        3,
                                                        1,
                                                        8));
    //-------------------------------------------------------------------------
    //---------------------------------------------------------------------------
      //#event   CM_FAILED
      //#cause   Collectionmaintenance failed
      //#effect  indexing process is aborted
      //#remark  signales that collection maintenance internal error
      //#severity 4
      //#category 9
      static public final EventDefinition CM_FAILED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CM_FAILED",
                               4,
                               0,
                               new String[] {"CollectionName", "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CM_FAILED",
                                                        3,
                                                        2,
                                                        8));
    //---------------------------------------------------------------------------
      //#event   CM_WARN
      //#cause   Collectionmaintenance event
      //#effect  indexing process continues
      //#remark  warning in collection maintenance process
      //#severity 1
      //#category 9
      static public final EventDefinition CM_WARN =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CM_WARN",
                               1,
                               0,
                               new String[] {"Cause", "Section"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CM_WARN",
                                                        3,
                                                        2,
                                                        8));
    //---------------------------------------------------------------------------
      //#event   UDS_FAILED_DURING_INITIALIZATION
      //#cause   UDS initialization failed
      //#effect  The collection maintainer can not work without UDS
      //#remark  Returned by the collection maintenance process and by the searching process.
      //#severity 4
      //#category 9
      static public final EventDefinition UDS_FAILED_DURING_INITIALIZATION =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "UDS_FAILED_DURING_INITIALIZATION",
                               4,
                               0,
                               new String[] {"Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "UDS_FAILED_DURING_INITIALIZATION",
                                                        3,
                                                        1,
                                                        8));
    //---------------------------------------------------------------------------
      //#event   UDS_FAILED_DURING_INIT_COLL_DATA_STORE
      //#cause   UDS initialize collection datastore failed
      //#effect  The collection maintainer can not work for this collection without UDS
      //#remark  Returned by the collection maintenance process and by the searching process.
      //#severity 4
      //#category 9
      static public final EventDefinition UDS_FAILED_DURING_INIT_COLL_DATA_STORE =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "UDS_FAILED_DURING_INIT_COLL_DATA_STORE",
                               4,
                               0,
                               new String[] {"CollectionName", "CollectionId", "Cause"},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "UDS_FAILED_DURING_INIT_COLL_DATA_STORE",
                                                        3,
                                                        3,
                                                        8));
      //#event   CM_TASK_INTERRUPTED
      //#cause   Collectionmaintenance is interrupted
      //#effect  indexing process is aborted
      //#remark  threau has been interrupted. May be CM is taken stopped
      //#severity 4
      //#category 9
      static public final EventDefinition CM_TASK_INTERRUPTED =
            EventHelper.createAtomic(COLLECTION_MAINTENANCE_MODULE,
                               "CM_TASK_INTERRUPTED",
                               4,
                               0,
                               new String[] {},
                               MessageDefinition.create(COLLECTION_MAINTENANCE_MODULE,
                                                        "CM_TASK_INTERRUPTED",
                                                        3,
                                                        0,
                                                        8));
    //---------------------------------------------------------------------------
    static
    {
        // force class initialization
        EventHelper.getClass("com.renrevia.retrieve.index.IndexException");
    }
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalMaintenance()
    {
        // Looks up the EventManager bound to the current execution context on every call. No
        // manager is cached in a field, so a call made under a different context reports to that
        // context's manager.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates to the explicit-manager overload so the start call lives in one place. A
        // change to how GLOBAL_MAINTENANCE is started belongs in that overload and then covers
        // both entry points.
        return startGlobalMaintenance(eventManager);
    } // startGlobalMaintenance
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalMaintenance(
            EventManager eventManager)
    {
        // GLOBAL_MAINTENANCE declares an empty parameter-name array, so the value array is empty
        // as well. The returned instance is what endEvent later hands to EventManager.end for this
        // step.
        return eventManager.start(GLOBAL_MAINTENANCE, new Object[] {});
    } // startGlobalMaintenance
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalMaintenanceFailed(
            Throwable cause)
    {
        // Same context lookup as the start helpers. A failure reported from code running under
        // another execution context therefore goes to that context's manager, which need not be
        // the one that started the maintenance event.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the Throwable unchanged; whatever the caller passed, null included, reaches the
        // record call as the single Cause value.
        return recordGlobalMaintenanceFailed(eventManager, cause);
    } // recordGlobalMaintenanceFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalMaintenanceFailed(EventManager eventManager,
                                                                    Throwable    cause)
    {
        // GLOBAL_MAINTENANCE_FAILED is built with createAtomic and has the single name Cause, so
        // the array holds just the throwable. The call is record rather than start, which is how
        // every createAtomic definition in this class is reported.
        return eventManager.record(GLOBAL_MAINTENANCE_FAILED, new Object[] {cause});
    } // recordGlobalMaintenanceFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalRanking()
    {
        // Context lookup for the ranking start. A caller that already holds a manager can call the
        // two-argument overload directly and skip this lookup.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards to the explicit overload; the no-argument form adds nothing beyond finding the
        // manager.
        return startGlobalRanking(eventManager);
    } // startGlobalRanking
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalRanking(
            EventManager eventManager)
    {
        // GLOBAL_RANKING takes no parameters. Because it is a create definition it is opened with
        // start, and the caller keeps the returned EventInstance so it can be passed to endEvent.
        return eventManager.start(GLOBAL_RANKING, new Object[] {});
    } // startGlobalRanking
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalRankingFailed(
            Throwable cause)
    {
        // Fetches the current context's manager for the ranking failure; it is not tied to
        // whichever manager started the GLOBAL_RANKING instance.
        EventManager eventManager = Execution.context().eventManager();
        // Passes the cause straight through to the explicit-manager overload without wrapping or
        // inspecting it.
        return recordGlobalRankingFailed(eventManager, cause);
    } // recordGlobalRankingFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalRankingFailed(EventManager eventManager,
                                                                Throwable    cause)
    {
        // Records GLOBAL_RANKING_FAILED with the throwable as its sole Cause value. The call takes
        // no reference to an open GLOBAL_RANKING instance, so ending that instance is left to
        // endEvent.
        return eventManager.record(GLOBAL_RANKING_FAILED, new Object[] {cause});
    } // recordGlobalRankingFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalRecency()
    {
        // Resolves the manager for the recency start from the execution context, as every
        // no-manager overload in this class does.
        EventManager eventManager = Execution.context().eventManager();
        // Single delegation step; GLOBAL_RECENCY carries no parameters, so nothing but the manager
        // is passed along.
        return startGlobalRecency(eventManager);
    } // startGlobalRecency
    //---------------------------------------------------------------------------
    static public final EventInstance startGlobalRecency(
            EventManager eventManager)
    {
        // Opens GLOBAL_RECENCY with an empty value array matching its empty parameter-name list.
        // The instance it returns is the handle endEvent needs for this step.
        return eventManager.start(GLOBAL_RECENCY, new Object[] {});
    } // startGlobalRecency
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalRecencyFailed(
            Throwable cause)
    {
        // Context lookup for the recency failure path; the two-argument form below does the real
        // work.
        EventManager eventManager = Execution.context().eventManager();
        // Hands the throwable on unchanged so it becomes the Cause value of the recorded event.
        return recordGlobalRecencyFailed(eventManager, cause);
    } // recordGlobalRecencyFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordGlobalRecencyFailed(EventManager eventManager,
                                                                Throwable    cause)
    {
        // GLOBAL_RECENCY_FAILED is atomic with one name, Cause, so a one-element array is
        // recorded. Reporting this does not end a GLOBAL_RECENCY instance that is still open.
        return eventManager.record(GLOBAL_RECENCY_FAILED, new Object[] {cause});
    } // recordGlobalRecencyFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startRedeployingApplicationInScheduler()
    {
        // Fetches the context's manager before opening the scheduler redeployment event.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards to the overload that takes the manager; REDEPLOYING_APPLICATION_IN_SCHEDULER
        // has no parameters to pass.
        return startRedeployingApplicationInScheduler(eventManager);
    } // startRedeployingApplicationInScheduler
    //---------------------------------------------------------------------------
    static public final EventInstance startRedeployingApplicationInScheduler(
            EventManager eventManager)
    {
        // Starts REDEPLOYING_APPLICATION_IN_SCHEDULER with no values, matching its empty name
        // array. Unlike its failure counterpart, this returns the EventInstance itself rather than
        // an exception.
        return eventManager.start(REDEPLOYING_APPLICATION_IN_SCHEDULER, new Object[] {});
    } // startRedeployingApplicationInScheduler
    //---------------------------------------------------------------------------
    static public final IndexException recordRedeployApplicationInSchedulerFailed(
            Throwable cause)
    {
        // Single-cause form: passes null as innerCause, so the record call later receives {cause,
        // null} and createException receives a null inner cause.
        return recordRedeployApplicationInSchedulerFailed(cause,
                                                null);
    } // recordRedeployApplicationInSchedulerFailed

    //---------------------------------------------------------------------------
    static public final IndexException recordRedeployApplicationInSchedulerFailed(
            Throwable cause, 
            Throwable innerCause)
    {
        // Resolves the manager from the execution context; both throwables are then forwarded
        // untouched to the four-argument overload.
        EventManager eventManager = Execution.context().eventManager();
        // Keeps the order cause, innerCause when delegating; the final overload puts them into the
        // value array in that same order.
        return recordRedeployApplicationInSchedulerFailed(eventManager,
                                                          cause,
                                                          innerCause);
    } // recordRedeployApplicationInSchedulerFailed
    //---------------------------------------------------------------------------
    static public final IndexException recordRedeployApplicationInSchedulerFailed(
            EventManager eventManager,
            Throwable    cause)
    {
        // Explicit-manager form without an inner cause; like the context form, it supplies null so
        // the four-argument overload handles every variant.
        return recordRedeployApplicationInSchedulerFailed(eventManager,
                                                          cause,
                                                          null);
    } // recordRedeployApplicationInSchedulerFailed
    //---------------------------------------------------------------------------
    static public final IndexException recordRedeployApplicationInSchedulerFailed(
            EventManager eventManager,
            Throwable    cause, 
            Throwable    innerCause)
    {
        // Records the failure with cause first and innerCause second, and keeps the resulting
        // instance because the exception built below is derived from it. The record call therefore
        // happens before any exception exists.
        EventInstance eventInstance = 
                eventManager.record(REDEPLOY_APPLICATION_IN_SCHEDULER_FAILED, 
                                    new Object[] {cause, innerCause});
        
        // Builds an exception by class name from the recorded instance and innerCause, then casts
        // it. The cast succeeds only if createException returns an IndexException, which the
        // class-name string requests. The exception is returned, not thrown, so the caller decides
        // whether to throw it.
        return (IndexException) 
            EventHelper.createException("com.renrevia.retrieve.index.IndexException",
                                        eventInstance,
                                        innerCause);
    } // recordRedeployApplicationInSchedulerFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCollectionMaintenance(
            String collectionName)
    {
        // Looks up the current context's manager for the per-collection maintenance start.
        EventManager eventManager = Execution.context().eventManager();
        // Passes the collection name through unchanged; it becomes the sole value of the started
        // event.
        return startCollectionMaintenance(eventManager, collectionName);
    } // startCollectionMaintenance
    //---------------------------------------------------------------------------
    static public final EventInstance startCollectionMaintenance(EventManager eventManager,
                                                                 String       collectionName)
    {
        // COLLECTION_MAINTENANCE names one parameter, CollectionName, so the name is the only
        // value. For example, startCollectionMaintenance(em, "news") starts an instance carrying
        // "news", and that instance goes back to endEvent afterwards.
        return eventManager.start(COLLECTION_MAINTENANCE, new Object[] {collectionName});
    } // startCollectionMaintenance
    //---------------------------------------------------------------------------
    static public final EventInstance recordCollectionMaintenanceFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the per-collection failure; the record goes to whichever manager is
        // bound at the time of the failure.
        EventManager eventManager = Execution.context().eventManager();
        // Keeps the argument order collectionName, cause when forwarding, which is the order the
        // value array below needs.
        return recordCollectionMaintenanceFailed(eventManager, 
                                                 collectionName,
                                                 cause);
    } // recordCollectionMaintenanceFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCollectionMaintenanceFailed(EventManager eventManager,
                                                                        String       collectionName,
                                                                        Throwable    cause)
    {
        // Two values in the order CollectionName, Cause, as declared on
        // COLLECTION_MAINTENANCE_FAILED. Swapping them in the array would put the throwable into
        // the CollectionName slot of the message.
        return eventManager.record(COLLECTION_MAINTENANCE_FAILED, new Object[] {collectionName, cause});
    } // recordCollectionMaintenanceFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReverseIndex(
            String collectionName)
    {
        // Resolves the manager for the reverse-index start from the execution context.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the collection name to the explicit-manager overload; this form does nothing
        // else.
        return startCreateReverseIndex(eventManager, collectionName);
    } // startCreateReverseIndex
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReverseIndex(EventManager eventManager,
                                                                String       collectionName)
    {
        // Opens CREATE_REVERSE_INDEX for one collection; its single declared parameter is
        // CollectionName, so the array has one element.
        return eventManager.start(CREATE_REVERSE_INDEX,
                                  new Object[] {collectionName});
    } // startCreateReverseIndex
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReverseIndexFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup used when the caller has no manager at hand, for example inside a catch
        // block.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards name and cause in declaration order to the overload that performs the record.
        return recordCreateReverseIndexFailed(eventManager, 
                                              collectionName,
                                              cause);
    } // recordCreateReverseIndexFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReverseIndexFailed(EventManager eventManager,
                                                                       String       collectionName,
                                                                       Throwable    cause)
    {
        // Records CREATE_REVERSE_INDEX_FAILED with collection name then cause. This call does not
        // end the CREATE_REVERSE_INDEX instance; that is still done through endEvent.
        return eventManager.record(CREATE_REVERSE_INDEX_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReverseIndexFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateLocalStringMapping(
                                                          String       collectionName)
    {
        // Manager lookup for the local string-mapping step, repeated on each call rather than
        // stored.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates with the collection name as the only event value.
        return startCreateLocalStringMapping(eventManager, collectionName);
    } // startCreateLocalStringMapping
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateLocalStringMapping(
                                                          EventManager eventManager,
                                                          String       collectionName)
    {
        // Starts CREATE_LOCAL_STRING_MAPPING with the collection name, matching its one-name
        // parameter list; the returned instance identifies this step for endEvent.
        return eventManager.start(CREATE_LOCAL_STRING_MAPPING, new Object[] {collectionName});
    } // startCreateLocalStringMapping
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateLocalStringMappingFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the local string-mapping failure.
        EventManager eventManager = Execution.context().eventManager();
        // Passes the arguments along in the same order, collection name first and throwable
        // second.
        return recordCreateLocalStringMappingFailed(eventManager, 
                                                    collectionName,
                                                    cause);    
    } // recordCreateLocalStringMappingFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateLocalStringMappingFailed(
            EventManager eventManager,
            String       collectionName,
            Throwable    cause)
    {
        // Writes CREATE_LOCAL_STRING_MAPPING_FAILED as an atomic record whose two values line up
        // with the names CollectionName and Cause.
        return eventManager.record(CREATE_LOCAL_STRING_MAPPING_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateLocalStringMappingFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReverseIndexData(
                                                          String       collectionName)
    {
        // Resolves the context's manager before starting the reverse-index-data step.
        EventManager eventManager = Execution.context().eventManager();
        // Thin forwarding step; the explicit overload does the start.
        return startCreateReverseIndexData(eventManager, collectionName);
    } // startCreateReverseIndexData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReverseIndexData(
                                                          EventManager eventManager,
                                                          String       collectionName)
    {
        // CREATE_REVERSE_INDEX_DATA takes one value, the collection name. It is a separate
        // definition from CREATE_REVERSE_INDEX, so the two steps produce separate instances that
        // are ended separately.
        return eventManager.start(CREATE_REVERSE_INDEX_DATA, new Object[] {collectionName});
    } // startCreateReverseIndexData
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReverseIndexDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the reverse-index-data failure helper.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards collection name and cause untouched and in order.
        return recordCreateReverseIndexDataFailed(eventManager, 
                                                  collectionName,
                                                  cause);    
    } // recordCreateReverseIndexDataFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReverseIndexDataFailed(
            EventManager eventManager,
            String       collectionName,
            Throwable    cause)
    {
        // Records CREATE_REVERSE_INDEX_DATA_FAILED with two values ordered as its definition
        // declares, name then cause.
        return eventManager.record(CREATE_REVERSE_INDEX_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReverseIndexDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateExcerptData(
                                                          String       collectionName)
    {
        // Looks up the manager for the excerpt-data start from the running execution context.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates so that the excerpt start is issued from a single place.
        return startCreateExcerptData(eventManager, collectionName);
    } // startCreateExcerptData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateExcerptData(EventManager eventManager,
                                                          String       collectionName)
    {
        // Opens CREATE_EXCERPT_DATA with one value, the collection name; the returned instance is
        // the handle for endEvent.
        return eventManager.start(CREATE_EXCERPT_DATA, new Object[] {collectionName});
    } // startCreateExcerptData   
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateExcerptDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for reporting an excerpt-data failure.
        EventManager eventManager = Execution.context().eventManager();
        // Keeps the name-then-cause order when passing the arguments on.
        return recordCreateExcerptDataFailed(eventManager, 
                                             collectionName,
                                             cause);
    } // recordCreateExcerptDataFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateExcerptDataFailed(
            EventManager eventManager,
            String       collectionName,
            Throwable    cause)
    {
        // CREATE_EXCERPT_DATA_FAILED is an atomic definition with names CollectionName and Cause,
        // so the two-element array is recorded in that order.
        return eventManager.record(CREATE_EXCERPT_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    
    } // recordCreateExcerptDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateExtraDocData(String collectionName)
    {
        // Fetches the current manager before opening the extra-doc step.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the collection name; no other value is attached to this event.
        return startCreateExtraDocData(eventManager, collectionName);
    } // startCreateExtraDocData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateExtraDocData(EventManager eventManager,
                                                              String       collectionName)
    {
        // Starts CREATE_EXTRA_DOC_DATA with the collection name as its one value, matching its
        // single declared parameter.
        return eventManager.start(CREATE_EXTRA_DOC_DATA, new Object[] {collectionName});
    } // startCreateExtraDocData    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateExtraDocDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the extra-doc failure helper.
        EventManager eventManager = Execution.context().eventManager();
        // Passes the collection name and throwable through, unchanged and in order.
        return recordCreateExtraDocDataFailed(eventManager, 
                                              collectionName,
                                              cause);
    } // recordCreateExtraDocDataFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateExtraDocDataFailed(EventManager   eventManager,
                                                                     String         collectionName,
                                                                     Throwable      cause)
    {
        // Records CREATE_EXTRA_DOC_DATA_FAILED; the first element fills CollectionName and the
        // second fills Cause.
        return eventManager.record(CREATE_EXTRA_DOC_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateExtraDocDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceIndex(String collectionName)
    {
        // Resolves the manager for the reference-index start.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates to the explicit-manager form with the collection name.
        return startCreateReferenceIndex(eventManager, collectionName);
    } // startCreateReferenceIndex
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceIndex(EventManager eventManager,
                                                                String       collectionName)
    {
        // Opens CREATE_REFERENCE_INDEX for one collection. Its finer reference steps, such as
        // forward data and string mapping, have their own definitions and therefore their own
        // instances.
        return eventManager.start(CREATE_REFERENCE_INDEX, 
                                  new Object[] {collectionName});
    } // startCreateReferenceIndex    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceIndexFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the reference-index failure.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the arguments in the order the record array expects.
        return recordCreateReferenceIndexFailed(eventManager, 
                                                collectionName,
                                                cause);    
    } // recordCreateReferenceIndexFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceIndexFailed(EventManager eventManager,
                                                                       String       collectionName,
                                                                       Throwable    cause)
    {
        // Records CREATE_REFERENCE_INDEX_FAILED with collection name and cause. Like the other
        // failure helpers, it returns the recorded instance instead of throwing.
        return eventManager.record(CREATE_REFERENCE_INDEX_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReferenceIndexFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceForwardData(
                                                           String collectionName)
    {
        // Fetches the context manager before starting the reference-forward step.
        EventManager eventManager = Execution.context().eventManager();
        // Thin delegation carrying only the collection name.
        return startCreateReferenceForwardData(eventManager, collectionName);
    } // startCreateReferenceForwardData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceForwardData(EventManager eventManager,
                                                                      String       collectionName)
    {
        // Opens CREATE_REFERENCE_FORWARD_DATA with a one-element array, matching its single
        // CollectionName parameter.
        return eventManager.start(CREATE_REFERENCE_FORWARD_DATA,
                                  new Object[] {collectionName});
    } // startCreateReferenceForwardData    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceForwardDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the reference-forward failure.
        EventManager eventManager = Execution.context().eventManager();
        // Passes name and cause along without changes.
        return recordCreateReferenceForwardDataFailed(eventManager, 
                                                      collectionName,
                                                      cause);
    } // recordCreateReferenceForwardDataFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceForwardDataFailed(EventManager eventManager,
                                                                             String       collectionName,
                                                                             Throwable    cause)
    {
        // Records CREATE_REFERENCE_FORWARD_DATA_FAILED with values ordered CollectionName, Cause,
        // as its definition lists them.
        return eventManager.record(CREATE_REFERENCE_FORWARD_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReferenceForwardDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceStringMapping(
                                                                 String collectionName)
    {
        // Resolves the manager for the reference string-mapping start.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards to the overload that issues the start call.
        return startCreateReferenceStringMapping(eventManager, collectionName);
    } // startCreateReferenceStringMapping
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceStringMapping(
                                                                 EventManager eventManager,
                                                                 String       collectionName)
    {
        // Starts CREATE_REFERENCE_STRING_MAPPING. It is a separate definition from both
        // CREATE_STRING_MAPPING and CREATE_LOCAL_STRING_MAPPING, so each of the three reports and
        // ends on its own.
        return eventManager.start(CREATE_REFERENCE_STRING_MAPPING, 
                                  new Object[] {collectionName});
    } // startCreateReferenceStringMapping   
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceStringMappingFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the reference string-mapping failure.
        EventManager eventManager = Execution.context().eventManager();
        // Keeps collection name before cause when delegating.
        return recordCreateReferenceStringMappingFailed(eventManager, 
                                                        collectionName,
                                                        cause);
    } // recordCreateReferenceStringMappingFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceStringMappingFailed(EventManager eventManager,
                                                                               String       collectionName,
                                                                               Throwable    cause)
    {
        // Records CREATE_REFERENCE_STRING_MAPPING_FAILED with a two-value array aligned to its
        // CollectionName and Cause names.
        return eventManager.record(CREATE_REFERENCE_STRING_MAPPING_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReferenceStringMappingFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceReverseData(
                                                           String collectionName)
    {
        // Fetches the context's manager for the reference-reverse step.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates with the collection name as the sole value.
        return startCreateReferenceReverseData(eventManager, collectionName);
    } // startCreateReferenceReverseData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateReferenceReverseData(EventManager eventManager,
                                                                      String       collectionName)
    {
        // Opens CREATE_REFERENCE_REVERSE_DATA with one value; the instance returned is the one to
        // pass to endEvent for this step.
        return eventManager.start(CREATE_REFERENCE_REVERSE_DATA,
                                  new Object[] {collectionName});
    } // startCreateReferenceReverseData    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceReverseDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the reference-reverse failure helper.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards arguments unchanged to the explicit-manager overload.
        return recordCreateReferenceReverseDataFailed(eventManager, 
                                                      collectionName,
                                                      cause);
    } // recordCreateReferenceReverseDataFailed    
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateReferenceReverseDataFailed(EventManager eventManager,
                                                                             String       collectionName,
                                                                             Throwable    cause)
    {
        // Records CREATE_REFERENCE_REVERSE_DATA_FAILED; element order must stay name then cause to
        // match the definition.
        return eventManager.record(CREATE_REFERENCE_REVERSE_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateReferenceReverseDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateOpenClass(String collectionName)
    {
        // Resolves the manager before starting the open-class step.
        EventManager eventManager = Execution.context().eventManager();
        // Passes the collection name through to the explicit form.
        return startCreateOpenClass(eventManager, collectionName);
    } // startCreateOpenClass
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateOpenClass(EventManager eventManager,
                                                           String       collectionName)
    {
        // Starts CREATE_OPEN_CLASS with the collection name, matching its one declared parameter.
        return eventManager.start(CREATE_OPEN_CLASS, new Object[] {collectionName});
    } // startCreateOpenClass       
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateOpenClassFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the open-class failure.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards name and throwable in order.
        return recordCreateOpenClassFailed(eventManager, 
                                           collectionName,
                                           cause);
    } // recordCreateOpenClassFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateOpenClassFailed(EventManager eventManager,
                                                                  String       collectionName,
                                                                  Throwable    cause)
    {
        // Records CREATE_OPEN_CLASS_FAILED with two values, CollectionName first and Cause second.
        return eventManager.record(CREATE_OPEN_CLASS_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateOpenClassFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateMetaData(String collectionName)
    {
        // Fetches the context's manager for the meta-data start.
        EventManager eventManager = Execution.context().eventManager();
        // Delegation only; the start happens in the overload below.
        return startCreateMetaData(eventManager, collectionName);
    } // startCreateMetaData
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateMetaData(EventManager eventManager,
                                                           String       collectionName)
    {
        // Opens CREATE_META_DATA with a single collection-name value; keep the instance for
        // endEvent.
        return eventManager.start(CREATE_META_DATA, new Object[] {collectionName});
    } // startCreateMetaData       
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateMetaDataFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the meta-data failure path.
        EventManager eventManager = Execution.context().eventManager();
        // Passes collection name and cause on unchanged.
        return recordCreateMetaDataFailed(eventManager, 
                                           collectionName,
                                           cause);
    } // recordCreateMetaDataFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateMetaDataFailed(EventManager eventManager,
                                                                  String       collectionName,
                                                                  Throwable    cause)
    {
        // Records CREATE_META_DATA_FAILED with values aligned to CollectionName and Cause.
        return eventManager.record(CREATE_META_DATA_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordCreateMetaDataFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateStringMapping(
                                                            String collectionName)
    {
        // Resolves the manager for the string-mapping start.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the collection name to the explicit-manager form.
        return startCreateStringMapping(eventManager, collectionName);
    } // startCreateStringMapping
    //---------------------------------------------------------------------------
    static public final EventInstance startCreateStringMapping(
                                                            EventManager eventManager,
                                                            String       collectionName)
    {
        // Starts CREATE_STRING_MAPPING with one value, matching its single CollectionName
        // parameter.
        return eventManager.start(CREATE_STRING_MAPPING, new Object[] {collectionName});
    } // startCreateStringMapping       
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateStringMappingFailed(
            String    collectionName,
            Throwable casue)
    {
        // Context lookup for the string-mapping failure; the parameter named casue carries the
        // throwable like cause elsewhere.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards collection name and casue in that order.
        return recordCreateStringMappingFailed(eventManager, 
                                               collectionName,
                                               casue);
    } // recordCreateStringMappingFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCreateStringMappingFailed( 
            EventManager eventManager,
            String       collectionName,
            Throwable    casue)
    {
        // CREATE_STRING_MAPPING_FAILED declares its second name as Casue, not Cause, so the
        // throwable in the second slot is bound to Casue when the record is written.
        return eventManager.record(CREATE_STRING_MAPPING_FAILED, 
                                   new Object[] {collectionName, casue});
    } // recordCreateStringMappingFailed
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance startFinalizeIndex(String       collectionName)
    {
        // Fetches the manager for the finalize-index start.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates with the collection name as the only value.
        return startFinalizeIndex(eventManager, collectionName);
    } // startFinalizeIndex
    //---------------------------------------------------------------------------
    static public final EventInstance startFinalizeIndex(EventManager eventManager,
                                                         String       collectionName)
    {
        // Opens FINALIZE_INDEX for one collection; the returned instance is the handle endEvent
        // takes.
        return eventManager.start(FINALIZE_INDEX, new Object[] {collectionName});
    } // startFinalizeIndex       
    //---------------------------------------------------------------------------
    static public final EventInstance recordFinalizeIndexFailed(
            String    collectionName,
            Throwable cause)
    {
        // Context lookup for the finalize failure helper.
        EventManager eventManager = Execution.context().eventManager();
        // Passes collection name and cause along in order.
        return recordFinalizeIndexFailed(eventManager, 
                                         collectionName,
                                         cause);
    } // recordFinalizeIndexFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordFinalizeIndexFailed(EventManager eventManager,
                                                                  String       collectionName,
                                                                  Throwable    cause)
    {
        // Records FINALIZE_INDEX_FAILED with collection name then cause, the order its two
        // parameter names declare.
        return eventManager.record(FINALIZE_INDEX_FAILED, 
                                   new Object[] {collectionName, cause});
    } // recordFinalizeIndexFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordNoActiveDocuments()
    {
        // Manager lookup for the no-active-documents condition, which carries no collection name
        // or cause.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards with no values; the explicit overload records the event.
        return recordNoActiveDocuments(eventManager);
    } // recordNoActiveDocuments
    //---------------------------------------------------------------------------
    static public final EventInstance recordNoActiveDocuments(EventManager eventManager)
    {
        // NO_ACTIVE_DOCUMENTS is atomic with an empty name list, so an empty array is recorded. A
        // caller that needs the affected collection in the log has to report it by another event.
        return eventManager.record(NO_ACTIVE_DOCUMENTS, new Object[] {});
    } // recordNoActiveDocuments
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmOutOfMemory( String    collectionName )
    {
        // Context lookup for the out-of-memory report.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards the collection name; no throwable is taken or passed.
        return recordCmOutOfMemory(eventManager, collectionName);
    } // recordCmOutOfMemory
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmOutOfMemory( EventManager    eventManager,
                                                            String          collectionName )
    {
        // CM_OUT_OF_MEMORY declares only CollectionName, so the error object itself is not
        // recorded, just the collection it happened for.
        return eventManager.record(CM_OUT_OF_MEMORY, new Object[] {collectionName});
    }//recordCmOutOfMemory
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmNoForwardData( String    collectionName )
    {
        // Fetches the manager for the missing-forward-data report.
        EventManager eventManager = Execution.context().eventManager();
        // Delegates with the collection name as the only value.
        return recordCmNoForwardData(eventManager, collectionName);
    } //recordCmNoForwardData
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmNoForwardData( EventManager    eventManager,
                                                            String          collectionName )
    {
        // Records CM_NO_FORWARD_DATA, one of the level-1 definitions per its #severity tag, with
        // the collection name as its single value.
        return eventManager.record(CM_NO_FORWARD_DATA, new Object[] {collectionName});
    }//recordCmNoForwardData
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmFailed( String    collectionName,
                                                      Throwable cause)
    {
        // Context lookup for the general collection-maintenance failure.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards name and cause unchanged to the explicit form.
        return recordCmFailed(eventManager, collectionName, cause);
    } // recordCmFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmFailed( EventManager    eventManager,
                                                      String          collectionName,
                                                      Throwable       cause)
    {
        // Records CM_FAILED with values ordered CollectionName, Cause, matching its name array.
        return eventManager.record(CM_FAILED, new Object[] {collectionName, cause});
    }//recordCmFailed
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmWarn( Throwable cause, String section)
    {
        // Context lookup for the warning helper; note the argument order here is cause first, then
        // section.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards cause and section in that order, unlike the failure helpers, which put the
        // collection name first.
        return recordCmWarn(eventManager, cause, section);
    } // recordCmWarn
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmWarn( EventManager    eventManager,
                                                      Throwable cause, String section)
    {
        // CM_WARN declares names Cause then Section, so the throwable goes first. For example,
        // recordCmWarn(em, e, "ranking") records e as Cause and "ranking" as Section.
        return eventManager.record(CM_WARN, new Object[] {cause, section});
    }//recordCmWarn
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance recordUdsFailedDuringInitialization( Throwable cause)
    {
        // Context lookup for reporting a failed UDS initialization.
        EventManager    eventManager = Execution.context().eventManager();
        // Forwards the cause; no collection is involved in this event.
        return recordUdsFailedDuringInitialization(eventManager, cause);
    } // recordUdsFailedDuringInitialization
    //---------------------------------------------------------------------------
    static public final EventInstance recordUdsFailedDuringInitialization( EventManager    eventManager,
                                                      Throwable       cause)
    {
        // Records UDS_FAILED_DURING_INITIALIZATION with the throwable as its one Cause value.
        return eventManager.record(UDS_FAILED_DURING_INITIALIZATION, new Object[] {cause});
    }//recordUdsFailedDuringInitialization
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance recordUdsFailedDuringInitCollDataStore( String    collectionName,
                                                                              int       collectionId,
                                                                              Throwable cause)
    {
        // Context lookup for the per-collection UDS data-store failure.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards all three arguments in the order collection name, id, cause.
        return recordUdsFailedDuringInitCollDataStore(eventManager, collectionName, collectionId, cause);
    } // recordUdsFailedDuringInitCollDataStore
    //---------------------------------------------------------------------------
    static public final EventInstance recordUdsFailedDuringInitCollDataStore( EventManager    eventManager,
                                                                              String    collectionName,
                                                                              int       collectionId,
                                                                              Throwable cause)
    {
        // Boxes the int id with new Integer because the value array holds Objects. The three
        // elements line up with CollectionName, CollectionId and Cause; for example ("news", 7, e)
        // records "news", Integer 7 and e.
        return  eventManager.record(  UDS_FAILED_DURING_INIT_COLL_DATA_STORE,
                            new Object[] {collectionName,
                                          new Integer(collectionId), 
                                          cause});
    } // recordUdsFailedDuringInitCollDataStore
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmTaskInterrupted()
    {
        // Context lookup for the interruption report.
        EventManager eventManager = Execution.context().eventManager();
        // Forwards without values; CM_TASK_INTERRUPTED declares no parameters.
        return recordCmTaskInterrupted(eventManager);
    } // recordCmTaskInterrupted
    //---------------------------------------------------------------------------
    static public final EventInstance recordCmTaskInterrupted( EventManager    eventManager)
    {
        // Records CM_TASK_INTERRUPTED with an empty array. It names no collection, so the record
        // alone does not say which task was interrupted.
        return eventManager.record(CM_TASK_INTERRUPTED, new Object[] {});
    }//recordCmTaskInterrupted
    //---------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    static public void endEvent(EventInstance    eventInstance)
    {
        // Resolves the manager from the current context and ends the instance through it. The
        // instance should therefore be ended under a context whose manager is the one that started
        // it, or the explicit overload used instead.
        endEvent(Execution.context().eventManager(), eventInstance);
    } // endEvent
    //---------------------------------------------------------------------------
    static public void endEvent(EventManager     eventManager, 
                                 EventInstance   eventInstance)
    {
        // Hands the instance to EventManager.end; this is the counterpart of the start helpers,
        // and record results are not passed here anywhere in this class.
        eventManager.end(eventInstance);
    } // endEvent
} //~ end of CMLogEvents class
