/*
 * Stateless EJB, reachable through both a local and a remote interface, that builds one page of a
 * card list. It checks the context, then asks the injected BusinessEntityDataSourceManager for two
 * things: the total number of matching records and the first page of rows. Both queries take the
 * same descriptor id, filters and filter parameters from the context, so the count and the rows
 * describe the same result set.
 */
package hu.pridatra.webdp.ejb.businessentity.cardlistdatasource;

import hu.pridatra.webdp.api.cardlistdatasource.CardListContent;
import hu.pridatra.webdp.api.cardlistdatasource.CardListDataSourceContext;
import hu.pridatra.webdp.api.cardlistdatasource.CardListDataSourceManager;
import hu.pridatra.webdp.api.cardlistdatasource.CardListDataSourceManagerRemote;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.util.Assert;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(CardListDataSourceManager.class)
@Remote(CardListDataSourceManagerRemote.class)
public class CardListDataSourceManagerBean implements CardListDataSourceManager {
    private static final Logger LOG = LoggerFactory.getLogger(CardListDataSourceManagerBean.class);

    @EJB
    private BusinessEntityDataSourceManager businessEntityDataSourceManager;

    /**
     * All three assertions run before either query. The property id list must be non-empty because
     * it becomes the selection of the row query.
     */
    public CardListContent getCardListContent(CardListDataSourceContext context) {
        Assert.notNull(context, "context must be not null!");
        Assert.notNull(context.getEntityDescriptorId(), "entityDescriptorId must be not null!");
        Assert.isNotEmpty(context.getPropertyIds(), "Cannot find property ids!");

        CardListContent content = new CardListContent();
        content.setCount(getCount(context));
        content.setRecords(getRecords(context));
        return content;
    }

    private int getCount(CardListDataSourceContext context) {
        // Counts by the "id" property with no additional joins. Ordering cannot change a count, so
        // the order list is not passed here.
        return businessEntityDataSourceManager.count("id",
                context.getEntityDescriptorId(), context.getFilters(),
                context.getFilterParameters(), null, context);
    }

    private List<Object[]> getRecords(CardListDataSourceContext context) {
        // The start index is fixed at 0 and the row limit is getItemsSize, so this only ever
        // returns the first page. Ordering comes from the context's order list, and no additional
        // joins are passed.
        return businessEntityDataSourceManager.find(context.getPropertyIds(),
                context.getEntityDescriptorId(), context.getFilters(),
                context.getFilterParameters(), context.getOrderByList(),
                null, context, 0, context.getItemsSize());
    }

}
