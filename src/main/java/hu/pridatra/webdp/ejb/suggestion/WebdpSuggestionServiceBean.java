/*
 * Serves as the single entry point for general suggestions and for the category names shown with
 * them. suggest hands the search to SearchUtils.combine over eleven injected managers and returns
 * whatever the combined suggester yields for the request. getCategories builds a lookup from each
 * business entity class's simple name to its display name in the requested language, read through
 * the universal language manager.
 */
package hu.pridatra.webdp.ejb.suggestion;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.report.ReportManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.suggestion.WebdpSuggestionService;
import hu.pridatra.webdp.api.suggestion.WebdpSuggestionServiceRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(WebdpSuggestionService.class)
@Remote(WebdpSuggestionServiceRemote.class)
public class WebdpSuggestionServiceBean implements WebdpSuggestionService {

    /**
     * The only injected bean that both methods use: it is a suggestion source and also supplies
     * the descriptors behind getCategories.
     */
    @EJB
    private BusinessEntityManager businessEntityManagerBean;

    @EJB
    private CodeListManager codeListManagerBean;

    @EJB
    private StateMachineEntityDataManager stateMachineEntityDataManager;

    /**
     * Used only by getCategories to translate descriptor display names; it is not one of the
     * suggestion sources.
     */
    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private RuleDataManager ruleDataManager;

    @EJB
    private UserAuthorizationDataManager  userAuthorizationDataManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private ScreenComponentManager screenComponentManager;

    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    private MenuManager menuManager;

    @EJB
    private ReportManager reportManager;

    public Iterable<Suggestion> suggest(SearchInfo info) {
        // The sources are passed to combine in the order listed, and its result is returned as is,
        // with no further filtering or access checks in this bean.
        Iterable<Suggestion> suggestions = SearchUtils.combine(
                businessEntityManagerBean,
                screenComponentManager,
                pageTemplateDataManager,
                ruleDataManager,
                entityFilterDataManager,
                stateMachineEntityDataManager,
                codeListManagerBean,
                menuManager,
                userAuthorizationDataManager,
                systemPropertyManager,
                reportManager
        ).suggest(info);

        return suggestions;
    }

    public Map<String, String> getCategories(String lang) {
        HashMap<String, String> categories = Maps.newHashMap();

        for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityManagerBean.getAllBusinessEntity()) {
            // Keys are simple class names, so two descriptors whose classes share a simple name in
            // different packages collide, and the later one in iteration order replaces the
            // earlier.
            categories.put(businessEntityDescriptor.getJavaClass().getSimpleName(),
                    universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), lang));
        }

        return categories;
    }



}
