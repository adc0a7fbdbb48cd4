/*
 * Carries a filter expression as raw text, checked with Assert.hasText on construction; it cannot
 * be evaluated in memory, because passesFilter always throws UnsupportedOperationException.
 */
package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.util.Assert;

public class FilterStringHolder implements Filter {

   private final String filterString;

   public FilterStringHolder(String filterString) {
      Assert.hasText(filterString, "filterString is null or has zero length!");
      this.filterString = filterString;
   }

   @Override
   public boolean passesFilter(final Object entity) throws UnsupportedOperationException {
      throw new UnsupportedOperationException("FilterStringHolder does not support in-memory filtering!");
   }

   public String getFilterString() {
      return filterString;
   }
}
