/*
 * Marks an exception tied to another event mark: it carries that mark and a message instead of an
 * instance of its own. Instance lookup goes to the wrapped mark and text rendering goes to the
 * message. Its mark type is EXCEPTION, so it is viewable, and its status is fixed at 4.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.log.store.StoreUtils;

public class ExcEventInstanceMark extends EventInstanceMark {

    static {
        new String("$Id: ExcEventInstanceMark.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    EventInstanceMark exceptionMark;
    MessageWrapper exceptionMessage;

    public ExcEventInstanceMark(EventInstanceMark mark, MessageWrapper message,
                                int line, long offset, String dbVersion,
                                StoreUtils utils) {
        // A null instance makes the inherited getStatus return the status field, set to 4 here.
        super(null, EventInstanceMark.EXCEPTION, line, offset, dbVersion, utils);
        status = 4;
        this.exceptionMessage = message;
        this.exceptionMark = mark;
    }

    public static void main(String[] args) {
    }

    public EventInstanceMark getExceptionEventMark() {
        return exceptionMark;
    }

    /**
     * Reads the wrapped mark's instance; inherited methods that read the instance field directly,
     * such as translateEventWithoutlineThread, still see null and use a resume time of 0.
     */
    public StoreEventInstance getInstance() {
        return exceptionMark.getInstance();
    }

    public void translateEvent(StringBuffer sb) {
        exceptionMessage.translateEntry(sb,false, false, false);
    }

    /**
     * Ignores detail and always passes true three times; for example translateEvent(sb, false)
     * renders with every flag true.
     */
    public void translateEvent(StringBuffer sb, boolean detail) {
        exceptionMessage.translateEntry(sb,true, true, true);
    }

    /**
     * Returns the same field as getExceptionEventMark.
     */
    public EventInstanceMark getExceptionMark() {
        return exceptionMark;
    }

    public MessageWrapper getExceptionMessage() {
        return exceptionMessage;
    }
}
