/*
 * Three overloads that each return a PageInfo for a business entity descriptor within a rule
 * firing context.
 */
package hu.pridatra.webdp.api.page;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.AssociationPath;
import hu.pridatra.webdp.model.page.PageInfo;
import hu.pridatra.webdp.model.rule.WebdpRule;

import java.util.List;

public interface PageInfoManagerRemote {

    /**
     * Names the entity by numeric id, with the included fields as one string and the association
     * paths as a list.
     */
    PageInfo getPageInfo(
            String businessEntityDescriptorId,
            String includedFields,
            Long entityId,
            List<AssociationPath> associationPaths,
            WebdpRule.RuleFiringContext context
    );

    /**
     * Names no entity, only the descriptor and the context.
     */
    PageInfo getPageInfo(String businessEntityDescriptorId, WebdpRule.RuleFiringContext context);

    /**
     * Takes an already held entity and a page id, plus flags for all details and for a forced
     * refresh.
     */
    PageInfo getPageInfo(
            String businessEntityDescriptorId,
            BusinessEntityHolder<?> be,
            Long pageId,
            WebdpRule.RuleFiringContext context,
            boolean includeAllDetails,
            boolean forceRefresh
    );

}
