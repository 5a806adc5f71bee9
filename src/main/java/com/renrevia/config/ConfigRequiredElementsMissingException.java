package com.renrevia.config;

import java.util.Collection;

/**
  * An elements of a required <Em>configuration map</Em> is missing
*/
public class ConfigRequiredElementsMissingException extends ConfigException {

    private static final long serialVersionUID = 8100;

    protected String[] arguments = new String[2];

    protected String keyElement;

	/**
	  * Construct an ConfigRequiredElementsMissingException
      * where some required elements of the config map are missing.
      *
	  * @param missingElements A Collection of Strings of the entry names in the configuration map that are missing.
	*/
    public ConfigRequiredElementsMissingException(Collection missingElements) {
        // The raw collection goes to the superclass as the message argument, while its string form
        // fills slot 1 of the local arguments array.
        super("CONFIG_REQUIRED_ELEMENTS_MISSING", new Object[] { missingElements });
        arguments[1] = missingElements.toString();
        setArguments();
    }
    public ConfigRequiredElementsMissingException(Key key) {
        super("CONFIG_REQUIRED_ELEMENTS_MISSING", new Object[] { key });
        arguments[1] = key.toString();
        setArguments();
    }

   /**
    * Set the name of the key that points to the configuration map
   */
    public void setKey(Object o) {
        // Slot 0 holds the dotted key path; setArguments appends any accumulated key elements
        // after it. Throws NullPointerException on a null argument.
        arguments[0] = o.toString();
        setArguments();
    }

   /**
    * Add a Key element
   */
    public void addKeyElement(String e) {
        // Elements accumulate left to right, so adding "a" then "b" yields "a.b".
        if ( keyElement == null ) {
            keyElement = e;
        }
        else {
            keyElement = keyElement + "." + e;
        }
        setArguments();
    }

	/**
	  * Set the keyname of the entry in the config map that
      * is missing, if known.
	*/
    private void setArguments() {

        // Slot 0 is rebuilt on every call by appending keyElement, so calling setKey and then
        // addKeyElement repeatedly re-appends the earlier elements.
        if ( arguments[0] == null ) {
            arguments[0] = "";
        }

        // A separator dot is added only to a non-empty prefix: "root" plus "x" gives "root.x",
        // while an empty prefix gives just "x".
        if ( !arguments[0].equals("") && !arguments[0].endsWith(".") ) {
            arguments[0] = arguments[0] + ".";
        }

        if ( keyElement != null && keyElement.length() > 0) {
            arguments[0] = arguments[0] + keyElement;
        }

        setArguments(arguments);
    }


}
