package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.mobile.api.model.page.EditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Tab;
import hu.pridatra.webdp.mobile.api.model.page.TabbedEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardStepDTO;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.filter.And;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.PageUtils;
import hu.pridatra.webdp.util.Pair;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

	@EJB private BusinessEntityManager businessEntityManager;

	@EJB private ScreenComponentManager screenComponentManager;

	@EJB private EntityFilterDataManager entityFilterDataManager;

	private MobilePageUtils mobilePageUtils;

	private List<PageDataInfo> getPageDataInfo(final PageEntity pageEntity,
			String componentId,
			final BusinessEntityDescriptor entityDescriptor,
			final DeviceType deviceType,
			final String relationItemId,
			final boolean allTabsData) {
		final List<PageDataInfo> result = Lists.newArrayList();

		// With no page entity, comment and document entities get a built-in edit page with a fixed
		// component id. Fields are read from the descriptor looked up by id, while the result
		// carries the descriptor passed in.
		if ("wdp/CommentEntity".equals(entityDescriptor.getId()) && pageEntity
				== null) {

			final PageDTO pageDTO = CommentUtils.createCommentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/CommentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/CommentEntity/commentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		if ("wdp/DocumentEntity".equals(entityDescriptor.getId())
				&& pageEntity == null) {

			final PageDTO pageDTO = DocumentUtils.createDocumentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/DocumentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/DocumentEntity/documentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		if ("wdp/CommentEntity".equals(entityDescriptor.getId()) && pageEntity
				== null) {

			final PageDTO pageDTO = CommentUtils.createCommentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/CommentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/CommentEntity/commentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		// From here on the page entity must be non-null, because the descriptor comparison below
		// dereferences it.
		final PageDTO pageDTO = convertPageEntityToDTO(pageEntity, deviceType);

		List<String> pageComponentIds = Lists.newArrayList();
		if (componentId == null) {
			if (pageDTO instanceof EditPageDTO) {
				// Only tabbed edit pages expand to several components when all tabs are requested.
				// Every other page type resolves to a single component.
				if (allTabsData && pageDTO instanceof TabbedEditPageDTO) {
					pageComponentIds = getTabbedEditPageComponentIds(
							(TabbedEditPageDTO) pageDTO);
				} else {
					componentId = getEditPageComponentId(
							(EditPageDTO) pageDTO);
				}
			} else if (pageDTO instanceof ListPageDTO)  {
				componentId = ((ListPageDTO) pageDTO).getListComponent();
			} else if (pageDTO instanceof WizardPageDTO) {
				// Wizards start from the first step's component, so a wizard with no steps throws
				// here.
				componentId = ((WizardStepDTO) ((WizardPageDTO) pageDTO).getSteps().get(0)).
						getPageComponentId();
			}
		}
		// Returns null only when a single component was wanted. With all tabs requested the list
		// may be empty, for example when every tab is a relation tab, and an empty list is
		// returned.
		if (componentId == null && !allTabsData) {
			return null;
		}

		// A caller-supplied component id always yields exactly one entry, even when all tabs are
		// requested.
		if (componentId != null) {
			pageComponentIds.add(componentId);
		}

		for (final String pageComponentId : pageComponentIds) {
			final VisualPageComponent visualPageComponent = mobilePageUtils.getPageComponent(
					pageEntity, pageComponentId, deviceType);

			// One unresolved component discards every entry already collected and makes the whole
			// call return null.
			if (visualPageComponent == null) {
				return null;
			}

			// An explicit relation item id takes precedence over the relation configured on the
			// component, and it must exist or the assert fails.
			BusinessEntityDescriptorItem relationItem = null;
			if (relationItemId != null) {
				relationItem = businessEntityManager.getBusinessEntityDescriptorItemById(
						relationItemId);
				Assert.notNull(relationItem, "Item " + relationItemId + " doesn't exists");
			} else {
				if (visualPageComponent.getPageComponentIdAndConfig()
						.getRelationFieldDescriptorItemId() != null) {
					final String relationFieldItemId = PageUtils.getRelationFieldItemId(
							pageEntity, visualPageComponent.getPageComponentIdAndConfig().
									getPageComponentId(), deviceType);
					if (relationFieldItemId != null) {
						relationItem = businessEntityManager.getBusinessEntityDescriptorItemById(
								relationFieldItemId);
					}
				}
			}

			final BusinessEntityDescriptor componentBusinessEntityDescriptor;

			// Descriptor resolution order: the component's own descriptor id, then the relation
			// target, then the page's entity. When the component id matches the page's descriptor,
			// the passed-in descriptor is reused instead of being looked up again.
			if (visualPageComponent.getPageComponentIdAndConfig().getBusinessEntityDescriptorId()
					!= null) {
				if (Objects.equal(pageEntity.getBusinessEntityDescriptor().getId(),
						visualPageComponent.getPageComponentIdAndConfig().getBusinessEntityDescriptorId())) {
					componentBusinessEntityDescriptor = entityDescriptor;
				} else {
					componentBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									visualPageComponent.getPageComponentIdAndConfig().
											getBusinessEntityDescriptorId());
				}
			} else {
				if (relationItem != null) {
					// Assumes the relation item's descriptor is a RelationFieldDescriptor; any
					// other type throws ClassCastException.
					final RelationFieldDescriptor relationFieldDescriptor =
							(RelationFieldDescriptor) relationItem.getDescriptor();
					componentBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									relationFieldDescriptor.getTargetBusinessEntityId());

				} else {
					componentBusinessEntityDescriptor = entityDescriptor;
				}
			}

			Map<String, FieldDTO> fieldsFromPage = null;
			// Only edit and wizard pages carry field definitions. List pages keep null here.
			if (pageDTO instanceof EditPageDTO || pageDTO instanceof WizardPageDTO) {
				fieldsFromPage = getFieldsFromPage(pageDTO, componentBusinessEntityDescriptor,
						deviceType, pageComponentId);
			}

			result.add(new PageDataInfo(pageEntity, pageDTO, pageComponentId,
					visualPageComponent, componentBusinessEntityDescriptor, relationItem,
					fieldsFromPage, getConfigItems(pageDTO)));
		}

		return result;
	}

	/**
	 * Returns the first tab that does not show a named relation. Returns null when every tab is a
	 * relation tab or for other edit page types.
	 */
	private String getEditPageComponentId(final EditPageDTO pageDTO) {
		if (pageDTO instanceof SimpleEditPageDTO) {
			return ((SimpleEditPageDTO) pageDTO).getPageComponentId();
		} else if (pageDTO instanceof TabbedEditPageDTO) {
			for (final Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
				if (tab.getRelationInfo() != null && tab.getRelationInfo()
						.getRelationName() != null) {
					continue;
				}
				return tab.getPageComponentId();
			}
		}
		return null;
	}

	/**
	 * Same tab filter as the single-component lookup, but keeps every matching tab in tab order.
	 * The list is sized for all tabs as an upper bound.
	 */
	private List<String> getTabbedEditPageComponentIds(
			final TabbedEditPageDTO pageDTO) {
		final List<String> componentIds = new ArrayList<>(
				pageDTO.getTabs().size());
		for (final Tab tab : pageDTO.getTabs()) {
			if (tab.getRelationInfo() != null && tab.getRelationInfo()
					.getRelationName() != null) {
				continue;
			}
			componentIds.add(tab.getPageComponentId());
		}
		return componentIds;
	}

	/**
	 * Keys are (component id, reference name). A later item with the same pair replaces the
	 * earlier one, and non-edit pages give an empty map.
	 */
	private Map<Pair<String, String>, EditComponentConfigurationItemEntity>
			getConfigItems(final PageDTO pageDTO) {
		final Map<Pair<String, String>, EditComponentConfigurationItemEntity> result =
				new HashMap<>();
		if (pageDTO instanceof EditPageDTO) {
			final EditPageDTO editPageDTO = (EditPageDTO) pageDTO;

			if (editPageDTO.getComponentConfigs() != null) {
				for (final Map.Entry<String, String> entry : editPageDTO.getComponentConfigs()
						.entrySet()) {
					final String componentId = entry.getKey();
					final String configId = entry.getValue();
					// Configuration lookup key is component id, a slash, then config id, for
					// example "c1" and "x" give "c1/x".
					List<EditComponentConfigurationItemEntity> editComponentConfigurationItems =
							screenComponentManager.getEditComponentConfigurationItems(
									componentId, componentId + "/" + configId);

					if (editComponentConfigurationItems != null) {
						for (final EditComponentConfigurationItemEntity configItem :
								editComponentConfigurationItems) {
							result.put(new Pair<String, String>(componentId,
									configItem.getReferenceName()), configItem);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Maps a page's component id to the screen component id resolved for the entity, recording
	 * only ids that differ. Document entities and wizard pages give an empty map.
	 */
	private Map<String, String> getComponentMapping(
			final BusinessEntityDescriptor businessEntityDescriptor,
			final PageEntity pageEntity, final DeviceType deviceType) {
		final Map<String, String> mapping = new HashMap<>();

		if ("wdp/DocumentEntity".equals(businessEntityDescriptor.getId())) {
			return mapping;
		}

		final PageDTO pageDTO = mobilePageUtils.convertPageToMobileFormat(pageEntity, deviceType);

		if (pageDTO instanceof ListPageDTO) {
			final MobilePageComponentDTO result = mobilePageUtils.getScreenComponentDTO(
					((ListPageDTO) pageDTO).getListComponent(), businessEntityDescriptor,
					deviceType);
			if (result != null && !Objects.equal(((ListPageDTO) pageDTO).getListComponent(),
					result.getId())) {
				mapping.put(((ListPageDTO) pageDTO).getListComponent(), result.getId());
			}
		} else if (pageDTO instanceof SimpleEditPageDTO) {
			final MobilePageComponentDTO result = mobilePageUtils.getScreenComponentDTO(
					((SimpleEditPageDTO) pageDTO).getPageComponentId(), businessEntityDescriptor,
					deviceType);
			if (result != null && !Objects.equal(((SimpleEditPageDTO) pageDTO).getPageComponentId(), result.getId())) {
				mapping.put(((SimpleEditPageDTO) pageDTO).getPageComponentId(), result.getId());
			}
		}  else if (pageDTO instanceof TabbedEditPageDTO) {
			for (final Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
				final BusinessEntityDescriptor tabBusinessEntityDescriptor;
				// Tabs showing a related entity resolve their components against the relation's
				// descriptor rather than the page's.
				if (tab.getRelationInfo() != null && tab.getRelationInfo()
						.getRelationDescriptorId() != null) {
					tabBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									tab.getRelationInfo().getRelationDescriptorId());
				} else {
					tabBusinessEntityDescriptor = businessEntityDescriptor;
				}
				if (tab.getFilterComponent() != null) {
					final MobilePageComponentDTO result =
							mobilePageUtils.getScreenComponentDTO(tab.getFilterComponent(),
									tabBusinessEntityDescriptor, deviceType);
					if (result != null && !Objects.equal(tab.getFilterComponent(), result.getId())) {
						mapping.put(tab.getFilterComponent(), result.getId());
					}
				}
				if (tab.getPageComponentId() != null) {
					final MobilePageComponentDTO result =
							mobilePageUtils.getScreenComponentDTO(tab.getPageComponentId(),
									tabBusinessEntityDescriptor, deviceType);
					if (result != null && !Objects.equal(tab.getPageComponentId(), result.getId())) {
						mapping.put(tab.getPageComponentId(), result.getId());
					}
				}
			}
		}

		return mapping;
	}

	private Filter getRelationFilter(final BusinessEntityDescriptor entityDescriptor,
			final String entityId,
			final PageDataInfo pageDataInfo,
			final Long userId, final boolean selector,
			final DataSourceContext dataSourceContext) {
		Filter filter = null;

		final BusinessEntityDescriptorItem relationItem = pageDataInfo.getRelationItem();
		final String componentId = pageDataInfo.getComponentId();

		// Branches are exclusive and checked in order, so a relation item wins over the document
		// and comment cases. Without an entity id no row filter is built.
		if (relationItem != null && entityId != null) {
			final RelationFieldDescriptor relationFieldDescriptor =
					(RelationFieldDescriptor) relationItem.getDescriptor();
			final String targetMappedBy = relationFieldDescriptor.getTargetMappedBy();
			if (targetMappedBy != null) {
				// Restricts child rows to the parent through the mapped-by path, for example
				// "order" gives "order.id" equal to the parent id cast to its key type. No filter
				// is built when the relation has no mapped-by side.
				filter = new Compare.Equal(targetMappedBy + ".id",
						businessEntityManager.getCastedId(entityDescriptor, entityId));
			}
		} else if (entityId != null && Objects.equal(
				"wdp/DocumentEntity/documentList", componentId)) {
			final Serializable castedId = businessEntityManager.getCastedId(
					entityDescriptor, entityId);
			// The owning entity is loaded only to read its descriptor id. Documents and comments
			// are matched by the raw entity id string together with that descriptor id.
			final AuditedEntity mainEntity = businessEntityManager.getEntityByClassAndId(
					entityDescriptor.getJavaClass(), castedId);
			filter = new And(
					new Compare.Equal("entityId", entityId),
					new Compare.Equal("businessEntityDescriptor.id",
							mainEntity.getBusinessEntityDescriptorId()));
		} else if (entityId != null && isCommentComponent(pageDataInfo.getVisualPageComponent())) {
			final Serializable castedId = businessEntityManager.getCastedId(
					entityDescriptor, entityId);
			final AuditedEntity mainEntity = businessEntityManager.getEntityByClassAndId(
					entityDescriptor.getJavaClass(), castedId);
			filter = new And(
					new Compare.Equal("entityId", entityId),
					new Compare.Equal("businessEntityDescriptor.id",
							mainEntity.getBusinessEntityDescriptorId()));
		}

		// For selectors this changes the data source context instead of the returned filter. The
		// selector filter is ANDed onto any existing primary filter.
		if (selector && relationItem != null) {
			final RelationFieldDescriptor relationFieldDescriptor =
					(RelationFieldDescriptor) relationItem.getDescriptor();
			if (relationFieldDescriptor.getSelectorFilterId() != null) {
				final EntityFilterEntity entityFilterEntity = entityFilterDataManager.getEntityFilterEntity(
						relationFieldDescriptor.getSelectorFilterId());
				Assert.notNull(entityFilterEntity, "Entity filter doesn't exists "
						+ relationFieldDescriptor.getSelectorFilterId());

				final Pair<Expression, Map<String, Object>> relationFilterExpression =
						entityFilterDataManager.createFilterExpressions(entityFilterEntity, userId);

				if (dataSourceContext.getPrimaryFilter() != null) {

					final Expression finalExpression = ExpressionUtils.and(
							dataSourceContext.getPrimaryFilter().getFirst(),
							relationFilterExpression.getFirst());

					final Map<String, Object> finalExpressionParams = new HashMap<>();
					finalExpressionParams.putAll(dataSourceContext.getPrimaryFilter()
							.getSecond());
					// Relation parameters are added last, so they override primary-filter
					// parameters that share a name.
					finalExpressionParams.putAll(relationFilterExpression.getSecond());

					dataSourceContext.setPrimaryFilter(new Pair<Expression, Map<String, Object>>(
							finalExpression, finalExpressionParams));
				} else {
					dataSourceContext.setPrimaryFilter(relationFilterExpression);
				}
			}
		}

		return filter;
	}

}
