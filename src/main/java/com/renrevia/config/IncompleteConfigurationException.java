package com.renrevia.config;

/**
  * A configuration must be completely specified.
  * @see com.renrevia.config.Config#getString(Key)
*/
public class IncompleteConfigurationException extends ConfigException {

    private static final long serialVersionUID =8100;

	/**
	  * Completely constructed configuration maps must not have <cite>Nil</cite> or <cite>Undefined</cite>
      * data elements. Default values may be available for some data types but the constructor
      * lacked the necessary authoring level of support defaulting.
	*/
    public IncompleteConfigurationException() { super ("INCOMPLETE_CONFIGURATION"); }

	/**
	  * Perhaps the specific message has been prepared by the author of a controller that encountered
      * this condition. Or another Blaze code generator.
      *
      * @param msgKey Blaze tools can build messages from well formed files that translate such
      *               keys into human friendly messages.
	*/
    public IncompleteConfigurationException(String msgKey) {  super( msgKey ); }

    /**
     * Message key with arguments for substitution into the message.
     */
    public IncompleteConfigurationException(String msgKey, Object[] args) { super(msgKey, args); }
}
