/*
 * Enumerates the kinds of transition, each tied to a universal language id for display; per the
 * type comment, DEFAULT starts on user interaction.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * Tranzíció típus, DEFAULT esetén az átmenet felhasználói interakcióra indul el.
 */
public enum TransitionType implements UniversalLanguageHolder  {

    DEFAULT("wdp/TransitionType_DEFAULT"),
    EVENT_STARTER("wdp/TransitionType_EVENT_STARTER"),
    EVENT_POSITIVE("wdp/TransitionType_EVENT_POSITIVE"),
    EVENT_NEGATIVE("wdp/TransitionType_EVENT_NEGATIVE");

    private final String universalLanguageId;

    TransitionType(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
