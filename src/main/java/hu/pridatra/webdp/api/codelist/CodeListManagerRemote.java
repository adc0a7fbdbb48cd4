package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface CodeListManagerRemote extends CachingManager, Suggester {

	/**
	 * This method will save a code base.
	 */
	CodeBase saveCodeBase(CodeBase codeBase, MethodExecutionContext context);

	/**
	 * This method will find all code base elements for all business modules.
	 */
	List<CodeBase> findAllCodeBase();

	/**
	 * This method will find all code base elements for a business module.
	 */
	List<CodeBase> findAllCodeBaseByBusinessModule(BusinessModuleEntity module, Set<CodeBase.CodeBaseFieldType> types);

	/**
	 * This method will find all code base elements which from enum class and
	 * has a business module.
	 */
	List<CodeBase> getEnumBasedCodeBases();

	/**
	 * This method will find an {@link CodeElement} element list by
	 * {@link CodeBase}.
	 */
	Collection<CodeElement> findCodeElementsByCodeBase(String codeBaseId, boolean onlyUsable, boolean onlyActive,
			String currentCodeElement);

	/**
	 * This method will delete an {@link CodeElement}.
	 */
	void deleteCodeElement(CodeElement codeElement, MethodExecutionContext context);

	/**
	 * This method will delete an {@link CodeBase}.
	 */
	void deleteCodeBase(CodeBase codeBase, MethodExecutionContext context);

	/**
	 * This method will save an {@link CodeElement}.
	 */
	CodeElement saveCodeElement(CodeElement codeElement, MethodExecutionContext context);

	/**
	 * Get code base by code base code.
	 * 
	 * @param businessModuleId
	 *            the id of business module
	 * @param codeBaseCode
	 *            the unique code of code base
	 * @return the code base with the specified code
	 */
	CodeBase getCodeBaseByCode(String businessModuleId, String codeBaseCode);

	/**
	 * find code base by id from cache
	 */
	@Cacheable
	CodeBase getCodeBaseById(String codeBaseId);
	
	/**
	 * Lookup the code base from cache which is configured on the descriptor item.
	 * 
	 * @param descriptorItem
	 *            the descriptor item
	 * @return the code base from cache
	 */
	@Cacheable
	CodeBase getCodeBaseByDescriptorItem(BusinessEntityDescriptorItem descriptorItem);

	/**
	 * texnical lookup global codebases 
	 * @param referenceName the name refrerence of code base
	 */
	CodeBase findGlobalCodeBase(String referenceName);
	
	/**
	 * texnical lookup by id
	 * @param codeBaseId the id of code base
	 */
	CodeBase findCodeBaseById(String codeBaseId);

	/**
	 * Find the code base by the reference name of code base.
	 * 
	 * @param businessModuleId
	 *            the id of business module
	 * @param referenceName
	 *            the unique reference name of code base
	 * @return the code base
	 */
	CodeBase findCodeBaseByRefrenceName(String businessModuleId, String referenceName);

	/**
	 * Get code element by code base code and code element code.
	 * 
	 * @param businessModuleId
	 *            the id of business module
	 * @param codeBaseCode
	 *            the code base code
	 * @param codeElementCode
	 *            the code element code
	 * @return The code element with the specified code base code and code
	 *         element code
	 */
	CodeElement getCodeElementByCodeBaseCodeAndCodeElementCode(String businessModuleId, String codeBaseCode,
			String codeElementCode);

	/**
	 * Get code element by code base id and code element code.
	 * 
	 * @param codeBaseId
	 *            the id of the code base
	 * @param codeElementCode
	 *            the code element code
	 * @return The code element with the specified code base id and code element
	 *         code
	 */
	@Cacheable
	CodeElement getCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode);

	/**
	 * Get code element by code base code and code element id.
	 * 
	 * @param businessModuleId
	 *            the id of business module
	 * @param codeBaseCode
	 *            the code base code
	 * @param codeElementId
	 *            the id of the code element
	 * @return The code element with the specified code base code and code
	 *         element id
	 */
	CodeElement getCodeElementByCodeBaseCodeAndCodeElementId(String businessModuleId, String codeBaseCode,
			String codeElementId);

	/**
	 * Get code element by code base id and code element id.
	 * 
	 * @param codeBaseId
	 *            the id of code base
	 * @param codeElementId
	 *            the id of code element
	 * @return The code element with the specified code base id and code element
	 *         id
	 */
	CodeElement getCodeElementByCodeBaseIdAndCodeElementId(String codeBaseId, String codeElementId);

	/**
	 * Find the code element by code base id and the code of code element
	 * 
	 * @param codeBaseId
	 *            id of code base key
	 * @param codeElementCode
	 *            the unique identifier of code element
	 * @return null if the code element not found by specified code base and
	 *         coder element code.
	 */
	CodeElement findCodeElementByCodeBaseIdAndCodeElementCode(String codeBaseId, String codeElementCode);

	/**
	 * Get code element by id.
	 * 
	 * @param id
	 *            id of code element
	 * @return null if the code element not found
	 */
	CodeElement getCodeElementById(String id);

	/**
	 * This method will find all enum classes which are mapped to a
	 * CodeListBasedEnum.
	 */
	List<Class<?>> getEnumBasedElements();

	/**
	 * This method will find an {@link CodeElement} element by {@link Enum}.
	 */
	CodeElement getCodeElementByEnum(Enum<?> enumValue);

	/**
	 * This method will find all code base elements for a business module, which
	 * are persisted.
	 */
	List<CodeBase> findAllPersistentCodeBaseByBusinessModule(BusinessModuleEntity module);

	/**
	 * Convert code element from the specified value to the string representation
	 * to the specified field type.
	 * 
	 * @param value
	 *            the value can be String (code or id), BigDecimal, Integer
	 * @param fieldType
	 *            the type of data
	 * @return the code element translated value
	 */
	String convertCodeElementValueToString(Object value, CodeBase.CodeBaseFieldType fieldType);

	/**
	 * This method will retrieve/locate field types set for a given class.
	 */
	Set<CodeBase.CodeBaseFieldType> getCodeBaseFieldTypesForFieldClass(Class<?> fieldClass);

	/**
	 * Get code element by integer value.
	 * 
	 * @param codeBaseId
	 *            the id of code base
	 * @param integerValue
	 *            the integer value
	 * @return null if the code element not found
	 */
	CodeElement getCodeElementByCodeBaseIdAndIntegerValue(String codeBaseId, Integer integerValue);

	/**
	 * Get code element by number value.
	 * 
	 * @param codeBaseId
	 *            the id of code base
	 * @param numberValue
	 *            the number value
	 * @return null if the code element not found
	 */
	CodeElement getCodeElementByCodeBaseIdAndNumberValue(String codeBaseId, BigDecimal numberValue);

	/**
	 * Reorder the code elements of the specified code base according to the
	 * specified order type and direction. The codeElementId should be attached
	 * to the specified codeBaseId.
	 * 
	 * @param codeBaseId
	 *            the code base id
	 * @param orderType
	 *            the order type to reorder the codes
	 * @param orderDesc
	 *            whether the order is descending
	 * @param codeElementIdToMove
	 *            the code element id to move
	 */
	void reorderCodeElements(String codeBaseId, CodeElementOrderType orderType,
			boolean orderDesc, String codeElementIdToMove, MethodExecutionContext context);

	/**
	 * Get the list of filtered code elements from the specified code base
	 * according to the specified filters, usableFilter active and value
	 * 
	 * @param codeBaseId
	 *            the code base id
	 * @param filters
	 *            the filters
	 * @param onlyUsable
	 *            true if we will filter the really usable code elements,
	 *            otherwise false
	 * @param onlyActive
	 *            true if we will filter the code elements which are really
	 *            active or the selectedCodeElementId code element, otherwise
	 *            false
	 * @param selectedCodeElementId
	 *            the selected code element id, it needs for active filtering
	 * @param firstResult
	 *            the first result of list to from it we filter the code
	 *            elements.
	 * @param maxResults
	 *            the max result which is used to filter the code elements
	 * @return the list of filtered code elements
	 */
	List<CodeElement> getFilteredCodeElements(String codeBaseId, String value, String sortOrder,
			Collection<Filter> filters, boolean onlyUsable, boolean onlyActive, String selectedCodeElementId,
			int firstResult, int maxResults);

	/**
	 * This method will find all filtered (by value) {@link CodeElement} element
	 * list by {@link CodeBase}.
	 */
	List<CodeElement> getFilteredCodeElements(String codeBaseId, String value, String sortOrder, boolean onlyUsable,
			boolean onlyActive, String selectedCodeElementId, int startFrom, int maxElement);

	/**
	 * Return the index of code element in fitered code elements of code base
	 * according to the specified filters, usable filter, active filter and
	 * selected code element.
	 * 
	 * @param codeBaseId
	 *            the id of code base
	 * @param codeElementId
	 *            the id of code element the for we search the idex
	 * @param filters
	 *            the filters
	 * @param onlyUsable
	 *            true if we filter the code elements which are really usable,
	 *            otherwise false
	 * @param onlyActive
	 *            true if we filter the code elements which are really active or
	 *            the selectedCodeElementId code element, otherwise false
	 * @param selectedCodeElementId
	 *            the id of selected code element
	 * @return the equivalent index of code element
	 */
	int indexOfCodeElement(String codeBaseId, String codeElementId, Collection<Filter> filters, boolean onlyUsable,
			boolean onlyActive, String selectedCodeElementId);

	/**
	 * Get the size of filtered code elements from the specified code base
	 * according to the specified usableFilter, active and value
	 * 
	 * @param codeBaseId
	 *            the code base id
	 * @param onlyUsable
	 *            true if we will filter the really usable code elements,
	 *            otherwise false
	 * @param onlyActive
	 *            true if we will filter the code elements which are really
	 *            active or the selectedCodeElementId code element, otherwise
	 *            false
	 * @param selectedCodeElementId
	 *            the selected code element id, it needs for active filtering
	 * @return the size of filtered code elements
	 */
	int sizeOfFilteredCodeElements(String codeBaseId, String value, String sortOrder, boolean onlyUsable,
			boolean onlyActive, String selectedCodeElementId);

	/**
	 * Get the size of filtered code elements from the specified code base
	 * according to the specified filters, usableFilter active and value
	 * 
	 * @param codeBaseId
	 *            the code base id
	 * @param filters
	 *            the filters
	 * @param onlyUsable
	 *            true if we will filter the really usable code elements,
	 *            otherwise false
	 * @param onlyActive
	 *            true if we will filter the code elements which are really
	 *            active or the selectedCodeElementId code element, otherwise
	 *            false
	 * @param selectedCodeElementId
	 *            the selected code element id, it needs for active filtering
	 * @return the size of filtered code elements
	 */
	int sizeOfFilteredCodeElements(String codeBaseId, String value, String sortOrder, Collection<Filter> filters,
			boolean onlyUsable, boolean onlyActive, String selectedCodeElementId);

	/**
	 * find code element by codebase and references name
	 * 
	 * @param codeBase
	 *            the codebase
	 * @param referencesName
	 *            the code element refrences name
	 * @return the code element
	 */
	CodeElement getCodeElementByReferenceName(CodeBase codeBase, String referencesName);

	/**
	 * Find all unique code base tag by codebase
	 * 
	 * @param codeBaseId
	 *            the codebase id
	 */
	Set<String> findAllTagByCodeBaseId(String codeBaseId);

	/**
	 * Find all unique code base tag by business module
	 * 
	 * @param businessModuleId
	 *            the business module id
	 */
	Set<String> findAllCodeBaseTag(String businessModuleId);

	/**
	 * Refesh code base in cache
	 * 
	 * @param codeBaseId
	 *            for which codebase we refresh cache
	 * @param codeElement
	 *            only one code element refesh in codebase (could be null)
	 * @param remove
	 *            the codeElements must be removed before apply changes
	 */
	CodeBase refreshInCache(String codeBaseId, CodeElement codeElement, boolean remove);

	/**
	 * lookup next codeelement order, based on active codeelements have orders
	 * 
	 * @param codeBase
	 *            the codebase
	 */
	Integer getNextSortOrderByCodeBase(CodeBase codeBase);
}
