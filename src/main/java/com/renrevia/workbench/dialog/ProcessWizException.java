package com.renrevia.workbench.dialog;

import com.renrevia.infra.RenreviaException;

/**
 * class for exceptions thrown by Process Wizard related operations
 */
public class ProcessWizException extends RenreviaException
{
    /**
     * constructor method
     *
     * @param   pMessageId  String, message ID
     * @param   pArguments  Object[], arguments to use in the exception message
     * @param   pException  Throwable
     */
    public ProcessWizException ( String pMessageId, Object[] pArguments, Throwable pException )
    {
        // The message ID is a key such as one of the ProcessWizService constants, and the
        // arguments fill its placeholders.
        super( pMessageId, pArguments, pException );
    }

	/**
	 * constructor method
	 *
	 * @param   pMessageId  String, message ID
	 * @param   pArguments  Object[], arguments to use in the exception message
	 *
	 */
	public ProcessWizException ( String pMessageId, Object[] pArguments )
	{
		super( pMessageId, pArguments );
	}

	/**
	 * constructor method
	 *
	 * @param   pMessageId  String, message ID
	 * @param   pException  Throwable
	 */
	public ProcessWizException ( String pMessageId, Throwable pException )
	{
		super( pMessageId, pException );
	}

	/**
	 * constructor method
	 *
	 * @param   pMessageId  String, message ID
	 */
	public ProcessWizException ( String pMessageId )
	{
		super( pMessageId );
	}

	/**
	 * constructor method
	 *
	 * @param   pException  Throwable
	 */
	public ProcessWizException ( Throwable pException )
	{
		super( pException );
	}
}
