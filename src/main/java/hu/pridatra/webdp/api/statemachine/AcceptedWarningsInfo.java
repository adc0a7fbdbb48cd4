package hu.pridatra.webdp.api.statemachine;

import java.io.Serializable;

/**
 * DTO interface used to share information between different layers from ModalDialog/statemachine to printing. Contains info about the already approved warning types.
 * In case of a warning is re-authorization type and the current user's warning for the given transition and warning code is accepted already this interface/info is used to skip repeated warning handling and void creation in the act report.
 */
public interface AcceptedWarningsInfo extends Serializable {
    /**
     * All three keys must match. A warning accepted for one state and transition does not count as
     * accepted for another transition with the same code.
     */
    boolean isWarningAccepted(String warningCode, Long stateId, String transitionId);
}
