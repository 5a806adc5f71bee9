package com.renrevia.analytics;

/**
 * Holds an event's status and records whether that status was changed after construction.
 */
public class EventStatus {
   public static final int OT_NOCHANGE = 0;
   public static final int OT_UPDATE = 1;
   private int eventId = 0 ;// event id
   private String eventString = "";
   private int eventStatus = 0; // event status
   private int operationType = 0; //becomes OT_UPDATE once the event status has been changed
   
   public EventStatus(int eventId,String eventString,int eventStatus){
      this.eventId  = eventId;
      this.eventString = eventString;
      this.eventStatus = eventStatus;
      this.operationType =  OT_NOCHANGE;
   }
   
   public void setEventStatus(int eventStatus){
      // Setting the same status again leaves operationType as it was; a change sets it to
      // OT_UPDATE.
      if (this.eventStatus != eventStatus){ //if status changed, set operation type; if not, nothing changed
         this.eventStatus = eventStatus;
         this.operationType = OT_UPDATE;
      }  
   }
   
   public int getEventId(){return this.eventId;}
   public String getEventString(){return this.eventString;}
   public int getEventStatus(){return this.eventStatus;}
   public int getOperationType(){return this.operationType;}


}
