package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * Each constant's id is the univId followed by the lower-case constant name, e.g. CUSTOM gives
 * "wdp/transitionBlockMethod/custom".
 */
@CodeListBasedEnum(univId = "wdp/transitionBlockMethod")
public enum TransitionBlockMethod implements UniversalLanguageHolder {

    /**
     * Minden állapot összes területén blokkol minden átmenetet.
     */
    ALL_TRANSITIONS("wdp/transitionBlockMethod/all_transitions"),

    /**
     * Az aktuális állapotgépen belüli aktuális állapotnál blokkol minden átmenetet.
     * Más állapotgépeken lévő átmeneteket nem blokkol.
     */
    CURRENT_AND_STATE_TRANSITIONS("wdp/transitionBlockMethod/current_and_state_transitions"),

    /**
     * A blocked_transitions mezőben rögzített tranzíció ID-ket és állapot ID-kat blokkolja.
     */
    CUSTOM("wdp/transitionBlockMethod/custom"),

    /**
     * Az aktuális állapotgépen belüli aktuális állapotnál blokkol minden átmenetet.
     * Más állapotgépeken lévő átmenetek ettől függetlenek lesznek.
     */
    STATE_TRANSITIONS("wdp/transitionBlockMethod/state_transitions");

    /**
     * Stored by constant name in TransitionConfigurationEntity, so renaming a constant leaves
     * existing rows unreadable.
     */
    private final String universalLanguageId;

    TransitionBlockMethod(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
