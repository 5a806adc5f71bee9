/*
 * Defines the revision manager's log message and event definitions as static constants, plus
 * static helpers that open, record and close those events with typed arguments. A static
 * initializer builds every definition once, under one module name, and pairs each event with a
 * message definition whose parameter names line up with the arguments its helper passes. Each
 * helper comes as a pair: one overload takes the EventManager from Execution.context() and
 * delegates to the other, which accepts a manager explicitly. Start helpers return an
 * EventInstance to hand back to endEvent, and record helpers log a one-shot event. The record
 * helpers for eleven failure conditions also build a RevisionException and return it for the
 * caller to throw.
 */
package com.renrevia.revision;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.GatewayTimeoutException;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Holds no instance state: every field is a static final definition assigned in the static
 * initializer, and every method is static. The first use of any member therefore initializes the
 * class, which builds all definitions together and runs the exception-class lookups at the end of
 * that block.
 */
public class RevisionLogEvents implements MessageConstants, EventConstants
{
  ///////////////////////////////////////////////////////////////////////////
  // Internal Identifiers
  ///////////////////////////////////////////////////////////////////////////

  private static final String __ident = "$Revision: 6225 $";

  /**
   * Module name passed to every MessageDefinition and event definition below. Helpers never pass
   * it themselves, so changing it changes the module of the whole family of definitions at once,
   * not just one of them.
   */
  private static final String REVISION_MANAGER_MODULE = "com.renrevia.revision";

  ///////////////////////////////////////////////////////////////////////////
  // Message Definitions
  ///////////////////////////////////////////////////////////////////////////

  public static final MessageDefinition
    SYNCH_DUMP_BAD_REVISION_MANAGER_DATA_BUNDLE;


  ///////////////////////////////////////////////////////////////////////////
  // Event Definitions
  ///////////////////////////////////////////////////////////////////////////

  public static final EventDefinition
    SYNCH_INSTALL_BUNDLES,
    SYNCH_REDEPLOY_APPLICATION,
    SYNCH_ROLLBACK_APPLICATION,
    SYNCH_INSTALL_BUNDLES_INSTANCE,
    SYNCH_SWITCH_DATA_INSTANCE,
    SYNCH_REDEPLOY_APPLICATION_INSTANCE,
    SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE,
    SYNCH_ROLLBACK_APPLICATION_INSTANCE,
    SYNCH_INSTALL_BUNDLES_REMOTE,
    SYNCH_SWITCH_DATA_REMOTE,
    SYNCH_REDEPLOY_APPLICATION_REMOTE,
    SYNCH_ROLLBACK_APPLICATION_REMOTE,
    SYNCH_CAN_ROLLBACK_APPLICATION_REMOTE,
    SYNCH_INSTALL_BUNDLES_LOCALLY,
    SYNCH_INSTALL_BUNDLES_DATA,
    SYNCH_RUNTIME_REVISION_ALREADY_DEPLOYED,
    SYNCH_SWITCH_DATA_LOCALLY,
    SYNCH_REDEPLOY_APPLICATION_LOCALLY,
    SYNCH_ROLLBACK_APPLICATION_LOCALLY,
    SYNCH_CAN_ROLLBACK_APPLICATION_LOCALLY,
    SYNCH_CREATE_BUNDLES,
    PROPAGATION_CREATE_BUNDLES,
    SYNCH_CREATE_SERVICE_BUNDLES,
    SYNCH_UPLOAD_BUNDLES,
    PROPAGATE_BUNDLES,
    SYNCH_REVISION_NOT_SYNCHRONIZABLE,
    SYNCH_NO_RUNTIME_REVISION,
    SYNCH_LOCATE_REMOTE_INSTANCE_FAILED,
    SYNCH_INSTALL_BUNDLES_REMOTE_INSTANCE_FAILED,
    SYNCH_REDEPLOY_APPLICATION_INSTANCE_FAILED,
    SYNCH_SWITCH_DATA_REMOTE_INSTANCE_FAILED,
    SYNCH_ROLLBACK_APPLICATION_INSTANCE_FAILED,
    SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED,
    SYNCH_FAILURE,
    SYNCH_FAILURE_WITH_STATUS,
    SYNCH_CLEANUP_FAILURE,
    SYNCH_CLEANUP_FAILURE_WITH_STATUS,
    PROPAGATION_CONCURRENT_OPERATION,
    SYNCH_CONCURRENT_OPERATION,
    SYNCH_APPLICATION_IN_USE,
    SYNCH_GATEWAY_TIMEOUT,
    SYNCH_UNDEFINED_ERROR,
    SYNCH_OUT_OF_MEMORY_ERROR,
    PROPAGATION_OUT_OF_MEMORY_ERROR,
    PROPAGATION_APPLICATION_IN_USE,
    SYNCH_CLEANUP,
    SYNCH_CLEANUP_INSTANCE,
    SYNCH_CLEANUP_REMOTE_INSTANCE_FAILED,
    SYNCH_CLEANUP_REMOTE,
    SYNCH_CLEANUP_LOCALLY,
    SYNCH_BAD_REVISION_MANAGER_DATA_BUNDLE,
    SYNCH_SKIPPING_CLEANUP_DUE_TO_FAILURE,
    TASK_DATA_REVISION_GAP,
    TASK_DATA_REVISION_MISSING_START,
    TASK_DATA_REVISION_MISSING_END;

  ///////////////////////////////////////////////////////////////////////////
  // Initialize the message definitions
  ///////////////////////////////////////////////////////////////////////////

  static {

    ///////////////////////////////////////////////////////////////////////////
    // Initialize the message definitions

    SYNCH_DUMP_BAD_REVISION_MANAGER_DATA_BUNDLE =
      MessageDefinition.create(REVISION_MANAGER_MODULE,
                               "SYNCH_DUMP_BAD_REVISION_MANAGER_DATA_BUNDLE",1,1,0);


    ///////////////////////////////////////////////////////////////////////////
    // Initialize the event definitions

    SYNCH_INSTALL_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES",0,
                         new String[] {"SynchGroupName","RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES",3,2,8));

