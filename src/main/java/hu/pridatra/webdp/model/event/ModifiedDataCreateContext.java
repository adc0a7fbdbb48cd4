/*
 * Builds one CompositeFactory from the given ModifiedData at construction, and getCompositeFactory
 * hands every caller that same instance.
 */
package hu.pridatra.webdp.model.event;

public class ModifiedDataCreateContext {
   private final CompositeFactory compositeFactory;

   
   public ModifiedDataCreateContext(ModifiedData modifiedData) {
      super();
      this.compositeFactory = new CompositeFactory(modifiedData);
   }

   public CompositeFactory getCompositeFactory() {
      return compositeFactory;
   }

   
}
