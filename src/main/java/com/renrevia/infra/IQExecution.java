/*
 * Forms the base of the execution contexts and holds the current one for each thread. The context
 * lives in an inheritable thread-local, so a thread created by one that has a context gets its own
 * child context instead of none. Loading the class initializes thread info, the thread-local and
 * the instance once. The remaining abstract methods declare what every context supplies: user,
 * language, data and temporary files, name, revision and identifiers.
 */
package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.log.LogWriter;
import com.renrevia.request.RequestContext;
import com.renrevia.util.ewr.ErrorWarningResponse;
import com.renrevia.util.i18n.Language;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public abstract class IQExecution implements Context
{
  
  static
  {
    String id = new String("$Id: IQExecution.java 14733 2008-12-10 00:10:39Z Build $");
  }
  
  /**
   * Every value stored here must be an ExecutionImpl, since childValue casts the parent to that
   * type.
   */
  protected static ThreadLocal context =
    new InheritableThreadLocal()
    {
      public Object initialValue() { return null; }
      
      // Runs in the parent thread when a new thread is created; a null parent gives the child no
      // context.
      protected Object childValue( Object parent )
      { 
        if( parent != null )
        {
          ExecutionImpl parentContext = (ExecutionImpl) parent;
          
          Execution rc = null;
          
          // Locks the parent context while deriving the child, the same monitor its synchronized
          // methods use, so the parent's state is not changed halfway through.
          synchronized( parentContext )
          {
            rc = parentContext.childExecutionContext();
          }
          
          return rc;
        }
        else
        {
          return null;
        }
      }
    };
  
  // Initialize the thread info, the context and the instance on class load
  static
  {
    // Runs once on class load: thread info first, then the calling thread's context slot, then the
    // instance.
    ThreadInfo.threadInfo();
    context.get();
    Instance.getInstance();
  }

  /**
   * Any call here first triggers the class's static initialization; the get itself only reads the
   * current value.
   */
  static void clinit()
  {
    context.get();
  }
  
  public static IQExecution context()
  {
    // Returns null when no context has been set for this thread or inherited from its parent.
    return (IQExecution) context.get();
  }
  
  public abstract RequestContext getRequestContext();
  
  public abstract LogWriter log();
  
  public abstract Config config() throws ConfigException;
  
  public abstract UUID getJvmId();
  
  public abstract IUser getUser();
  
  public abstract Language language();
  
  public abstract File getDataFile(String filename);
  public abstract File getDataFile(File f);
  public abstract String getDataPath(String string);
  
  public abstract File createTempFile() throws IOException;
  
  public abstract File createTempFile( String prefix ) throws IOException;

  public abstract File createTempFile(String prefix, String suffix)
    throws IOException;
  
  public abstract String getName();
  
  public abstract String getRawName();
  
  public abstract int getRevision();
  
  public abstract java.util.UUID getUUID();
  
  public abstract ErrorWarningResponse getEWR();

  
  public abstract Language getRuntimeLanguage();
  
  
  public abstract String getRepositoryRefKey();
  
  public abstract String getLocaleCode();
  
  public abstract String getUserID();
}
