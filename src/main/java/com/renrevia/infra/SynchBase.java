package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * SynchBase represents the common information needed for all types of execution containers.
 * It holds a List of SynchSet objects.
 */

abstract public class SynchBase extends ABO implements Serializable
{
   /**
    * Default thread count; the constructor takes its own parallel value and does not use this
    * constant.
    */
   static final int DEFAULT_MAX_PARALLEL_COUNT = 4;
   protected String name;
   protected List sets;
   /**
    * Environment and config are transient, so after deserialization they are null and are rebuilt
    * lazily by initInternal.
    */
   protected transient InstanceEnvironment env;
   protected transient Config synchConfig;

   protected int parallelCount;

/**
 * Construct a SynchBase with the given parameters and initialize reusable fields

   @param name          the synchable name
   @param sets          a list of synch sets
   @param parallel      specify how may execution threads should be allowed
*/
   public SynchBase( String name, List sets, int parallel )
   {
      this.name = name;
      parallelCount = parallel;

      // Wrapped in an unmodifiable view, so callers cannot change the set list through this
      // object; changes made to the caller's original list stay visible. A null list stays null,
      // and every loop guards against it.
      if ( sets != null )
         this.sets = Collections.unmodifiableList( sets );
      else
         this.sets = null;
   }

/**
 * Get the name of this synchable object.
 * @return               the name of the object
 */
   public String getName() { return name; }

/**
 * Get the list of synch sets (subordinate objects) associated with this synch.
 * @return               the synch set list
 */
   public List getSets() { return sets; }

/**
 * Get the number of parallel execution threads for this synch.
 * @return               the number of parallel execution threads
 */
   public int getParallelCount() { return parallelCount; }

   // ----------------------------------------------------------------------

   /**
    * Retrieves the instance environment.
    *
    * @return The instance environment for synchronization.
    * @throws TransportException Thrown if an error occurs while
    *                            attempting to retrieve the instance
    *                            environment.
    */
   protected synchronized InstanceEnvironment getEnvironment()
                                               throws TransportException
   {
      initInternal();

      return ( env );
   } // getEnvironment()

   // ----------------------------------------------------------------------

   protected synchronized void initInternal()
                              throws TransportException
   {
      // Each field is filled lazily from the local instance only while it is still null, so values
      // set earlier through setInternal take precedence.
      if ( env == null )
      {
         env = Instance.getInstance().getEnvironment();
      }

      if ( synchConfig == null )
      {
         synchConfig = Instance.getInstance().config( env );
      }

      if ( sets != null )
      {
         for ( int i = 0; i < sets.size(); i++ )
         {
            SynchSet set = (SynchSet)sets.get(i);
            // Every call pushes the environment and config down to each set, so the whole subtree
            // is initialized from the top.
            set.setInternal( env, synchConfig );
         }
      }
   } // initInternal()

   // ----------------------------------------------------------------------

   protected Config getSynchConfig()
                    throws TransportException
   {
      initInternal( );

      return ( synchConfig );
   } // getSynchConfig()

   // ----------------------------------------------------------------------

   void setInternal( InstanceEnvironment env, Config synchConfig )
      throws TransportException
   {
      // A parent supplies values only where none exist yet, then initialization continues into the
      // sets below.
      if ( this.env == null )
         this.env = env;

      if ( this.synchConfig == null )
         this.synchConfig = synchConfig;

      initInternal();
   } // setInternal()

   // ----------------------------------------------------------------------
   /**
    * Check for obvious connectivity problems with remote instances,
    * using a fresh TaskStatus.
    *
    * @param  appName   Name of application
    * @return           a List of failed instances
    */
   public List checkConnectivity( String appName )
   {
      return( checkConnectivity( new TaskStatus(), appName ) );
   }

   // ----------------------------------------------------------------------
   /**
    * Check for obvious connectivity problems with remote instances and
    * record any failures in the supplied status.
    *
    * @param  status    where to stuff status message
    * @param  appName   Name of application
    * @return           a List of failed instances
    */
   public List checkConnectivity(TaskStatus status, String appName)
   {
      ArrayList rc = new ArrayList();
      // A fresh status is used, keyed by this object's id and the local instance's raw name.
      SynchInstanceStatus internalStatus = new SynchInstanceStatus(getId(), Instance.getInstance().getRawName());
      internalStatus = checkConnectivity(appName, internalStatus);
      List failedInstances = internalStatus.getFailedInstances();
      // Walk them looking for failures
      for (int i = 0; i < failedInstances.size(); i++)
      {
         SynchInstanceStatus sis = (SynchInstanceStatus)failedInstances.get(i);
         // Only entries that report failure are returned, even though they come from the
         // failed-instances list.
         if (sis.failed())
            rc.add(sis);
      }
      // Report status of failures
      if (rc.size() > 0)
      {
         // The message reads, for example, "...respond properly: a, b" for two failed instances
         // named a and b.
         StringBuffer sb = new StringBuffer("The following remote instance(s) failed to respond properly: ");
         for (int i = 0; i < rc.size(); i++)
         {
            SynchInstanceStatus sis = (SynchInstanceStatus)rc.get(i);
            if (i != 0)
               sb.append(", ");
            sb.append(sis.getName());
         }

         status.setMessage(sb.toString());
         // The supplied status is changed only when something failed; on success it is left as it
         // was.
         status.setFailed();
      }
      return(rc);
   } // checkConnectivity

