/*
 * Collects the changes to a one-to-many set of composites: ids of removed entities plus lists of
 * added and modified Composite objects. Each list stays null until its first add, which creates an
 * ArrayList, and the remove and lookup helpers do nothing or return null while a list is still
 * null. isEmpty treats a null list and an empty list alike.
 */
package hu.pridatra.webdp.model.event;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OneToManyComposites implements Serializable {

   private List<Serializable> removedEntityIds;
   private List<Composite> modifiedEntities;
   private List<Composite> addedEntities;

   
   public List<Serializable> getRemovedEntityIds() {
      return removedEntityIds;
   }

   public void setRemovedEntityIds(List<Serializable> removedEntityIds) {
      this.removedEntityIds = removedEntityIds;
   }

   public List<Composite> getModifiedEntities() {
      return modifiedEntities;
   }

   public void setModifiedEntities(List<Composite> modifiedEntities) {
      this.modifiedEntities = modifiedEntities;
   }

   public List<Composite> getAddedEntities() {
      return addedEntities;
   }

   public void setAddedEntities(List<Composite> addedEntities) {
      this.addedEntities = addedEntities;
   }
   
   /**
    * Null composites are ignored; duplicates are not checked, so the same composite can be added
    * twice.
    */
   public void addAddedEntity(Composite c) {
      if (null != c) {
         if (null == addedEntities) {
            setAddedEntities(new ArrayList<Composite>());
         }
         addedEntities.add(c);
      }
   }
   
   /**
    * List.remove drops only the first element equal to c under Composite's equals.
    */
   public void removeAddedEntitity(Composite c) {
      if (null != c && null != addedEntities) {
         addedEntities.remove(c);
      }
   }
   
   /**
    * Linear scan comparing ids with Guava Objects.equal, so a null id matches the first composite
    * whose id is null; returns null when nothing matches or the list was never created.
    */
   public Composite getAddedEntity(Serializable id) {
      if (null != addedEntities) {
         for (Composite c : addedEntities) {
            if (Objects.equal(c.getId(), id)) {
               return c;
            }
         }
      } 
      return null;
   }
   
   public void addModifiedEntity(Composite c) {
      if (null != c) {
         if (null == modifiedEntities) {
            setModifiedEntities(new ArrayList<Composite>());
         }
         modifiedEntities.add(c);
      }
   }
   
   public void removeModifiedEntity(Composite c) {
      if (null != c && null != modifiedEntities) {
         modifiedEntities.remove(c);
      }
   }
   
   public Composite getModifiedEntity(Serializable id) {
      if (null != modifiedEntities) {
         for (Composite c : modifiedEntities) {
            if (Objects.equal(c.getId(), id)) {
               return c;
            }
         }
      } 
      return null;
   }
   
   /**
    * Unlike the composite lists, removed ids are kept unique: adding an id already present does
    * nothing, and a null id is ignored.
    */
   public void addRemovedEntityId(Serializable id) {
      if (null != id) {
         if (null == removedEntityIds) {
            setRemovedEntityIds(new ArrayList<Serializable>());
         }
         if (!removedEntityIds.contains(id)) {
            removedEntityIds.add(id);
         }
      }
   }
   
   public void removeRemovedEntityId(Serializable id) {
      if (null != id && null != removedEntityIds) {
         removedEntityIds.remove(id);
      }
   }
   
   /**
    * True only when all three lists are null or empty.
    */
   public boolean isEmpty() {
      return (removedEntityIds == null || removedEntityIds.isEmpty()) && (modifiedEntities == null || modifiedEntities.isEmpty()) && (addedEntities == null || addedEntities.isEmpty());
   }

}
