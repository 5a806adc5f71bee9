/*
 * Defines event types whose attribute carries a disposition byte, and gives every instance it
 * creates that disposition as its status.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

public class AtomicEventDefinition extends AbstractEventDefinition {
	private static final long serialVersionUID = 8100L;
	/**
     * Id string.
     */
    static
    {
        @SuppressWarnings("unused")
        String rcsId = new String("$Id: AtomicEventDefinition.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Packs all three byte fields into one attribute; each encoder throws IllegalArgumentException
     * outside 0 to 255, and a null keyNames counts as zero keys.
     */
    public AtomicEventDefinition(String module, String code, String[] keyNames,
            int disposition, int options, MessageDefinition message) {
        this(module, code, keyNames, encodeDisposition(disposition)
                + encodeOptions(options)
                + encodeKeyCount(keyNames != null ? keyNames.length : 0),
                message);
    }

    public AtomicEventDefinition(String module, String code, String[] keyNames,
            int attribute, MessageDefinition message) {
        super(module, code, keyNames, attribute, message);
    }

    public EventInstance createInstance(String appName, String jvmId,
            EventInstance parent, Object[] args) {
        BasicEventInstance rc = new BasicEventInstance(appName, jvmId, parent,
                this, args);
        // Status comes from the decoded disposition, so every instance of one definition starts
        // with the same status.
        rc.setStatus(getDisposition());
        return rc;
    }

    public int getDisposition() {

        // This implementation is for an Atomic Event - disposition is defined in the atomic bits.
        return decodeDisposition(attribute);
    }

}
