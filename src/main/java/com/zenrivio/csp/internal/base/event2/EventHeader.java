/*
 * Identifies an event by event id, category, ppAppId and event app id. The dispatcher logs these
 * four values, and EventStore compares headers to match packets against receivers and
 * registrations and to build registration keys. The fields are package-private, so code in this
 * package can set them directly.
 */
package com.zenrivio.csp.internal.base.event2;

public class EventHeader
 {
 
     String          eventId;
     
     String          category;
     
     String          ppAppId;
     
     String          eventAppId;
     
     public String getPpAppId()
     {
         return ppAppId;
     }
     
     public void setPpAppId(String ppAppId)
     {
         this.ppAppId = ppAppId;
     }
     
     public String getEventId()
     {
         return eventId;
     }
     
     public void setEventId(String eventId)
     {
         this.eventId = eventId;
     }
     
     public String getCategory()
     {
         return category;
     }
     
     public void setCategory(String category)
     {
         this.category = category;
     }
     
     public String getEventAppId()
     {
         return eventAppId;
     }
     
     public void setEventAppId(String eventAppId)
     {
         this.eventAppId = eventAppId;
     }
}
