/*
 * Wraps one subfilter for an existence condition; it cannot be evaluated in memory, as
 * passesFilter always throws UnsupportedOperationException.
 */
package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.util.Assert;

import java.util.Collection;

public class ExistsFilter implements Filter {

   private final Filter filter;

   public ExistsFilter(Collection<Filter> filters) {
      Assert.notNull(filters, "filters must be not null!");
      if (filters.size() == 0) {
         throw new IllegalArgumentException("At least one filters must be provided!");
      }
      // A single filter is kept as is, while two or more are combined into an And; an empty
      // collection is rejected just above.
      this.filter = filters.size() == 1 ? filters.iterator().next() : new And(filters.toArray(new Filter[]{}));
   }
   
   public ExistsFilter(Filter filter) {
      Assert.notNull(filter, "filter must be not null!");
      this.filter = filter;
   }

   @Override
   public boolean passesFilter(final Object entity) throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
   }

   public Filter getFilter() {
      return filter;
   }
}
