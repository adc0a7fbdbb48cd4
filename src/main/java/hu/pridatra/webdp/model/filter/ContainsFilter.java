/*
 * Holds the parts of a membership condition, a value or a property tested against a collection
 * property, plus a negation flag; passesFilter always throws UnsupportedOperationException, so it
 * cannot be evaluated in memory.
 */
package hu.pridatra.webdp.model.filter;

public class ContainsFilter implements Filter {

   private final boolean propertyIdIsRealValue;
   private final Object propertyId;
   private final Object propertyValue;
   private final Object collectionPropertyId;
   private final boolean negated;

   public ContainsFilter(Object propertyId, Object collectionPropertyId, boolean propertyIdIsRealValue) {
      this(propertyId, collectionPropertyId, propertyIdIsRealValue, false);
   }
   
   /**
    * The first argument goes to exactly one of two fields: with propertyIdIsRealValue true it is
    * kept as propertyValue and propertyId is null, otherwise the reverse. Example: ("ACTIVE",
    * "states", true) gives propertyValue "ACTIVE" and a null propertyId.
    */
   public ContainsFilter(Object propertyId, Object collectionPropertyId, boolean propertyIdIsRealValue, boolean negated) {
      this.propertyIdIsRealValue = propertyIdIsRealValue;
      this.propertyId = propertyIdIsRealValue ? null : propertyId;
      this.propertyValue = propertyIdIsRealValue ? propertyId : null;
      this.collectionPropertyId = collectionPropertyId;
      this.negated = negated;
   }

   @Override
   public boolean passesFilter(final Object entity) throws UnsupportedOperationException {
      throw new UnsupportedOperationException("ContainsFilter doesn't support in-memory filtering!");
   }

   public boolean isPropertyIdIsRealValue() {
      return propertyIdIsRealValue;
   }

   public Object getPropertyValue() {
      return propertyValue;
   }

   public Object getPropertyId() {
      return propertyId;
   }

   public Object getCollectionPropertyId() {
      return collectionPropertyId;
   }

   public boolean isNegated() {
      return negated;
   }
}
