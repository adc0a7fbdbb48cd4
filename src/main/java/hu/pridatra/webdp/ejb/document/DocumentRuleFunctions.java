/*
 * Exposes two static rule functions, registered under the container name "documentRules", that
 * list the documents linked to a business entity, either as their main entity or as their partner.
 * Both delegate to getItems. It builds equality filters on the entity descriptor and id, queries
 * the document entity through the data source manager, and then merges in the caller's pending
 * changes. Unsaved dirty documents are added or replaced, and deleted ones are removed. Nothing is
 * queried while the main entity has no id, so for a new entity only pending documents appear.
 */
package hu.pridatra.webdp.ejb.document;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.MvelQuery;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterStringHolder;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Rule metódusok
 *
 */
@RuleFunctionContainer("documentRules")
public class DocumentRuleFunctions {
    /**
     * The class holds only static functions, so it is never instantiated.
     */
    private DocumentRuleFunctions() {
    }

    /**
     * Visszaadja a kiválasztott üzleti entitáshoz kapcsolt dokumentumokat
     *
     * @param filterString      string filter
     * @param mainEntity        fő entitás
     * @param context           context
     * @param documentListHolder a módosított és törölt dokumentumokat tartalmazó holder
     * @return a dokumentumokat tartalmazó lista
     */
    public static Collection<Object> getDocItems(@Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
            @Param("context") MvelQuery.MvelQueryContext context, @Param("documentListHolder") DocumentListHolder documentListHolder) {
        // Matches documents whose businessEntityDescriptor and entityId point at mainEntity.
        return getItems(filterString, mainEntity, context, documentListHolder, false);
    }

    /**
     * Visszaadja azokat a dokumentumokat, amelyeknek a kiválasztott üzleti entitás a partnere
     *
     * @param filterString      string filter
     * @param mainEntity        fő entitás
     * @param context           context
     * @param documentListHolder a módosított és törölt dokumentumokat tartalmazó holder
     * @return a dokumentumokat tartalmazó lista
     */
    public static Collection<Object> getDocItemsByPartner(@Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
            @Param("context") MvelQuery.MvelQueryContext context, @Param("documentListHolder") DocumentListHolder documentListHolder) {
        // Matches documents whose partnerBusinessEntityDescriptor and partnerId point at
        // mainEntity.
        return getItems(filterString, mainEntity, context, documentListHolder, true);
    }

