/*
 * Configuration controller for collection types that takes its behaviour from the
 * aggregate-id-aware base class, and whose get returns null for any name and value.
 */
package com.renrevia.content;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

public class CollectionTypeController extends AggregateIdAwareController implements Controller, ILogConstants
{

    public CollectionTypeController()
    {
    }

    
    public Object get(String name, Object value)
            throws ConfigControllerException
    {
        return null;
    }
    
}
