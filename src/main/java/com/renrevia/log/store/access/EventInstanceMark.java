/*
 * Represents one mark on a stored event, such as a record, start or close, at a line and offset,
 * and renders it as text or search words through StoreUtils using its events database version.
 * Type constants name the kind of mark, and isViewable accepts four of them. Status comes from the
 * instance when one is attached, and otherwise from the mark's own field, which subclasses set.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.log.store.StoreUtils;

import gnu.trove.TIntObjectHashMap;

public class EventInstanceMark {

    static {
        new String("$Id: EventInstanceMark.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    public static final int RECORD = 0;
    public static final int START = 1;
    public static final int CLOSE = 2;
    public static final int DELAGATE = 3;
    public static final int RECEIVE = 4;
    public static final int CONTINUE = 5;
    public static final int RESUME = 6;
    public static final int SUSPEND = 7;
    public static final int EXCEPTION = 8;
    /**
     * Filled by the static block with labels for types 0 through 5 only; RESUME, SUSPEND and
     * EXCEPTION have no entry.
     */
    public static final TIntObjectHashMap typeToDescription = new TIntObjectHashMap();

    int mark;
    StoreEventInstance instance;
    int line;
    long offset;
    String dbVersion;
    StoreUtils utils;
    /**
     * Default 0; read only when no instance is attached.
     */
    int status;
    public EventInstanceMark(StoreEventInstance instance, int mark, int line, long offset, String dbVersion, StoreUtils utils) {
        this.instance = instance;
        this.mark = mark;
        this.line = line;
        this.offset = offset;
        this.dbVersion = dbVersion;
        this.utils = utils;
    }

    /**
     * A mark without an instance reports its own status field.
     */
    public int getStatus() {
        if(instance!=null) {
            return instance.getStatus();
        }
        return status;
    }

    public void translateEvent(StringBuffer sb) {
        translateEvent(sb, false);
    }


    /**
     * Resume time is 0 when no instance is attached; the mark passes itself to StoreUtils for
     * rendering.
     */
    public void translateEvent(StringBuffer sb, boolean detail) {
        long resumeTime = 0;
        if(instance!=null) {
            resumeTime = instance.getSuspendResumeTimeStamp();
        }
        utils.logMessage(dbVersion, this, sb, detail, resumeTime);
    }
    
    /**
     * Same as translateEvent except that it calls the logMessage overload with a trailing false.
     */
    public void translateEventWithoutlineThread(StringBuffer sb, boolean detail) {
        long resumeTime = 0;
        if(instance!=null) {
            resumeTime = instance.getSuspendResumeTimeStamp();
        }
        utils.logMessage(dbVersion, this, sb, detail, resumeTime, false);
    }
    
    static {
        typeToDescription.put(RECORD, "Record Event");
        typeToDescription.put(START, "Start Event");
        typeToDescription.put(CLOSE, "Close Event");
        typeToDescription.put(DELAGATE, "Delagate Event");
        typeToDescription.put(RECEIVE, "Receive Event");
        typeToDescription.put(CONTINUE, "Continue Event");

    }

    public StoreEventInstance getInstance() {
        return instance;
    }

    public long getOffset() {
        return offset;
    }

    public int getMark() {
        return mark;
    }

    public int getCurrentLine() {
        return line;
    }

    public static void main(String[] args) {
    }

    /**
     * Uses the utils and version passed in, not the mark's own fields.
     */
    public String getSearchWords(StoreUtils utils, String dbVersion, boolean atomic) {
        StringBuffer sb = new StringBuffer();
        utils.getEventKeyWords(dbVersion,this, sb, atomic);
        return sb.toString();
    }

    /**
     * Delegate, receive, continue, resume and suspend marks are not viewable.
     */
    public boolean isViewable() {
        int markID = getMark();
        boolean viewable = (markID==EventInstanceMark.RECORD ||
                markID == EventInstanceMark.START ||
                markID == EventInstanceMark.CLOSE ||
                markID == EventInstanceMark.EXCEPTION);
        return viewable;
    }
}
