/*
 * Abstract base for the buttons a page offers, holding the transition id, display-name and icon
 * keys, a ButtonType, and confirmation and success message keys. Concrete subclasses only add
 * fields or preset the type in their constructors: TransitionButtonDTO presets TRANSITION and
 * TypeSelectorButtonDTO presets TYPE_SELECTION. Jackson writes an "@class" property holding the
 * subclass name, so a ButtonDTO-typed value reads back as the same concrete class.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class ButtonDTO implements Serializable {
    /**
     * Constructors of the shown subclasses choose only TRANSITION or TYPE_SELECTION; the other
     * values can only arrive through setType or JSON.
     */
    public enum ButtonType {
        TYPE_SELECTION,
        TRANSITION,
        USER_TASK_TRANSITION,
        HUMAN_TASK_TRANSITION
    }

    private String transitionId;
    private String displayNameUniv;
    private String iconKey;
    /**
     * Stays null for subclasses whose constructors do not set it; the public setter can also
     * replace a value a constructor preset.
     */
    private ButtonType type;
    private String confirmationUniv;
    private String successUniv;

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
    }

    public String getConfirmationUniv() {
        return confirmationUniv;
    }

    public void setConfirmationUniv(String confirmationUniv) {
        this.confirmationUniv = confirmationUniv;
    }

    public String getSuccessUniv() {
        return successUniv;
    }

    public void setSuccessUniv(String successUniv) {
        this.successUniv = successUniv;
    }
}
