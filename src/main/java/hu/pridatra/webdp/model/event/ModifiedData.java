package hu.pridatra.webdp.model.event;

/**
 * ModifiedData contains the added, removed and modified Composites of one or more BusinessEntities
 */
public class ModifiedData extends AbstractModifiedData {

   /**
    * Starts at 0 and changes only through setLastGenId; this class never increments it.
    */
   private long lastGenId = 0;

   public ModifiedData() {
   }

   public long getLastGenId() {
      return lastGenId;
   }

   public void setLastGenId(long lastGenId) {
      this.lastGenId = lastGenId;
   }

}
