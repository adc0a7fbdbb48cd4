/*
 * Manages progress bar definitions and their ordered steps, and works out where an entity
 * currently stands on a bar. Saving checks that a new id is free and, for steps, that no entity
 * state is claimed by two steps of the same bar; deleting removes a bar's steps before the bar.
 * The info methods resolve the entity's root business entity descriptor, choose a bar through the
 * descriptor's selector rule, its default bar or the caller, and match the entity's state against
 * each step's comma separated list of quoted state ids.
 */
package hu.pridatra.webdp.ejb.progressbar;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.progressbar.ProgressBarInfo;
import hu.pridatra.webdp.api.progressbar.ProgressBarManager;
import hu.pridatra.webdp.api.progressbar.ProgressBarManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(ProgressBarManager.class)
@Remote(ProgressBarManagerRemote.class)
public class ProgressBarManagerBean extends AbstractManager implements ProgressBarManager {

    /**
     * Quote character that wraps each state id inside a step's entityStates text; it is stripped
     * wherever ids are compared as plain values.
     */
    private static final String DECORATOR = "\"";

    /**
     * Separator between the quoted state ids in entityStates, also used to join the state names in
     * the duplicate state validation message.
     */
    private static final String DELIMITER = ",";

    @EJB
    private UserManager userManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    /**
     * Only a new bar with an empty id is checked for a clash: if a bar already exists under the id
     * generateId would give it, a referenceName error is recorded. An existing bar is saved
     * without this check.
     */
    @Override
    public ProgressBarEntity saveProgressBar(ProgressBarEntity entity, MethodExecutionContext executionContext) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(executionContext, "executionContext must be not null!");

