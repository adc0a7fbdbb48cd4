/*
 * Manages state machine entities: it parses each stored state machine XML into a StateMachine
 * structure, fills in state display names and transition configurations, and keeps the results in
 * three caches, keyed by descriptor id, by entity id, and by the descriptor that owns a borrowed
 * main machine. Most lookups read these caches first and fall back to JPQL queries, caching what
 * they build. Saving validates and prepares the structure, writes the XML and the transition
 * configuration entities, then drops borrowed main-machine entries before caching the machine
 * again; deleting removes configurations and cache entries. It also lists state code elements,
 * validates structures (against an external workflow engine when one is configured), offers search
 * suggestions and copies machines between descriptors.
 */
package hu.pridatra.webdp.ejb.statemachine;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.BusinessMethodConstants;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializer;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.hotkey.HotKeyManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.ToTransitionConfiguration;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggestion;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineEditorUtil;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineFinalNode;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTerminateNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNTaskDefinition;
import hu.pridatra.webdp.model.workflow.WorkflowServerState;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation contains several manually cached elements as
 * <ul>
 * <li>{@link #mainStateMachineCacheByEntityDescriptorId}</li>
 * <li>{@link #stateMachineCacheByStateMachineEntityId}</li>
 * <li>{@link #childDescriptorIdCacheByParentId}</li>
 * </ul>
 * which store the entities associated with an id in a Map.
 * <p>
 * Save and delete operations should update this data,
 * and loading operations should read it first.
 */
@Stateless
@Local(StateMachineEntityDataManager.class)
@Remote(StateMachineEntityDataManagerRemote.class)
public class StateMachineEntityDataManagerBean
        extends AbstractManager
        implements StateMachineEntityDataManager {

    private static final Logger logger = LoggerFactory.getLogger(StateMachineEntityDataManagerBean.class);

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private StateEntityDataManager stateEntityDataManager;

    @EJB
    private TransitionConfigurationDataManager transitionConfigurationDataManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private HotKeyManager hotKeyManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private RuleDataManager ruleDataManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private UserManager userManager;

    @EJB
    private HumanTaskManager humanTaskManager;
    
    @EJB
    private CodeListManager codeListManager;

    @EJB
    private EventEntityManager eventEntityManager;
    
    /**
     * Stays null unless the human task workflow type is EXTERNAL, see init;
     * validateStateMachineStructure treats null as the signal to skip all external engine checks.
     */
    private WorkflowEngineManager workflowManager;

    /**
     * Manual cache that stores a State machine runnable for the business entity descriptor.
     * Record exists for every {@link hu.pridatra.webdp.model.statemachine.StateMachineEntity} with {@link hu.pridatra.webdp.model.statemachine.StateMachineEntity#main} = true and potentially for every business entity descriptor
     * (also for which no main state machine exists, to avoid re-query)
     */
    private WebdpCache<String, StateMachine> mainStateMachineCacheByEntityDescriptorId;

    /**
     * Manual cache that stores state machine structures. Record exists for every {@link hu.pridatra.webdp.model.statemachine.StateMachineEntity}
     */
    private WebdpCache<String, StateMachine> stateMachineCacheByStateMachineEntityId;

    /**
     * Manual cache that stores, for a BusinessEntityDescriptor id, the ids of the descriptors cached with its main state machine.
     */
    private WebdpCache<String, Collection<String>> childDescriptorIdCacheByParentId;

    /**Marker instance to put in {@link #mainStateMachineCacheByEntityDescriptorId} in case we already know that there is no main state machine for certain businessEntityDescriptorId. */
    private static final StateMachine NULL_STATEMACHINE = new StateMachine();

    /**
     * Initialize caches.
     */
    @PostConstruct
    public void init() {

        // The three caches are looked up by these literal names; every method here reads them, so
        // they must be assigned in this PostConstruct callback before any other call.
        mainStateMachineCacheByEntityDescriptorId = cacheManager.getCache("StateMachineEntity by entity descriptor id");
        stateMachineCacheByStateMachineEntityId = cacheManager.getCache("stateMachineCacheByStateMachineEntityId");
        childDescriptorIdCacheByParentId = cacheManager.getCache("State machine data manager childDescriptorIdCacheByParentId");
        
        // The workflow engine bean is looked up only for the EXTERNAL type, and Assert.notNull
        // fails initialization if that lookup returns null.
        if (humanTaskManager.getWorkflowType() == WorkflowType.EXTERNAL) {
            workflowManager = (WorkflowEngineManager) EJBHelper.getInstance().getEjb(WorkflowEngineManager.class);
            Assert.notNull(workflowManager, "Couldn't find workflowEngineManager");
        }
    }

    /**
     * Creates a StateMachine representation for the given {@link StateMachineEntity}.
     *
     * @param stateMachineEntity ({@link hu.pridatra.webdp.model.statemachine.StateMachineEntity}) must be not empty, if null nothing will happen
     * @throws hu.pridatra.webdp.util.BaseException if the state machine xml isn't valid
     */
    private StateMachine createStateMachine(StateMachineEntity stateMachineEntity) {
        // A null entity or one without XML yields null; putStateMachineToCaches and the cache
        // loader check the XML themselves before calling, so they never get null back.
        if (stateMachineEntity == null || stateMachineEntity.getStateMachineXML() == null) {
            return null;
        }

        // The descriptor is reloaded by id before parsing, and its id is also used in the error
        // message and stored on the structure.
        BusinessEntityDescriptor businessEntityDescriptor =
                businessEntityManager.getBusinessEntityById(stateMachineEntity.getBusinessEntityDescriptor().getId());

        StateMachine stateMachine;

        // Any exception from parsing or from the state and configuration loaders is wrapped in a
        // BaseException that names the descriptor id.
        try {
            stateMachine = StateMachineEditorUtil.fromStateMachineXml(stateMachineEntity.getStateMachineXML());
            stateMachine.setReferenceName(stateMachineEntity.getReferenceName());
            stateMachine.setDisplayNameUniv(stateMachineEntity.getDisplayNameUniv());
            stateMachine.setStatMachineEntityId(stateMachineEntity.getId());
            stateMachine.setMain(stateMachineEntity.getMain());
            
            // Each state's display name is filled from the descriptor's state code elements;
            // unknown states get a placeholder name instead of failing.
            loadStateEntities(businessEntityDescriptor, stateMachine);

            // Replaces each transition's parsed configuration with the converted stored entity and
            // stamps the entity id on the transitions.
            loadTransitionConfigurations(stateMachineEntity.getId(), stateMachine);

            stateMachine.setBusinessEntityDescriptorId(businessEntityDescriptor.getId());
            
            // The structure is also attached to the entity, which is how findStateMachineEntity
            // callers reach it through getStateMachineStructure.
            stateMachineEntity.setStateMachineStructure(stateMachine);
        } catch (Exception ex) {
            throw new BaseException("Invalid state machine xml for entity: " + businessEntityDescriptor.getId(), ex);
        }

        return stateMachine;
    }
    
    @Override
    public Set<CodeElement> getAllStateMachineStates(final String businessEntityDescriptorId, Long eventId) {
        // A null descriptor id gives an empty set instead of failing; an unknown id fails the
        // Assert below.
        if (businessEntityDescriptorId == null) {
            return Sets.newHashSet();
        }
        
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        
        Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor '" + businessEntityDescriptorId + "' doesn't exists");
        // The machine comes from StateMachineManager for the event id and may belong to another
        // descriptor, so that descriptor is resolved separately from its stored descriptor id.
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor.getId(), eventId);
        
        if (stateMachine == null) {
            return Sets.newHashSet();
        }
        
        BusinessEntityDescriptor stateMachineDescr = 
            businessEntityManager.getBusinessEntityById(stateMachine.getBusinessEntityDescriptorId());
        // Three outcomes: the descriptor's state code elements when there are any; otherwise, if
        // the machine's descriptor uses a coded state machine, elements built in memory from the
        // machine's states; otherwise the empty set from the state manager.
        Set<CodeElement> stateEntities = stateEntityDataManager.getStateEntities(businessEntityDescriptor);
        if (CollectionUtils.isNotEmpty(stateEntities)) {
            //normal case, states in state machine
            return stateEntities;
        } else if (stateMachineManager.useCodedStateMachine(stateMachineDescr.getId())) {
            //states not in state machine, static states handling
            return getStateCodeElements(stateMachine, stateMachineDescr);
        } else {
            return stateEntities;
        }
        
    }

    /**
     * Builds in-memory code elements for a machine whose states have no stored code list: a
     * CodeBase named after the descriptor's reference name plus StaticStates, of type StateField,
     * and one element per state carrying the state id as reference name and the state's display
     * name. Example: descriptor reference name Order with states open and closed gives code base
     * OrderStaticStates with two elements. Nothing here is persisted.
     */
    private Set<CodeElement> getStateCodeElements(StateMachine stateMachine, BusinessEntityDescriptor stateMachineDescr) {
        Set<CodeElement> stateEntities = Sets.newHashSet();
        CodeBase dummyCb = new CodeBase();
        dummyCb.setReferenceName(stateMachineDescr.getReferenceName() + "StaticStates");
        dummyCb.setId(dummyCb.generateId());
        dummyCb.setFieldType(CodeBase.CodeBaseFieldType.StateField);
        for (StateMachineState state : stateMachine.getStates()) {
            CodeElement dummyEntity = new CodeElement();
            dummyEntity.setCodeBase(dummyCb);
            dummyEntity.setReferenceName(state.getId());
            dummyEntity.setId(dummyEntity.generateId());
            dummyEntity.setDisplayNameUniv(state.getNameUniv());
            stateEntities.add(dummyEntity);
        }
        return stateEntities;
    }

    /**
     * Collects the states of the descriptor and of all its child descriptors into one HashSet;
     * each descriptor goes through getStatesByBusinessEntityDescriptor with the same event id.
     */
    public Set<CodeElement> getCurrentAndChildStates(String businessEntityDescriptorId, Long eventId){
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        List<BusinessEntityDescriptor> allChildBusinessEntityDescriptors = businessEntityManager.getAllChildBusinessEntityDescriptors(businessEntityDescriptor);
        BusinessEntityDescriptor rootParent = businessEntityManager.getRootParent(businessEntityDescriptorId);
        CodeBase base = codeListManager.getCodeBaseById(rootParent.getId()+"States");
        Set<CodeElement> codeElements = Sets.newHashSet();
        codeElements.addAll(getStatesByBusinessEntityDescriptor(businessEntityDescriptor, base, eventId));
        for (BusinessEntityDescriptor child : allChildBusinessEntityDescriptors) {
            codeElements.addAll(getStatesByBusinessEntityDescriptor(child, base, eventId));
        }
        return codeElements;
    }
    
    /**
     * Same lookup as getCurrentAndChildStates, but only for the given descriptor.
     */
    public Set<CodeElement> getCurrentStates(String businessEntityDescriptorId, Long eventId){
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityDescriptor rootParent = businessEntityManager.getRootParent(businessEntityDescriptorId);
        CodeBase base = codeListManager.getCodeBaseById(rootParent.getId()+"States");
        return getStatesByBusinessEntityDescriptor(businessEntityDescriptor, base, eventId);
    }

    /**
     * Follows the same three-way choice as getAllStateMachineStates but takes a descriptor object,
     * and returns a new empty set when no machine exists or neither branch applies.
     */
    private Set<CodeElement> getStatesByBusinessEntityDescriptor(final BusinessEntityDescriptor businessEntityDescriptor, CodeBase base, Long eventId) {

        Set<CodeElement> codeElements = Sets.newHashSet();
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor, eventId);
        if (stateMachine == null) {
            return codeElements; 
        }
        BusinessEntityDescriptor stateMachineDescr = businessEntityManager.getBusinessEntityById(stateMachine.getBusinessEntityDescriptorId());
        Set<CodeElement> stateEntities = stateEntityDataManager.getStateEntities(businessEntityDescriptor);
        if (CollectionUtils.isNotEmpty(stateEntities)) {
            //normal case, states in state machine
            return stateEntities;
        } else if (stateMachineManager.useCodedStateMachine(stateMachineDescr.getId())) {
            //states not in state machine, static states handling
            return getStateCodeElements(stateMachine, stateMachineDescr);
        } else {
            return codeElements;
        }
    }
    @Override
    public StateMachine getStateMachine(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");

        // Three outcomes: a real machine is returned as is; the NULL_STATEMACHINE marker, compared
        // by identity, means an earlier lookup found no main machine and returns null without
        // querying; a missing entry triggers loading.
        StateMachine stateMachine = mainStateMachineCacheByEntityDescriptorId.get(businessEntityDescriptor.getId());
        if (stateMachine == null) {
        		//load all state machine entities into the caches; the main one, if any, is put into the main cache
            List<StateMachineEntity> stateMachineEntities = findStateMachineEntities(businessEntityDescriptor.getId(), true);
            for (StateMachineEntity stateMachineEntity : stateMachineEntities) {
            		putStateMachineToCaches(stateMachineEntity);
            }
            stateMachine = mainStateMachineCacheByEntityDescriptorId.get(businessEntityDescriptor.getId());
            // Recording the marker stops later calls from querying again until an entry for this
            // id is put or removed; on this first miss the local variable stays null, so null is
            // returned, not the marker.
            if (stateMachine == null) {
            		mainStateMachineCacheByEntityDescriptorId.put(businessEntityDescriptor.getId(), NULL_STATEMACHINE);
            }
        } else if (stateMachine == NULL_STATEMACHINE) {
            return null;
        }

        return stateMachine;
    }

    @Override
    public StateMachine getStateMachineById(String stateMachineEntityId) {
        Assert.notNull(stateMachineEntityId, "stateMachineEntityId must be not null!");
        // On a miss the entity is loaded, parsed and cached; the Assert then fails for an unknown
        // id or an entity without XML, since putStateMachineToCaches returns null for both.
        StateMachine stateMachine = stateMachineCacheByStateMachineEntityId.get(stateMachineEntityId);
        if (stateMachine == null) {
        		// find state machine, put into caches and return it
        		stateMachine = putStateMachineToCaches(find(StateMachineEntity.class, stateMachineEntityId));
        }

        Assert.notNull(stateMachine, "Couldn't find stateMachine with id " + stateMachineEntityId);
        return stateMachine;
    }
    
    @Override
    public List<StateMachine> getAllStateMachineInHierarchy(BusinessEntityDescriptor businessEntityDescriptor) {
        
        // Result order follows the descriptor list: parents as returned by getAllParents, the
        // descriptor itself, then all children, skipping each descriptor without a main machine.
        List<StateMachine> stateMachines = Lists.newArrayList();
        
        List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();
        descriptors.addAll(businessEntityManager.getAllParents(businessEntityDescriptor));
        descriptors.add(businessEntityDescriptor);
        descriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(businessEntityDescriptor));
        
        for (BusinessEntityDescriptor descriptor : descriptors) {
            StateMachine stateMachine = getStateMachine(descriptor);
            if (stateMachine != null) {
                stateMachines.add(stateMachine);
            }
        }
        return stateMachines;
    }

    /**
     * @see #getStateMachineById
     */
    public StateMachine getStateMachineStructure(String stateMachineEntityId) {
        // Unlike getStateMachineById this bypasses the caches: each call loads the entity and
        // parses its XML again, returning that structure or null for an unknown id.
        Assert.notNull(stateMachineEntityId, "stateMachineEntityId must be not null!");

        StateMachineEntity stateMachineEntity = findStateMachineEntity(stateMachineEntityId);
        if (stateMachineEntity == null) {
            return null;
        }
        return stateMachineEntity.getStateMachineStructure();
    }

    @Override
    public void clearFromCache(String stateMachineEntityId) {
        Assert.notNull(stateMachineEntityId, "stateMachineEntityId must be not null");
        // The entity is reloaded and reparsed, and the new structure overwrites the entity-id
        // entry and, for a main machine, the descriptor entry, so later reads get the structure
        // built from the stored XML.
        StateMachineEntity stateMachineEntity = findStateMachineEntity(stateMachineEntityId);
        if (stateMachineEntity.getMain()) {
            mainStateMachineCacheByEntityDescriptorId.put(stateMachineEntity.getBusinessEntityDescriptor().getId(), stateMachineEntity.getStateMachineStructure());
        }
        stateMachineCacheByStateMachineEntityId.put(stateMachineEntityId, stateMachineEntity.getStateMachineStructure());
    }

    @Override
    public void putMainStateMachineToCache(String businessEntityDescriptorId, StateMachine stateMachine) {
        // All four conditions must hold: a non-empty id, a non-null machine, a main machine, and
        // no cache entry yet for the id; any existing entry, including the NULL_STATEMACHINE
        // marker, is left in place.
        if (StringUtils.isNotEmpty(businessEntityDescriptorId)
                && stateMachine != null && stateMachine.isMain()
                && mainStateMachineCacheByEntityDescriptorId.get(businessEntityDescriptorId) == null) {
            mainStateMachineCacheByEntityDescriptorId.put(businessEntityDescriptorId, stateMachine);

            // When the machine is cached under a descriptor other than its own, the id is recorded
            // under the owning descriptor's id so save can drop these borrowed entries. Example:
            // the main machine of descriptor P cached for child C adds C to the list stored under
            // P.
            if (!businessEntityDescriptorId.equals(stateMachine.getBusinessEntityDescriptorId())) {
                Collection<String> ids = childDescriptorIdCacheByParentId.get(stateMachine.getBusinessEntityDescriptorId());
                if (ids == null) {
                    ids = new ArrayList<String>();
                    childDescriptorIdCacheByParentId.put(stateMachine.getBusinessEntityDescriptorId(), ids);
                }
                // The contains check keeps the list free of duplicates when the same pair is
                // registered again.
                if (!ids.contains(businessEntityDescriptorId)) {
                    ids.add(businessEntityDescriptorId);
                }
            }
        }
    }

    // TODO: introduce setter-like method into the state machine constructor class instead of creating this way
    private StateMachine putStateMachineToCaches(StateMachineEntity stateMachineEntity) {
        // Builds the structure and writes it to the entity-id cache, and to the main cache when
        // the entity is main; a null entity or one without XML caches nothing and returns null.
        // The runnable flag is copied here because createStateMachine does not set it.
        StateMachine stateMachine = null;
        if (stateMachineEntity != null && stateMachineEntity.getStateMachineXML() != null) {
            stateMachine = createStateMachine(stateMachineEntity);
            stateMachine.setRunnable(stateMachineEntity.getRunnable());
            if (stateMachineEntity.getMain()) {
                mainStateMachineCacheByEntityDescriptorId.put(stateMachineEntity.getBusinessEntityDescriptor().getId(), stateMachine);
            }
            stateMachineCacheByStateMachineEntityId.put(stateMachineEntity.getId(), stateMachine);
        }
        return stateMachine;
    }

    /**
     * Recursive: the configurations stored for the entity are indexed by reference name, each own
     * transition with a configuration gets the converted entity whose reference name equals the
     * configuration id, then every composite sub-structure is handled with the same entity id.
     * With duplicate reference names the last entity in iteration order wins.
     */
    private void loadTransitionConfigurations(String statemachineEntityId, StateMachine stateMachineStructure) {
        if (stateMachineStructure != null) {
            // load TransitionConfigurationEntities converting them into TransitionConfigurations
            Set<TransitionConfigurationEntity> transitionConfigurations =
                    transitionConfigurationDataManager.getTransitionConfigurations(statemachineEntityId);
            Map<String, TransitionConfigurationEntity> tcEntityMap = Maps.newHashMap();
            for (TransitionConfigurationEntity transitionConfigurationEntity : transitionConfigurations) {
                tcEntityMap.put(transitionConfigurationEntity.getReferenceName(), transitionConfigurationEntity);
            }

            for (StateMachineTransition transition : stateMachineStructure.getOwnTransitions()) {
                if (transition.getConfiguration() != null) {
                    TransitionConfigurationEntity transitionConfigurationEntity =
                            tcEntityMap.get(transition.getConfiguration().getId());
                    Assert.notNull("Couldn't find transition config " + transition.getConfiguration().getId());
                    transition.setConfiguration(ToTransitionConfiguration.convert(transitionConfigurationEntity));
                }
            }
            for (StateMachine compositeStateMachineStructure : stateMachineStructure.getCompositeStateStructures().values()) {
                loadTransitionConfigurations(statemachineEntityId, compositeStateMachineStructure);
            }
            for (StateMachineTransition transition : stateMachineStructure.getAllTransitions()) {
                transition.setStateMachineEntityId(statemachineEntityId );
            }
        }
    }

    /**
     * Each state takes the display name of the code element whose reference name equals the state
     * id, found by a linear scan per state. A state with no match is logged as an error and named
     * wdp/missingState, so parsing continues.
     */
    private void loadStateEntities(BusinessEntityDescriptor businessEntityDescriptor, StateMachine stateMachine) {
        Set<CodeElement> stateEntities = stateEntityDataManager.getStateEntities(businessEntityDescriptor);

        if (stateMachine != null) {
            for (final StateMachineState state : stateMachine.getStates()) {
                CodeElement stateEntity = Iterables.find(stateEntities, new Predicate<CodeElement>() {
                    @Override
                    public boolean apply(CodeElement se) {
                        return se.getReferenceName().equals(state.getId());
                    }
                }, null);

                if (stateEntity == null) {
                    logger.error("Cannot find state '" + state.getId() + "' " +
                            "(BusinessEntityDescriptor id: '" + businessEntityDescriptor.getId() + "')!");

                    state.setNameUniv("wdp/missingState");
                    continue;
                }

                state.setNameUniv(stateEntity.getDisplayNameUniv());
            }
        }
    }

    public StateMachineEntity findStateMachineEntity(String stateMachineEntityId) {
        // The entity is found through the crud manager and its structure rebuilt and attached by
        // createStateMachine; an unknown id returns null, and a parse error throws BaseException.
        StateMachineEntity stateMachineEntity = getCrudManager().find(StateMachineEntity.class, stateMachineEntityId);
        createStateMachine(stateMachineEntity);

        return stateMachineEntity;
    }

    /**
     * Find all related {@link hu.pridatra.webdp.model.statemachine.StateMachineEntity state machine entities}
     * @param withMain if it is false only non-'main' state machines will be returned,
     *                     otherwise all state machines of the businessEntityDescriptor
     */
    public List<StateMachineEntity> findStateMachineEntities(String businessEntityDescriptorId, boolean withMain) {
        // The id must contain text. With withMain true every machine of the descriptor matches;
        // with false the query adds main = ?2 bound to false, leaving only non-main machines.
        Assert.hasText(businessEntityDescriptorId);

        List<Object> objects = new ArrayList<Object>(2);
        objects.add(businessEntityDescriptorId);

        String jpql = "select s from StateMachineEntity s where s.businessEntityDescriptor.id = ?1";

        if (!withMain) {
            jpql += " and main = ?2";
            objects.add(withMain);
        }

        // The flush mode is set to COMMIT so the provider does not flush pending changes before
        // this query, then the previous mode is restored.
        FlushModeType flushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        List<StateMachineEntity> stateMachineEntities = getCrudManager().runJPQLQuery(jpql, StateMachineEntity.class, objects.toArray());
        getEntityManager().setFlushMode(flushMode);
        return stateMachineEntities;
    }

    public ValidationException validateStateMachineStructure(
            StateMachine stateMachine, StateMachineNode parentCompositeNode, 
            String langCode, String username, WorkflowServerState workflowServerState) {

        // All findings are collected into this exception object, which is returned, not thrown;
        // the caller decides what to do with it.
        ValidationException validationException = new ValidationException();
        validationException.setFunctionId(1L);

        // check initial transitions
        if (stateMachine.getInitialNode().getTransitions().size() != 1) {
            List<StateMachineTransition> transitionsWithoutWebMethod = Lists.newArrayList();
            for (StateMachineTransition transition : stateMachine.getInitialNode().getTransitions()) {
                if (StringUtils.isEmpty(transition.getWebMethodId())) {
                    transitionsWithoutWebMethod.add(transition);
                }
            }
            if (transitionsWithoutWebMethod.size() != 1) {
                validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationInitialTransitionError"));
            }
        } else {
            // validation for exactly one transition and it is not a final node 
            StateMachineNode secondNode = stateMachine.getInitialTransition().getFinalNode(); 
            if (secondNode instanceof StateMachineTerminateNode || secondNode instanceof StateMachineFinalNode) {
                validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationInitialNodeToFinalNodeError"));
            }
            if (secondNode instanceof StateMachineDecisionNode) {
                validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationInitialNodeToDecisionNodeError"));
            }
        }

        // check disjunct nodes
        List<StateMachineNode> unreachableNodes = Lists.newArrayList(stateMachine.getOwnNodes());
        // removeVisitedNodes removes the initial node and, recursively, every target of its
        // transitions from this copy of the own nodes; what remains is unreachable, and each is
        // reported by translated name, or by id when it has no name.
        removeVisitedNodes(stateMachine.getInitialNode(), unreachableNodes);
        if (unreachableNodes.size() > 0) {
            for (StateMachineNode unreachableNode : unreachableNodes) {
                validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationUnreachableNodeError",
                        unreachableNode.getNameUniv() != null ?
                        universalLanguageManager.getValue(unreachableNode.getNameUniv(), langCode) : unreachableNode.getId()));
            }
        }

        // check all nodes
        boolean finalNodeFound = false;
        for (StateMachineNode node : stateMachine.getOwnNodes()) {
            // A composite state needs exactly one sub-out transition, whose target may be neither
            // a terminate nor a decision node. Its sub-structure, found by node id, is then
            // validated recursively with the node as parent and the nested results are merged
            // here; a missing sub-structure is reported with the initial transition key.
            if (node instanceof StateMachineCompositeState) {
                // TODO check composite state preconditions
                int numberOfSubOutTransitions = 0;
                for (StateMachineTransition transition : node.getTransitions()) {
                    if (transition.isSubOut()) {
                        numberOfSubOutTransitions++;
                        if (transition.getFinalNode() instanceof StateMachineTerminateNode) {
                            validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationSubOutTransitionTerminateNodeError",
                                    universalLanguageManager.getValue(transition.getNameUniv(), langCode)));
                        } else if (transition.getFinalNode() instanceof StateMachineDecisionNode) {
                            validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationSubOutTransitionDecisionNodeError",
                                    universalLanguageManager.getValue(transition.getNameUniv(), langCode)));
                        }
                    }
                }
                if (numberOfSubOutTransitions != 1) {
                    validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationCompositeNodeSubOutTransitionError",
                            universalLanguageManager.getValue(node.getNameUniv(), langCode)));
                }
                // recursion
                StateMachine subStateMachine =
                    stateMachine.getCompositeStateStructures().get(node.getId());
                if (subStateMachine == null) {
                    validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationInitialTransitionError"));
                } else {
                    validationException.addValidationResult(validateStateMachineStructure(subStateMachine, node, langCode, username, workflowServerState).getValidationResults());
                }
            } else if (node instanceof StateMachineDecisionNode) {
                // A decision node needs at least one transition, and every transition must be
                // automatic; automatic targets may not be terminate nodes, nor final nodes at top
                // level where parentCompositeNode is null. Example: inside a composite state, auto
                // targets F1 and F1 leave one set entry and pass, while F1 and F2 leave two and
                // the node is reported.
                if (node.getTransitions().isEmpty()) {
                    validationException.addValidationResult(
                            new ValidationResult("wdp/decisionNodeValidation", node.getId()));
                }
                // all transitions is auto, all destination is final
                Set<StateMachineFinalNode> finalNodes = Sets.newHashSet();
                for (StateMachineTransition transition : node.getTransitions()) {
                    if (!transition.isAuto()) {
                        validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationNonAutoTransitionFromDecisionNodeError",
                                universalLanguageManager.getValue(transition.getNameUniv(), langCode)));
                    } else {
                        StateMachineNode destinationNode = transition.getFinalNode();
                        if (destinationNode instanceof StateMachineFinalNode) {
                            finalNodes.add((StateMachineFinalNode) destinationNode);
                            if (parentCompositeNode == null) {
                                validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationDecisionNodeToFinalNodeError",
                                        universalLanguageManager.getValue(transition.getNameUniv(), langCode)));
                            }
                        } else if (destinationNode instanceof StateMachineTerminateNode) {
                            validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationDecisionNodeToTerminateNodeError",
                                    universalLanguageManager.getValue(transition.getNameUniv(), langCode)));
                        }
                    }
                }
                if (finalNodes.size() > 1) {
                    validationException.addValidationResult(
                            new ValidationResult("wdp/decisionToFinalValidation", node.getId()));
                }
            } else if (node instanceof StateMachineFinalNode) {
                // Any final node among the own nodes satisfies the check after the loop that each
                // composite sub-structure has one.
                finalNodeFound = true;
            }
            
            // The post function and external engine checks below run for transitions of every node
            // type except decision nodes.
            if (!(node instanceof StateMachineDecisionNode)) {
                for (StateMachineTransition transition : node.getTransitions()) {
                    if (transition.getConfiguration() != null 
                            && CollectionUtils.isNotEmpty(transition.getConfiguration().getPostFunctions())) {
                        List<Function> postFunctions = transition.getConfiguration().getPostFunctions();
                        for (Function postFunction : postFunctions) {
                            if (FunctionType.OPERATION.equals(postFunction.getType())) {
                                // An OPERATION post function whose reference id ends in
                                // generateReport must carry exactly three parameters; null or any
                                // other count is reported with the transition id.
                                if (postFunction.getReferenceId().endsWith("generateReport")) {
                                    if (postFunction.getParameters() == null || postFunction.getParameters().size() != 3) {
                                        validationException.addValidationResult(new ValidationResult("wdp/reportFunctionParametersNotFound",
                                            transition.getId()));
                                    }
                                }
                            }
                        }
                    }
                    //External Workflow Engine Validations
                    if (workflowManager != null) { //External WE is in use!
                        // Engine lookups run only when the server state is unknown (null) or
                        // ONLINE; the process list is fetched again for each transition checked.
                        if (workflowServerState == null || WorkflowServerState.ONLINE.equals(workflowServerState)) {
                            List<BPMNProcessDefinition> processDefinitions = workflowManager.getProcessDefinitionList();
                            // - if there is a process id: does this process exist on the server?
                            if (transition.getProcessToStart() != null) {
                                boolean found = false;
                                for (BPMNProcessDefinition process : processDefinitions) {
                                    if (process.getProcessDefId() != null && process.getProcessDefId().equals(transition.getProcessToStart())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    validationException.addValidationResult(new ValidationResult("wdp/externalWorkflow_ProcessNotFound", "ID: " + transition.getProcessToStart()));
                                }
                            }
                            // The process to start, the process id and the message target are each
                            // checked the same way: a linear scan for a definition with an equal
                            // non-null id, reporting the missing id otherwise.
                            if (transition.getProcessId() != null) {
                                String processId = null;
                                for (BPMNProcessDefinition process : processDefinitions) {
                                    if (process.getProcessDefId() != null && process.getProcessDefId().equals(transition.getProcessId())) {
                                        processId = process.getProcessDefId();
                                        break;
                                    }
                                }
                                if (StringUtils.isEmpty(processId)) {
                                    //external State Machine cannot refer to a Process that doesn't exist 
                                    validationException.addValidationResult(new ValidationResult("wdp/externalWorkflow_ProcessNotFound", "ID: " + transition.getProcessId()));
                                }
                            }
                            if (transition.getProcessToSendMessage() != null) {
                                String processId = null;
                                for (BPMNProcessDefinition process : processDefinitions) {
                                    if (process.getProcessDefId() != null && process.getProcessDefId().equals(transition.getProcessToSendMessage())) {
                                        processId = process.getProcessDefId();
                                        break;
                                    }
                                }
                                if (StringUtils.isEmpty(processId)) {
                                    //external State Machine cannot send message to Process that doesn't exist 
                                    validationException.addValidationResult(new ValidationResult("wdp/externalWorkflow_ProcessNotFound", "ID: " + transition.getProcessToSendMessage()));
                                }
                            }
                            // - does the task exist on the given process?
                            if (transition.getTaskId() != null) {
                                // A task id is searched only in definitions whose id equals the
                                // transition's process id, asking the engine for that process's
                                // task definitions with the given username; both loops stop at the
                                // first match, and no match is reported as task not found.
                                String taskToCloseName = transition.getTaskId();
                                String foundTaskName = null;
                                for (BPMNProcessDefinition process : processDefinitions) {
                                    if (process.getProcessDefId().equals(transition.getProcessId())) {
                                        // iterate over task ids of given process
                                        for (BPMNTaskDefinition userTaskDefinition : workflowManager.getTaskDefinitionsForProcessDefinition(process, username)) {
                                            if (userTaskDefinition.getTaskDefId().equals(taskToCloseName)) {
                                                foundTaskName = userTaskDefinition.getTaskDefId();
                                                break;
                                            }
                                        }
                                        if (foundTaskName != null) {
                                            break;
                                        }
                                    }
                                }
                                if (StringUtils.isEmpty(foundTaskName)) {
                                    //external State Machine cannot refer to a task that doesn't exist on the process
                                    validationException.addValidationResult(new ValidationResult("wdp/externalWorkflow_TaskNotFoundForProcess", taskToCloseName));
                                }
                            }
                        }
                    }
                } // end management of external workflow engine
            }
        }
        // Only sub-structures, where a parent composite node is given, must contain a final node;
        // the top level need not.
        if ((parentCompositeNode != null) && (!finalNodeFound)) {
            validationException.addValidationResult(new ValidationResult("wdp/stateMachineActivationFinalNodeNotFoundError",
                        universalLanguageManager.getValue(parentCompositeNode.getNameUniv(), langCode)));
        }

        //check external engine server state
        if (workflowManager != null && workflowServerState != null && WorkflowServerState.OFFLINE.equals(workflowServerState)) {
             validationException.addValidationResult(new ValidationResult("wdp/offlineWorkflowServerStateNotification"));
        }
        return validationException;
    }

    /**
     * Depth-first walk over transition targets; a node is removed before its targets are visited,
     * so cycles end because a node no longer in the list stops the recursion.
     */
    private void removeVisitedNodes(StateMachineNode node, List<StateMachineNode> unreachableNodes) {
        if (unreachableNodes.contains(node)) {
            unreachableNodes.remove(node);
            for (StateMachineTransition transition : node.getTransitions()) {
                removeVisitedNodes(transition.getFinalNode(), unreachableNodes);
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see #saveTransitionConfigurationEntities
     */
    @Override
    public StateMachineEntity save(StateMachineEntity stateMachineEntity, MethodExecutionContext executionContext) {
        // The root parent's code base is regenerated from its states before validation, using the
        // saving user's language.
        User user = userManager.findUserById(executionContext.getUserId());
        BusinessEntityDescriptor descriptor =
                businessEntityManager.getRootParent(stateMachineEntity.getBusinessEntityDescriptor());

        businessEntityManager.createCodeBaseFromStates(descriptor, user.getLanguageCode());

        executionContext.setFunctionId(1L);
        
        ValidationException validationException;        
        // The create transition skips validation and its preparation entirely; any other
        // transition runs validateStateMachine, which also adds default post functions and parent
        // states.
        if ("create".equals(executionContext.getTransitionExecutionContext().getTransitionId())) {
            validationException = new ValidationException();
        } else {
            validationException = validateStateMachine(stateMachineEntity, executionContext);
        }

        boolean accepted = true;
        // Saving goes ahead only if every result's message id is accepted as a warning by the
        // execution context; one unaccepted result adds wdp/saveInvalidStateMachine and throws.
        // Example: results A and B with only A accepted stops at B and throws.
        for (ValidationResult validationResult : validationException.getValidationResults()) {
            if (!executionContext.isWarningAccepted(validationResult.getValidationMessageUnivId())) {
                accepted = false;
                break;
            }
        }
        if (!accepted && !validationException.getValidationResults().isEmpty()) {
            validationException.addValidationResult("wdp/saveInvalidStateMachine", true);
            validationException.throwThis();

        } else {

            // Accepted warnings still allow saving, but any warning makes the machine
            // non-runnable; validateStateMachine marks every result as a warning, so runnable is
            // true only with zero results.
            boolean runnable = validationException.getNumberOfWarnings() == 0;
            StateMachine stateMachine = stateMachineEntity.getStateMachineStructure();
            stateMachine.setRunnable(runnable);

            // The XML is regenerated from the validated and prepared structure before persisting,
            // so the stored XML matches what was checked.
            stateMachineEntity.setStateMachineXML(StateMachineEditorUtil.toStateMachineXml(stateMachine));
            stateMachineEntity.setRunnable(runnable);
            // The instance returned by super.save is used from here on, so the configuration steps
            // and the caches work with the saved entity and its id.
            stateMachineEntity = super.save(stateMachineEntity, executionContext);

            // Configurations are replaced wholesale: all stored ones for the entity id are
            // deleted, then one entity is created per transition that has a configuration.
            deleteTransitionConfigurations(stateMachineEntity.getId(), executionContext);
            saveTransitionConfigurationEntities(stateMachineEntity, executionContext);

            // drop the main state machines cached for other descriptors from this descriptor
            final String businessEntityDescriptorId = stateMachineEntity.getBusinessEntityDescriptor().getId();
            // Each descriptor listed as borrowing this descriptor's main machine loses its
            // main-cache entry unless that entry is its own machine, so its next lookup reloads;
            // the list is then dropped. Example: list [C1, C2] where C1 holds this machine and C2
            // its own removes only C1.
            Collection<String> descriptorIds = childDescriptorIdCacheByParentId.get(businessEntityDescriptorId);
            if (CollectionUtils.isNotEmpty(descriptorIds)) {
                descriptorIds.forEach(id -> {
                    StateMachine sm = mainStateMachineCacheByEntityDescriptorId.get(id);
                    if (sm == null || !id.equals(sm.getBusinessEntityDescriptorId())) {
                        mainStateMachineCacheByEntityDescriptorId.remove(id);
                    }
                });
                childDescriptorIdCacheByParentId.remove(businessEntityDescriptorId);
            }

            // Caching last stores the freshly parsed structure under the entity id and, for a main
            // machine, under the descriptor id, replacing any marker there.
            putStateMachineToCaches(stateMachineEntity);
        }

        return stateMachineEntity;
    }

    /**
     * Process transition configuration: make default save operation if there is no any post function.
     */
    private StateMachine prepareStateMachineEntityForSave(StateMachineEntity stateMachineEntity) {
        // Each transition gets a configuration if it had none, and its id, descriptor id and name
        // universal id are set from the transition and entity. A configuration without post
        // functions gets one OPERATION function on the descriptor's saveBusinessEntityMethod with
        // priority 0. Example: descriptor Order gives reference id Order/saveBusinessEntityMethod.
        StateMachine stateMachine = stateMachineEntity.getStateMachineStructure();
        for (StateMachineTransition transition : stateMachine.getAllTransitions()) {
            TransitionConfiguration config;
            if (transition.getConfiguration() == null) {
                config = new TransitionConfiguration();
            } else {
                config = transition.getConfiguration();
            }

            transition.setStateMachineEntityId(stateMachineEntity.getId());
            
            config.setId(transition.getId());
            config.setBusinessEntityDescriptorId(stateMachineEntity.getBusinessEntityDescriptor().getId());
            config.setUnivId(transition.getNameUniv());
            
            if (config.getPostFunctions().isEmpty()) {

                Function function = new Function(
                        stateMachineEntity.getBusinessEntityDescriptor().getId() + "/" + "saveBusinessEntityMethod",
                        FunctionType.OPERATION,
                        BusinessMethodConstants.UNIV_SAVE);

                function.setPriority(0);

                config.getPostFunctions().add(function);
                transition.setConfiguration(config);
            }
        }
        
        // Each node of every non-null composite sub-structure gets its composite state as parent;
        // the map key must name a composite state of this machine, or the cast fails.
        for(Map.Entry<String, StateMachine> compositeStateMachineEntry : stateMachine.getCompositeStateStructures().entrySet()) {
            StateMachineCompositeState compositeState = (StateMachineCompositeState) stateMachine.getState(compositeStateMachineEntry.getKey());
            if (compositeStateMachineEntry.getValue() != null) {
                for (StateMachineNode stateMachineNode : compositeStateMachineEntry.getValue().getOwnNodes()) {
                    stateMachineNode.setParentState(compositeState);
                }
            }
        }
       
        return stateMachine;
    }

    private void deleteTransitionConfigurations(String stateMachineEntityId, MethodExecutionContext executionContext) {
        transitionConfigurationDataManager.deleteTransitionConfigurationsByStateMachineEntity(stateMachineEntityId, executionContext);
    }

    /**
     * Creates {@link TransitionConfigurationEntity} from all {@link TransitionConfiguration} related to the
     * state machine.
     */
    private void saveTransitionConfigurationEntities(StateMachineEntity stateMachineEntity, MethodExecutionContext executionContext) {
        // Only transitions carrying a configuration produce an entity, and all of them are saved
        // in a single call.
        List<TransitionConfigurationEntity> transitionConfigurationEntities = Lists.newArrayList();
        List<StateMachineTransition> transitions = stateMachineEntity.getStateMachineStructure().getAllTransitions();
        for (StateMachineTransition transition : transitions) {
            if (transition.getConfiguration() != null) {
                TransitionConfigurationEntity transitionConfigurationEntity = toTransitionConfigurationEntity(stateMachineEntity, transition.getConfiguration());
                transitionConfigurationEntities.add(transitionConfigurationEntity);
            }
        }
        transitionConfigurationDataManager.saveTransitionConfigurations(transitionConfigurationEntities, executionContext);
    }

    /**
     * Copies the configuration's texts, page, block settings and descriptor into a new entity with
     * a generated id and CREATED state. Event descriptor, page rule, precondition and event
     * precondition are resolved by id only when set, and each post function is copied with the new
     * entity as owner and its parameters copied into a new HashMap.
     */
    private TransitionConfigurationEntity toTransitionConfigurationEntity(StateMachineEntity stateMachineEntity, TransitionConfiguration transitionConfiguration) {
        if (transitionConfiguration == null) {
            return null;
        }
        // Flush mode is COMMIT during the lookups below so they do not trigger an automatic flush,
        // and the previous mode is restored before returning.
        FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
        TransitionConfigurationEntity transitionConfigurationEntity = new TransitionConfigurationEntity();
        transitionConfigurationEntity.setReferenceName(transitionConfiguration.getId());
        transitionConfigurationEntity.setDisplayNameUniv(transitionConfiguration.getUnivId());
        transitionConfigurationEntity.setSaveButtonNameUniv(transitionConfiguration.getSaveButtonNameUniv());
        transitionConfigurationEntity.setButtonGroupNameUniv(transitionConfiguration.getButtonGroupNameUniv());
        transitionConfigurationEntity.setConfirmationUniv(transitionConfiguration.getConfirmationUniv());
        transitionConfigurationEntity.setSuccessUniv(transitionConfiguration.getSuccessUniv());
        transitionConfigurationEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(transitionConfiguration.getBusinessEntityDescriptorId()));
        transitionConfigurationEntity.setStateMachineEntity(stateMachineEntity);
        transitionConfigurationEntity.setId(transitionConfigurationEntity.generateId());
        transitionConfigurationEntity.setPageId(transitionConfiguration.getPageId());
        transitionConfigurationEntity.setState(DefaultStateMachine.Status.CREATED.toString());
        transitionConfigurationEntity.setTransitionBlockMethod(transitionConfiguration.getTransitionBlockMethod());
        transitionConfigurationEntity.setBlockedTransitions(transitionConfiguration.getBlockedTransitions());

        if (transitionConfiguration.getEventDescriptorId() != null) {
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(transitionConfiguration.getEventDescriptorId());
            // An unknown event descriptor id leaves the event descriptor unset instead of failing.
            if(eventDescriptor != null){
                transitionConfigurationEntity.setEventDescriptor(eventDescriptor);
            }
        }

        if (transitionConfiguration.getPageRuleId() != null) {
            transitionConfigurationEntity.setPageChooseRule(ruleDataManager.getRuleEntity(transitionConfiguration.getBusinessEntityDescriptorId(), transitionConfiguration.getPageRuleId()));
        }

        for (Function function : transitionConfiguration.getPostFunctions()) {
            transitionConfigurationEntity.getPostFunctions().add(
                    new Function(
                            function.getReferenceId(),
                            function.getType(),
                            function.getDisplayNameUniv(),
                            function.getPriority(),
                            transitionConfigurationEntity,
                            function.getParameters() != null ? Maps.newHashMap(function.getParameters()) : null,
                            function.getTransactionBoundary()));
        }

        if (transitionConfiguration.getPreConditionId() != null) {
            transitionConfigurationEntity.setPreCondition(ruleDataManager.getRuleEntity(transitionConfiguration.getBusinessEntityDescriptorId(), transitionConfiguration.getPreConditionId()));
        }

        if (transitionConfiguration.getEventPreconditionId() != null) {
            transitionConfigurationEntity.setEventPreCondition(ruleDataManager.getRuleEntity(transitionConfiguration.getBusinessEntityDescriptorId(), transitionConfiguration.getEventPreconditionId()));
        }
        getCrudManager().getEntityManager().setFlushMode(flushMode);
        return transitionConfigurationEntity;
    }

    @Override
    public void delete(StateMachineEntity stateMachineEntity, MethodExecutionContext executionContext) {
        String businessEntityDescriptorId = stateMachineEntity.getBusinessEntityDescriptor().getId();

        // A non-main machine still referenced by any event descriptor blocks deletion with a
        // validation exception before anything is removed.
        if (!stateMachineEntity.getMain() && eventEntityManager.findAllEventDescriptorsByEventStateMachine(stateMachineEntity.getId()).size() > 0) {
            throw new ValidationException("wdp/StateMachineExistsForEventDescriptor", false);
        }
        // delete transitions
        Set<TransitionConfigurationEntity> transitionConfigurations =
                transitionConfigurationDataManager.getTransitionConfigurations(stateMachineEntity.getId());
        // Stored configurations are deleted one by one before the entity itself.
        for (TransitionConfigurationEntity transitionConfiguration : transitionConfigurations) {
            transitionConfigurationDataManager.deleteTransitionConfiguration(transitionConfiguration, executionContext);
        }
        super.delete(stateMachineEntity, executionContext);

        // Cache entries go only after the database delete: the descriptor's main entry when the
        // machine is main, and the entity-id entry always. Removing instead of marking makes the
        // next getStateMachine query again.
        if (stateMachineEntity.getMain()) {
            mainStateMachineCacheByEntityDescriptorId.remove(businessEntityDescriptorId);
        }

        stateMachineCacheByStateMachineEntityId.remove(stateMachineEntity.getId());
    }

    /**
     * Validates the state machine associated to the {@link StateMachineEntity}, and the state machine structure referred by the entity.
     * @return a ValidationResult report instance about the validation referred by the StateMachineEntity.
     */
    public ValidationException validateStateMachine(StateMachineEntity entity, MethodExecutionContext executionContext) {
        // Preparation changes the structure in place, adding default post functions and parent
        // states before validation; save later persists these changes.
        prepareStateMachineEntityForSave(entity);
        User user = userManager.findUserById(executionContext.getUserId());
        ValidationException validationException = validateStateMachineStructure(entity.getStateMachineStructure(), null, user.getLanguageCode(), user.getLoginName(), executionContext.getWorkflowServerState());

        // validate there is not more main state machine for a businessEntityDescriptor
        if (entity.getMain()) {
            // An existing main machine for the descriptor conflicts unless it is this entity,
            // compared by id; an entity without an id conflicts with any existing main machine.
            StateMachineEntity stateMachineInDataBase =
                    runJPQLQueryWithSingleResult("select s from StateMachineEntity s where s.businessEntityDescriptor = ?1 and s.main = true",
                            StateMachineEntity.class, entity.getBusinessEntityDescriptor());
            if (stateMachineInDataBase != null && (entity.getId() == null || !entity.getId().equals(stateMachineInDataBase.getId()))) {
                validationException.addValidationResult(new ValidationResult("wdp/StateMachineExistsForEntityDescriptor"));
            }
        }

        // Validate hotkeys
        StateMachine stateMachine = entity.getStateMachineStructure();
        if (stateMachine != null && stateMachine.getAllTransitions() != null &&
                CollectionUtils.isNotEmpty(stateMachine.getAllTransitions())) {

            // All not free hotkey in the scope of the businessEntityDescriptor
            Collection<String> unavailableHotKeys = hotKeyManager.getUnavailableHotKeys(entity.getBusinessEntityDescriptor().getId(), null, null);
            for (StateMachineTransition stateMachineTransition : stateMachine.getAllTransitions()) {
                if (StringUtils.isNotEmpty(stateMachineTransition.getHotKey()) &&
                        unavailableHotKeys.contains(stateMachineTransition.getHotKey())) {

                    validationException.addValidationResult(new ValidationResult("wdp/StateMachineTransitionHotKeyUnavailable",
                            stateMachineTransition.getId(), stateMachineTransition.getHotKey()));
                }
            }
        }
        
        //Multiple auto transition
        List<StateMachineState> stateMachineStates = entity.getStateMachineStructure().getStates();
        // A state with two or more automatic transitions is reported once, at the first of them
        // whose configuration has no precondition id; transitions without a configuration are
        // skipped. Example: three auto transitions where the second lacks a precondition give one
        // result naming the state and the count 3.
        for (StateMachineState state : stateMachineStates) {
            Iterable<StateMachineTransition> autoTransitions = state.getAutoTransitions();
            int numberOfAutoTransitions = 
                    autoTransitions != null ? Iterables.size(autoTransitions) : 0;
            if (numberOfAutoTransitions > 1) {
                for (StateMachineTransition transition : autoTransitions) {
                    if (transition.getConfiguration() != null && StringUtils.isEmpty(transition.getConfiguration().getPreConditionId())) {
                        validationException.addValidationResult(new ValidationResult("wdp/StateMachineMultipleAutoTransitionAtLeastOneWithoutPrecondition",
                                universalLanguageManager.getValue(state.getNameUniv(), user.getLanguageCode()),
                                numberOfAutoTransitions));
                        break;
                    }
                    
                }
            }
        }

        // Every result becomes a warning, so save can accept them one by one and derive runnable
        // from their number.
        for (ValidationResult validationResult : validationException.getValidationResults()) {
            validationResult.setWarning(true);
        }

        return validationException;
    }

    @Override
    public void loadCaches() {
        // The loader parses all entities into local maps first and only then clears and refills
        // both caches, so a BaseException from parsing leaves the caches as they were; entities
        // without XML are skipped.
        AbstractCacheLoader stateMachineCacheLoader = new AbstractCacheLoader() {

            @Override
            public void load() {
                // load stateMachineEntity
                List<StateMachineEntity> stateMachineEntities = runJPQLQuery(
                        "select e from StateMachineEntity e", StateMachineEntity.class);
                
                Map<String, StateMachine> mainStateMachines = Maps.newHashMap();
                Map<String, StateMachine> stateMachinesByStateMachineEntity = Maps.newHashMap();

                for (StateMachineEntity stateMachineEntity : stateMachineEntities) {
                    if (stateMachineEntity.getStateMachineXML() != null) {
                        StateMachine stateMachine = createStateMachine(stateMachineEntity);
                        stateMachine.setRunnable(stateMachineEntity.getRunnable());
                        if (stateMachineEntity.getMain()) {
                            mainStateMachines.put(stateMachineEntity.getBusinessEntityDescriptor().getId(), stateMachine);
                        }
                        stateMachinesByStateMachineEntity.put(stateMachineEntity.getId(), stateMachine);
                    }
                }
                // initial assign
                mainStateMachineCacheByEntityDescriptorId.clear();
                // Clearing also removes every NULL_STATEMACHINE marker; the child-id cache is not
                // touched here.
                stateMachineCacheByStateMachineEntityId.clear();
                mainStateMachineCacheByEntityDescriptorId.putAll(mainStateMachines);
                stateMachineCacheByStateMachineEntityId.putAll(stateMachinesByStateMachineEntity);
            }
        };
        
        // The loader is handed to the main cache and also run once right away, filling both caches
        // now.
        mainStateMachineCacheByEntityDescriptorId.setCacheLoader(stateMachineCacheLoader);
        
        stateMachineCacheLoader.load();
    }
    
    @Override
    public Set<StateMachine> getStateMachines(String businessEntityDescriptorId) {
        // Defaults to including the main machine.
        return getStateMachines(businessEntityDescriptorId, true);
    }
    
    @Override
    public Set<StateMachine> getStateMachines(String businessEntityDescriptorId, boolean withMain) {
        Set<StateMachine> stateMachines = new HashSet<>();
        
        // Gathered from the entity-id cache by comparing each structure's descriptor id;
        // Objects.equal makes a null id match only null.
        for (StateMachine stateMachine : stateMachineCacheByStateMachineEntityId.values()) {
            if (Objects.equal(stateMachine.getBusinessEntityDescriptorId(), businessEntityDescriptorId)) {
                stateMachines.add(stateMachine);
            }
        }

        // Only when cache loaders are disabled and nothing was cached does it fall back to the
        // database, loading each machine through getStateMachineById, which also caches it.
        if (WebdpModuleCacheInitializer.DISABLE_CACHE_LOADERS && CollectionUtils.isEmpty(stateMachines)) {
            List<StateMachineEntity> stateMachineEntities = findStateMachineEntities(businessEntityDescriptorId, true);

            for (StateMachineEntity stateMachineEntity : stateMachineEntities) {
                stateMachines.add(getStateMachineById(stateMachineEntity.getId()));
            }
        }

        if (!withMain) {
            // Excluding main removes the descriptor's main-cache entry from the set; a missing
            // entry removes nothing.
            StateMachine stateMachine = mainStateMachineCacheByEntityDescriptorId.get(businessEntityDescriptorId);
            stateMachines.remove(stateMachine);
        }

        return stateMachines;
    }

    /**
     * Returns suggestions for the cached main state machines whose reference name or translated display name
     * contains <code>info.getFilterText()</code>, ignoring case.
     *
     * If the <code>info.getFilterText()</code> is empty or NULL, then all suggestions will be returned.
     */
    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        final String language = info.getLang();
        final String filterText = info.getFilterText();

        // Category text and descriptor id come from the descriptor registered for
        // StateMachineEntity itself, resolved once per call.
        final BusinessEntityDescriptor stateMachineBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(StateMachineEntity.class);
        final String categoryDisplayName = universalLanguageManager.getValue(stateMachineBusinessEntityDescriptor.getDisplayNameUniv(), language);

        // The chain is lazy: filtering and translation run only when the returned iterable is
        // iterated. Markers are dropped first; a machine then matches when the filter is empty or
        // its reference name or translated display name contains it, ignoring case. Example:
        // filter ord matches reference name PurchaseOrder.
        return FluentIterable.from(mainStateMachineCacheByEntityDescriptorId.values())
                .filter(Predicates.not(Predicates.equalTo(NULL_STATEMACHINE)))
                .filter(new Predicate<StateMachine>() {
                    @Override
                    public boolean apply(StateMachine sm) {
                        if (StringUtils.isEmpty(filterText)) {
                            return true;
                        }

                        return
                            sm.getReferenceName().toLowerCase().contains(filterText.toLowerCase())
                            || (sm.getDisplayNameUniv() != null &&
                                    universalLanguageManager.getValue(sm.getDisplayNameUniv(), language).toLowerCase().contains(filterText.toLowerCase())
                                );
                    }
                })
                .transform(new com.google.common.base.Function<StateMachine, Suggestion>() {
                    @Override
                    public Suggestion apply(StateMachine sm) {
                        BusinessEntitySuggestion suggestion = new BusinessEntitySuggestion();
                        // Each suggestion points to the state machine entity id and to the
                        // StateMachineEntity descriptor, titled with the translated display name.
                        suggestion.setEntityId(sm.getStatMachineEntityId());
                        suggestion.setTitle(universalLanguageManager.getValue(sm.getDisplayNameUniv(), language));
                        suggestion.setCategoryDisplayName(categoryDisplayName);
                        suggestion.setBusinessEntityDescriptorId(stateMachineBusinessEntityDescriptor.getId());
                        return suggestion;
                    }
                });
    }
    
    @Override
    public StateMachineEntity copy(StateMachineEntity stateMachineEntity, MethodExecutionContext executionContext) {
        // Nothing is persisted here; the same entity is returned with a new structure attached.
        Assert.notNull(stateMachineEntity, "stateMachineEntity must be not null!");
        Assert.notNull(executionContext, "executionContext must be not null!");

        StateMachine fromStateMachine = stateMachineEntity.getCopyFrom();
        Assert.notNull(fromStateMachine, "fromStateMachine must be not null!");
        // The source structure comes from the entity's copyFrom field and must be present; the
        // copy is moved to the entity's descriptor, loses its entity id and takes the entity's
        // names.
        String fromCopyDescriptorId = fromStateMachine.getBusinessEntityDescriptorId();
        BusinessEntityDescriptor sourceBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(fromCopyDescriptorId);
        
        BusinessEntityDescriptor targetBusinessEntityDescriptor = stateMachineEntity.getBusinessEntityDescriptor();
        
        //copy the stateMachine of source businessEntityDescriptor
        StateMachine toStateMachine = fromStateMachine.copy();
        toStateMachine.setBusinessEntityDescriptorId(targetBusinessEntityDescriptor.getId());
        toStateMachine.setStatMachineEntityId(null);
        //the name of the new StateMachine will be the same as the target state machine entity's name
        toStateMachine.setReferenceName(stateMachineEntity.getReferenceName());
        toStateMachine.setDisplayNameUniv(stateMachineEntity.getDisplayNameUniv());
        boolean isDone = false;
       
        // source and target are the same businessEntityDescriptor
        if (targetBusinessEntityDescriptor.getId().equals(fromCopyDescriptorId)) {
            StateMachineCopyUtil.modifyOwnStateMachineForCopy(toStateMachine, 
                sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
            isDone = true;            
        }
        
        // replace missing elements in toStateMachine with case of inherited state machine 
        // (from parent or child of businessEntityDescriptor)
        if (!isDone && businessEntityManager.getAllChildIds(targetBusinessEntityDescriptor).contains(fromCopyDescriptorId)) {
            // the source businessEntityDescriptor is a child of the target
            StateMachineCopyUtil.modifyChildStateMachineForCopy(toStateMachine, 
                sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
            isDone = true;            
        }
        
        if (!isDone && businessEntityManager.getAllParentIds(targetBusinessEntityDescriptor).contains(fromCopyDescriptorId)) {
            // the source businessEntityDescriptor is a parent of the target
            StateMachineCopyUtil.modifyParentStateMachineForCopy(toStateMachine, 
                sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
            isDone = true;            
        }

        // we try to copy the fromStateMachine to another businessEntityDescriptor
        if (!isDone) {
            StateMachineCopyUtil.modifyOtherEntityStateMachineForCopy(toStateMachine, 
                sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, executionContext);
            isDone = true;            
        }

        // isDone is always true here, since the last branch runs whenever none before it did; the
        // copy is attached and copyFrom cleared.
        if (isDone) {
            stateMachineEntity.setStateMachineStructure(toStateMachine);
            stateMachineEntity.setCopyFrom(null);
        }
        
        return stateMachineEntity;
    }

}
