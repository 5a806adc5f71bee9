package com.renrevia.workbench.dialog;

import com.renrevia.revision.ExtendedRevisionedService;

import java.io.IOException;

/**
 * interface for Process Wizard Services
 */
public interface ProcessWizService
    extends ExtendedRevisionedService
{
    /**
     * Used as the RevisionException key for every lock or I/O failure during bundle create and
     * install.
     */
    public static final String ACCESS_VIOLATION = "PROCESS_WIZARD_SERVER_ACCESS_VIOLATION";
    public static final String DIRECTORY_LOCKED = "PROCESS_WIZARD_SERVER_DIRECTORY_LOCKED";
    public static final String UNLOCKING_DIRECTORY = "PROCESS_WIZARD_SERVER_UNLOCKING_DIRECTORY";
    /**
     * Raised when the lock file cannot be set up; the argument is the application.
     */
    public static final String UNABLE_TO_INIT = "PROCESS_WIZARD_SERVER_UNABLE_TO_INIT";
    /**
     * Raised when the lock cannot be taken or released; the argument is the lock file's absolute
     * path.
     */
    public static final String UNABLE_TO_LOCK = "PROCESS_WIZARD_SERVER_UNABLE_TO_LOCK";
    public static final String UNABLE_TO_UNLOCK = "PROCESS_WIZARD_SERVER_UNABLE_TO_UNLOCK";
    public static final String UNABLE_TO_PARSE_XML = "PROCESS_WIZARD_SERVER_UNABLE_TO_PARSE_XML";

    /**
     * lock ( serializes this service )
     * @throws ProcessWizException
     */
    public void lock()
        throws ProcessWizException;

    /**
     * unlock ( serializes this service )
     * @throws ProcessWizException
     */
    public void unlock()
    throws ProcessWizException;

    /**
     * get a wizard representation
     *
     * @param   pw  String, Wizard Name
     * @return   ProcessWizard, a ProcessWizard object
     */
    public abstract ProcessWizard getWizard ( String pw ) throws IOException, ProcessWizException ;

}
