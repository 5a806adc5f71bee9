package com.renrevia.dictionary;

/**Thrown when a user password has expired.
 */
public class PasswordExpiredException
    extends DictionaryException
{

	private static final long serialVersionUID = 8100L;
	/**Constructor
     * 
     * @param pMessage the message associated with the expired password.
     */
    public PasswordExpiredException( String pMessage )
    {
        // Inherits the TRANSACTION disposition from DictionaryException.
        super( pMessage );
    }
}
