/*
 * Collects business-entity suggestions from a configured subset of the injected suggesters and
 * keeps only those whose entity descriptor the requesting user may access. init builds the enabled
 * list once from the comma-separated suggester_classes property. suggest reads that list, fills in
 * the search language from the user record and checks access through the authorization manager. It
 * caches each access answer per descriptor id for the length of one call.
 * convertEntityToSuggestion ignores the configuration and asks every injected suggester.
 */
package hu.pridatra.webdp.ejb.suggestion;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggester;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggesterService;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggesterServiceRemote;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggestion;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(BusinessEntitySuggesterService.class)
@Remote(BusinessEntitySuggesterServiceRemote.class)
public class BusinessEntitySuggesterServiceBean implements BusinessEntitySuggesterService {

    private static final Logger LOG = LoggerFactory.getLogger(BusinessEntitySuggesterServiceBean.class);

    @Inject
    private Instance<BusinessEntitySuggester> suggesters;

    /**
     * Filled only by init, and stays empty when the property is missing or names no injected
     * class; in that case suggest returns an empty list.
     */
    private List<BusinessEntitySuggester> enabledSuggesters = new ArrayList<BusinessEntitySuggester>();

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private UserManager userManager;


    @PostConstruct
    public void init() {
        // Entries are compared with fully qualified class names exactly as written, because the
        // split does not trim: "a.B, c.D" yields " c.D", which matches nothing.
        Optional<Set<String>> suggesterClassNames = Optional
                .ofNullable(ApplicationProperties.getProperty("suggester_classes"))
                .map(propVal -> Sets.newHashSet(Splitter.on(",").split(propVal)));

        if (suggesters != null) {
            for (BusinessEntitySuggester suggester : suggesters) {
                if (suggesterClassNames.isPresent()
                        && suggesterClassNames.get().contains(suggester.getClass().getName())) {
                    enabledSuggesters.add(suggester);
                }
            }
        }
    }




    @Override
    public Iterable<BusinessEntitySuggestion> suggest(SearchInfo info) {
         List<BusinessEntitySuggestion> result = new ArrayList<BusinessEntitySuggestion>();

        User user = userManager.findUserByLoginName(info.getLoginName());
        // Overwrites the language on the caller's SearchInfo with the user's language code before
        // any suggester sees it.
        info.setLang(user.getLanguageCode());

        // The cache is local to one call, so rights are checked again on every search; five
        // suggestions sharing one descriptor id cost one hasRight call.
        Map<String, Boolean> businessEntityAccessCache = new HashMap<String, Boolean>();

        for (BusinessEntitySuggester suggester : enabledSuggesters) {

            for (BusinessEntitySuggestion businessEntitySuggestion : suggester.suggest(info)) {

                if (!businessEntityAccessCache.containsKey(businessEntitySuggestion.getBusinessEntityDescriptorId())) {
                    boolean hasRight = userAuthorizationManager.hasRight(user.getId(),
                            new BusinessEntityAccessAuthorizable(businessEntitySuggestion.getBusinessEntityDescriptorId()));

                    businessEntityAccessCache.put(businessEntitySuggestion.getBusinessEntityDescriptorId(), hasRight);
                }

                // The key is always present here because the block above stores it the first time
                // the descriptor id appears.
                if (businessEntityAccessCache.get(businessEntitySuggestion.getBusinessEntityDescriptorId())) {
                    result.add(businessEntitySuggestion);
                }
            }
        }

        return result;
    }


    @Override
    public BusinessEntitySuggestion convertEntityToSuggestion(BusinessEntityHolder entity, String lang) {
        // Iterates every injected suggester, enabled or not, and returns the first non-null
        // conversion; returns null when none of them can convert the entity.
        if (suggesters != null) {
            for (BusinessEntitySuggester suggester : suggesters) {
                BusinessEntitySuggestion suggestion = suggester.convertEntityToSuggestion(entity, lang);
                if (suggestion != null) {
                    return suggestion;
                }
            }
        }

        return null;
    }

}