        ValidationException validationException = new ValidationException();
        if (StringUtils.isEmpty(entity.getId()) && find(ProgressBarEntity.class, entity.generateId()) != null) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName",
                    "wdp/error_progressbar_already_exists");
        }
        // Reached on every call; save runs only when this returns normally.
        validationException.throwThis();

        return save(entity, executionContext);
    }

    /**
     * Steps are loaded by the bar's id and deleted one by one before the bar, so no step is left
     * pointing through its progressBar reference at a bar that is gone.
     */
    @Override
    public void deleteProgressBar(ProgressBarEntity entity, MethodExecutionContext executionContext) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.hasText(entity.getId(), "entity.getId() is null or has zero length!");
        Assert.notNull(executionContext, "executionContext must be not null!");

        List<ProgressBarStepEntity> steps = getProgressBarStepsByProgressBarId(entity.getId());
        if (CollectionUtils.isNotEmpty(steps)) {
            steps.forEach(s -> delete(s, executionContext));
        }

        delete(entity, executionContext);
    }

    public ProgressBarEntity getProgressBarById(String id) {
        Assert.hasText(id, "id is null or has zero length!");

        return find(ProgressBarEntity.class, id);
    }

    /**
     * With fetchSteps the steps collection is join fetched in the same query; distinct collapses
     * the root row that the join repeats once per step, so each bar appears only once.
     */
    @Override
    public List<ProgressBarEntity> getProgressBarsByDescriptorId(String descriptorId, boolean fetchSteps) {
        Assert.hasText(descriptorId, "descriptorId is null or has zero length!");

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct pb from ").append(ProgressBarEntity.class.getSimpleName()).append(" pb");
        if (fetchSteps) {
            sb.append(" left join fetch pb.progressBarSteps");
        }
        sb.append(" where pb.businessEntityDescriptor.id = ?1");

        return runJPQLQuery(sb.toString(), ProgressBarEntity.class, descriptorId);
    }

    @Override
    public ProgressBarStepEntity saveProgressBarStep(ProgressBarStepEntity entity, MethodExecutionContext executionContext) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(executionContext, "executionContext must be not null!");

        validateProgressBarStep(entity, executionContext);

        return save(entity, executionContext);
    }

    public ProgressBarStepEntity getProgressBarStepById(String id) {
        Assert.hasText(id, "id is null or has zero length!");

        return find(ProgressBarStepEntity.class, id);
    }

    /**
     * Steps come back sorted by stepOrder ascending; the private getProgressBarInfo relies on
     * this, since a step's position in this list becomes the current step index.
     */
    public List<ProgressBarStepEntity> getProgressBarStepsByProgressBarId(String progressBarId) {
        Assert.hasText(progressBarId, "progressBarId is null or has zero length!");

        return runJPQLQuery("select pbs from " + ProgressBarStepEntity.class.getSimpleName() + " pbs "
                + "where pbs.progressBar.id = ?1 order by pbs.stepOrder asc",
                ProgressBarStepEntity.class, progressBarId);
    }

    /**
     * Picks the bar for the referenced entity; both descriptor and entity must exist, and
     * getRootParent is called only when the descriptor has a parent. If the root has a selector
     * rule returning a String, that value names a bar under the root, e.g. root id Order and
     * result fast give Order/fast. Otherwise the root's default progressBar is tried, and with
     * neither, null is returned.
     */
    public ProgressBarInfo getProgressBarInfo(BusinessEntityHolderReference<?> reference, WebdpRule.RuleFiringContext ruleFiringContext) {
        Assert.notNull(reference, "reference mus be not null!");
        Assert.hasText(reference.getBusinessEntityDescriptorId(), "reference.getBusinessEntityDescriptorId() is null or has zero length!");
        Assert.notNull(reference.getId(), "reference.getId() must be not null!");

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(reference.getBusinessEntityDescriptorId());
        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(reference.getBusinessEntityDescriptorId(), reference.getId().toString());

        Assert.notNull(descriptor, "descriptor must be not null!");
        Assert.notNull(entity, "entity must be not null!");

        BusinessEntityDescriptor rootDescriptor = descriptor.getParent() != null ? businessEntityManager.getRootParent(descriptor) : descriptor;

        String selectorRuleName = rootDescriptor.getProgressBarSelectorRuleName();
        if (StringUtils.isNotEmpty(selectorRuleName)) {
            // A result that is not a String, null included, skips the rule path and falls through
            // to the default bar.
            Serializable result = ruleExecutor.fireRule(selectorRuleName, entity, ruleFiringContext);
            if (result instanceof String) {
                String id = rootDescriptor.getId() + "/" + result;
                if (getProgressBarById(id) != null) {
                    // Once a selected bar exists its result is returned as is, even null when no
                    // step matches the state; the default bar is not tried then.
                    return getProgressBarInfo(id, rootDescriptor.getId(), entity);
                }
            }
        }
        if (StringUtils.isNotEmpty(rootDescriptor.getProgressBar())) {
            return getProgressBarInfo(rootDescriptor.getProgressBar(), rootDescriptor.getId(), entity);
        }
        return null;
    }

    /**
     * Resolves the descriptor, entity and root descriptor the same way as the rule based variant,
     * but the caller names the bar, so no selector rule or default bar is consulted.
     */
    public ProgressBarInfo getProgressBarInfo(String progressBarId, BusinessEntityHolderReference<?> reference) {
        Assert.hasText(progressBarId, "progressBarId is null or has zero length!");
        Assert.notNull(reference, "reference mus be not null!");
        Assert.hasText(reference.getBusinessEntityDescriptorId(), "reference.getBusinessEntityDescriptorId() is null or has zero length!");
        Assert.notNull(reference.getId(), "reference.getId() must be not null!");

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(reference.getBusinessEntityDescriptorId());
        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(reference.getBusinessEntityDescriptorId(), reference.getId().toString());

        Assert.notNull(descriptor, "descriptor must be not null!");
        Assert.notNull(entity, "entity must be not null!");

        BusinessEntityDescriptor rootDescriptor = descriptor.getParent() != null ? businessEntityManager.getRootParent(descriptor) : descriptor;

        return getProgressBarInfo(progressBarId, rootDescriptor.getId(), entity);
    }

    /**
     * Collects the state ids claimed by every step of the bar other than the current one, quotes
     * stripped: a step whose entityStates reads "OrderStates/NEW","OrderStates/OPEN" adds
     * OrderStates/NEW and OrderStates/OPEN. With no current step id an empty set is returned
     * before progressBarId is even checked.
     */
    public Set<String> getUnavailableStateIds(String progressBarId, String currentProgressBarStepId) {
        if (StringUtils.isEmpty(currentProgressBarStepId)) {
            return new HashSet<>();
        }

        Assert.hasText(progressBarId, "progressBarId is null or has zero length!");

        List<ProgressBarStepEntity> steps = getProgressBarStepsByProgressBarId(progressBarId);
        Set<String> stateIds = new HashSet<>();
        // Steps with empty entityStates are skipped, since splitting them would add an empty id;
        // split does not trim, so spaces around a comma stay part of an id.
        steps.stream().filter(s -> !s.getId().equals(currentProgressBarStepId) && StringUtils.isNotEmpty(s.getEntityStates()))
                .forEach(s -> {
                    String[] ids = s.getEntityStates().split(DELIMITER);
                    stateIds.addAll(Arrays.stream(ids).map(id -> id.replaceAll(DECORATOR, "")).collect(Collectors.toSet()));
                });

        return stateIds;
    }

    /**
     * Locates the entity's state in the bar's ordered steps and returns the bar, the matched step,
     * the step count and the zero based index of that step; it gives null when the bar does not
     * exist or no step lists the state.
     */
    private ProgressBarInfo getProgressBarInfo(String progressBarId, String rootDescriptorId, AuditedEntity<?> entity) {
        Assert.hasText(progressBarId, "progressBarId is null or has zero length!");
        Assert.hasText(rootDescriptorId, "rootDescriptorId is null or has zero length!");
        Assert.notNull(entity, "entity mus be not null!");
        Assert.notNull(entity.getId(), "entity.getId() must be not null!");

        // Built in the same quoted form as stored in entityStates, so it is compared without
        // stripping quotes: root Order and state NEW give "OrderStates/NEW" including its quotes.
        final String decorator = "\"";
        String stateId = decorator + rootDescriptorId + "States/" + entity.getState() + decorator;

        ProgressBarEntity progressBar = getProgressBarById(progressBarId);
        if (progressBar == null) {
            return null;
        }

        int currentStep = -1;
        ProgressBarStepEntity progressBarStep = null;

        List<ProgressBarStepEntity> steps = getProgressBarStepsByProgressBarId(progressBarId);
        // The first step whose list holds the exact quoted id wins; steps with empty entityStates
        // are passed over here but still count toward steps.size() and the index.
        for (int i = 0; i < steps.size(); i++) {
            ProgressBarStepEntity step = steps.get(i);
            if (StringUtils.isEmpty(step.getEntityStates())) {
                continue;
            }
            Optional<String> optional = Arrays.stream(step.getEntityStates().split(DELIMITER))
                    .filter(id -> id.equals(stateId))
                    .findFirst();
            if (optional.isPresent()) {
                currentStep = i;
                progressBarStep = step;
                break;
            }
        }

        if (progressBarStep != null) {
            return new ProgressBarInfo(progressBar, progressBarStep, steps.size(), currentStep);
        }

        return null;
    }

    /**
     * Gathers every problem into one ValidationException: a new step whose generated id is taken,
     * a missing progressBar, and any state id this step shares with another step of the same bar.
     */
    private void validateProgressBarStep(ProgressBarStepEntity progressBarStep, MethodExecutionContext executionContext) {
        Assert.notNull(progressBarStep, "progressBarStep must be not null!");

        ValidationException validationException = new ValidationException();

        if (StringUtils.isEmpty(progressBarStep.getId()) && find(ProgressBarStepEntity.class, progressBarStep.generateId()) != null) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName",
                    "wdp/error_progressbarstep_already_exists");
        }
        if (progressBarStep.getProgressBar() == null) {
            validationException.addValidationMessage(null, null, "wdp/ProgressBarStep/progressBarNotExistsValidationMessage");
        }

        // The other steps are read from the database; a step being updated is left out by its id,
        // while a new step without an id is compared against all saved steps.
        if (progressBarStep.getProgressBar() != null && StringUtils.isNotEmpty(progressBarStep.getProgressBar().getId())) {
            // The user's language is read up front so that clashing states can be named in that
            // language.
            String userLanguageCode = userManager.findUserById(executionContext.getUserId()).getLanguageCode();
            List<ProgressBarStepEntity> steps = getProgressBarStepsByProgressBarId(progressBarStep.getProgressBar().getId());
            Set<String> stateIds = new HashSet<>();
            steps.stream().filter(s -> !s.getId().equals(progressBarStep.getId()) && StringUtils.isNotEmpty(s.getEntityStates()))
                    .forEach(s -> {
                        String[] ids1 = s.getEntityStates().split(DELIMITER);
                        stateIds.addAll(Arrays.stream(ids1).map(id -> id.replaceAll(DECORATOR, "")).collect(Collectors.toSet()));
                    });

            if (StringUtils.isNotEmpty(progressBarStep.getEntityStates())) {
                String[] ids = progressBarStep.getEntityStates().split(DELIMITER);
                StringBuilder alreadyExistsStates = new StringBuilder();
                // Each clashing id is shown by its code element's display name in the user's
                // language when a code element exists under the unquoted id, otherwise by the raw
                // id with its quotes; each entry is followed by a delimiter.
                for (String id : ids) {
                    if (stateIds.contains(id.replaceAll(DECORATOR, ""))) {
                        CodeElement codeElement = codeListManager.getCodeElementById(id.replaceAll(DECORATOR, ""));
                        alreadyExistsStates.append(codeElement != null
                                ? universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), userLanguageCode)
                                : id)
                                .append(DELIMITER);
                    }
                }
                if (alreadyExistsStates.length() != 0) {
                    // Cuts the trailing delimiter off, so entries New, and Open, become New,Open.
                    String validationMessageParameter = alreadyExistsStates.substring(0, alreadyExistsStates.lastIndexOf(DELIMITER));
                    validationException.addValidationMessage(null, null,
                            "wdp/ProgressBarStep/stateAlreadyExistsValidationMessage", validationMessageParameter);
                }
            }
        }

        // Reached even when no message was added; the step is saved only if this returns.
        validationException.throwThis();
    }
}