    // Every definition built with EventHelper.create, like this one, is later opened through
    // EventManager.start by a start helper. Every definition built with createAtomic is only
    // passed to EventManager.record. Keep that pairing when adding an event. In each definition
    // the name array and the Object array its helper builds line up by position: here
    // SynchGroupName, then the boxed revision.
    SYNCH_REDEPLOY_APPLICATION =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION",0,
                         new String[] {"SynchGroupName","RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION",3,2,8));

    // The only group-level event with three names. In every definition here, the middle of the
    // three numbers passed to MessageDefinition.create equals the length of the name array: 3
    // here, 2 for two names, 0 for new String[0]. An added parameter therefore touches both places
    // as well as the helper.
    SYNCH_ROLLBACK_APPLICATION =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION",0,
                         new String[] {"SynchGroupName","RuntimeRevision","ForceRollback"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION",3,3,8));

    // Instance-level counterpart keyed by SynchInstanceName alone; its helper passes a one-element
    // array holding just the instance name and no revision.
    SYNCH_INSTALL_BUNDLES_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_INSTANCE",0,
                         new String[] {"SynchInstanceName"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_INSTANCE",3,1,8));

    // Like the install instance event, this one carries only the instance name, so its helper
    // takes a single String argument.
    SYNCH_SWITCH_DATA_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_INSTANCE",0,
                         new String[] {"SynchInstanceName"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_INSTANCE",3,1,8));

    // Unlike the install and switch-data instance events, the redeploy, can-rollback and rollback
    // instance events also carry RuntimeRevision, so their helpers take an int and box it in
    // second position.
    SYNCH_REDEPLOY_APPLICATION_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_INSTANCE",0,
                         new String[] {"SynchInstanceName","RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_INSTANCE",3,2,8));

    // Same two names as the redeploy instance event; only the definition identity separates the
    // can-rollback check from the rollback itself in the event stream.
    SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE",0,
                         new String[] {"SynchInstanceName","RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE",3,2,8));

    // The rollback instance event has no ForceRollback slot, unlike the group-level rollback; its
    // helper passes only the instance name and revision.
    SYNCH_ROLLBACK_APPLICATION_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_INSTANCE",0,
                         new String[] {"SynchInstanceName","RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_INSTANCE",3,2,8));

    // The remote family (install, switch data, redeploy, rollback, can rollback) carries only
    // RuntimeRevision, with no group or instance name among its parameters.
    SYNCH_INSTALL_BUNDLES_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_REMOTE",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_REMOTE",3,1,8));

    // One-name definition; its helper wraps the boxed revision as the single array element.
    SYNCH_SWITCH_DATA_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_REMOTE",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_REMOTE",3,1,8));

    // Same shape as the other remote events: a single RuntimeRevision name and a middle count of
    // 1.
    SYNCH_REDEPLOY_APPLICATION_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_REMOTE",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_REMOTE",3,1,8));

    // Remote rollback carries no force flag, unlike SYNCH_ROLLBACK_APPLICATION.
    SYNCH_ROLLBACK_APPLICATION_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_REMOTE",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_REMOTE",3,1,8));

    // Last of the remote start events; like the others it is built with create and opened with
    // start.
    SYNCH_CAN_ROLLBACK_APPLICATION_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_REMOTE",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_REMOTE",3,1,8));

    // The only local event with a second parameter; its helper boxes redeployAllAtOnce as a
    // Boolean in second position to match this name order.
    SYNCH_INSTALL_BUNDLES_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_LOCALLY",0,
                         new String[] {"RuntimeRevision","RedeployAllAtOnce"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_LOCALLY",3,2,8));

    // Data-bundle install event keyed by revision only; opened through start like the other
    // install events.
    SYNCH_INSTALL_BUNDLES_DATA =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_DATA",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_DATA",3,1,8));

    // Recorded rather than started, so it is built with createAtomic. Its first numeric argument
    // is 1, shared only with the three TASK_DATA definitions; the failure and exception
    // definitions all use 4.
    SYNCH_RUNTIME_REVISION_ALREADY_DEPLOYED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_RUNTIME_REVISION_ALREADY_DEPLOYED",1,0,
                               new String[] {"RuntimeRevision"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_RUNTIME_REVISION_ALREADY_DEPLOYED",3,1,8));

    // Local counterpart of the remote switch-data event, with the same single RuntimeRevision
    // name.
    SYNCH_SWITCH_DATA_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_LOCALLY",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_LOCALLY",3,1,8));

    // Local redeploy event; one name, one boxed int in the helper.
    SYNCH_REDEPLOY_APPLICATION_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_LOCALLY",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_LOCALLY",3,1,8));

    // Local rollback event, again without a force flag.
    SYNCH_ROLLBACK_APPLICATION_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_LOCALLY",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_LOCALLY",3,1,8));

    // Local can-rollback event; together with the instance and remote variants there are three
    // can-rollback start events, one per level.
    SYNCH_CAN_ROLLBACK_APPLICATION_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_LOCALLY",0,
                         new String[] {"RuntimeRevision"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_LOCALLY",3,1,8));

    // Definitions with no parameters declare new String[0] and a count of 0, and their helpers
    // pass an empty Object array. Adding a parameter later means changing the name array, the
    // count and the helper together.
    SYNCH_CREATE_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CREATE_BUNDLES",0,
                         new String[0],
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CREATE_BUNDLES",3,0,8));

    // Propagation counterpart of SYNCH_CREATE_BUNDLES: same empty shape, but a separate
    // definition, so the two appear as distinct events.
    PROPAGATION_CREATE_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"PROPAGATION_CREATE_BUNDLES",0,
                         new String[0],
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"PROPAGATION_CREATE_BUNDLES",3,0,8));

    // The only start event keyed by a service name; its helper passes serviceName as the single
    // element.
    SYNCH_CREATE_SERVICE_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CREATE_SERVICE_BUNDLES",0,
                         new String[] {"ServiceName"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CREATE_SERVICE_BUNDLES",3,1,8));

    // No parameters; started with an empty argument array.
    SYNCH_UPLOAD_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_UPLOAD_BUNDLES",0,
                         new String[0],
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_UPLOAD_BUNDLES",3,0,8));

    // No parameters, and a separate definition from PROPAGATION_CREATE_BUNDLES even though both
    // relate to propagation.
    PROPAGATE_BUNDLES =
      EventHelper.create(REVISION_MANAGER_MODULE,"PROPAGATE_BUNDLES",0,
                         new String[0],
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"PROPAGATE_BUNDLES",3,0,8));


    // Exception Events

    SYNCH_REVISION_NOT_SYNCHRONIZABLE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_REVISION_NOT_SYNCHRONIZABLE",4,0,
                               new String[] {"RuntimeRevision"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REVISION_NOT_SYNCHRONIZABLE",3,1,8));

    // The first of the eleven definitions whose helpers also build a RevisionException. Its name
    // array is empty, yet the helper passes a one-element array holding the optional cause. For
    // every one of those eleven, the Object array carries one element more than the declared
    // names: the trailing cause.
    SYNCH_NO_RUNTIME_REVISION =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_NO_RUNTIME_REVISION",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_NO_RUNTIME_REVISION",3,0,8));

    // The remote-instance failure definitions share the InstanceName, Cause pair. Their helpers
    // pass the Throwable itself in the Cause slot and only record the event, without building an
    // exception.
    SYNCH_LOCATE_REMOTE_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_LOCATE_REMOTE_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_LOCATE_REMOTE_INSTANCE_FAILED",3,2,8));

    // Same shape as the locate failure; recorded per failing instance, so a run over several
    // instances can record it several times.
    SYNCH_INSTALL_BUNDLES_REMOTE_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_REMOTE_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_INSTALL_BUNDLES_REMOTE_INSTANCE_FAILED",3,2,8));

    // Switch-data failure for one instance; same two-name shape as the other instance failures.
    SYNCH_SWITCH_DATA_REMOTE_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_REMOTE_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_SWITCH_DATA_REMOTE_INSTANCE_FAILED",3,2,8));

    // Redeploy failure for one instance; the cause object is passed through unchanged.
    SYNCH_REDEPLOY_APPLICATION_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_REDEPLOY_APPLICATION_INSTANCE_FAILED",3,2,8));

    // Rollback failure for one instance; recorded, never started, so nothing needs to end it.
    SYNCH_ROLLBACK_APPLICATION_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_ROLLBACK_APPLICATION_INSTANCE_FAILED",3,2,8));

    // Can-rollback failure for one instance; last of the six instance failure definitions in this
    // run.
    SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED",3,2,8));

    // SYNCH_FAILURE and SYNCH_CLEANUP_FAILURE each have a _WITH_STATUS twin that adds a
    // SynchStatus string. All four are recorded events, and none of them builds an exception.
    SYNCH_FAILURE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_FAILURE",4,0,
                               new String[] {"SynchGroupName"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_FAILURE",3,1,8));

    // Status variant: the status travels as a String in second position after the group name.
    SYNCH_FAILURE_WITH_STATUS =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_FAILURE_WITH_STATUS",4,0,
                               new String[] {"SynchGroupName","SynchStatus"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_FAILURE_WITH_STATUS",3,2,8));

    // Cleanup failure for a group, separate from SYNCH_FAILURE, so a failed cleanup is
    // distinguishable from a failed synchronization.
    SYNCH_CLEANUP_FAILURE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_FAILURE",4,0,
                               new String[] {"SynchGroupName"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_FAILURE",3,1,8));

    // Status variant of the cleanup failure, with the same two-name order as
    // SYNCH_FAILURE_WITH_STATUS.
    SYNCH_CLEANUP_FAILURE_WITH_STATUS =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_FAILURE_WITH_STATUS",4,0,
                               new String[] {"SynchGroupName","SynchStatus"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_FAILURE_WITH_STATUS",3,2,8));

    // Separate PROPAGATION_ and SYNCH_ definitions exist for the concurrent-operation,
    // out-of-memory and application-in-use conditions. Each has its own record helpers, so the
    // caller picks the one matching the operation under way.
    PROPAGATION_CONCURRENT_OPERATION =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"PROPAGATION_CONCURRENT_OPERATION",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"PROPAGATION_CONCURRENT_OPERATION",3,0,8));

    // Synchronization counterpart of the propagation concurrency definition; also empty-named and
    // also returns an exception from its helpers.
    SYNCH_CONCURRENT_OPERATION =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_CONCURRENT_OPERATION",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CONCURRENT_OPERATION",3,0,8));

    // ApplicationName is the single declared name. The helper adds the optional chained cause
    // after it, giving a two-element array.
    SYNCH_APPLICATION_IN_USE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_APPLICATION_IN_USE",4,0,
                               new String[] {"ApplicationName"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_APPLICATION_IN_USE",3,1,8));

    // Declares one Cause name. The helper puts the GatewayTimeoutException in that slot and the
    // optional chained Throwable after it.
    SYNCH_GATEWAY_TIMEOUT =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_GATEWAY_TIMEOUT",4,0,
                               new String[] {"Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_GATEWAY_TIMEOUT",3,1,8));

    // Empty-named exception event; only the optional chained cause accompanies it.
    SYNCH_UNDEFINED_ERROR =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_UNDEFINED_ERROR",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_UNDEFINED_ERROR",3,0,8));

    // Synchronization out-of-memory definition; distinct from the propagation one below, though
    // both are empty-named.
    SYNCH_OUT_OF_MEMORY_ERROR =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_OUT_OF_MEMORY_ERROR",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_OUT_OF_MEMORY_ERROR",3,0,8));

    // Propagation out-of-memory definition, recorded with only the optional cause.
    PROPAGATION_OUT_OF_MEMORY_ERROR =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"PROPAGATION_OUT_OF_MEMORY_ERROR",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"PROPAGATION_OUT_OF_MEMORY_ERROR",3,0,8));

    // Propagation counterpart of SYNCH_APPLICATION_IN_USE, with the same single ApplicationName.
    PROPAGATION_APPLICATION_IN_USE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"PROPAGATION_APPLICATION_IN_USE",4,0,
                               new String[] {"ApplicationName"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"PROPAGATION_APPLICATION_IN_USE",3,1,8));

    // KeepCount is an int boxed by the cleanup helpers. The group-level cleanup carries it
    // alongside the group name, while the remote and local cleanup events carry it alone.
    SYNCH_CLEANUP =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP",0,
                         new String[] {"SynchGroupName","KeepCount"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP",3,2,8));

    // Instance cleanup is keyed by instance name only; no keep count appears at this level.
    SYNCH_CLEANUP_INSTANCE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_INSTANCE",0,
                         new String[] {"SynchInstanceName"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_INSTANCE",3,1,8));

    // Cleanup failure on one instance, shaped like the other instance failure definitions and
    // likewise only recorded.
    SYNCH_CLEANUP_REMOTE_INSTANCE_FAILED =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_REMOTE_INSTANCE_FAILED",4,0,
                               new String[] {"InstanceName","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_REMOTE_INSTANCE_FAILED",3,2,8));

    // Remote cleanup event, started with the boxed keep count as its only argument.
    SYNCH_CLEANUP_REMOTE =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_REMOTE",0,
                         new String[] {"KeepCount"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_REMOTE",3,1,8));

    // Local cleanup event with the same single KeepCount name as the remote one.
    SYNCH_CLEANUP_LOCALLY =
      EventHelper.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_LOCALLY",0,
                         new String[] {"KeepCount"},
                         MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_CLEANUP_LOCALLY",3,1,8));

    // Three declared names: BundleID, RevisionId (boxed from an int) and Cause. The helper appends
    // the optional chained Throwable as a fourth element.
    SYNCH_BAD_REVISION_MANAGER_DATA_BUNDLE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_BAD_REVISION_MANAGER_DATA_BUNDLE",4,0,
                               new String[] {"BundleID","RevisionId","Cause"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_BAD_REVISION_MANAGER_DATA_BUNDLE",3,3,8));

    // Although its helpers return a RevisionException, this definition declares no names, so only
    // the optional chained cause travels with it.
    SYNCH_SKIPPING_CLEANUP_DUE_TO_FAILURE =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"SYNCH_SKIPPING_CLEANUP_DUE_TO_FAILURE",4,0,
                               new String[0],
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"SYNCH_SKIPPING_CLEANUP_DUE_TO_FAILURE",3,0,8));

    // The three TASK_DATA definitions carry the longest name lists: five here and four in the
    // other two. Document-id bounds are passed as boxed ints, and the collection, path and
    // metadata as strings.
    TASK_DATA_REVISION_GAP =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_GAP",1,0,
                               new String[] {"CollectionName","RevisionPath","RevisionMinDocId","ExpectedMinDocId","RevisionMetaData"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_GAP",3,5,8));

    // Pairs the revision's minimum document id with the prior minimum, in that order.
    TASK_DATA_REVISION_MISSING_START =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_MISSING_START",1,0,
                               new String[] {"CollectionName","RevisionPath","RevisionMinDocId","PriorMinDocId"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_MISSING_START",3,4,8));

    // Mirror of the missing-start event for the upper bound: the revision's maximum document id
    // first, then the prior maximum.
    TASK_DATA_REVISION_MISSING_END =
      EventHelper.createAtomic(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_MISSING_END",1,0,
                               new String[] {"CollectionName","RevisionPath","RevisionMaxDocId","PriorMaxDocId"},
                               MessageDefinition.create(REVISION_MANAGER_MODULE,"TASK_DATA_REVISION_MISSING_END",3,4,8));

    // Look up the exception class once for each exception event
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    // The lookups total eleven, one for each definition whose helpers return a RevisionException.
    // Each names the same class string that those helpers later pass to
    // EventHelper.createException.
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    EventHelper.getClass("com.renrevia.revision.RevisionException");
    // Last statement of the initializer, so all definition fields are already assigned when the
    // lookups run. An exception thrown anywhere in this block fails class initialization, and with
    // it every member of the class.
    EventHelper.getClass("com.renrevia.revision.RevisionException");

  }

	
	
  ///////////////////////////////////////////////////////////////////////////
  // Event Recording Methods
  ///////////////////////////////////////////////////////////////////////////


  /**
   *  Dump the Revision Manager Data Bundle (for support)
   *
   *  @param data The data to write to the log
   */

  public static final void logSynchDumpBadRevisionManagerDataBundle(String data)
  {
    // Resolves the LogWriter from the current execution context on each call; nothing is cached in
    // this class.
    LogWriter __log = Execution.context().log();
    // Delegates so that both overloads share the same guarded write.
    logSynchDumpBadRevisionManagerDataBundle(__log,data);
  }

  public static final void logSynchDumpBadRevisionManagerDataBundle(LogWriter __log, String data)
  {
    // The shouldWrite check comes first, so the argument array is built and forceWrite reached
    // only when this LogWriter accepts the definition. The data string becomes the single element,
    // matching the message definition's count of 1.
    if (__log.shouldWrite(SYNCH_DUMP_BAD_REVISION_MANAGER_DATA_BUNDLE))
      __log.forceWrite(SYNCH_DUMP_BAD_REVISION_MANAGER_DATA_BUNDLE,
                       new Object[] {data});
  }



  /**
   *  Begin the synchronization group bundle installation/expansion
   */

  public static final EventInstance startSynchInstallBundles(String synchGroupName, int runtimeRevision)
  {
    // Fetches the EventManager on every call. If Execution.context() or its eventManager() yields
    // null, a NullPointerException is thrown here or in the delegate.
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates so the context-free overload is the only place the argument array is built.
    return startSynchInstallBundles(__eventManager,synchGroupName,runtimeRevision);
  }

  public static final EventInstance startSynchInstallBundles(EventManager __eventManager, String synchGroupName, int runtimeRevision)
  {
    // Opens the event and returns its EventInstance, which the caller later passes to endEvent.
    // The revision is boxed because the array holds Objects, and it goes after the group name to
    // match the definition's name order.
    return __eventManager.start(SYNCH_INSTALL_BUNDLES,
                                new Object[] {synchGroupName,
                                              new Integer(runtimeRevision)});
  }




  /**
   *  Begin the synchronization group application redeployment
   */

  public static final EventInstance startSynchRedeployApplication(String synchGroupName, int runtimeRevision)
  {
    // Same context lookup and delegation as the install helper; only the definition differs.
    EventManager __eventManager = Execution.context().eventManager();
    return startSynchRedeployApplication(__eventManager,synchGroupName,runtimeRevision);
  }

  public static final EventInstance startSynchRedeployApplication(EventManager __eventManager, String synchGroupName, int runtimeRevision)
  {
    // Two-element array, group name then boxed revision, in the order SYNCH_REDEPLOY_APPLICATION
    // declares.
    return __eventManager.start(SYNCH_REDEPLOY_APPLICATION,
                                new Object[] {synchGroupName,
                                              new Integer(runtimeRevision)});
  }




  /**
   *  Begin the synchronization group application rollback
   */

  public static final EventInstance startSynchRollbackApplication(String synchGroupName, int runtimeRevision, boolean forceRollback)
  {
    // Passes all three arguments straight through; the force flag is neither checked nor defaulted
    // here.
    EventManager __eventManager = Execution.context().eventManager();
    return startSynchRollbackApplication(__eventManager,synchGroupName,runtimeRevision,forceRollback);
  }

  public static final EventInstance startSynchRollbackApplication(EventManager __eventManager, String synchGroupName, int runtimeRevision, boolean forceRollback)
  {
    // forceRollback is boxed as a Boolean in third position, the ForceRollback slot; reordering
    // these elements would mislabel the values in the event.
    return __eventManager.start(SYNCH_ROLLBACK_APPLICATION,
                                new Object[] {synchGroupName,
                                              new Integer(runtimeRevision),
                                              new Boolean(forceRollback)});
  }




  /**
   *  Begin the synchronization of Instance bundle installation/expansion
   */

  public static final EventInstance startSynchInstallBundlesInstance(String synchInstanceName)
  {
    // Context lookup, then delegation with the instance name as the only argument.
    EventManager __eventManager = Execution.context().eventManager();
    return startSynchInstallBundlesInstance(__eventManager,synchInstanceName);
  }

  public static final EventInstance startSynchInstallBundlesInstance(EventManager __eventManager, String synchInstanceName)
  {
    // Single-element array; no revision is recorded for instance installs.
    return __eventManager.start(SYNCH_INSTALL_BUNDLES_INSTANCE,
                                new Object[] {synchInstanceName});
  }




  /**
   *  Begin the synchronization of Instance data switching
   */

  public static final EventInstance startSynchSwitchDataInstance(String synchInstanceName)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the explicit-manager form.
    return startSynchSwitchDataInstance(__eventManager,synchInstanceName);
  }

  public static final EventInstance startSynchSwitchDataInstance(EventManager __eventManager, String synchInstanceName)
  {
    // Wraps only the instance name; the definition has no revision slot.
    return __eventManager.start(SYNCH_SWITCH_DATA_INSTANCE,
                                new Object[] {synchInstanceName});
  }




  /**
   *  Begin the synchronization of Instance application redeployment
   */

  public static final EventInstance startSynchRedeployApplicationInstance(String synchInstanceName, int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Passes the int revision on to be boxed by the delegate.
    return startSynchRedeployApplicationInstance(__eventManager,synchInstanceName,runtimeRevision);
  }

  public static final EventInstance startSynchRedeployApplicationInstance(EventManager __eventManager, String synchInstanceName, int runtimeRevision)
  {
    // Instance name first and boxed revision second, matching SynchInstanceName, RuntimeRevision.
    return __eventManager.start(SYNCH_REDEPLOY_APPLICATION_INSTANCE,
                                new Object[] {synchInstanceName,
                                              new Integer(runtimeRevision)});
  }




  /**
   *  Begin the synchronization of Instance can perform application rollback
   */

  public static final EventInstance startSynchCanRollbackApplicationInstance(String synchInstanceName, int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates; the can-rollback check is opened as a start event, so the caller must end it like
    // any other.
    return startSynchCanRollbackApplicationInstance(__eventManager,synchInstanceName,runtimeRevision);
  }

  public static final EventInstance startSynchCanRollbackApplicationInstance(EventManager __eventManager, String synchInstanceName, int runtimeRevision)
  {
    // Same two-element shape as the redeploy instance event.
    return __eventManager.start(SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE,
                                new Object[] {synchInstanceName,
                                              new Integer(runtimeRevision)});
  }




  /**
   *  Begin the synchronization of Instance application rollback
   */

  public static final EventInstance startSynchRollbackApplicationInstance(String synchInstanceName, int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Context lookup and delegation; no force flag exists at instance level.
    return startSynchRollbackApplicationInstance(__eventManager,synchInstanceName,runtimeRevision);
  }

  public static final EventInstance startSynchRollbackApplicationInstance(EventManager __eventManager, String synchInstanceName, int runtimeRevision)
  {
    // Instance name and boxed revision, in declared order.
    return __eventManager.start(SYNCH_ROLLBACK_APPLICATION_INSTANCE,
                                new Object[] {synchInstanceName,
                                              new Integer(runtimeRevision)});
  }




  /**
   *  Begin issuing bundle installation/expansion requests to instances
   */

  public static final EventInstance startSynchInstallBundlesRemote(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Remote helpers take only the revision, matching their one-name definitions.
    return startSynchInstallBundlesRemote(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchInstallBundlesRemote(EventManager __eventManager, int runtimeRevision)
  {
    // One boxed Integer as the whole argument array.
    return __eventManager.start(SYNCH_INSTALL_BUNDLES_REMOTE,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin issuing data switching requests to instances
   */

  public static final EventInstance startSynchSwitchDataRemote(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the revision only.
    return startSynchSwitchDataRemote(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchSwitchDataRemote(EventManager __eventManager, int runtimeRevision)
  {
    // Single boxed revision; the event carries no group or instance name.
    return __eventManager.start(SYNCH_SWITCH_DATA_REMOTE,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin issuing application redeployment requests to instances
   */

  public static final EventInstance startSynchRedeployApplicationRemote(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Same delegation pattern as the other remote helpers.
    return startSynchRedeployApplicationRemote(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchRedeployApplicationRemote(EventManager __eventManager, int runtimeRevision)
  {
    // Opens the remote redeploy event with the boxed revision.
    return __eventManager.start(SYNCH_REDEPLOY_APPLICATION_REMOTE,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin issuing application rollback requests to instances
   */

  public static final EventInstance startSynchRollbackApplicationRemote(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates; remote rollback has no force parameter.
    return startSynchRollbackApplicationRemote(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchRollbackApplicationRemote(EventManager __eventManager, int runtimeRevision)
  {
    // Single-element array for the one RuntimeRevision name.
    return __eventManager.start(SYNCH_ROLLBACK_APPLICATION_REMOTE,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin issuing application can rollback requests to instances
   */

  public static final EventInstance startSynchCanRollbackApplicationRemote(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the explicit-manager overload.
    return startSynchCanRollbackApplicationRemote(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchCanRollbackApplicationRemote(EventManager __eventManager, int runtimeRevision)
  {
    // Boxed revision only; returns the open instance for endEvent.
    return __eventManager.start(SYNCH_CAN_ROLLBACK_APPLICATION_REMOTE,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin locally installing bundles for the requested revision
   */

  public static final EventInstance startSynchInstallBundlesLocally(int runtimeRevision, boolean redeployAllAtOnce)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Both primitives are passed on unboxed; the delegate boxes them.
    return startSynchInstallBundlesLocally(__eventManager,runtimeRevision,redeployAllAtOnce);
  }

  public static final EventInstance startSynchInstallBundlesLocally(EventManager __eventManager, int runtimeRevision, boolean redeployAllAtOnce)
  {
    // Revision boxed as Integer and the flag as Boolean, in that order, matching RuntimeRevision,
    // RedeployAllAtOnce.
    return __eventManager.start(SYNCH_INSTALL_BUNDLES_LOCALLY,
                                new Object[] {new Integer(runtimeRevision),
                                              new Boolean(redeployAllAtOnce)});
  }




  /**
   *  Begin installing data bundles for the requested revision
   */

  public static final EventInstance startSynchInstallBundlesData(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the revision only.
    return startSynchInstallBundlesData(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchInstallBundlesData(EventManager __eventManager, int runtimeRevision)
  {
    // One boxed revision; opened with start because the definition came from create.
    return __eventManager.start(SYNCH_INSTALL_BUNDLES_DATA,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Record that a revision is already deployed
   */

  public static final EventInstance recordSynchRuntimeRevisionAlreadyDeployed(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the recording overload; no event is opened here.
    return recordSynchRuntimeRevisionAlreadyDeployed(__eventManager,runtimeRevision);
  }

  public static final EventInstance recordSynchRuntimeRevisionAlreadyDeployed(EventManager __eventManager, int runtimeRevision)
  {
    // Uses record, not start, because this definition came from createAtomic. The returned
    // EventInstance is not the kind a start helper returns for endEvent.
    return __eventManager.record(SYNCH_RUNTIME_REVISION_ALREADY_DEPLOYED,
                                 new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin locally switching the data for the requested revision
   */

  public static final EventInstance startSynchSwitchDataLocally(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Context lookup and delegation.
    return startSynchSwitchDataLocally(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchSwitchDataLocally(EventManager __eventManager, int runtimeRevision)
  {
    // Single boxed revision for the local switch-data event.
    return __eventManager.start(SYNCH_SWITCH_DATA_LOCALLY,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin redeploying applications for the requested revision
   */

  public static final EventInstance startSynchRedeployApplicationLocally(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the revision.
    return startSynchRedeployApplicationLocally(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchRedeployApplicationLocally(EventManager __eventManager, int runtimeRevision)
  {
    // Opens the local redeploy event; callers close it with endEvent.
    return __eventManager.start(SYNCH_REDEPLOY_APPLICATION_LOCALLY,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin rolling back applications for the specified revision
   */

  public static final EventInstance startSynchRollbackApplicationLocally(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the revision.
    return startSynchRollbackApplicationLocally(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchRollbackApplicationLocally(EventManager __eventManager, int runtimeRevision)
  {
    // Single boxed revision, matching the local rollback definition.
    return __eventManager.start(SYNCH_ROLLBACK_APPLICATION_LOCALLY,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin determining if applications can be rolled back to the
   *  specified revision
   */

  public static final EventInstance startSynchCanRollbackApplicationLocally(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates; the check is bracketed as a start/end pair, not recorded.
    return startSynchCanRollbackApplicationLocally(__eventManager,runtimeRevision);
  }

  public static final EventInstance startSynchCanRollbackApplicationLocally(EventManager __eventManager, int runtimeRevision)
  {
    // Opens the local can-rollback event with the boxed revision.
    return __eventManager.start(SYNCH_CAN_ROLLBACK_APPLICATION_LOCALLY,
                                new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  Begin creating the bundles as part of the synchronization process
   */

  public static final EventInstance startSynchCreateBundles()
  {
    EventManager __eventManager = Execution.context().eventManager();
    // No arguments to pass beyond the manager.
    return startSynchCreateBundles(__eventManager);
  }

  public static final EventInstance startSynchCreateBundles(EventManager __eventManager)
  {
    // The empty Object array matches the definition's empty name list and count of 0.
    return __eventManager.start(SYNCH_CREATE_BUNDLES,
                                new Object[] {});
  }




  /**
   *  Begin creating the bundles as part of the propagation process
   */

  public static final EventInstance startPropagationCreateBundles()
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the explicit-manager form.
    return startPropagationCreateBundles(__eventManager);
  }

  public static final EventInstance startPropagationCreateBundles(EventManager __eventManager)
  {
    // Same empty array as the synchronization create-bundles helper, but a different definition.
    return __eventManager.start(PROPAGATION_CREATE_BUNDLES,
                                new Object[] {});
  }




  /**
   *  Begin creating the bundles for a service
   */

  public static final EventInstance startSynchCreateServiceBundles(String serviceName)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the service name.
    return startSynchCreateServiceBundles(__eventManager,serviceName);
  }

  public static final EventInstance startSynchCreateServiceBundles(EventManager __eventManager, String serviceName)
  {
    // serviceName is the single element, filling the ServiceName slot.
    return __eventManager.start(SYNCH_CREATE_SERVICE_BUNDLES,
                                new Object[] {serviceName});
  }




  /**
   *  Begin uploading bundles
   */

  public static final EventInstance startSynchUploadBundles()
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with no event arguments.
    return startSynchUploadBundles(__eventManager);
  }

  public static final EventInstance startSynchUploadBundles(EventManager __eventManager)
  {
    // Empty argument array for a parameterless definition.
    return __eventManager.start(SYNCH_UPLOAD_BUNDLES,
                                new Object[] {});
  }




  /**
   *  Begin propagating revision bundles
   */

  public static final EventInstance startPropagateBundles()
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with no event arguments.
    return startPropagateBundles(__eventManager);
  }

  public static final EventInstance startPropagateBundles(EventManager __eventManager)
  {
    // Opens the propagation event with an empty argument array.
    return __eventManager.start(PROPAGATE_BUNDLES,
                                new Object[] {});
  }




  /**
   *  A proposed runtime revision is not synchronizable
   */

  public static final EventInstance recordSynchRevisionNotSynchronizable(int runtimeRevision)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates; this record helper returns the event, not an exception, although the definition
    // uses the same first number, 4, as the exception definitions.
    return recordSynchRevisionNotSynchronizable(__eventManager,runtimeRevision);
  }

  public static final EventInstance recordSynchRevisionNotSynchronizable(EventManager __eventManager, int runtimeRevision)
  {
    // Recorded with the boxed revision as its only argument.
    return __eventManager.record(SYNCH_REVISION_NOT_SYNCHRONIZABLE,
                                 new Object[] {new Integer(runtimeRevision)});
  }




  /**
   *  There is no runtime revision defined
   */

  public static final RevisionException recordSynchNoRuntimeRevision()
  {
    // Casting null to Throwable picks the single-argument Throwable overload; a bare null would be
    // ambiguous with the EventManager overload and would not compile.
    return recordSynchNoRuntimeRevision((Throwable)null);
  }

  public static final RevisionException recordSynchNoRuntimeRevision(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Three overloads end in the two-argument form, so recording and exception building happen in
    // one place.
    return recordSynchNoRuntimeRevision(__eventManager,_cause);
  }

  public static final RevisionException recordSynchNoRuntimeRevision(EventManager __eventManager)
  {
    // With the manager given, the cast keeps the call readable; only one two-argument overload
    // exists, so there is no ambiguity here.
    return recordSynchNoRuntimeRevision(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordSynchNoRuntimeRevision(EventManager __eventManager, Throwable _cause)
  {
    // The possibly null cause is the sole element, one more than the definition's zero names.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_NO_RUNTIME_REVISION,new Object[] {_cause});

    // Builds the exception from the class name, the recorded event and the cause, then casts it.
    // The method returns it rather than throwing, so a caller must write throw
    // recordSynchNoRuntimeRevision() for it to propagate.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Failure to locate a remote instance
   */

  public static final EventInstance recordSynchLocateRemoteInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates; the cause is required here, since this helper has no null-defaulting overload.
    return recordSynchLocateRemoteInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchLocateRemoteInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the instance name and cause; nothing is thrown or returned beyond the event.
    return __eventManager.record(SYNCH_LOCATE_REMOTE_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to install bundles on a remote instance
   */

  public static final EventInstance recordSynchInstallBundlesRemoteInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchInstallBundlesRemoteInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchInstallBundlesRemoteInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the failure; the caller decides whether synchronization continues.
    return __eventManager.record(SYNCH_INSTALL_BUNDLES_REMOTE_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to switch data for a remote instance
   */

  public static final EventInstance recordSynchSwitchDataRemoteInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchSwitchDataRemoteInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchSwitchDataRemoteInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Same two-element shape as the other instance failure records.
    return __eventManager.record(SYNCH_SWITCH_DATA_REMOTE_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to redeploy application for a remote instance
   */

  public static final EventInstance recordSynchRedeployApplicationInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchRedeployApplicationInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchRedeployApplicationInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the redeploy failure with the cause passed through as given.
    return __eventManager.record(SYNCH_REDEPLOY_APPLICATION_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to rollback application for a remote instance
   */

  public static final EventInstance recordSynchRollbackApplicationInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchRollbackApplicationInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchRollbackApplicationInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the rollback failure for one instance.
    return __eventManager.record(SYNCH_ROLLBACK_APPLICATION_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to check whether rollback is possible for a remote instance
   */

  public static final EventInstance recordSynchCanRollbackApplicationInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchCanRollbackApplicationInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchCanRollbackApplicationInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the can-rollback failure; it returns an event, not a RevisionException.
    return __eventManager.record(SYNCH_CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Failure to complete the synchronization operation for a synchronization group
   */

  public static final EventInstance recordSynchFailure(String synchGroupName)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the group name.
    return recordSynchFailure(__eventManager,synchGroupName);
  }

  public static final EventInstance recordSynchFailure(EventManager __eventManager, String synchGroupName)
  {
    // Single-element array holding the group name.
    return __eventManager.record(SYNCH_FAILURE,
                                 new Object[] {synchGroupName});
  }




  /**
   *  Failure to complete the synchronization operation for a synchronization group with status
   */

  public static final EventInstance recordSynchFailureWithStatus(String synchGroupName, String synchStatus)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with group name and status.
    return recordSynchFailureWithStatus(__eventManager,synchGroupName,synchStatus);
  }

  public static final EventInstance recordSynchFailureWithStatus(EventManager __eventManager, String synchGroupName, String synchStatus)
  {
    // Group name first and status second, matching SynchGroupName, SynchStatus.
    return __eventManager.record(SYNCH_FAILURE_WITH_STATUS,
                                 new Object[] {synchGroupName,synchStatus});
  }




  /**
   *  Failure to cleanup after the synchronization operation for a synchronization group
   */

  public static final EventInstance recordSynchCleanupFailure(String synchGroupName)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the group name.
    return recordSynchCleanupFailure(__eventManager,synchGroupName);
  }

  public static final EventInstance recordSynchCleanupFailure(EventManager __eventManager, String synchGroupName)
  {
    // Records the cleanup failure; no exception is built.
    return __eventManager.record(SYNCH_CLEANUP_FAILURE,
                                 new Object[] {synchGroupName});
  }




  /**
   *  Failure to cleanup after the synchronization operation for a synchronization group with status
   */

  public static final EventInstance recordSynchCleanupFailureWithStatus(String synchGroupName, String synchStatus)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with group name and status.
    return recordSynchCleanupFailureWithStatus(__eventManager,synchGroupName,synchStatus);
  }

  public static final EventInstance recordSynchCleanupFailureWithStatus(EventManager __eventManager, String synchGroupName, String synchStatus)
  {
    // Same two-string order as the synchronization status failure.
    return __eventManager.record(SYNCH_CLEANUP_FAILURE_WITH_STATUS,
                                 new Object[] {synchGroupName,synchStatus});
  }




  /**
   *  Propagation failed since another Revision Manager operation is
   *   already running
   */

  public static final RevisionException recordPropagationConcurrentOperation()
  {
    // The Throwable cast avoids ambiguity with recordPropagationConcurrentOperation(EventManager)
    // when passing null.
    return recordPropagationConcurrentOperation((Throwable)null);
  }

  public static final RevisionException recordPropagationConcurrentOperation(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Context lookup, then delegation to the two-argument form.
    return recordPropagationConcurrentOperation(__eventManager,_cause);
  }

  public static final RevisionException recordPropagationConcurrentOperation(EventManager __eventManager)
  {
    // Null stands for no chained cause.
    return recordPropagationConcurrentOperation(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordPropagationConcurrentOperation(EventManager __eventManager, Throwable _cause)
  {
    // The cause, possibly null, is the only element recorded.
    EventInstance eventInstance =
      __eventManager.record(PROPAGATION_CONCURRENT_OPERATION,new Object[] {_cause});

    // Returns the built exception for the caller to throw; its cause is the same _cause recorded
    // in the event.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Synchronization failed since another Revision Manager operation is
   *   already running
   */

  public static final RevisionException recordSynchConcurrentOperation()
  {
    // Cast selects the Throwable overload over the EventManager one.
    return recordSynchConcurrentOperation((Throwable)null);
  }

  public static final RevisionException recordSynchConcurrentOperation(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the form that records and builds the exception.
    return recordSynchConcurrentOperation(__eventManager,_cause);
  }

  public static final RevisionException recordSynchConcurrentOperation(EventManager __eventManager)
  {
    // Null means no chained cause.
    return recordSynchConcurrentOperation(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordSynchConcurrentOperation(EventManager __eventManager, Throwable _cause)
  {
    // Records the synchronization concurrency event with the optional cause only.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_CONCURRENT_OPERATION,new Object[] {_cause});

    // Same construction as the propagation variant, built on the synchronization definition's
    // event.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  A synchronization cannot complete due to an application being in use
   */

  public static final RevisionException recordSynchApplicationInUse(String applicationName)
  {
    // applicationName's String type already rules out the (EventManager, String) overload; the
    // null means no chained cause.
    return recordSynchApplicationInUse(applicationName,(Throwable)null);
  }

  public static final RevisionException recordSynchApplicationInUse(String applicationName, Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the application name and optional cause.
    return recordSynchApplicationInUse(__eventManager,applicationName,_cause);
  }

  public static final RevisionException recordSynchApplicationInUse(EventManager __eventManager, String applicationName)
  {
    // Null stands for no chained cause when the manager is given.
    return recordSynchApplicationInUse(__eventManager,applicationName,(Throwable)null);
  }

  public static final RevisionException recordSynchApplicationInUse(EventManager __eventManager, String applicationName, Throwable _cause)
  {
    // Application name first, then the optional cause: two elements against one declared name.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_APPLICATION_IN_USE,new Object[] {applicationName,_cause});

    // Returns the exception chained to _cause; the application name reaches it only through the
    // recorded event.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  A synchronization cannot complete due to a gateway timeout
   */

  public static final RevisionException recordSynchGatewayTimeout(GatewayTimeoutException cause)
  {
    // The timeout fills the event's Cause slot, while the second argument, null on this path, is
    // the one used as the returned exception's chained cause.
    return recordSynchGatewayTimeout(cause,(Throwable)null);
  }

  public static final RevisionException recordSynchGatewayTimeout(GatewayTimeoutException cause, Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with both throwables unchanged.
    return recordSynchGatewayTimeout(__eventManager,cause,_cause);
  }

  public static final RevisionException recordSynchGatewayTimeout(EventManager __eventManager, GatewayTimeoutException cause)
  {
    // Null for the chained cause when the manager is given.
    return recordSynchGatewayTimeout(__eventManager,cause,(Throwable)null);
  }

  public static final RevisionException recordSynchGatewayTimeout(EventManager __eventManager, GatewayTimeoutException cause, Throwable _cause)
  {
    // The GatewayTimeoutException comes first, then the optional chained Throwable.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_GATEWAY_TIMEOUT,new Object[] {cause,_cause});

    // createException receives _cause, not the GatewayTimeoutException. On paths where _cause is
    // null, the returned exception has a null chained cause.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  An undefined error has occurred
   */

  public static final RevisionException recordSynchUndefinedError()
  {
    // The cast picks the Throwable overload; a bare null would be ambiguous.
    return recordSynchUndefinedError((Throwable)null);
  }

  public static final RevisionException recordSynchUndefinedError(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the recording form.
    return recordSynchUndefinedError(__eventManager,_cause);
  }

  public static final RevisionException recordSynchUndefinedError(EventManager __eventManager)
  {
    // Null means no chained cause.
    return recordSynchUndefinedError(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordSynchUndefinedError(EventManager __eventManager, Throwable _cause)
  {
    // Only the optional cause accompanies this parameterless definition.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_UNDEFINED_ERROR,new Object[] {_cause});

    // Returns the exception for the caller to throw.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Out of memory error during synchronization
   */

  public static final RevisionException recordSynchOutOfMemoryError()
  {
    // The cast avoids ambiguity with the EventManager overload.
    return recordSynchOutOfMemoryError((Throwable)null);
  }

  public static final RevisionException recordSynchOutOfMemoryError(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the recording form.
    return recordSynchOutOfMemoryError(__eventManager,_cause);
  }

  public static final RevisionException recordSynchOutOfMemoryError(EventManager __eventManager)
  {
    // Null means no chained cause.
    return recordSynchOutOfMemoryError(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordSynchOutOfMemoryError(EventManager __eventManager, Throwable _cause)
  {
    // Records the synchronization out-of-memory event with the optional cause.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_OUT_OF_MEMORY_ERROR,new Object[] {_cause});

    // The exception is built after the event is recorded, so the event exists even if the caller
    // never throws it.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Out of memory error during propagation
   */

  public static final RevisionException recordPropagationOutOfMemoryError()
  {
    // The cast avoids ambiguity with the EventManager overload.
    return recordPropagationOutOfMemoryError((Throwable)null);
  }

  public static final RevisionException recordPropagationOutOfMemoryError(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the recording form.
    return recordPropagationOutOfMemoryError(__eventManager,_cause);
  }

  public static final RevisionException recordPropagationOutOfMemoryError(EventManager __eventManager)
  {
    // Null means no chained cause.
    return recordPropagationOutOfMemoryError(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordPropagationOutOfMemoryError(EventManager __eventManager, Throwable _cause)
  {
    // Same shape as the synchronization variant, recorded under the propagation definition.
    EventInstance eventInstance =
      __eventManager.record(PROPAGATION_OUT_OF_MEMORY_ERROR,new Object[] {_cause});

    // Returns the propagation exception for the caller to throw.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Propagation failed due to an application being in use
   */

  public static final RevisionException recordPropagationApplicationInUse(String applicationName)
  {
    // The String argument already selects this path; the null means no chained cause.
    return recordPropagationApplicationInUse(applicationName,(Throwable)null);
  }

  public static final RevisionException recordPropagationApplicationInUse(String applicationName, Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the application name and optional cause.
    return recordPropagationApplicationInUse(__eventManager,applicationName,_cause);
  }

  public static final RevisionException recordPropagationApplicationInUse(EventManager __eventManager, String applicationName)
  {
    // Null for the chained cause when the manager is given.
    return recordPropagationApplicationInUse(__eventManager,applicationName,(Throwable)null);
  }

  public static final RevisionException recordPropagationApplicationInUse(EventManager __eventManager, String applicationName, Throwable _cause)
  {
    // Application name then optional cause, one element beyond the declared name.
    EventInstance eventInstance =
      __eventManager.record(PROPAGATION_APPLICATION_IN_USE,new Object[] {applicationName,_cause});

    // Returns the exception chained to _cause.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Begin synchronization cleanup of bundles
   */

  public static final EventInstance startSynchCleanup(String synchGroupName, int keepCount)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the group name and keep count.
    return startSynchCleanup(__eventManager,synchGroupName,keepCount);
  }

  public static final EventInstance startSynchCleanup(EventManager __eventManager, String synchGroupName, int keepCount)
  {
    // Group name first, then the keep count boxed as Integer, matching SynchGroupName, KeepCount;
    // a negative or zero count is passed through unchecked.
    return __eventManager.start(SYNCH_CLEANUP,
                                new Object[] {synchGroupName,
                                              new Integer(keepCount)});
  }




  /**
   *  Begin synchronization cleanup of bundles for the requested instance
   */

  public static final EventInstance startSynchCleanupInstance(String synchInstanceName)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the instance name.
    return startSynchCleanupInstance(__eventManager,synchInstanceName);
  }

  public static final EventInstance startSynchCleanupInstance(EventManager __eventManager, String synchInstanceName)
  {
    // Single-element array; no keep count at instance level.
    return __eventManager.start(SYNCH_CLEANUP_INSTANCE,
                                new Object[] {synchInstanceName});
  }




  /**
   *  Failure to cleanup bundles on a remote instance
   */

  public static final EventInstance recordSynchCleanupRemoteInstanceFailed(String instanceName, Throwable cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with instance name and cause.
    return recordSynchCleanupRemoteInstanceFailed(__eventManager,instanceName,cause);
  }

  public static final EventInstance recordSynchCleanupRemoteInstanceFailed(EventManager __eventManager, String instanceName, Throwable cause)
  {
    // Records the cleanup failure for one instance without building an exception.
    return __eventManager.record(SYNCH_CLEANUP_REMOTE_INSTANCE_FAILED,
                                 new Object[] {instanceName,cause});
  }




  /**
   *  Begin issuing bundle cleanup requests to instances
   */

  public static final EventInstance startSynchCleanupRemote(int keepCount)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the keep count only.
    return startSynchCleanupRemote(__eventManager,keepCount);
  }

  public static final EventInstance startSynchCleanupRemote(EventManager __eventManager, int keepCount)
  {
    // Boxed keep count as the single element.
    return __eventManager.start(SYNCH_CLEANUP_REMOTE,
                                new Object[] {new Integer(keepCount)});
  }




  /**
   *  Begin locally cleaning up bundles
   */

  public static final EventInstance startSynchCleanupLocally(int keepCount)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with the keep count only.
    return startSynchCleanupLocally(__eventManager,keepCount);
  }

  public static final EventInstance startSynchCleanupLocally(EventManager __eventManager, int keepCount)
  {
    // Opens the local cleanup event with the boxed keep count.
    return __eventManager.start(SYNCH_CLEANUP_LOCALLY,
                                new Object[] {new Integer(keepCount)});
  }




  /**
   *  A bad Revision Manager Data Bundle was found
   */

  public static final RevisionException recordSynchBadRevisionManagerDataBundle(String bundleID, int revisionId, Throwable cause)
  {
    // Passes the bundle id, revision and cause on, with null as the chained cause.
    return recordSynchBadRevisionManagerDataBundle(bundleID,revisionId,cause,(Throwable)null);
  }

  public static final RevisionException recordSynchBadRevisionManagerDataBundle(String bundleID, int revisionId, Throwable cause, Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates with all four values; cause and _cause stay separate.
    return recordSynchBadRevisionManagerDataBundle(__eventManager,bundleID,revisionId,cause,_cause);
  }

  public static final RevisionException recordSynchBadRevisionManagerDataBundle(EventManager __eventManager, String bundleID, int revisionId, Throwable cause)
  {
    // Null as the chained cause when the manager is given.
    return recordSynchBadRevisionManagerDataBundle(__eventManager,bundleID,revisionId,cause,(Throwable)null);
  }

  public static final RevisionException recordSynchBadRevisionManagerDataBundle(EventManager __eventManager, String bundleID, int revisionId, Throwable cause, Throwable _cause)
  {
    // The revision id is boxed between the bundle id and the two throwables: four elements against
    // three declared names.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_BAD_REVISION_MANAGER_DATA_BUNDLE,
                            new Object[] {bundleID,new Integer(revisionId),cause,_cause});

    // The returned exception is chained to _cause. The cause parameter appears only in the event,
    // so with the three-argument overloads the exception's chained cause is null.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  Skipping cleanup due to failure
   */

  public static final RevisionException recordSynchSkippingCleanupDueToFailure()
  {
    // The cast picks the Throwable overload over the EventManager one.
    return recordSynchSkippingCleanupDueToFailure((Throwable)null);
  }

  public static final RevisionException recordSynchSkippingCleanupDueToFailure(Throwable _cause)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates to the recording form.
    return recordSynchSkippingCleanupDueToFailure(__eventManager,_cause);
  }

  public static final RevisionException recordSynchSkippingCleanupDueToFailure(EventManager __eventManager)
  {
    // Null means no chained cause.
    return recordSynchSkippingCleanupDueToFailure(__eventManager,(Throwable)null);
  }

  public static final RevisionException recordSynchSkippingCleanupDueToFailure(EventManager __eventManager, Throwable _cause)
  {
    // Records the skip event with the optional cause only.
    EventInstance eventInstance =
      __eventManager.record(SYNCH_SKIPPING_CLEANUP_DUE_TO_FAILURE,new Object[] {_cause});

    // Returns an exception even though the event marks a skipped step; whether to throw it is up
    // to the caller.
    return (RevisionException)
      EventHelper.createException("com.renrevia.revision.RevisionException",eventInstance,_cause);
  }




  /**
   *  A gap was detected between revision data files
   */

  public static final EventInstance recordTaskDataRevisionGap(String collectionName, String revisionPath, int revisionMinDocId, int expectedMinDocId, String revisionMetaData)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates all five values unchanged.
    return recordTaskDataRevisionGap(__eventManager,collectionName,revisionPath,revisionMinDocId,expectedMinDocId,revisionMetaData);
  }

  public static final EventInstance recordTaskDataRevisionGap(EventManager __eventManager, String collectionName, String revisionPath, int revisionMinDocId, int expectedMinDocId, String revisionMetaData)
  {
    // Both document ids are boxed ints in adjacent slots, RevisionMinDocId then ExpectedMinDocId.
    // Swapping the two int arguments at a call site compiles fine but swaps them in the event:
    // passing 120 and 100 records a minimum of 120 where 100 was expected.
    return __eventManager.record(TASK_DATA_REVISION_GAP,
                                 new Object[] {collectionName,revisionPath,new Integer(revisionMinDocId),new Integer(expectedMinDocId),revisionMetaData});
  }




  /**
   *  A data file is missing which contains the beginning of the
   *   collection's data
   */

  public static final EventInstance recordTaskDataRevisionMissingStart(String collectionName, String revisionPath, int revisionMinDocId, int priorMinDocId)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates all four values unchanged.
    return recordTaskDataRevisionMissingStart(__eventManager,collectionName,revisionPath,revisionMinDocId,priorMinDocId);
  }

  public static final EventInstance recordTaskDataRevisionMissingStart(EventManager __eventManager, String collectionName, String revisionPath, int revisionMinDocId, int priorMinDocId)
  {
    // The revision's minimum id comes before the prior minimum; both are ints, so the compiler
    // cannot catch a swapped pair.
    return __eventManager.record(TASK_DATA_REVISION_MISSING_START,
                                 new Object[] {collectionName,revisionPath,new Integer(revisionMinDocId),new Integer(priorMinDocId)});
  }




  /**
   *  A data file is missing which contains the end of the
   *   collection's data
   */

  public static final EventInstance recordTaskDataRevisionMissingEnd(String collectionName, String revisionPath, int revisionMaxDocId, int priorMaxDocId)
  {
    EventManager __eventManager = Execution.context().eventManager();
    // Delegates all four values unchanged.
    return recordTaskDataRevisionMissingEnd(__eventManager,collectionName,revisionPath,revisionMaxDocId,priorMaxDocId);
  }

  public static final EventInstance recordTaskDataRevisionMissingEnd(EventManager __eventManager, String collectionName, String revisionPath, int revisionMaxDocId, int priorMaxDocId)
  {
    // The revision's maximum id comes before the prior maximum, mirroring the missing-start
    // ordering.
    return __eventManager.record(TASK_DATA_REVISION_MISSING_END,
                                 new Object[] {collectionName,revisionPath,new Integer(revisionMaxDocId),new Integer(priorMaxDocId)});
  }




  /**
   *  End an event that has been previously opened.
   *
   *  @param eventInstance
   *      The EventInstance that was returned when the event was
   *      started
   */

  public static void endEvent(EventInstance eventInstance)
  {
    // Closes through the context's EventManager; callers that started an event with an explicit
    // manager can pass that manager to the two-argument form instead.
    endEvent(Execution.context().eventManager(),eventInstance);
  }

  public static void endEvent(EventManager __eventManager, EventInstance eventInstance)
  {
    // Forwards straight to EventManager.end; nothing here checks whether the instance came from a
    // start helper or was already ended.
    __eventManager.end(eventInstance);
  }


}
