/*
 * Runs a configuration check on a business module and stores its findings as result rows. execute
 * turns the request's settings into a ValidationConfig and validates the module, plus its related
 * entities, through BusinessModuleValidator into a ValidationResult tree. It then adds warnings
 * for validated entities that nothing referred to. Next it saves the check entity, deletes that
 * check's earlier rows, clears the persistence context and saves one ConfigCheckResultItemEntity
 * per message by walking the tree depth first. The ValidationContext created here is shared by
 * every validator of the run and records both validated elements and references.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configCheck.ConfigCheckManager;
import hu.pridatra.webdp.api.configCheck.ConfigCheckManagerRemote;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.configcheck.validators.BusinessModuleValidator;
import hu.pridatra.webdp.ejb.configuration.transfer.walker.WalkerRepository;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultItemEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultSeverity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultValidationType;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(ConfigCheckManager.class)
@Remote(ConfigCheckManagerRemote.class)
public class ConfigCheckManagerBean extends AbstractManager implements ConfigCheckManager {

    @EJB
    BusinessEntityManager businessEntityManager;

    @EJB
    UniversalLanguageManager universalLanguageManager;

    @EJB
    ConfigurationTransferManager configurationTransferManager;

    @EJB
    WalkerRepository walkerRepository;

    @Override
    public ConfigCheckEntity execute(ConfigCheckEntity configCheck, MethodExecutionContext executionContext) {
        ValidationConfig validationConfig = new ValidationConfig();
        // checkAssociated decides whether validators walk into related entities. When it is off,
        // only the module itself is validated, so the unused-entity step below has nothing to
        // report.
        validationConfig.setCheckRelations(configCheck.getCheckAssociated());
        if (!StringUtils.isEmpty(configCheck.getLanguages())) {
            // Languages arrive as one comma-separated string whose pieces each carry one wrapping
            // character on both sides, which the transform strips: "'hu','en'" becomes hu and en.
            // A piece shorter than two characters makes substring throw. Lists.transform returns a
            // lazy view, so the substring is recomputed on each access.
            List<String> selectedLanguages = Arrays.asList(configCheck.getLanguages().split(","));
            selectedLanguages = Lists.transform(selectedLanguages, new Function<String, String>() {

                @Override
                public String apply(String input) {
                    return input.substring(1, input.length() - 1);
                }
            });
            validationConfig.setLanguages(selectedLanguages);
        }
        BusinessModuleEntity module = configCheck.getModule();
        BusinessModuleValidator validator = new BusinessModuleValidator(validationConfig);
        // The cache is reset before the transfer manager becomes the validator's repository, so
        // the reset has to stay ahead of validator.execute.
        configurationTransferManager.resetCache();
        validator.setRepository(configurationTransferManager);
        validator.setWalkerRepository(walkerRepository);

        ValidationContext validationContext = new ValidationContext();
        ValidationResult validationResult = validator.execute(module, validationContext);

        // The module is registered as its own referrer so the root is never reported as unused.
        // Its display-name univ, when found, is also marked as referenced by the module, whether
        // or not the validator already did so.
        validationContext.addReference(module, module);
        if (!StringUtils.isEmpty(module.getDisplayNameUniv())) {
            UniversalLanguage univ = getUnivById(module.getDisplayNameUniv());
            if (univ != null) {
                validationContext.addReference(univ, module);
            }
        }
        // This must run after the references above are added, because the unreferenced filter only
        // sees references that exist when it is iterated.
        addUnusedItemWarnings(validationResult, validationContext);
        // The check entity is saved first so the new rows can point at the persisted instance. The
        // old rows of that same check are then removed by a bulk delete.
        ConfigCheckEntity savedEntity = save(configCheck, executionContext);
        deleteConfigCheckResults(savedEntity);
        //clean entitymanager
        getEntityManager().flush();
        getEntityManager().clear();
        // Every row is collected first and then written in a single saveBatch call.
        List<ConfigCheckResultItemEntity> resultList = Lists.newArrayList();
        createConfigCheckResult(savedEntity, validationResult, resultList);
        getCrudManager().saveBatch(resultList, executionContext);
        return savedEntity;
    }

    /**
     * Adds one UNREFERENCED warning for each validated entity that no reference lists. Each
     * warning becomes a new child result under the root, so it turns into its own row. Only
     * audited entities get a link, and that link can still be null.
     */
    private void addUnusedItemWarnings(ValidationResult globalResult, ValidationContext validationContext) {
        for (Object entity : validationContext.getUnreferencedElements()) {
            ValidationResult validationResult = new ValidationResult(entity);
            String link = null;
            if (entity instanceof AuditedEntity) {
                link = ValidationUtils.generateViewLink((AuditedEntity) entity);
            }
            ValidationMessage unusedMessage = new ValidationMessage(ValidationType.UNREFERENCED, Severity.WARNING, "wdp/configCheckValidationUnusedEntity", link, null);
            validationResult.addValidationMessage(unusedMessage);
            globalResult.getRelatedResults().add(validationResult);
        }
    }

    /**
     * Flattens the result tree depth first into rows, one row per message, with a node's own
     * messages before those of its children. For example, a root with one message and two children
     * with one message each gives three rows: root, first child, second child. Severity and type
     * are mapped by constant name, so the persistence enums must contain every name used, or
     * valueOf throws IllegalArgumentException.
     */
    private void createConfigCheckResult(final ConfigCheckEntity configCheck, final ValidationResult validationResult, final List<ConfigCheckResultItemEntity> resultList) {
        for (ValidationMessage message : validationResult.getMessages()) {
            ConfigCheckResultItemEntity resultItem = new ConfigCheckResultItemEntity();
            resultItem.setConfigCheckEntity(configCheck);
            resultItem.setMessageUniv(message.getValidationMessage());
            resultItem.setLink(message.getLink());
            //can't link to unknown entity
            if (validationResult.getEntity() != null) {
                resultItem.setValidatedEntityDescriptor(businessEntityManager.getBusinessEntity(validationResult.getEntity().getClass()));
                //entityinstances are separately identifyable
                if (validationResult.getEntity() instanceof AuditedEntity) {
                    AuditedEntity<?> entity = (AuditedEntity) validationResult.getEntity();
                    String entityId;
                    // An unsaved audited entity takes its identifier from generateId, so the row
                    // still carries an id.
                    if (entity.getId() == null) {
                        entityId = entity.generateId().toString();
                    } else {
                        entityId = entity.getId().toString();
                    }
                    resultItem.setValidatedEntityId(entityId);
                }
                // The branches are exclusive. An entity that is both ConfigurationIdentifiable and
                // a UniversalLanguage takes the first branch.
                if (validationResult.getEntity() instanceof ConfigurationIdentifiable) {
                    ConfigurationIdentifiable entity = (ConfigurationIdentifiable) validationResult.getEntity();
                    resultItem.setValidatedEntityDisplayNameUniv(entity.getDisplayNameUniv());
                    //tricky: Universal language implements Identifiable<String>, but its ID is also a univ
                } else if (validationResult.getEntity() instanceof UniversalLanguage) {
                    UniversalLanguage univ = (UniversalLanguage) validationResult.getEntity();
                    resultItem.setValidatedEntityDisplayNameUniv(univ.getId());
                }
            }
            resultItem.setValidatedField(message.getValidatedField());
            resultItem.setSeverity(ConfigCheckResultSeverity.valueOf(message.getSeverity().name()));
            resultItem.setValidationType(ConfigCheckResultValidationType.valueOf(message.getType().name()));
            resultList.add(resultItem);
        }
        for (ValidationResult childResult : validationResult.getRelatedResults()) {
            createConfigCheckResult(configCheck, childResult, resultList);
        }
    }

    /**
     * Bulk-deletes every result row of the given check without loading the affected rows.
     */
    private void deleteConfigCheckResults(ConfigCheckEntity configCheckEntity) {
        getEntityManager().createQuery("DELETE FROM ConfigCheckResultItemEntity WHERE configCheckEntity = ?1")
                .setParameter(1, configCheckEntity)
                .executeUpdate();
    }

    /**
     * Generic lookup by id on the bean, delegating to the inherited find.
     */
    public <ID extends Serializable, E extends AuditedEntity<ID>> E findById(Class<E> cls, ID id) {
        return find(cls, id);
    }

    public UniversalLanguage getUnivById(String univId) {
        return universalLanguageManager.getUniversalLanguageById(univId);
    }
}
