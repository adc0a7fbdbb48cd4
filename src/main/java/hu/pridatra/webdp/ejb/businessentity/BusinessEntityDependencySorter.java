package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is responsible for sorting the {@link BusinessEntityDescriptor} instances with regards to their dependencies
 * towards each other through the {@link BusinessEntityDescriptor#getParent()} relation.
 */
public class BusinessEntityDependencySorter {

	private Collection<BusinessEntityDescriptor> target;
	private List<BusinessEntityDescriptor> result;

	public BusinessEntityDependencySorter(Collection<BusinessEntityDescriptor> target) {
		this.target = target;
		this.result = new ArrayList<BusinessEntityDescriptor>();
	}

	/**
	 * This method sorts the {@link BusinessEntityDescriptor} instances provided in the constructor. The result is a list of {@link BusinessEntityDescriptor} instances. 
	 * 
	 * @return a {@link List} of {@link BusinessEntityDescriptor} instances which contains the source instances sorted with regards to their dependencies (by {@link BusinessEntityDescriptor#getParent()}).
	 */
	public List<BusinessEntityDescriptor> sort() {
		
		// The roots, which have no parent, come first.
		result.addAll( FluentIterable.from( target ).filter( new Predicate<BusinessEntityDescriptor>() {
			@Override
			public boolean apply(BusinessEntityDescriptor input) {
				return input.getParent() == null;
			}
		} ).toList() );
		
		// Starting at -1 makes the loop run at least once, even when there are no roots.
		int oldResultSize = -1;

		// Each pass appends the descriptors whose parent is already placed, so a parent always
		// comes before its children. The loop stops after a pass that adds nothing.
		while( result.size() > oldResultSize ) {
			oldResultSize = result.size();				
			result.addAll( FluentIterable.from( target ).filter( new Predicate<BusinessEntityDescriptor>() {
				@Override
				public boolean apply(BusinessEntityDescriptor input) {
					// The result is read before the pass's items are appended, so a grandchild
					// waits for the next pass.
					return !result.contains( input ) && result.contains( input.getParent() ); 
				}
			} ).toList() );
		}
		
		// adds whatever is left, e.g. descriptors whose parent is not in the target collection
		result.addAll( FluentIterable.from( target ).filter( new Predicate<BusinessEntityDescriptor>() {
			@Override
			public boolean apply(BusinessEntityDescriptor input) {
				// This also picks up descriptors in a parent cycle, which never reach a root. They
				// keep the iteration order of target.
				return !result.contains( input ); 
			}
		} ).toList() );
		
		return result;
	}
}
