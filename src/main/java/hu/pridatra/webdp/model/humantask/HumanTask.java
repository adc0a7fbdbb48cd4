/*
 * Holds the serializable definition of a human task: its key, name id, description, business
 * entity descriptor and state-machine state, the transitions that start it or belong to it, and
 * settings such as responsible, priority, a day count with its day type, and a handling mode.
 * Values come in through the constructor or plain setters and are read back as stored, except
 * returnable, whose getter fills in a default. Two nested enums supply the selectable day types
 * and handling modes, each with a universal-language id and a useable flag.
 */
package hu.pridatra.webdp.model.humantask;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.common.Useable;
import hu.pridatra.webdp.model.workflow.TaskPriority;

import java.io.Serializable;
import java.util.List;

@RuleReferenced
public class HumanTask implements Serializable {

    private String key;
    private String nameUniv;
    private String description;

    private BusinessEntityDescriptor businessEntityDescriptor;

    private String stateMachineState;

    /**
     * Both constants are marked useable, so isUseable returns true for either, and getUnivId and
     * getUniversalLanguageId return the same id.
     */
    @CodeListBasedEnum(univId = "wdp/humanTaskDayType")
    public enum DayType implements UniversalLanguageHolder, Useable {
        WORKING_DAY("wdp/workingDayDayType", true), CALENDAR_DAY("wdp/calendarDayDayType", true);

        private final String univId;
        private final boolean useable;

        private DayType(String univId, boolean useable) {
            this.univId = univId;
            this.useable = useable;
        }

        public String getUnivId() {
            return univId;
        }

        @Override
        public boolean isUseable() {
            return useable;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    /**
     * As with DayType, every constant is useable and both id getters return the same value.
     */
    @CodeListBasedEnum(univId = "wdp/humanTaskHandlingMode")
    public enum HandlingMode implements UniversalLanguageHolder, Useable {
        A("wdp/humanTaskHandlingMode_A", true), B("wdp/humanTaskHandlingMode_B", true);

        private final String univId;
        private final boolean useable;

        private HandlingMode(String univId, boolean useable) {
            this.univId = univId;
            this.useable = useable;
        }

        public String getUnivId() {
            return univId;
        }

        @Override
        public boolean isUseable() {
            return useable;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    /**
     * Starts as an empty list; the five-argument constructor leaves it empty, and only
     * setStarterTransitionIds replaces it.
     */
    private List<String> starterTransitionIds = Lists.newArrayList();
    /**
     * Also starts empty, but the five-argument constructor and the setter store the caller's list
     * reference directly, so later changes to that list show up here.
     */
    private List<String> transitionIds = Lists.newArrayList();

    private String responsible;

    private boolean restartable;

    private TaskPriority priority;

    /**
     * Boxed, so it stays null until setDays is called.
     */
    private Integer days;

    private DayType dayType;

    private HandlingMode handlingMode;

    /**
     * Defaults to true, so a task built without calling the setter counts as finishable by its
     * creator.
     */
    private boolean finishableByCreator = true;

    /**
     * Boxed so that an unset value can be told apart; getReturnable turns null into true.
     */
    private Boolean returnable;

    private String modifierRule;

    /**
     * Leaves every field at its default: empty transition lists, finishableByCreator true, and
     * everything else null or false.
     */
    public HumanTask() {
    }


    public HumanTask(String key, String nameUniv, BusinessEntityDescriptor businessEntityDescriptor, String stateMachineState, List<String> transitionIds) {
        this.key = key;
        this.nameUniv = nameUniv;
        this.businessEntityDescriptor = businessEntityDescriptor;
        this.stateMachineState = stateMachineState;
        this.transitionIds = transitionIds;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNameUniv() {
        return nameUniv;
    }

    public void setNameUniv(String nameUniv) {
        this.nameUniv = nameUniv;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getStateMachineState() {
        return stateMachineState;
    }

    public void setStateMachineState(String stateMachineState) {
        this.stateMachineState = stateMachineState;
    }

    public List<String> getTransitionIds() {
        return transitionIds;
    }

    public void setTransitionIds(List<String> transitionIds) {
        this.transitionIds = transitionIds;
    }

    public List<String> getStarterTransitionIds() {
        return starterTransitionIds;
    }

    public void setStarterTransitionIds(List<String> starterTransitionIds) {
        this.starterTransitionIds = starterTransitionIds;
    }

    public boolean getRestartable() {
        return restartable;
    }

    public void setRestartable(boolean restartable) {
        this.restartable = restartable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    public void setPriority(TaskPriority priority) {
        this.priority = priority;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public DayType getDayType() {
        return dayType;
    }

    public void setDayType(DayType dayType) {
        this.dayType = dayType;
    }

    public HandlingMode getHandlingMode() {
        return handlingMode;
    }

    public void setHandlingMode(HandlingMode handlingMode) {
        this.handlingMode = handlingMode;
    }

    public boolean isFinishableByCreator() {
        return finishableByCreator;
    }

    public void setFinishableByCreator(boolean finishableByCreator) {
        this.finishableByCreator = finishableByCreator;
    }

    /**
     * Never returns null: an unset value is first written back as true, so the first call changes
     * the object's state, and setReturnable(null) makes the next read return true again.
     */
    public Boolean getReturnable() {
        if (returnable == null) {
            returnable = true;
        }
        return Boolean.TRUE.equals(returnable);
    }

    public void setReturnable(Boolean returnable) {
        this.returnable = returnable;
    }

    /**
     * The annotation marks the returned string as a reference name of type
     * HUMANKTASK_MODIFIER_RULE.
     */
    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.HUMANKTASK_MODIFIER_RULE)
    public String getModifierRule() {
        return modifierRule;
    }

    public void setModifierRule(String modifierRule) {
        this.modifierRule = modifierRule;
    }
}
