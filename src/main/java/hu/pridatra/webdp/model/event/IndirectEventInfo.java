/*
 * Carries the data needed to start an event indirectly: an event descriptor id, a reference to a
 * business entity holder, and an optional starter transition, all in final fields set once by the
 * constructor.
 */
package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

public class IndirectEventInfo implements Serializable {
   private final String eventStarterTransition;
   private final String eventDescriptorId;
   private final BusinessEntityHolderReference businessEntityReference;

   /**
    * @param businessEntityReference You must set up the businessEntity property on businessEntityReference
    * @param eventStarterTransition can be null
    */
   public IndirectEventInfo(String eventDescriptorId, BusinessEntityHolderReference businessEntityReference,
         String eventStarterTransition) {
      // The starter transition is stored before the checks and may be null; the descriptor id and
      // the holder reference both go through Assert.notNull before they are stored.
      this.eventStarterTransition = eventStarterTransition;
      Assert.notNull(eventDescriptorId, "eventDescriptorId must be not null");
      Assert.notNull(businessEntityReference, "businessEntityReference must be not null");
      this.eventDescriptorId = eventDescriptorId;
      this.businessEntityReference = businessEntityReference;
   }

   public String getEventDescriptorId() {
      return eventDescriptorId;
   }

   public BusinessEntityHolderReference getBusinessEntityReference() {
      return businessEntityReference;
   }

   public String getEventStarterTransition() {
      return eventStarterTransition;
   }

}
