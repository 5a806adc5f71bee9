package com.renrevia.util;

import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigIOException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.config.controllers.FilePatternController;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;

import java.io.File;
import java.io.IOException;

/**
 * public class Repository
 *
 * Gets the path for the repository support.
 */
public class Repository
{
  private static final Key REPOSITORY_LOCATION = new Key("repository.location" );

  /**
   * Convience; gets the repository path.
   *
   * @return the repository path.
   *
   * @throws ConfigException if the repository path cannot be obtained.
   */
  public static String getRepositoryPath( )
  throws ConfigException
  {
    // A custom location is used only when the instance allows it and the setting is non-empty.
    // Otherwise the default repository path is used.
    String rc = null;
    Execution context = Execution.context();

    if ( context.isOperationAllowed( Instance.ALLOW_CUSTOM_REPOSITORY ) )
    {
      rc = (String)context.config().get( REPOSITORY_LOCATION );
      if ( ( rc != null ) && ( rc.length() != 0 ) )
        rc = getCanonicalPath( rc );
      else
        rc = getDefaultRepositoryPath();
    }
    else
      rc = getDefaultRepositoryPath();

    return rc;
  }

  /**
   * Gets the default repository path to the data version control (vcroot)
   * directory.
   *
   * @return the data version control (vcroot) directory.
   *
   * @throws ConfigException if the data version control directory cannot be
   *                         obtained.
   */
  public static String getDefaultRepositoryPath( )
  throws ConfigException
  {
    Controller c = new FilePatternController( );
    // The pattern is expanded by FilePatternController with REPOSITORY_BASE as the root, then
    // canonicalized.
    return getCanonicalPath( (String)c.get( "{REPOSITORY_BASE}/data/vcroot" ) );
  }

  /**
   * Gets the canonincal path of the given path.
   *
   * @param path a path.
   *
   * @return the canonical path.
   *
   * @throws ConfigException is thrown if the IO error occurs.
   */
  private static String getCanonicalPath( String path )
  throws ConfigException
  {
    File f = new File( path );

    try
    {
      // Canonical form resolves relative parts and links, so the same directory always gives the
      // same string. IO failure is rethrown as a configuration error.
      return f.getCanonicalPath( );
    }
    catch( IOException ex )
    {
      throw new ConfigIOException( ex );
    }
  }
}