    /**
     * @param filterString string filter
     * @param mainEntity   main entity
     * @param context      context
     * @param byPartner    partner szerinti szűrés?
     * @return a dokumentumokat tartalmazó lista
     */
    private static Collection<Object> getItems(String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context, DocumentListHolder documentListHolder, boolean byPartner) {

        // Two descriptors are needed: the document descriptor selects what is queried, and the
        // main entity descriptor becomes a filter value.
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        BusinessEntityDescriptor documentDescriptor = businessEntityManager.getBusinessEntity(DocumentEntity.class);
        BusinessEntityDescriptor mainEntityDescriptor = businessEntityManager.getBusinessEntityById(mainEntity.getBusinessEntityDescriptorId());
        List queryResult = new ArrayList<>();
        // A main entity with a null id cannot be referenced by stored documents, so queryResult
        // stays empty and only pending documents are merged below.
        if (mainEntity.getId() != null) {

            List<Filter> filters = byPartner ? createPartnerEntityFilters(filterString, mainEntityDescriptor, mainEntity.getId()) :
                    createMainEntityFilters(filterString, mainEntityDescriptor, mainEntity.getId());

            // Fetches every match in a single page, starting at offset 0 with size
            // Integer.MAX_VALUE, in the current user's context.
            queryResult = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class)
                    .find(null, documentDescriptor.getId(), filters, null, null, null,
                            createDataSourceContext(context), 0, Integer.MAX_VALUE);

        }
        // If find hands back null, the pending changes are not applied and a fresh empty list is
        // returned.
        if (queryResult != null) {
            // a még nem mentett dokumentumokat hozzáadjuk, a törölteket eltávolítjuk
            if (documentListHolder != null) {
                for (DocumentEntity documentEntity : documentListHolder.getDirtyDocuments()) {
                    // Only dirty documents without a persisted id (null or negative) are merged,
                    // because saved ones already come from the query. For example, a new document
                    // with id -2 that is not yet in the list is appended.
                    if (documentEntity.getId() == null || documentEntity.getId() < 0) {
                        updateDocumentInList(queryResult, documentEntity, false);
                    }
                }
                // Deletions run after the additions, so a document that is both dirty and deleted
                // ends up absent.
                for (DocumentEntity documentEntity : documentListHolder.getDeletedDocuments()) {
                    updateDocumentInList(queryResult, documentEntity, true);
                }
            }
            return queryResult;
        }
        return Lists.newArrayList();
    }

    /**
     * Matches by id when documentEntity has one, otherwise by documentFieldName. A null or empty
     * collection, or a null document, yields false.
     */
    private static boolean documentInCollection(Collection<DocumentEntity> collection, DocumentEntity documentEntity) {
        if (CollectionUtils.isNotEmpty(collection) && documentEntity != null) {
            for (DocumentEntity businessEntity : collection) {
                if (documentEntity.getId() != null && ObjectUtils.equals(businessEntity.getId(), documentEntity.getId())) {
                    return true;
                } else if (documentEntity.getId() == null && documentEntity.getDocumentFieldName() != null && documentEntity.getDocumentFieldName().equals(businessEntity.getDocumentFieldName())) {
                    return true;
                }
            }
            return false;
        } else
            return false;
    }


    /**
     * Appends documentEntity when it is absent, unless onlyRemove is set or it has neither an id
     * nor an unsaved file. Otherwise it replaces the matching item in place, or with onlyRemove
     * just removes it. Example: deleting id 7 found at index 2 removes index 2 and shifts the
     * later items down by one.
     */
    private static void updateDocumentInList(List<DocumentEntity> collection, DocumentEntity documentEntity, boolean onlyRemove) {
        if (!documentInCollection(collection, documentEntity)) {
            if (!onlyRemove && collection != null && (documentEntity.getId() != null || documentEntity.getUnsavedFile() != null)) {
                collection.add(documentEntity);
            }
        } else {
            int index = -1;
            // The search stops at the first hit. List items without an id match by
            // documentFieldName only when documentEntity carries an unsaved file, and when no
            // index is found the list is left unchanged.
            for (int i = 0; i < collection.size() && index < 0; i++) {
                DocumentEntity document = collection.get(i);
                if (document.getId() != null) {
                    if (document.getId().equals(documentEntity.getId())) {
                        index = i;
                    }
                } else if (documentEntity.getUnsavedFile() != null &&
                        StringUtils.isNotEmpty(document.getDocumentFieldName())) {
                    if (document.getDocumentFieldName().equals(documentEntity.getDocumentFieldName())) {
                        index = i;
                    }
                }
            }
            if (index > -1) {
                collection.remove(index);
                if (!onlyRemove) {
                    // Reinserting at the same index keeps the query order for the replaced
                    // document.
                    collection.add(index, documentEntity);
                }
            }
        }
    }


    /**
     * Szűrők létrehozása
     *
     * @return lista, a paraméterként kapott szűrő változóval kiegészítve
     */
    private static List<Filter> createMainEntityFilters(String filterString, BusinessEntityDescriptor entityDescriptor, Object entityId) {

        // The entity id is compared as a string, so a Long 42 becomes "42". A null or empty
        // filterString adds no extra filter.
        List<Filter> filters = new ArrayList<>();
        filters.add(new Compare.Equal("businessEntityDescriptor", entityDescriptor));
        filters.add(new Compare.Equal("entityId", entityId.toString()));
        if (StringUtils.isNotEmpty(filterString)) {

            filters.add(new FilterStringHolder(filterString));
        }
        return filters;
    }

    /**
     * Szűrők létrehozása
     *
     * @return lista, a paraméterként kapott szűrő változóval kiegészítve
     */
    private static List<Filter> createPartnerEntityFilters(String filterString, BusinessEntityDescriptor entityDescriptor, Object entityId) {

        List<Filter> filters = new ArrayList<>();
        // Same shape as the main-entity filters, but on the partner fields.
        filters.add(new Compare.Equal("partnerBusinessEntityDescriptor", entityDescriptor));
        filters.add(new Compare.Equal("partnerId", entityId.toString()));
        if (StringUtils.isNotEmpty(filterString)) {

            filters.add(new FilterStringHolder(filterString));
        }
        return filters;
    }


    private static DataSourceContext createDataSourceContext(MvelQuery.MvelQueryContext context) {
        // Carries the querying user's id and language code from the rule context into the data
        // source call.
        return new DataSourceContext(context.getUser().getId(), context.getUser().getLanguageCode());
    }

}
