/*
 * Holds the fixed description of an event type: a module, a code, key names, a message definition,
 * and one packed int attribute. The attribute holds three byte fields: options in bits 0–7, the
 * key count in bits 8–15, and an inverted disposition in bits 16–23. Static encode helpers build
 * it, and decode helpers and accessors read it back. Subclasses choose how the attribute is built
 * and what disposition instances report, while createInstance wraps this definition and the
 * caller's args in a BasicEventInstance.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

public abstract class AbstractEventDefinition implements EventDefinition {

    /**
     * Id string.
     */
    static
    {
        @SuppressWarnings("unused")
        String rcsId = new String("$Id: AbstractEventDefinition.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    final protected String module;
    final protected String code;
    final protected String[] keyNames;
    final protected int attribute;
    final protected MessageDefinition messageDefinition;
    protected String description;

    /**
     * The attribute is stored as given, with no check that its key count matches keyNames.length;
     * the subclass constructors that encode it take the count from keyNames.
     */
    protected AbstractEventDefinition(String module, String code,
            String[] keyNames, int attribute,
            MessageDefinition messageDefinition) {

        this.module = module;
        this.code = code;
        this.keyNames = keyNames;
        this.attribute = attribute;

        // Save the message definition for this event
        this.messageDefinition = messageDefinition;
    }

    public String getModule() {
        return module;
    }

    public String getCode() {
        return code;
    }

    public MessageDefinition getMessageDefinition() {
        return messageDefinition;
    }

    public int getAttribute() {
        return attribute;
    }

    public String[] getKeyNames() {
        return keyNames;
    }

    public int getKeyCount() {
        return decodeKeyCount(attribute);
    }

    public int getOptions() {
        return decodeOptions(attribute);
    }

    /**
     * Each eventOptionN tests bit N-1 of the options byte, so eventOption1 reads bit 0 and
     * eventOption8 reads bit 7; the key-count and disposition bytes never affect the result.
     */
    public boolean eventOption1() {
        return ((attribute & 0x01) > 0);
    }

    public boolean eventOption2() {
        return ((attribute & 0x02) > 0);
    }

    public boolean eventOption3() {
        return ((attribute & 0x04) > 0);
    }

    public boolean eventOption4() {
        return ((attribute & 0x08) > 0);
    }

    public boolean eventOption5() {
        return ((attribute & 0x10) > 0);
    }

    public boolean eventOption6() {
        return ((attribute & 0x20) > 0);
    }

    public boolean eventOption7() {
        return ((attribute & 0x40) > 0);
    }

    public boolean eventOption8() {
        return ((attribute & 0x80) > 0);
    }

    /**
     * Create an event instance of this defintion.
     */
    public EventInstance createInstance(String appName, String jvmId,
            EventInstance parent, Object[] args) {
        return new BasicEventInstance(appName, jvmId, parent, this, args);
    }

    public String identity() {
        StringBuffer buf = new StringBuffer();
        return identity(buf).toString();
    }

    public StringBuffer identity(StringBuffer sb) {
        sb.append("EventDefinition: " + this.code);

        return sb;
    }

    /**
     * Each encoder accepts only 0 to 255 and throws IllegalArgumentException otherwise, so no
     * field spills into its neighbour and results can be joined with + or |. Example:
     * encodeOptions(5) + encodeKeyCount(2) = 0x005 + 0x200 = 0x205, which decodes to 2 keys and
     * options 5.
     */
    protected static int encodeKeyCount(int keyCount) {
        int rc = 0;
        if ((keyCount >= 0) && (keyCount <= 255)) {
            rc |= ((keyCount & 0xFF) << 8);
        } else {
            throw new IllegalArgumentException(
                    "Illegal key count parameter: " + keyCount);
        }

        return rc;
    }

    protected static int encodeDisposition(int disposition) {
        int rc = 0;
        if ((disposition >= 0) && (disposition <= 255)) {
            // The disposition byte is stored inverted: disposition 3 becomes (3 ^ 0xFF) << 16 =
            // 0xFC0000, and decodeDisposition flips it back to 3.
            rc |= (((disposition & 0xFF) ^ 0xFF) << 16);
        } else {
            throw new IllegalArgumentException(
                    "Illegal key count parameter: " + disposition);
        }

        return rc;
    }

    public static int decodeKeyCount(int attribute) {
        return ((attribute & 0xFF00) >> 8);
    }

    public static int decodeOptions(int attribute) {
        return (attribute & 0xFF);
    }

    public static int decodeDisposition(int value) {
        return ((((value & 0xFF0000) >> 16) ^ 0xFF));
    }

    protected static int encodeOptions(int options) {
        int rc = 0;
        if ((options >= 0) && (options <= 255)) {
            rc |= (options & 0xFF);
        } else {
            throw new IllegalArgumentException("Illegal optins parameter: "
                    + options);
        }

        return rc;
    }

    /**
     * @return Returns the value of isAtomic defined in the attribute record.
     */
    public boolean isAtomic() {
        // True when any bit of the disposition byte is set; because that byte is stored inverted,
        // a disposition of 255 encodes to zero here.
        return ((((attribute & 0xFF0000) >> 16) > 0));
    }

    public int getDisposition() {
        // This implementation is for an NON Atomic Event - always no disposition
        return 0;
    }

    public String getDescription() {
        return code;
    }

    public String getDisplayName() {
        return code;
    }

}
