package com.renrevia.userdata;

import com.renrevia.revision.RevisionedTransferFile;

/**
 *
 * An interface for getting file transfers for data object upload from the runtime instance (client)
 * to the cartridge instance (server). The business object classes that implement this interface supply
 * the transfer file on demand and may implement additional business logic as necessary. For instance,
 * users will call the getRuntimeData method directly, while calls from the installation strategy objects 
 * will ensure that the user has the latest data before ultimately calling getRuntimeData.
 *
 */
public interface UserDataTransfer
{

    /**
     * Gets a RevisionedTransferFile containing a all the data that the server (cartridge instance) requires.
     * 
     * @param type (String)
     *
     * @return a RevisionedTransferFile object(holds data stream and revision number)
     * @throws UserDataException
     */
    public RevisionedTransferFile getRuntimeData(String type)
        throws UserDataException;

    /**
     * Checks the current data version against the server's version. If out of date, will call update handler.
     *
     * @return a boolean on success/failure of version check
     * @throws UserDataException
     */
    public boolean ensureLatest()
    	throws UserDataException;
}