   // ----------------------------------------------------------------------
   /**
    * This is the master checkConnectivity function.
    *
    * @return the status after every synch set has been checked.
    */
   public SynchInstanceStatus checkConnectivity(String appName, SynchInstanceStatus status)
   {
      if ( sets != null )
      {
         for ( int i = 0; i < sets.size(); i++ )
         {
            SynchSet set = (SynchSet)sets.get(i);
            // Each set may return a different status object, so the returned value is carried into
            // the next set.
            status = set.checkConnectivity(appName, status);
         }
      }
      return(status);
   }


   // ----------------------------------------------------------------------
   /**
    * List the instances that this SynchBase depends on directly.
    * Suitable for iterative ( not recursive tree walking ) analysis.
    *
    * @return List containing SynchableInstance objects representing the direct objects
    */
    public List listDirectInstances()
    {
        return(listDependentInstances(new ArrayList(), false));
    } // listDirectInstances

   // ----------------------------------------------------------------------
    /**
    * List the all instances that this SynchBase depends on, directly
    * or transitively.  Suitable for iterative ( not recursive tree walking ) analysis.
    *
    * @return List containing SynchableInstance objects representing the noted objects
    */
    public List listAllInstances()
    {
        return(listDependentInstances(new ArrayList(), true));
    } // listAllInstances

   // ----------------------------------------------------------------------

    /**
    * List all dependent instances that this Synch depends on or alternatively all
    * instances in the SynchBase hierarchy.
    *
    * If recursive is false, then recurse down until we encounter the first
    * RemoteInstance object, note it, and return ( never traverse deeper than any
    * single RemoteInstance).
    *
    * @param  list       list containing SynchableInstance objects to modify
    * @param  recurse    stop descending at first RemoteInstance or not
    *
    * @return List containing SynchableInstance objects representing the direct objects
    */
    protected List listDependentInstances( List list, boolean recurse )
    {
      if ( sets != null )
      {
         for ( int i = 0; i < sets.size(); i++ )
         {
            SynchSet set = (SynchSet)sets.get(i);
            // Each set receives the accumulated list and returns it, so results from all sets end
            // up in one list, in set order.
            list = set.listDependentInstances(list, recurse);
         }
      }

      return ( list );
    } // listDependentInstances

   // ----------------------------------------------------------------------

   public StringBuffer identity( StringBuffer sb, int indent )
   {
      indent(sb, indent).append(getType()).append(": ").append( name );

      // The identity line has the form "Type: name:parallelCount", followed by whatever options
      // the subclass appends.
      sb.append(":").append( parallelCount );
      identityOptions(sb, indent);

      ++indent;

      // Members and sets are written one level deeper than the header line.
      identityMembers(sb, indent );

      if ( sets != null && sets.size() > 0 )
      {
         Iterator it = sets.iterator();
         while ( it.hasNext() )
         {
            SynchSet set = (SynchSet)it.next();
            sb.append("\n");
            set.identity( sb, indent );
         }
      }

      return ( sb );
   }

   // ----------------------------------------------------------------------

   public String getId() { return( getType() + ": " + getName() ); }

   // ----------------------------------------------------------------------

   public boolean equals( Object o )
   {
      boolean rc = false;

      // Equality requires the exact same runtime class and an equal id, which combines type and
      // name; hashCode uses the same id to stay consistent.
      if ( o != null && this.getClass().equals( o.getClass() ) )
      {
         SynchBase sb = (SynchBase)o;

         rc = sb.getId().equals( getId() );
      }

      return ( rc );
   }

   // ----------------------------------------------------------------------

   public int hashCode() { return( getId().hashCode() ); }

   // ----------------------------------------------------------------------

   abstract protected String getType();
   abstract protected StringBuffer identityOptions( final StringBuffer sb, final int indent );
   abstract protected StringBuffer identityMembers( final StringBuffer sb,  final int indent );

   // ----------------------------------------------------------------------

   public List getObjects() { return( sets ); }

   // ----------------------------------------------------------------------
   /**
    * Does anyone in the SynchSet list want us to load data?
    *
    * @return  true    one or more SynchSets want to load data
    */
   public boolean loadData()
   {
      boolean rc = false;

      if ( sets != null )
      {
         for ( int i = 0; i < sets.size(); i++ )
         {
            SynchSet set = (SynchSet)sets.get(i);

            // Stops at the first set that wants to load data.
            if ( set.loadData() )
            {
               rc = true;
               break;
            }
         }
      }

      return ( rc );
   }
}
