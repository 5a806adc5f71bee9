package com.renrevia.userdata;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.userdata.impl.UserDataTransferImpl;

/**
 *
 * Controller for the UserDataTransfer objects
 *
 */
public class UserDataTransferController
implements Controller
{

    /**
     * Get a new UserDataTransfer instance
     */
    @Override
    public Object get(Object parameters)
    	throws ConfigControllerException
    {
	// Every call builds a fresh instance. No state is shared between callers of this controller.
	return new UserDataTransferImpl();
    }
}
