package com.renrevia.log;

import com.renrevia.infra.RenreviaRuntimeException;

/**
 * This exception is thrown if an attempt is made to log
 * a message that does not have a corresponding resource
 * entry. 
 */
public class NoSuchMessageInfoException extends RenreviaRuntimeException 
{
	/**
		* Bytecode revision number
		*/
		static { new String ("$Id: NoSuchMessageInfoException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
	
	private static final long serialVersionUID = 8100L;
	
	/**
	* Constructor
	* @param module the module parameter from the log call
	* @param code the code parameter from the log call
	* @param attribute the attribute of the message from the log call
	* @param alternatePrefix the alternate prefix argument from the log call
	*/
	public NoSuchMessageInfoException(
        String module, String code, 
        int attribute, String alternatePrefix
        )
    {
    	// Arguments are passed in the order module, code, attribute, prefix. The
    	// NO_SUCH_MESSAGE_INFO resource pattern depends on these positions.
    	super( "NO_SUCH_MESSAGE_INFO", new Object[] { 
            module, code, 
            new Integer(attribute), 
            alternatePrefix } );	
    }

}
