/*
 * Base for per-type configuration validators. A validator checks one entity and, when relations
 * checking is on, recursively validates everything that entity points at. execute records the
 * entity in the shared ValidationContext and runs its validation steps. For each related entity it
 * then records a reference and either reuses the context's existing result or finds a validator
 * class through ValidatorRepository, builds it with the same config and repositories, and attaches
 * the new result as a child. Subclasses customise the step list, the related-entity lookup and the
 * isTrueReference and skipFromValidation hooks.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.configcheck.validators.ConfigurationIdentifiableValidatorSteps;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.EntityRelationWalker;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.WalkerRepository;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigValidator<E> {

    private final static Logger logger = LoggerFactory.getLogger(ConfigValidator.class);

    private final ValidationConfig validationConfig;

    /**
     * Looked up once when the class is initialised and shared by all validator instances.
     */
    private static UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

    private Repository repository;

    private WalkerRepository walkerRepository;

    public ConfigValidator(ValidationConfig validationConfig) {
        Assert.notNull(validationConfig, "ValidationConfig must be not null");
        this.validationConfig = validationConfig;
    }

    public final ValidationResult execute(final E e, ValidationContext context) {
        ValidationResult validationResult = new ValidationResult(e);
        // The entity is registered before its steps and relations run, so a cycle that leads back
        // to it finds a cached result and stops instead of recursing without end.
        context.addValidatedElement(e, validationResult);
        validate(e, context, validationResult);
        if (validationConfig.isCheckRelations()) {
            Collection<Object> relatedEntities = getRelatedEntities(e);
            if (relatedEntities != null) {
                for (Object relatedEntity : relatedEntities) {
                    // A skipped related entity gets neither a reference nor a result here.
                    if (skipFromValidation(relatedEntity)) {continue;}
                    // The reference is keyed by the related entity, with this entity as its
                    // referrer. ValidationContext.getUnreferencedElements relies on this
                    // orientation.
                    if (isTrueReference(relatedEntity)) {
                        context.addReference(relatedEntity, e);
                    }
                    // Earlier results are found by equals and hashCode. A cached result is not
                    // attached again, so each entity's messages appear only under the parent that
                    // reached it first.
                    ValidationResult result = context.getValidatedElements().get(relatedEntity);
                    if (result == null) {
                        result = validateRelatedEntity(relatedEntity, context);
                        validationResult.getRelatedResults().add(result);
                    } else {
                        logger.debug("Validation result from cache:" + e);
                    }
                }
            }
        }
        return validationResult;
    }

    protected ValidationResult validateRelatedEntity(Object relatedEntity, ValidationContext context) {
        // The validator is chosen by the related entity's runtime class. A missing validator fails
        // the Assert instead of being skipped.
        ConfigValidator<Object> relatedValidator = getValidator(relatedEntity.getClass());
        Assert.notNull(relatedValidator, "Missing validator for " + relatedEntity.getClass());
        ValidationResult result = relatedValidator.execute(relatedEntity, context);
        Assert.notNull(result, "Validation result must be not null for validator " + relatedValidator);
        return result;
    }

    /**
     * Runs the steps in list order. A step returns null for no finding, and each non-null message
     * is added in that order.
     */
    protected void validate(E e, ValidationContext context, ValidationResult validationResult) {
        for (ValidationStep<E> validationStep : getValidationSteps()) {
            ValidationMessage validationMessage = validationStep.execute(e, context);
            if (validationMessage != null) {
                logger.debug("Validation step {} executed with the following result {}", validationStep.getId(), validationMessage);
                validationResult.addValidationMessage(validationMessage);
            }
        }
    }

    /**
     * The ConfigurationIdentifiable display-name univ comes first, followed by the type-specific
     * relations. A univ id that cannot be found is left out.
     */
    protected Collection<Object> getRelatedEntities(E e) {
        List<Object> relatedEntities = Lists.newArrayList();
        if (e instanceof ConfigurationIdentifiable && ((ConfigurationIdentifiable) e).getDisplayNameUniv() != null) {
            UniversalLanguage univ = universalLanguageManager.getUniversalLanguageById(((ConfigurationIdentifiable) e).getDisplayNameUniv());
            if (univ != null) {
                relatedEntities.add(univ);
            }
        }
        relatedEntities.addAll(getRelatedEntitiesForType(e));
        return relatedEntities;
    }

    /**
     * Validators are built through a constructor taking ValidationConfig, so every registered
     * validator class needs one. The child shares this validator's config, repository and walker
     * repository. Returns null when no validator is registered for the class.
     */
    protected ConfigValidator<Object> getValidator(Class<?> toValidateClass) {
        Class<? extends ConfigValidator<?>> validatorClass = ValidatorRepository.getValidatorFor(toValidateClass);
        if (validatorClass != null) {
            ConfigValidator<Object> result = (ConfigValidator<Object>) BeanUtils.instantiate(validatorClass, new Class[]{ValidationConfig.class}, new Object[]{validationConfig});
            result.setRepository(getRepository());
            result.setWalkerRepository(getWalkerRepository());
            return result;
        }
        return null;
    }


    public ValidationConfig getValidationConfig() {
        return validationConfig;
    }

    /**
     * The default list is built anew on each call from ConfigurationIdentifiableValidatorSteps.
     * Subclasses override it to add type-specific steps.
     */
    public List<ValidationStep<E>> getValidationSteps() {
        return new ConfigurationIdentifiableValidatorSteps(validationConfig).getValidationSteps();
    }

    /**
     * Hook: returning false still validates the related entity but does not count it as
     * referenced, so it may be reported as unused.
     */
    protected boolean isTrueReference(Object related) {
        return true;
    }

    /**
     * Hook: returning true drops the related entity before any reference or validation.
     */
    protected boolean skipFromValidation(Object related) {
        return false;
    }

    /**
     * Uses the CONFIG_CHECK walker registered for the runtime class; without a walker the entity
     * has no type-specific relations. setWalkerRepository must be called first, as
     * ConfigCheckManagerBean and getValidator both do.
     */
    protected Collection<Object> getRelatedEntitiesForType(E e) {
        EntityRelationWalker<E> walker = (EntityRelationWalker<E>) getWalkerRepository().getWalkerFor(e.getClass(), CallType.CONFIG_CHECK);
        if (walker != null) {
            return walker.getRelatedEntities(e);
        }
        return Collections.emptySet();
    }

    /**
     * Looked up on every call rather than kept.
     */
    public CrudManager getCrudManager() {
        return EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public WalkerRepository getWalkerRepository() {
        return walkerRepository;
    }

    public void setWalkerRepository(WalkerRepository walkerRepository) {
        this.walkerRepository = walkerRepository;
    }
}
