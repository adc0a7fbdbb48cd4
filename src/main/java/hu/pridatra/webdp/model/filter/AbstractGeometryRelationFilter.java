/*
 * Base for in-memory filters that test a spatial relation between a geometry property of an entity
 * and either a fixed JTS Geometry or a second geometry property of the same entity. passesFilter
 * compares the subclass's relation result with an expected boolean, read from a property of the
 * entity when expectedResultPropertyId is set and otherwise taken from the expectedResult field,
 * which starts as true.
 */
package hu.pridatra.webdp.model.filter;

import com.vividsolutions.jts.geom.Geometry;

import hu.pridatra.webdp.util.Assert;

public abstract class AbstractGeometryRelationFilter implements Filter {

   private final Object propertyId1;
   private final Object propertyId2;
   /**
    * Set only in the one-property mode; setGeometry refuses to set it once a second property id is
    * present.
    */
   private Geometry geometry;
   private boolean expectedResult = true;
   private Object expectedResultPropertyId;

   public AbstractGeometryRelationFilter(Object propertyId, Geometry geometry) {
      Assert.notNull(propertyId, "propertyId must be not null!");

      this.propertyId1 = propertyId;
      this.propertyId2 = null;
      setGeometry(geometry);
   }

   public AbstractGeometryRelationFilter(Object propertyId1, Object propertyId2) {
      Assert.notNull(propertyId1, "propertyId1 must be not null!");
      Assert.notNull(propertyId2, "propertyId2 must be not null!");

      this.propertyId1 = propertyId1;
      this.propertyId2 = propertyId2;
      this.geometry = null;
   }
   
   @Override
   public boolean passesFilter(Object entity) {
      // Example: with expectedResult false, an entity passes only when the relation function
      // returns false.
      return getExpectedResult(entity) == executeGeometryRelateFunction(entity);
   }
   
   protected boolean getExpectedResult(Object entity) {
      if (this.getExpectedResultPropertyId() != null) {
         // The property value must be a Boolean; a null value also fails the instanceof check.
         Object val = FilterUtil.getValue(entity, (String)this.getExpectedResultPropertyId());
         Assert.isTrue(val instanceof Boolean, "value must be an instance of Boolean!");
         return (Boolean) val;
      } else {
         return getExpectedResult();
      }
   }
   
   protected abstract boolean executeGeometryRelateFunction(Object entity);


   protected Geometry getGeometryValue(Object entity, Object propertyId) {
      Object val = FilterUtil.getValue(entity, (String) propertyId);
      // Null passes this check and is returned as is, leaving each subclass to handle a missing
      // geometry.
      Assert.isTrue(val == null || val instanceof Geometry, "value must be null or an instance of Geometry!");
      return (Geometry) val;
   }
   
   public Geometry getGeometry() {
      return geometry;
   }

   public void setGeometry(Geometry geometry) {
      Assert.notNull(geometry, "geometry must be not null!");
      // The two-property constructor leaves geometry null without calling this method, so the
      // check only affects later calls on such a filter.
      if (propertyId2 == null) {
         this.geometry = geometry;
      } else {
         throw new IllegalArgumentException(
               "geometry parameter cannot be set because the filter is configured with two propertyId!");
      }
   }

   public Object getPropertyId1() {
      return propertyId1;
   }

   public Object getPropertyId2() {
      return propertyId2;
   }

   public boolean getExpectedResult() {
      return expectedResult;
   }

   public void setExpectedResult(boolean expectedResult) {
      this.expectedResult = expectedResult;
   }

   public Object getExpectedResultPropertyId() {
      return expectedResultPropertyId;
   }

   public void setExpectedResultPropertyId(Object expectedResultPropertyId) {
      this.expectedResultPropertyId = expectedResultPropertyId;
   }

   public abstract String getFilterFunctionName();
}
