package com.renrevia.log;

import com.renrevia.event.EventInfo;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventStatus;

import java.util.Date;
import java.util.Set;

/**
 * Interface for Log formatting.
 * Basic lookup for log information, formatting of content,
 * and definitions.
 * 
 */
public interface LogFormatter {

   /**
    * Return info on given log name for current language.
    * 
    * @param name 
    * @param key 
    * @param type if one of the internal event types, event name will be overridden with the type name.  This allows for using one message for different event types.
    * @param args 
    * @return MessageInfo null if not MESSAGE_TYPE
    */
   public MessageInfo getMessageInfo(String name, String key, int type, Object[] args);

   /**
    * Retrieve message info for a given message definition in the current language.
    * 
    * @param def
    * @param args
    * @return MessageInfo
    */
   public MessageInfo getMessageInfo( MessageDefinition def, Object[] args );
   
   /**
    * Retrieve message info for a given event instance.
    * 
    * @param event 
    * @return MessageInfo
    */
   public MessageInfo getMessageInfo( EventInstance event );

   /**
    * Return info on given log id for given language.
    * 
    * @param name 
    * @param key 
    * @param type if one of the internal event types, event name will be overridden with the type name.  This allows for using one message for different event types.
    * @param args 
    * @param language 
    * @return MessageInfo null if not MESSAGE_TYPE
    */
   public MessageInfo getMessageInfo(String name, String key, int type, Object[] args, String language);

   /**
    * Return info on given event name and type for current language.
    * This is for general, event-centric info such as options.
    * This method returns the details for the event Id.
    * Note that this event is translatable.
    * 
    * @param namespace 
    * @param name 
    * @param type 
    * @return EventInfo null if nothing or event id
    */
   public EventInfo getEventInfo(String namespace, String name, int type);

   /**
    * Retrieve event info, optionally with details.
    * 
    * @param namespace  
    * @param name  
    * @param type  
    * @param includeDetails  
    * @return EventInfo
    */
   public EventInfo getEventInfo(String namespace, String name, int type, boolean includeDetails );

   /**
    * Format the given message.
    * 
    * @param format 
    * @param info 
    * @param args
    * @return StringBuffer real info as a string
    */
   public StringBuffer formatMessage(StringBuffer format, MessageInfo info, Object[] args);

   /**
    * Add the string to an output buffer for the start event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @return StringBuffer 
    */
   public StringBuffer formatStartEvent(StringBuffer out, MessageInfo data, EventInstance event);
   
   /**
    * Add the string to an output buffer for the start event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatStartEvent(StringBuffer out, MessageInfo data, EventInstance event, boolean noCR);
   
   /**
    * Add the string to an output buffer for the end event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @return StringBuffer 
    */
   public StringBuffer formatEndEvent(StringBuffer out, MessageInfo data, EventInstance event);
   
   /**
    * Add the string to an output buffer for the end event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatEndEvent(StringBuffer out, MessageInfo data, EventInstance event, boolean noCR);

   /**
    * Add the string to an output buffer for the record event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @return StringBuffer 
    */
   public StringBuffer formatRecordEvent(StringBuffer out, MessageInfo data, EventInstance event);
   
   /**
    * Add the string to an output buffer for the record event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatRecordEvent(StringBuffer out, MessageInfo data, EventInstance event, boolean noCR);

   /**
    * Add the string to an output buffer for the delegate event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @return StringBuffer 
    */
   public StringBuffer formatDelegateEvent(StringBuffer out, MessageInfo data, EventInstance event);

   /**
    * Add the string to an output buffer for the delegate event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatDelegateEvent(StringBuffer out, MessageInfo data, EventInstance event, boolean noCR);

   /**
    * Add the string to an output buffer for the receive event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @return StringBuffer 
    */
   public StringBuffer formatReceiveEvent(StringBuffer out, MessageInfo data, EventInstance event);
   
   /**
    * Add the string to an output buffer for the receive event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatReceiveEvent(StringBuffer out, MessageInfo data, EventInstance event, boolean noCR);

   /**
    * Add the string to an output buffer for the suspend event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @param endEvent time
    * @return StringBuffer 
    */
   public StringBuffer formatSuspendEvent(StringBuffer out, MessageInfo data, EventInstance event, long endEvent);
   
   /**
    * Add the string to an output buffer for the suspend event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param endEvent time 
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatSuspendEvent(StringBuffer out, MessageInfo data, EventInstance event, long endEvent, boolean noCR);

   /**
    * Add the string to an output buffer for the resume event.
    * 
    * @param out 
    * @param data 
    * @param event 
    * @param endEvent time
    * @return StringBuffer 
    */
   public StringBuffer formatResumeEvent(StringBuffer out, MessageInfo data, EventInstance event, long endEvent);
   
   /**
    * Add the string to an output buffer for the resume event, without closing parens and CR.
    * @param out 
    * @param data 
    * @param event 
    * @param endEvent time
    * @param noCR if true, no CR will be added
    * @return StringBuffer 
    */
   public StringBuffer formatResumeEvent(StringBuffer out, MessageInfo data, EventInstance event, long endEvent, boolean noCR);

   /**
    * Return an event status description.
    * 
    * @param status 
    * @return EventStatus 
    */
   public EventStatus getEventStatus(int status);

   /**
    * @return Set of all event codes in the db.
    */
   public Set getEventCodes();

   /**
    * @return Set of all event keys in the db.
    */
   public Set getEventKeys();

   /**
    * @return Set of all event modules in the db.
    */
   public Set getModules();

   /**
    * Return a Set of EventInfos for the given Set of codes.
    * 
    * @param codes The event codes we want info about
    * @return Set
    */
   public Set getEventInfos(Set codes);
   
   /**
    * Return the info for given module
    * 
    * @param namespace The namespace for the module
    * @return ModuleInfo
    */
   public ModuleInfo getModuleInfo(String namespace);
   
 
   /**
    * Add the formated time to output buffer with duration pad
    * 
    * @param out 
    * @param duration of event
    * @return StringBuffer 
    */
   public StringBuffer formatEventTime(StringBuffer out, long duration);

   /**
    * Add the formated date to output buffer assuming mm-dd-yyyy format
    * 
    * @param out 
    * @param d date to add
    * @return StringBuffer 
    */
   public StringBuffer formatDate(StringBuffer out, Date d); 

   /**
    * Add the formated "date / time "to output buffer 
    * where date is in mm-dd-yyyy format
    * 
    * @param out 
    * @param d date to add
    * @return StringBuffer 
    */
   public StringBuffer formatDateTime(StringBuffer out, Date d);

   /**
    * Add the formated time to output buffer 
    * where time is in hh:mm:ss format
    * 
    * @param out 
    * @param d date to add
    * @return StringBuffer 
    */
   public StringBuffer formatTime(StringBuffer out, Date d);

}
