/*
 * Builds descriptors for every business entity class the scanner reports for a module's reference
 * name, feeding all the classes through one builder created with that module. It then keeps only
 * the built descriptors whose module equals the given one, compared with the null-tolerant
 * Objects.equal. The result is a HashSet, so descriptors equal to each other appear once; a null
 * module fails at getReferenceName.
 */
package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BusinessEntityHelper {

	
	private BusinessEntityHelper() {
	}
		
	/**
	 * Builds the BusinessEntity definitions of the given business module on the fly.
	 */
	public static Collection<BusinessEntityDescriptor> getBusinessEntities(BusinessModuleEntity businessModule) {		
		List<Class<?>> businessEntityClasses = BusinessEntityScanner.getInstance().getBusinessEntityClasses(businessModule.getReferenceName());
		BusinessEntityBuilder builder = new BusinessEntityBuilder(businessModule, null);
		
		for (Class<?> businessEntityClass : businessEntityClasses) {
			builder.build(businessEntityClass);
		}
		
		Set<BusinessEntityDescriptor> result = new HashSet<BusinessEntityDescriptor>();
		Collection<BusinessEntityDescriptor> builtEntities = builder.getBusinessEntities();
		
		for (BusinessEntityDescriptor builtEntity : builtEntities) {
			if (Objects.equal(businessModule, builtEntity.getBusinessModuleEntity())) {
				result.add(builtEntity);
			}
		}
		
		return result;
	}
}
