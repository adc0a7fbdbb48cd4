package hu.pridatra.webdp.ejb.pagetemplatemanagment;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.rule.decisiontable.model.DecisionTableModel;
import hu.pridatra.webdp.model.rule.decisiontable.model.IfStatement;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A felületsablonok kezelésére szolgáló adat-szintű manager réteg.
 */
@Stateless
@Local(PageTemplateDataManager.class)
@Remote(PageTemplateDataManagerRemote.class)
public class PageTemplateDataManagerBean extends AbstractManager implements PageTemplateDataManager {

    /**
     * Puffereket kezelő cache menedzser.
     */
    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Üzlet entitás leíró manager.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Page entitások cache-je referenceName alapján (Map<id,PageEntity>).
     */
    private WebdpCache<String, PageEntity> pageEntityCacheByName;
    /**
     * Page entitások cache-je üzleti objektum azonosító alapján. (Map<businessEntityDescriptorId,Set<PageEntity>>)
     */
    private WebdpCache<String, Set<PageEntity>> pageEntityCacheByEntityDescriptorId;
    /**
     * Oldal id lista a gyermek típus referencia nevekkel (Map<id,Collection<id>>)
     */
    private WebdpCache<String, Collection<String>> childPageIdCacheByParentPageId;
    /**
     * Nyelvi menedzser.
     */
    @EJB
    private UniversalLanguageManager univManager;
    /**
     * Felhasználó menedzser.
     */
    @EJB
    private UserManager userManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private EventEntityManager eventEntityManager;

    /**
     * Inicializálja a cache változókat.
     */
    @PostConstruct
    public void init() {
        // The cache fields are assigned only here, so they stay null until PostConstruct has run.
        pageEntityCacheByName = cacheManager.getCache("Page entities by name");
        pageEntityCacheByEntityDescriptorId = cacheManager.getCache("Page entities by entity descriptor id");
        childPageIdCacheByParentPageId = cacheManager.getCache("Page template data manager childPageIdCacheByParentPageId");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageEntity getPageEntity(String id) {
        // Ids have the form descriptorId/referenceName, as getPageWithParent relies on.
        return find(PageEntity.class, id);
    }

    /**
     * A paraméterként kapott üzleti entitáshoz tartozó oldalak közül visszaadja a megadott referencia nevű oldalt.
     *
     * @param businessEntityDescriptor üzleti entitás, amihez a felületsablon tartozik
     * @param referenceName         a felületsablon referencia neve
     * @return page entity, ha létezik ilyen, egyébként null
     */
    public PageEntity getPageEntityByReferenceName(BusinessEntityDescriptor businessEntityDescriptor, String referenceName) {
        // Direct query with no cache and no parent lookup. Only a page owned by the given
        // descriptor is returned.
        return runJPQLQueryWithSingleResult(
                "select p from PageEntity p where p.referenceName = ? and p.businessEntityDescriptor = ?",
                PageEntity.class, referenceName, businessEntityDescriptor
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PageEntity> getAllPageEntities() {
        return findAll(PageEntity.class);
    }

    /**
     * A megadott {@link PageEntity} példány cache-ét, validációját, ill. mentését valósítja meg.
     *
     * @param entity           a mentendő page entity
     * @param executionContext metódus futtatási kontextus
     * @return mentett page entity
     */
    @Override
    public PageEntity saveEntity(PageEntity entity, MethodExecutionContext executionContext) {
        // Validáció
        ValidationException validationException = new ValidationException();

        // The name clash check runs only for new pages, those with no id yet. It goes through
        // getPageEntityByName, so a name already used on an ancestor descriptor also counts as
        // taken, and the lookup may add that ancestor page to the caches.
        if (StringUtils.isEmpty(entity.getReferenceName())) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_no_name");
        } else if (!StringUtils.isEmpty(entity.getReferenceName()) && StringUtils.isEmpty(entity.getId()) &&
                getPageEntityByName(entity.getBusinessEntityDescriptor().getId(), entity.getReferenceName()) != null) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_pagename_already_exists");
        }
        if (StringUtils.isEmpty(entity.getDisplayNameUniv())) {
            validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_no_nameuniv");
        }
        //ha a leírón már másik default, illetve selector oldal van beállítva, akkor hibát jelzünk
        if (!validateDefaultPage(entity)) {
            validationException.addValidationMessage("defaultPage", "wdp/PageEntity/defaultPage", "wdp/anotherDefaultPageExists");
        }
        if (!validateSelectorPage(entity)) {
            validationException.addValidationMessage("selectorPage", "wdp/PageEntity/selectorPage", "wdp/anotherSelectorPageExists");
        }

        // Runs after all checks so every failed field is reported in one exception. Saving and
        // caching follow only when it returns.
        validationException.throwThis();

        // Caching comes after the save so the cached entity carries the id written by it. That id
        // is also needed below to find descendant keys.
        save((AuditedEntity) entity, executionContext);

        // Módosított entitás bekerül a cache-be
        pageEntityCacheByName.put(entity.getBusinessEntityDescriptor().getId() + "/" + entity.getReferenceName(), entity);

        // Bekerül az üzleti objektum azonosító szerinti gyorsítótárba is
        putIntoPageEntityCacheByEntityDescriptorId(entity);

        // A gyermek leírók alatt cache-elt példányok érvénytelenítése
        final String pageId = entity.getId();
        // Pages found by getPageEntityByName on a parent descriptor are also cached under
        // descendant keys. This list holds those keys, for example "c/C/edit" pointing at page
        // "p/P/edit". Each one has to be revisited so descendants stop seeing the old instance.
        removeDescendantCacheEntries(pageId);

        return entity;
    }

    /**
     * Ellenőrzi, hogy a mentett oldal nem ütközik-e a leíró már meglévő default oldalával.
     *
     * @param pageEntity mentett felületsablon entitás
     * @return igaz, ha a leírón másik oldal van default oldalként beállítva, ha nincs default oldal, ha az oldal új,
     * vagy ha a default oldal referencia neve megegyezik a mentett oldaléval; egyébként hamis
     */
    private boolean validateDefaultPage(PageEntity pageEntity) {
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId());
        final String defaultPageOnDescriptor = businessEntityDescriptor.getDefaultPage();
        // When the descriptor names another page as default, the check passes at once. The lookup
        // below runs only when the descriptor's default is empty or is this page.
        if (defaultPageOnDescriptor != null && !defaultPageOnDescriptor.equals(pageEntity.getId())) {
            //a leírón másik oldal a default oldal
            return true;
        } else {
            //lekérdezzük a leíróhoz kapcsolódó default oldalt
            final PageEntity defaultPage = getDefaultPage(businessEntityDescriptor.getId());
            // Passes when no default page is found, when the page is new and has no id yet, or
            // when the found default has the same reference name.
            if (defaultPage == null || StringUtils.isEmpty(pageEntity.getId()) || ((defaultPage).getReferenceName().equals(pageEntity.getReferenceName()))) {
                return true;
            }
        }

        return false;

    }

