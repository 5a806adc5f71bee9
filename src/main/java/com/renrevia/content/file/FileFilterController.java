package com.renrevia.content.file;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * The <code>FileFilterController</code> takes in a <code>FileFilter</code>
 * object and returns a <code>FileFilter</code> object with all the necessary
 * configuration information initialized.
 * <P>
 * This implementation does not use configuration data. <br>
 * An example configurtation:
 * <pre><code>
 * &lt;pre&gt;
 * &lt;ref-bean id="filter" controller="file-filter"  predefined-bean="$defaultFilter" /&gt;
 * .
 * .
 * .
 * &lt;crawler-config name='demo-file' &gt;
 *			.
 *			.
 *     &lt;$fileFilter&gt;$filter&lt;/$fileFilter&gt;
 * &lt;/crawler-config&gt;  
 *&lt;/pre&gt; 
 * </code></pre>
 *
 *
 */
public class FileFilterController
    extends AggregateIdAwareController 
    implements ILogConstants, IConfigConstants
{

    static
    {
        new String(
            "$Id: FileFilterController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }
    
    
    /**
     * Takes the filter bean as-is and renames it with the configured name; a value that is not a
     * FileFilter fails the cast and is reported wrapped.
     */
    public Object get(String name, Object value)
    throws ConfigControllerException
    {
        FileFilter rc = null;
      
       try 
       {
            if ( value == null)
            {
                throw new IncompleteConfigurationException("NO_FILE_FILTER");
            }

            rc = (FileFilter) value;
	   // This changes the shared instance, so a predefined filter such as defaultFileFilter takes
	   // the most recently configured name.
	   rc.setName(name);
            return rc;

        } 
        catch (Exception ex) 
        {
            throw new ConfigControllerException(value, ex);
        }

    }
}
