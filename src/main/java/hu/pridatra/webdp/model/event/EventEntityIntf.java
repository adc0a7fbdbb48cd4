package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.model.common.BaseEntityIntf;

import java.util.Date;

/**
 * The interface of the Event entity.
 */
public interface EventEntityIntf extends BaseEntityIntf {

	/**
	 * @return the id of the main BusinessEntity
	 */
   String getMainEntityId();

   /**
    * @param mainEntityId the id of the main BusinessEntity
    */
   void setMainEntityId(String mainEntityId);

   /**
    * @return the descriptor id of the main entity
    */
   String getMainEntityDescrId();

   /**
    * @param descriptorId the descriptor id of the main entity
    */
   void setMainEntityDescrId(String descriptorId);
   
   /**
    * The event state is a plain string; this interface puts no limit on its values.
    */
   String getEventState();
   
   void setEventState(String eventState);

   /**
    * The modified data is exposed both as XML text and as a ModifiedData object; this interface
    * does not tie the two together.
    */
   String getModifiedDataXml();

   void setModifiedDataXml(String modifiedDataXml);

   ModifiedData getModifiedData();

   void setModifiedData(ModifiedData md);
   
   String getDisapprovalReason();
   
   void setDisapprovalReason(String disapprovalReason);

   /**
    * @return The initial GuardTransition of the Event
    */
   String getEventStarterTransition();

   /**
    * @param eventStarterTransition - the initial GuardTransition of the Event
    */
   void setEventStarterTransition(String eventStarterTransition);
   
   EventDescriptor getEventDescriptor();

   void setEventDescriptor(EventDescriptor eventDescriptor);
   
   /**
    * A related entity is identified the same way as the main entity, by an entity id plus a
    * descriptor id.
    */
   String getRelationEntityId();
   
   void setRelationEntityId(String relationEntityId);
   
   String getRelationEntityDescrId();
   
   void setRelationEntityDescrId(String relationEntityDescrId);
   
   Date getValueDay();

   void setValueDay(Date valueDay);
   
}
