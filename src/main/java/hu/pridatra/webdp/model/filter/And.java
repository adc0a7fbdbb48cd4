/*
 * Logical AND of the filters held by the junction base: the first filter that rejects the entity
 * ends the check with false.
 */
package hu.pridatra.webdp.model.filter;

public final class And extends AbstractJunctionFilter {

   public And(Filter... filters) {
      super(filters);
   }

   @Override
   public boolean passesFilter(Object entity) {
      for (Filter filter : getFilters()) {
         if (!filter.passesFilter(entity)) {
            return false;
         }
      }
      return true;
   }
}
