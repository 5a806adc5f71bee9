/*
 * Configuration controller that reads a "name" entry from a Map and returns the SiebelObjectType
 * that SiebelObjectType.add gives back for that name.
 */
package com.renrevia.content.siebel;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

public class SiebelObjectTypeController implements Controller,
    ILogConstants, IConfigConstants
{

    static
    {
        new String("$Id: SiebelObjectTypeController.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }

    @Override
    public Object get(Object value) throws ConfigControllerException
    {
        SiebelObjectType rc = null;
        try
        {
            if(value == null)
                throw new IncompleteConfigurationException("NULL_VALUE"); //$NON-NLS-1$
            Map values = (Map)value;

            String name = null;
            
            name = (String)values.get("name"); //$NON-NLS-1$
            
            // A missing name and an empty string are both rejected; unlike the config controller,
            // this check does not trim.
            if(name == null || name.length() == 0)
                throw new IncompleteConfigurationException("NO_NAME"); //$NON-NLS-1$
            rc = SiebelObjectType.add(name);
        }
        catch(Exception ex)
        {
            // Any failure, including a non-Map value, is wrapped with the original value.
            throw new ConfigControllerException(value, ex);
        }
        return rc;
    }

}
