/*
 * Records a change to a to-many relation as two lists of entity ids, one for ids added and one for
 * ids removed.
 */
package hu.pridatra.webdp.model.event;

import java.io.Serializable;
import java.util.List;

public class ModifiedToManyRelation implements Serializable {

   private List<Serializable> addedEntityIds;
   private List<Serializable> removedEntityIds;

   public ModifiedToManyRelation() {
   }

   /**
    * Stores the given lists by reference, without copying or null checks, so later changes the
    * caller makes to them show through the getters.
    */
   public ModifiedToManyRelation(List<Serializable> addedEntityIds, List<Serializable> removedEntityIds) {
      super();
      this.addedEntityIds = addedEntityIds;
      this.removedEntityIds = removedEntityIds;
   }

   public List<Serializable> getAddedEntityIds() {
      return addedEntityIds;
   }

   public void setAddedEntityIds(List<Serializable> addedEntityIds) {
      this.addedEntityIds = addedEntityIds;
   }

   public List<Serializable> getRemovedEntityIds() {
      return removedEntityIds;
   }

   public void setRemovedEntityIds(List<Serializable> removedEntityIds) {
      this.removedEntityIds = removedEntityIds;
   }
}
