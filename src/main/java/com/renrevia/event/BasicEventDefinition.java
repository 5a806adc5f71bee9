/*
 * Defines event types whose attribute holds only options and a key count, so the inherited
 * getDisposition applies and reports zero.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

public class BasicEventDefinition extends AbstractEventDefinition {
	private static final long serialVersionUID = 8100L;

	/**
     * Id string.
     */
    static
    {
        @SuppressWarnings("unused")
        String rcsId = new String("$Id: BasicEventDefinition.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Builds the attribute from options and keyNames.length (zero when keyNames is null), leaving
     * the disposition byte at zero, so isAtomic reports false for these definitions.
     */
    public BasicEventDefinition(String module, String code, int options,
            int dummy, String[] keyNames, MessageDefinition messageDefinition) {
        this(module, code, encodeOptions(options)
                + encodeKeyCount(keyNames != null ? keyNames.length : 0),
                keyNames, messageDefinition);
    }

    public BasicEventDefinition(String module, String code, int attribute,
            String[] keyNames, MessageDefinition messageDefinition) {
        super(module, code, keyNames, attribute, messageDefinition);
    }
}
