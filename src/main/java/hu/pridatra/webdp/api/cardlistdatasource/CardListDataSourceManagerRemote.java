package hu.pridatra.webdp.api.cardlistdatasource;

/**
 * Remote contract that builds card list content for a given request context.
 */
public interface CardListDataSourceManagerRemote {

    /**
     * Returns with a content of card list component belong to specified context
     *
     * @param context the context of request
     * @return the content of card list component
     */
    public CardListContent getCardListContent(CardListDataSourceContext context);
}
