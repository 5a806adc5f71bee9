/*
 * Signals a parse error in the match language. Each constructor passes its arguments unchanged to
 * the matching RenreviaException constructor. getSimpleMessage derives a short text from the
 * stored arguments.
 */
package com.renrevia.match.expression;

import com.renrevia.infra.RenreviaException;

/**
 * A parsing exception in the Internal Match Language.
 */
public class IMLParseException extends RenreviaException {
    
    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: IMLParseException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }
    
    /**
     * {@link RenreviaException#RenreviaException(Throwable)}
     */
    public IMLParseException (Throwable throwable) {
        super (throwable);
    }

    /**
     * {@link RenreviaException#RenreviaException(String)}
     */
    public IMLParseException(String message) {
        super (message);
    }
    
    /**
     * {@link RenreviaException#RenreviaException(String, Object[])}
     */
    public IMLParseException (String message, Object[] arguments) {
        super (message, arguments);
    }
    
    /**
     * {@link RenreviaException#RenreviaException(String, Object[],Throwable)}
     */
    public IMLParseException (String messageID, Object[] arguments, Throwable throwable) {
        super (messageID, arguments, throwable);
    }
    
    /**
     * Returns a simple message taken from the first argument, without a
     * leading "Message: [...]" prefix.
     */
    public String getSimpleMessage() {
        // Only an argument array with more than one element yields a message, taken from its first
        // element; a null or shorter array returns "".
        Object[] args = getArguments();
        if (args != null && args.length > 1) {
            String message = args[0].toString();
            // For example, "Message: [E1] bad token" becomes " bad token": everything up to and
            // including the first ']' is dropped, and the leading space is kept.
            if (message.startsWith("Message: [")) {
                int bracketIndex = message.indexOf(']',0);
                // With no closing bracket, indexOf gives -1 and the message is returned whole.
                if (bracketIndex > 0) {
                    message = message.substring(bracketIndex+1);
                }
            }
            return message;
        }
        return "";
    }
}
