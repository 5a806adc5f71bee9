package com.renrevia.util.sql;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.controllers.FilePatternController;
import com.renrevia.infra.ArchExecution;
import com.renrevia.util.io.FileUtils;

/**
 * Config controller that normalizes JDBC connection URLs.
 *
 */
public class ConnectionURLController extends FilePatternController
    implements Controller
{

	/*
	 * package static variable with begining of DERBY db. Used by other static
	 * functions.
	 */
	protected final static String DERBY_PREFIX = "jdbc:derby";
	/**
	 * The suffix is appended only when the URL does not already contain it anywhere.
	 */
	protected final static String DERBY_SUFFIX = ";create=true";// Change to permanent property ...???

	/** 
	 * This implement a ConnectionURL, Check to see if it is a derby connection.
	 * 
	 * Derby Connection make sure the 'jar:' url is left untouched and sent to
	 * the Driver. The Driver should recognize and work with 'jar:' notation.
	 * 
	 * In general except for 'jar:' convert the rest of url into an absolute
	 * file location and append ';create=true' if missing.
	 * 
	 * @param pItem
	 * @return
	 * @throws ConfigControllerException
	 */
	public Object get (Object pItem)
	    throws ConfigControllerException
	{
	    String rc = null;
	    if (pItem instanceof String)
	    {
	        rc = (String)pItem;
	        if (rc != null && (rc = rc.trim()).length() > 0)
	        {
	            if ( rc.startsWith(DERBY_PREFIX))
	            {// Is a derby URL ...
	                // startsWith DERBY PREFIX - split, normalize and reassemble.
	                String location = rc.substring(DERBY_PREFIX.length()+1);
	                rc = rc.substring(0,DERBY_PREFIX.length() + 1);
	                if (location.startsWith("jar:"))
	                {// jar url - it should begin with jar:(j:wlfile:...)....
	                    // stupid Driver does not like file url and takes singular
	                    // location...!!!
	                    rc += location;
	                }
	                else
	                {
	                    // The parent controller normalizes the location; a "file:" URL comes back
	                    // as a plain path.
	                    String newLocation = (String)super.get(location);
	                    if (!newLocation.equals(location))
	                    {// was file url - new location is without begining file:/
	                        location = newLocation;
	                    }
	                    // A relative path is resolved against the instance base directory, not the
	                    // working directory.
	                    if ( !FileUtils.isAbsolutePath(location) )
	                    {// make any relative file path absolute
	                        // Should we able to ask the config what the IMInstanceHome is ... ?
	                        location = ArchExecution.context().getInstance().getBaseFile(location).getAbsolutePath();
	
	                    }
	                    // sometimes the driver will not create the database on the fly
	                    // add create=true as part of URL.
	                    rc += location;
	                    if (rc.indexOf(DERBY_SUFFIX)<0)
	                        rc += DERBY_SUFFIX;
	                }
	            }
	            // Return the reconstructed URL.
	            return rc;
	        }
	        else
	        {
	            // A blank or whitespace-only URL is rejected; a URL that is not Derby is returned
	            // trimmed but otherwise unchanged.
	            throw new ConfigControllerException ("NULL_VALUE");
	        }
	    }
	    else
	    {
	        throw new ConfigControllerException ("BAD_ITEM_TYPE",
	                    new Object[] { pItem.getClass().getName() }, null);
	    }
	}

}