    /**
     * Ellenőrzi, hogy a mentett oldal nem ütközik-e a leíró már meglévő selector oldalával.
     *
     * @param pageEntity mentett felületsablon entitás
     * @return igaz, ha a leírón másik oldal van selector oldalként beállítva, ha nincs selector oldal, ha az oldal új,
     * vagy ha a selector oldal referencia neve megegyezik a mentett oldaléval; egyébként hamis
     */
    private boolean validateSelectorPage(PageEntity pageEntity) {
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId());
        final String selectorPageOnDescriptor = businessEntityDescriptor.getSelectorPage();
        // Same rules as validateDefaultPage, applied to the selector page reference.
        if (selectorPageOnDescriptor != null && !selectorPageOnDescriptor.equals(pageEntity.getId())) {
            //a leírón másik oldal a selector oldal
            return true;
        } else {
            //lekérdezzük a leíróhoz kapcsolódó selector oldalt
            final PageEntity selectorPage = getSelectorPage(businessEntityDescriptor.getId());
            if (selectorPage == null || StringUtils.isEmpty(pageEntity.getId()) || ((selectorPage).getReferenceName().equals(pageEntity.getReferenceName()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deletePageEntity(PageEntity entity, MethodExecutionContext executionContext) {
        deletePageEntity(entity, true, executionContext);
    }

    /**
     * A megadott page entitás cache-ből törlését, valamint törlését valósítja meg.
     *
     * @param entity           törlendő felületsablon példány
     * @param validate         végezzen-e validációt
     * @param executionContext metódus futtatási kontextus
     */
    private void deletePageEntity(PageEntity entity, boolean validate, MethodExecutionContext executionContext) {
        if (validate) {
            // Validation runs before any cache change, so a rejected delete leaves both caches
            // untouched.
            validatePageEntityDelete(entity, executionContext);
        }
        pageEntityCacheByName.remove(entity.getBusinessEntityDescriptor().getId() + "/" + entity.getReferenceName());
        removeFromPageEntityCacheByEntityDescriptorId(entity);
        removeDescendantCacheEntries(entity.getId());

        delete((AuditedEntity) entity, executionContext);
    }

    /**
     * Drops the entries that getPageEntityByName cached for the given page under descendant
     * descriptors' keys.
     */
    private void removeDescendantCacheEntries(String pageId) {
        final Collection<String> pageIds = childPageIdCacheByParentPageId.get(pageId);
        if (CollectionUtils.isNotEmpty(pageIds)) {
            pageIds.forEach((id) -> {
                final PageEntity pageEntity = pageEntityCacheByName.get(id);
                // A descendant key is kept only when it now maps to a page whose id equals the
                // key, that is a page the descendant owns itself. An inherited or missing entry is
                // removed.
                if (pageEntity == null || !id.equals(pageEntity.getId())) {
                    pageEntityCacheByName.remove(id);
                }
                // Name cache keys have the form descriptorId/referenceName, and the descriptor id
                // takes two slash-separated segments. So the first two segments of "c/C/edit" give
                // "c/C".
                final String pageDescriptorId = Joiner.on("/").join(ArrayUtils.subarray(id.split("/"), 0, 2));
                final Set<PageEntity> pageEntities = pageEntityCacheByEntityDescriptorId.get(pageDescriptorId);
                if (CollectionUtils.isNotEmpty(pageEntities)) {
                    // Every page not owned by the descendant descriptor is dropped from its set,
                    // not only the one saved or deleted here.
                    pageEntities.removeIf(page -> !page.getBusinessEntityDescriptor().getId().equals(pageDescriptorId));
                }
            });
            // The whole mapping is dropped. Later lookups through getPageEntityByName build it
            // again.
            childPageIdCacheByParentPageId.remove(pageId);
        }
    }


    /**
     * Validáció leíró törlése miatti felületsablon törlés esetén:
     * hibát dob, ha a felületsablonra menüpont hivatkozik.
     * Kódolt állapotgép esetén nem végez ellenőrzést.
     *
     * @param entity A validálandó felületsablon példány
     * @param executionContext A metódus futtatási környezete, amely a jelenlegi felhasználó azonosítóját is tartalmazza.
     */
    private void validatePageEntityByDescriptorDelete(PageEntity entity, MethodExecutionContext executionContext) {
        // Uses the descriptor held by the page without reloading it, unlike
        // validatePageEntityDelete.
        final BusinessEntityDescriptor businessEntityDescriptor = entity.getBusinessEntityDescriptor();
        if (stateMachineManager.useCodedStateMachine(businessEntityDescriptor.getId())) {
            return;
        }
        // Messages use the configured default language, or "hu" when unset. When the context
        // carries a known user, that user's language code is used instead.
        String defaultLanguage = ApplicationProperties.getProperty("default_language", "hu");
        final List<String> validationMessages = Lists.newLinkedList();
        if (executionContext.getUserId() != null) {
            final User user = this.userManager.findUserById(executionContext.getUserId());
            if (user != null) {
                defaultLanguage = user.getLanguageCode();
            }
        }

        //a felületsablonra hivatkozó menüpontok kigyűjtése
        final List<String> menuUnivs = Lists.newArrayList();
        // Menu items refer to the page by its reference name and to the descriptor by its
        // reference name, not by ids.
        final List<MenuItem> menuItems = runJPQLQuery("select menuItem from MenuItem menuItem where menuItem.viewConfigId = ? and menuItem.businessEntityKey = ?",
                MenuItem.class, entity.getReferenceName(), businessEntityDescriptor.getReferenceName());
        for (MenuItem menuItem : menuItems) {
            menuUnivs.add(this.univManager.getValue(menuItem.getText(), defaultLanguage));
        }
        //ha van hivatkozó menüpont, validációs hibát dobunk
        if (!menuUnivs.isEmpty()) {
            // The raw list of menu texts is passed as the message parameter, whereas the full
            // delete validation joins them with commas.
            validationMessages.add(this.univManager.getValue("wdp/PageEntityDeleteValidation/menuItem", defaultLanguage, new Object[]{menuUnivs}));
            ValidationException validationException = new ValidationException();
            //Átadjuk a 'wdp/PageEntityDeleteValidation' kulcs szerinti nyelvi elemnek a validációs üzenetek listáját
            validationException.addValidationMessage(new ValidationMessage(null, null, true, "wdp/PageEntityDeleteValidation", new Object[]{validationMessages}));
            validationException.throwThis();
        }
    }

    /**
     * Validáció felületsablon törlése esetén. Hibát dob, ha a felületsablonra hivatkozik:
     *
     * - a leíró selectorPage, defaultPage vagy systemFieldsPage mezője,
     * - navigációs menüpont,
     * - oldalválasztó szabály,
     * - a leíró állapotgépének valamely átmenete,
     * - a leíró állapotgépének valamely állapota,
     * - eseményleíró default oldala.
     *
     * Kódolt állapotgép esetén nem végez ellenőrzést.
     *
     * @param entity A validálandó felületsablon példány
     * @param executionContext A metódus futtatási környezete, amely a jelenlegi felhasználó azonosítóját is tartalmazza.
     */
    private void validatePageEntityDelete(PageEntity entity, MethodExecutionContext executionContext) {
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(entity.getBusinessEntityDescriptor().getId());
        // Descriptors with a coded state machine skip every check, so their pages can be deleted
        // while still referenced.
        if (stateMachineManager.useCodedStateMachine(businessEntityDescriptor.getId())) {
            return;
        }
        String defaultLanguage = ApplicationProperties.getProperty("default_language", "hu");
        final List<String> validationMessages = Lists.newLinkedList();
        if (executionContext.getUserId() != null) {
            final User user = this.userManager.findUserById(executionContext.getUserId());
            if (user != null) {
                defaultLanguage = user.getLanguageCode();
            }
        }

        // Leíró szintű felületsablon hivatkozások összegyűjtése
        final List<String> descriptorUnivs = Lists.newArrayList();
        if (businessEntityDescriptor != null) {
            if (Objects.equals(entity.getId(), businessEntityDescriptor.getSelectorPage())) {
                descriptorUnivs.add(this.univManager.getValue("wdp/BusinessEntityDescriptor/selectorPage", defaultLanguage));
            }
            if (Objects.equals(entity.getId(), businessEntityDescriptor.getDefaultPage())) {
                descriptorUnivs.add(this.univManager.getValue("wdp/BusinessEntityDescriptor/defaultPage", defaultLanguage));
            }
            if (Objects.equals(entity.getId(), businessEntityDescriptor.getSystemFieldsPage())) {
                descriptorUnivs.add(this.univManager.getValue("wdp/BusinessEntityDescriptor/systemFieldsPage", defaultLanguage));
            }
        }
        final Joiner univJoiner = Joiner.on(", ");
        if (!descriptorUnivs.isEmpty()) {
            validationMessages.add("<br/>" + this.univManager.getValue("wdp/PageEntityDeleteValidation/entityBaseData",
                    defaultLanguage, new Object[]{univJoiner.join(descriptorUnivs)}));
        }

        //a felületsablonra hivatkozó menüpontok kigyűjtése
        final List<String> menuUnivs = Lists.newArrayList();
        final List<MenuItem> menuItems = runJPQLQuery("select menuItem from MenuItem menuItem where menuItem.viewConfigId = ? and menuItem.businessEntityKey = ?",
                MenuItem.class, entity.getReferenceName(), businessEntityDescriptor.getReferenceName());
        for (MenuItem menuItem : menuItems) {
            menuUnivs.add(this.univManager.getValue(menuItem.getText(), defaultLanguage));
        }
        if (!menuUnivs.isEmpty()) {
            validationMessages.add("<br/>" + this.univManager.getValue("wdp/PageEntityDeleteValidation/menuItem",
                    defaultLanguage, new Object[]{univJoiner.join(menuUnivs)}));
        }

        //a leíró oldalválasztó szabályai közül azok, amelyek a felületsablonra hivatkoznak
        final List<String> ruleUnivs = Lists.newArrayList();
        // Only page selector rules of this descriptor are checked, not those of parent or child
        // descriptors.
        final List<RuleEntity> ruleEntites = runJPQLQuery("select rule from RuleEntity rule where rule.type = 'PAGE_SELECTOR' and rule.parentBusinessEntity.id=?1",
                RuleEntity.class, businessEntityDescriptor.getId());
        for (RuleEntity rule : ruleEntites) {
            if (rule.getStructureType() == RuleEntityType.DecisionTableRule) {
                if (StringUtils.isNotEmpty(rule.getDecisionTableStructureXML())) {
                    // Decision tables are stored as XML and parsed again on every check.
                    final DecisionTableModel decisionTable = (DecisionTableModel) EntityUtils.fromXml(rule.getDecisionTableStructureXML());
                    //az alapértelmezett ág kimenete
                    if (decisionTable.getDefaultStatement() != null) {
                        if (Objects.equals(entity.getReferenceName(), decisionTable.getDefaultStatement().getOutputValue())) {
                            ruleUnivs.add(univManager.getValue(rule.getDisplayNameUniv(), defaultLanguage));
                            // One match is enough. The continue here and the break below add each
                            // rule at most once.
                            continue;
                        }
                    }

                    //a feltételes ágak kimenetei
                    for (Iterator<IfStatement> ifIterator = decisionTable.getIfStatements().iterator(); ifIterator.hasNext(); ) {
                        final IfStatement statement = ifIterator.next();
                        if (Objects.equals(entity.getReferenceName(), statement.getOutputValue())) {
                            ruleUnivs.add(this.univManager.getValue(rule.getDisplayNameUniv(), defaultLanguage));
                            break;
                        }
                    }
                }
            } else if (rule.getRuleContent() != null && (rule.getRuleContent().contains("'" + entity.getReferenceName() + "'") || rule.getRuleContent().contains("\"" + entity.getReferenceName() + "\""))) {
                // Other rule types are searched as plain text for the reference name in single or
                // double quotes. A page named edit matches 'edit' or "edit" anywhere in the rule
                // content.
                ruleUnivs.add(this.univManager.getValue(rule.getDisplayNameUniv(), defaultLanguage));
            }
        }
        if (!ruleUnivs.isEmpty()) {
            validationMessages.add("<br/>" + this.univManager.getValue("wdp/PageEntityDeleteValidation/pageSelectorRule",
                    defaultLanguage, new Object[]{univJoiner.join(ruleUnivs)}));
        }

        //az állapotgép átmenetei és állapotai közül azok, amelyek a felületsablonra hivatkoznak
        final StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor, null);
        if (stateMachine != null) {
            final List<String> transitionUnivs = Lists.newArrayList();
            final List<StateMachineTransition> allTransitions = stateMachine.getAllTransitions();
            for (StateMachineTransition transition : allTransitions) {
                TransitionConfiguration config = transition.getConfiguration();
                // Transitions and states refer to the page by reference name, while event
                // descriptors below match the full page id.
                if (config != null && Objects.equals(entity.getReferenceName(), config.getPageId())) {
                    transitionUnivs.add(univManager.getValue(transition.getNameUniv(), defaultLanguage));
                }
            }
            if (!transitionUnivs.isEmpty()) {
                validationMessages.add("<br/>" + this.univManager.getValue("wdp/PageEntityDeleteValidation/stateMachineTransition",
                        defaultLanguage, new Object[]{univJoiner.join(transitionUnivs)}));
            }

            final List<String> stateUnivs = Lists.newArrayList();
            final List<StateMachineState> states = stateMachine.getStates();
            for (StateMachineState state : states) {
                if (Objects.equals(state.getPageId(), entity.getReferenceName())) {
                    stateUnivs.add(univManager.getValue(state.getNameUniv(), defaultLanguage));
                }
            }
            if (!stateUnivs.isEmpty()) {
                validationMessages.add("<br/>" + this.univManager.getValue("wdp/PageEntityDeleteValidation/stateMachineState",
                        defaultLanguage, new Object[]{univJoiner.join(stateUnivs)}));
            }
        }

        //eseményleírók default oldal hivatkozásai
        List<?> objects = this.runJPQLQuery("select ed.id from EventDescriptor ed where ed.defaultPage = ?", entity.getId());
        // Only the presence of a reference is reported. The event descriptors that hold it are not
        // named.
        if (!objects.isEmpty()) {
            validationMessages.add("<br/>" + this.univManager.getValue("wdp/EventDescriptor", defaultLanguage)
                    + ": " + this.univManager.getValue("wdp/EventDescriptor/defaultPage", defaultLanguage));
        }

        if (!validationMessages.isEmpty()) {
            // Each category already starts with "<br/>", so joining with an empty separator puts
            // every category on its own line when rendered as HTML.
            final String joinValidationMessages = Joiner.on("").join(validationMessages);
            ValidationException validationException = new ValidationException();
            //Átadjuk a 'wdp/PageEntityDeleteValidation' kulcs szerinti nyelvi elemnek az összefűzött validációs üzeneteket
            validationException.addValidationMessage(new ValidationMessage(null, null, true, "wdp/PageEntityDeleteValidation", new Object[]{joinValidationMessages}));
            validationException.throwThis();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageEntity getPageEntityByName(String descriptorId, String name) {
        Assert.notNull(descriptorId, "BusinessEntityDescriptor must be not null");
        Assert.notNull(name, "Page name must be not null");

        String key;
        //az oldalt a leírón, majd annak szülő leíróin keressük
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(descriptorId);
        PageEntity ret = getPageWithParent(descriptor, name);
        // Walks up the parent chain until a page is found or the root is reached, so the nearest
        // descriptor wins. Every descriptor in the chain must resolve, otherwise getPageWithParent
        // fails on null.
        while (ret == null && descriptor.getParent() != null) {
            descriptor = businessEntityManager.getBusinessEntityById(descriptor.getParent().getId());
            ret = getPageWithParent(descriptor, name);
        }
        key = descriptorId + "/" + name;

        // The entry is stored under the requested descriptor's key even when the page was found on
        // an ancestor, and an existing entry is never overwritten. Example: asking for "edit" on
        // "c/C" and finding "p/P/edit" on the parent caches "c/C/edit", adds the page to the "c/C"
        // set and records "c/C/edit" under "p/P/edit".
        if (ret != null && pageEntityCacheByName.get(key) == null) {
            pageEntityCacheByName.put(key, ret);
            putIntoPageEntityCacheByEntityDescriptorId(ret, descriptorId);
            final String pageId = ret.getId();
            // The key equals the page id only when the page belongs to the requested descriptor
            // itself. No descendant entry needs tracking then.
            if (!key.equals(pageId)) {
                Collection<String> ids = childPageIdCacheByParentPageId.get(pageId);
                if (ids == null) {
                    ids = new ArrayList<>();
                    childPageIdCacheByParentPageId.put(pageId, ids);
                }
                // Without this check, repeated lookups would add the same key many times.
                if (!ids.contains(key)) {
                    ids.add(key);
                }
            }
        }
        return ret;
    }

    /**
     * A megadott leíróhoz tartozó, adott nevű felületsablont adja vissza, előbb a cache-ből, majd az adatbázisból.
     *
     * @param descriptor   üzleti entitás leíró
     * @param name         felületsablon neve
     * @return             felületsablon entitás példány, vagy null
     */
    private PageEntity getPageWithParent(BusinessEntityDescriptor descriptor, String name) {
        // Page ids are built as descriptorId/referenceName, so the cache key doubles as the
        // primary key for the database lookup.
        final String cacheKey = descriptor.getId() + "/" + name;
        PageEntity pageEntity = pageEntityCacheByName.get(cacheKey);
        // A miss is not cached, so each lookup of an absent name queries the database again.
        if (pageEntity == null) {
            pageEntity = getPageEntity(cacheKey);
            if (pageEntity != null) {
                pageEntityCacheByName.put(cacheKey, pageEntity);
                putIntoPageEntityCacheByEntityDescriptorId(pageEntity);
            }
        }
        return pageEntity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor entity) {
        return getPagesByBusinessEntity(entity, null);
    }

    public List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor entity, Set<PageType> pageTypes) {
        StringBuilder sb = new StringBuilder().append("select page from PageEntity page where page.businessEntityDescriptor = :descr");
        // At most two named parameters are ever set.
        Map<String, Object> params = new HashMap<>(2);

        // An empty or null set applies no type filter. One type is matched by equality, and
        // several are matched with IN against the whole set.
        if(CollectionUtils.isEmpty(pageTypes)) {
            params.put("descr", entity);
        } else if(pageTypes.size() == 1) {
            params.put("descr", entity);
            params.put("pageTParam", pageTypes.iterator().next());
            sb.append(" and page.pageType = :pageTParam");
        } else {
            params.put("descr", entity);
            params.put("pageTParam", pageTypes);
            sb.append(" and page.pageType in :pageTParam");
        }

        return runJPQLQuery(sb.toString(), PageEntity.class, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deletePageEntitiesByDescriptor(BusinessEntityDescriptor descriptor, MethodExecutionContext executionContext) {
        // Each page is checked and then deleted in turn, so a failed check ends the loop after
        // earlier pages have already been passed to delete.
        List<PageEntity> pageEntities = runJPQLQuery("select page from PageEntity page where page.businessEntityDescriptor = ?", PageEntity.class, descriptor);
        for (PageEntity pageEntity : pageEntities) {
            //csak a menüpont hivatkozásokat ellenőrizzük
            validatePageEntityByDescriptorDelete(pageEntity, executionContext);
            //a teljes törlési validációt itt nem futtatjuk
            deletePageEntity(pageEntity, false, executionContext);
        }
    }

    /**
     * Lekérdezi a leíró azonosító alapján a leíró default oldalát, előbb a cache-ből, majd az adatbázisból.
     *
     * @param  businessEntityDescriptorId üzleti objektum leíró azonosító
     * @return                             default oldal, vagy null
     */
    @Override
    public PageEntity getDefaultPage(String businessEntityDescriptorId) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null!");
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        // After loadCaches every descriptor has a key, possibly with an empty set. When no cached
        // page matches, the database query below still runs.
        if (pageEntityCacheByEntityDescriptorId.getKeys().contains(businessEntityDescriptorId)) {
            Set<PageEntity> pageEntities = pageEntityCacheByEntityDescriptorId.get(businessEntityDescriptorId);
            for (PageEntity page : pageEntities) {
                // Every visited page owned by this descriptor gets the descriptor loaded above
                // assigned to it, including pages that are not the match.
                if (page.getBusinessEntityDescriptor().getId().equals(businessEntityDescriptorId)) {
                    page.setBusinessEntityDescriptor(businessEntityDescriptor);
                }
                if (page.getId().equals(businessEntityDescriptor.getDefaultPage())) {
                    return page;
                }
            }
        }
        // Matches only a page owned by this descriptor whose id the descriptor names as default. A
        // default page of a parent descriptor is not found here.
        PageEntity defaultPage = runJPQLQueryWithSingleResult("SELECT pageEntity FROM PageEntity pageEntity " +
                "where pageEntity.businessEntityDescriptor.id = ? " +
                "and pageEntity.businessEntityDescriptor.defaultPage = pageEntity.id", PageEntity.class, businessEntityDescriptorId);
        if (defaultPage != null) {
            putIntoPageEntityCacheByEntityDescriptorId(defaultPage);
            String key = defaultPage.getBusinessEntityDescriptor().getId() + "/" + defaultPage.getReferenceName();
            // An entry already cached under this name is not overwritten.
            if (pageEntityCacheByName.get(key) == null) {
                pageEntityCacheByName.put(key, defaultPage);
            }
        }
        return defaultPage;
    }

    @Override
    public PageEntity getEventDefaultPage(String eventDescriptorId) {
        Assert.notNull(eventDescriptorId, "eventDescriptorId must be not null!");
        final EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(eventDescriptorId);
        Assert.notNull(eventDescriptor);
        if (StringUtils.isNotEmpty(eventDescriptor.getDefaultPage())) {
            // The default page is stored as a full page id. The first two segments are the
            // descriptor id and the third is the page name, so "p/P/edit" resolves name "edit" on
            // "p/P". An id with fewer than three segments fails at idParts[2]. Resolving through
            // getPageEntityByName lets the page come from an ancestor descriptor.
            final String[] idParts = eventDescriptor.getDefaultPage().split("/");
            String businessEntityDescriptorId = Joiner.on("/").join(ArrayUtils.subarray(idParts, 0, 2));
            return getPageEntityByName(businessEntityDescriptorId, idParts[2]);
        }
        return null;
    }

    /**
     * Lekérdezi a leíró azonosító alapján a leíró selector oldalát, előbb a cache-ből, majd az adatbázisból.
     *
     * @param  businessentityDescriptorId üzleti objektum leíró azonosító
     * @return                             selector oldal, vagy null
     */
    @Override
    public PageEntity getSelectorPage(String businessentityDescriptorId) {
        Assert.notNull(businessentityDescriptorId, "businessentityDescriptorId must be not null!");
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessentityDescriptorId);
        // Same lookup order and caching as getDefaultPage, driven by the selector page reference.
        if (pageEntityCacheByEntityDescriptorId.getKeys().contains(businessentityDescriptorId)) {
            Set<PageEntity> pageEntities = pageEntityCacheByEntityDescriptorId.get(businessentityDescriptorId);
            for (PageEntity page : pageEntities) {
                page.setBusinessEntityDescriptor(businessEntityDescriptor);
                if (page.getId().equals(businessEntityDescriptor.getSelectorPage())) {
                    return page;
                }
            }
        }
        PageEntity selectorPage = runJPQLQueryWithSingleResult("SELECT pageEntity FROM PageEntity pageEntity " +
                "where pageEntity.businessEntityDescriptor.id = ? " +
                "and pageEntity.businessEntityDescriptor.selectorPage = pageEntity.id", PageEntity.class, businessentityDescriptorId);
        if (selectorPage != null) {
            putIntoPageEntityCacheByEntityDescriptorId(selectorPage);
            String key = selectorPage.getBusinessEntityDescriptor().getId() + "/" + selectorPage.getReferenceName();
            if (pageEntityCacheByName.get(key) == null) {
                pageEntityCacheByName.put(key, selectorPage);
            }
        }
        return selectorPage;
    }

    /**
     * Bekerül a paraméterként átadott felületsablon példány a cache-be üzleti entitás leíró azonosító szerint.
     * @param entity a bekerülő felületsablon entitás
     */
    private void putIntoPageEntityCacheByEntityDescriptorId(PageEntity entity) {
        putIntoPageEntityCacheByEntityDescriptorId(entity, null);
    }

    /**
     * Bekerül a paraméterként átadott felületsablon példány a cache-be üzleti entitás leíró azonosító szerint.
     * @param pageEntity a bekerülő felületsablon entitás
     * @param businessEntityDescriptorId üzleti entitás leíró azonosító, amely alatt a példány a cache-be kerül;
     *                                  ha üres, a felületsablon saját leírójának azonosítója (lehet {@code null})
     */
    private void putIntoPageEntityCacheByEntityDescriptorId(PageEntity pageEntity, String businessEntityDescriptorId) {
        Assert.notNull(pageEntity, "pageEntity must be not null!");
        if (StringUtils.isNotEmpty(businessEntityDescriptorId)) {
            final BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
            // A page may be cached under another descriptor only when that descriptor's Java class
            // is the page's own descriptor class or a subtype of it. This keeps inherited pages
            // under descendants only.
            Assert.isTrue(pageEntity.getBusinessEntityDescriptor().getJavaClass().isAssignableFrom(descriptor.getJavaClass()), "Invalid cache key: " + businessEntityDescriptorId + " [pageId: " + pageEntity.getId() + "]");
        }
        final String cacheKey = StringUtils.isNotEmpty(businessEntityDescriptorId) ? businessEntityDescriptorId : pageEntity.getBusinessEntityDescriptor().getId();
        Set<PageEntity> entities = pageEntityCacheByEntityDescriptorId.get(cacheKey);
        if (entities == null) {
            entities = new HashSet<>();
            pageEntityCacheByEntityDescriptorId.put(cacheKey, entities);
        } else {
            // Set.add keeps an element already equal to the new one, so the old instance is
            // removed first to make the newer one the cached instance.
            entities.remove(pageEntity);
        }

        entities.add(pageEntity);
    }

    /**
     * Kiveszi a cache-ből a megadott felületsablon entitást az azokhoz tartozó üzleti entitás leíró azonosító szerint.
     * @param entity a kiveendő page entity
     */
    private void removeFromPageEntityCacheByEntityDescriptorId(PageEntity entity) {
        Set<PageEntity> entities = pageEntityCacheByEntityDescriptorId.get(entity.getBusinessEntityDescriptor().getId());
        if (entities != null) {
            entities.remove(entity);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadCaches() {
        WebdpCacheLoader loader = new AbstractCacheLoader() {
            @Override
            public void load() {
                // Az összes üzleti objektum leíró lekérdezése
                List<BusinessEntityDescriptor> allBusinessEntity = businessEntityManager.getAllBusinessEntity();

                // Perzisztens page entity-k lekérdezése
                List<PageEntity> pageEntities = findAll(PageEntity.class);
                pageEntityCacheByEntityDescriptorId.clear();
                pageEntityCacheByName.clear();

                // A cache inicializálása
                for (BusinessEntityDescriptor entityDescriptor : allBusinessEntity) {
                    // Each descriptor gets an empty set so getDefaultPage and getSelectorPage find
                    // a key even for descriptors without pages, and so the add below has a set to
                    // use. A page whose descriptor is not among getAllBusinessEntity would make
                    // that get return null.
                    pageEntityCacheByEntityDescriptorId.put(entityDescriptor.getId(), Sets.newHashSet());
                }

                // A page entity-k bekerülnek mindkét cache-be
                for (PageEntity pageEntity : pageEntities) {
                    pageEntityCacheByName.put(pageEntity.getBusinessEntityDescriptor().getId() + "/" + pageEntity.getReferenceName(), pageEntity);
                    pageEntityCacheByEntityDescriptorId.get(pageEntity.getBusinessEntityDescriptor().getId()).add(pageEntity);
                }
            }
        };
        // The loader is attached to the descriptor cache only, yet it rebuilds the name cache as
        // well.
        pageEntityCacheByEntityDescriptorId.setCacheLoader(loader);
        loader.load();
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        // Suggestions come from the name cache values. An inherited page can sit there under
        // several descendant keys and so appear more than once.
        return SearchUtils.convertBusinessEntitiesToSuggestions(pageEntityCacheByName.values(), info);
    }

    /**
     * Returns null when no descriptor in the chain has a page with this name.
     */
    public PageEntity getPageEntityRecursively(String pageName, String entityDescriptorId) {
        PageEntity pageEntity = getPageEntityByName(entityDescriptorId, pageName);
        if (pageEntity == null) {
            BusinessEntityDescriptor tmpDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
            while (tmpDescriptor.getParent() != null) {
                pageEntity = getPageEntityByName(tmpDescriptor.getId(), pageName);
                if (pageEntity != null) {
                    return pageEntity;
                }
                tmpDescriptor = businessEntityManager.getBusinessEntityById(tmpDescriptor.getParent().getId());
            }
        }
        return pageEntity;
    }
}
