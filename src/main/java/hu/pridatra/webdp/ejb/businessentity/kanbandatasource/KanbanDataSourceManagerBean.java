/*
 * Builds kanban board content for one business entity type. It fetches every matching row through
 * the business entity data source and, when a category picker rule name is given, runs that rule
 * once per row to give the row a numeric category. getKanbanContent checks the context, loads the
 * records first and then hands them to the categorizer, so category keys are indexes into the
 * returned record list. While rules run, the shared entity manager is switched to COMMIT flush
 * mode and cleared after each row, and its earlier flush mode is put back afterwards.
 */
package hu.pridatra.webdp.ejb.businessentity.kanbandatasource;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.kanbandatasource.KanbanContent;
import hu.pridatra.webdp.api.kanbandatasource.KanbanDataSourceContext;
import hu.pridatra.webdp.api.kanbandatasource.KanbanDataSourceManager;
import hu.pridatra.webdp.api.kanbandatasource.KanbanDataSourceManagerRemote;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean exposed through both a local and a remote business interface; it keeps no state
 * between calls beyond its injected collaborators.
 */
@Stateless
@Local(KanbanDataSourceManager.class)
@Remote(KanbanDataSourceManagerRemote.class)
public class KanbanDataSourceManagerBean implements KanbanDataSourceManager {

    private static final Logger LOG = LoggerFactory.getLogger(KanbanDataSourceManagerBean.class);

    @EJB
    private CrudManager crudManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private RuleDataManager ruleDataManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @Override
    public KanbanContent getKanbanContent(KanbanDataSourceContext context) {

        // Property ids must be non-empty because they define both the selected columns and the
        // query row layout that categorizing rebuilds entities from.
        Assert.notNull(context, "context must be not null!");
        Assert.notNull(context.getEntityDescriptorId(), "entityDescriptorId must be not null!");
        Assert.isNotEmpty(context.getPropertyIds(), "Cannot find property ids!");
        KanbanContent content = new KanbanContent();
        // Records must be set before categories, because getCategories reads them back through
        // content.getRecords().
        content.setRecords(getRecords(context));
        content.setCategories(getCategories(content.getRecords(), context));
        return content;
    }

    private List<Object[]> getRecords(KanbanDataSourceContext context) {
        // Offset 0 with an Integer.MAX_VALUE limit disables paging, so every row matching the
        // filters is loaded in one call.
        return businessEntityDataSourceManager.find(context.getPropertyIds(),
                                                    context.getEntityDescriptorId(),
                                                    context.getFilters(),
                                                    context.getFilterParameters(),
                                                    context.getOrderByList(),
                                                    null,
                                                    context,
                                                    0,
                                                    Integer.MAX_VALUE);
    }

    /**
     * Returns a map from record index to category, or null when no rule name is set, there are no
     * records, or no row produced a category.
     */
    private Map<Integer, Integer> getCategories(List<Object[]> records, KanbanDataSourceContext context) {

        if (context.getCategoryPickerRuleName() != null && CollectionUtils.isNotEmpty(records)) {

            BusinessEntityDescriptor mainEntityDescriptor = businessEntityManager.getBusinessEntityById(context.getEntityDescriptorId());
            Assert.notNull(mainEntityDescriptor, "mainEntityDescriptor must be not null!");
            RuleEntity ruleEntity = ruleDataManager.getRuleEntity(context.getEntityDescriptorId(), context.getCategoryPickerRuleName());
            // The rule is looked up by entity descriptor id plus rule name; a missing rule fails
            // the whole request here.
            Assert.notNull(ruleEntity, "Categorizer rule '" + context.getCategoryPickerRuleName() + "' not found!");

            // prepare item descriptors and query row context
            Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(mainEntityDescriptor,
                                                                                                                 context.getPropertyIds(),
                                                                                                                 false).getItemDescriptors();
            // One query row context is built and reused for every record, since all records share
            // the same property layout.
            QueryRow.QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(mainEntityDescriptor, itemDescriptors, context.getPropertyIds());
            Map<Integer, Integer> categories = new HashMap<>();

            EntityManager entityManager = crudManager.getEntityManager();
            // The previous flush mode is saved here and restored in the finally block. With COMMIT
            // mode, JPA does not flush pending changes before each query a rule may run.
            FlushModeType flushMode = entityManager.getFlushMode();
            entityManager.setFlushMode(FlushModeType.COMMIT);
            try {
                for (int i = 0; i < records.size(); i++) {

                    // Each iteration ends by clearing the entity manager, which detaches whatever
                    // the conversion and the rule loaded so the persistence context does not grow
                    // across rows.
                    QueryRow queryRow = new QueryRow(records.get(i), queryRowContext);
                    // The descriptor is taken per row from the query row, so a row of a subtype is
                    // converted into that subtype's Java class rather than the main one.
                    BusinessEntityDescriptor entityDescr = businessEntityManager.getBusinessEntityById(queryRow.getBusinessEntityDescriptorId());
                    // convert queryRow to entity
                    BusinessEntityHolder<?> entity = (BusinessEntityHolder<?>) QueryRowUtil.convertQueryRowToEntity(queryRow,
                                                                                                                    entityDescr.getJavaClass(),
                                                                                                                    businessEntityManager);

                    // rule engine call
                    RuleFiringContextImpl firingContext = new RuleFiringContextImpl(context.getUserId());
                    // A fresh firing context is made for every row, with the requesting user's id,
                    // an empty EntityInfo and entity copying turned off.
                    firingContext.setEntityInfo(new EntityInfo());
                    firingContext.setEntityCopyDisabled(true);
                    Object result = ruleExecutor.fireDynamicRule(ruleEntity, entity, null, firingContext);
                    // An Integer result becomes the category as is; for example, a rule returning
                    // 3 for the fifth record puts 4 → 3 into the map.
                    if (result instanceof Integer) {
                        categories.put(i, (Integer) result);
                    } else if (result instanceof String) {
                        // A String result is upper-cased and matched against the WebdpThemeColor
                        // constants, and the constant's ordinal becomes the category, so a
                        // lower-case constant name still matches.
                        final String colorName = ((String) result).toUpperCase();
                        WebdpThemeColor color = null;
                        try {
                            color = WebdpThemeColor.valueOf(colorName);
                        } catch (IllegalArgumentException exeption) {
                            // An unknown colour name logs the allowed names and fails the whole
                            // request, passing the same list as a message parameter.
                            LOG.error("Category must be one of " + StringUtils.join(WebdpThemeColor.values(), ", "));
                            throw new BaseException("wdp/kanban/categoryRuleInvalidString",
                                                    new Object[] { StringUtils.join(WebdpThemeColor.values(), ", ") });
                        }
                        if (color != null) {
                            categories.put(i, new Integer(color.ordinal()));
                        }
                    } else if (result != null) {
                        // Any other non-null type fails the request; a null result just leaves
                        // that row without a category.
                        throw new BaseException("Category type is not supported!");
                    }
                    //detaching
                    entityManager.clear();
                }
            } finally {
                // Runs even when a rule throws, so the caller's flush mode is never left at
                // COMMIT.
                entityManager.setFlushMode(flushMode);
            }
            // An empty map is reported as null, the same as when no rule is configured.
            return !categories.isEmpty() ? categories : null;
        }
        return null;
    }

}
