package com.renrevia.revision;

import com.renrevia.util.io.FileTransferWrapper;

/**
 * This interface is used for supporting custom revisioned services.
 */
public interface ExtendedRevisionedService {
    /**
     * Create the bundle to prepare a revision of the particular service.
     * @param defrm
     * @return FileTransferWrapper
     * @throws RevisionException
     */
    public FileTransferWrapper createBundle (RevisionManager defrm) throws RevisionException;

    /**
     * Install the bundle to define the effects of a revision.
     * @param defrm
     * @param currentRevision
     * @param bundle
     * @throws RevisionException
     */
    public void installBundle (RevisionManager defrm, int currentRevision, FileTransferWrapper bundle) throws RevisionException;

}
