/*
 * Lists the kinds of audit log events. Each constant carries a universal language id that is used
 * as its label key, and the enum is backed by the code list "wdp/AuditLogEventType".
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/AuditLogEventType")
public enum AuditLogEventType implements UniversalLanguageHolder {

    LOGIN("wdp/AuditLogEventType_Login"),
    LOGOUT("wdp/AuditLogEventType_Logout"),
    ENTITY_VIEWED("wdp/AuditLogEventType_EntityViewed"),
    TRANSITION_STARTED("wdp/AuditLogEventType_TransStarted"),
    TRANSITION_FINISHED("wdp/AuditLogEventType_TransFinished");

    private final String universalLanguageId;


    private AuditLogEventType(final String id) {
        universalLanguageId = id;
    }

    public String getUniversalLanguageId() {
        return universalLanguageId;
    }

}
