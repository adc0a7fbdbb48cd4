/*
 * Declares the query operations that rules can run against a main business entity: select, count,
 * exists, sums, averages, min and max over entities picked by a filter string, and adding or
 * removing items. Most operations come in two overloads. One works from the main entity alone, and
 * the other first names a relation property to query through. Every call carries an
 * MvelQueryContext that supplies a language code, a user and a list of association modification
 * info.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query;

import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.user.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface MvelQuery {

    /**
     * Without a relation property the result is business entity holders; the relation overload
     * below returns plain objects instead.
     */
    public Collection<BusinessEntityHolder> select(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public Collection<Object> select(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    /**
     * Returns Serializable items reached through the named relation and picked by the filter.
     */
    public Collection<Serializable> selectItems(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public int count(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public int count(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public boolean exists(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public boolean exists(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    /**
     * Sums and averages come back as BigDecimal, while min and max return Object, so callers cast
     * to the compared property's own type.
     */
    public BigDecimal sum(String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public BigDecimal sum(String relationPropertyId, String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public BigDecimal avarage(String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public BigDecimal avarage(String relationPropertyId, String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public Object min(String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public Object min(String relationPropertyId, String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public Object max(String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public Object max(String relationPropertyId, String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    /**
     * Items are identified by a business entity name here rather than by a relation property id,
     * and nothing is returned.
     */
    public void addItems(String businessEntityName, Collection<? extends AuditedEntity> items, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    public void removeItems(String businessEntityName, Collection<? extends AuditedEntity> items, BusinessEntityHolder<?> mainEntity, MvelQueryContext context);

    /**
     * Extends Serializable, so implementations must keep all their fields serializable.
     */
    public interface MvelQueryContext extends Serializable {

        public String getLanguageCode();

        public User getUser();

        public List<AssociationModificationInfo> getAssociationModificationInfo();
    }
}
