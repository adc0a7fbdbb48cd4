/*
 * Persists, in table wdp_wsrule_mapping with Envers auditing, a link from a message type string to
 * the RuleEntity chosen to handle it. Only the rule reference and the message type are mapped
 * columns. The handler type and description are transient, so JPA neither stores nor loads them.
 * The breadcrumb methods delegate to the linked rule and return null when no rule is set.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "wdp_wsrule_mapping")
@WebdpModule(value = "wdp", defaultLabel = "Külső rendszerüzenet kezelők")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class WSRuleMapping extends NonVersionedBaseEntity implements BusinessEntityHolder<Long>, BreadcrumbElement {

    /**
     * Each of the two constants carries a universal-language key, and getUniversalLanguageId
     * returns that key unchanged.
     */
    public static enum WSRequestHandlerType implements UniversalLanguageHolder {
        RULE("wdp/WSRuleMapping/wSRequestHandlerType/rule"), STATIC("wdp/WSRuleMapping/wSRequestHandlerType/static");
        private String univId;

        private WSRequestHandlerType(String univId) {
            this.univId = univId;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    };

    /**
     * Many-to-one, so several mappings may point at the same rule through the WS_RULE_ID foreign
     * key. The field can be null, which the breadcrumb methods guard against.
     */
    @ManyToOne
    @JoinColumn(name = "WS_RULE_ID")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Külső rendszerüzenet kezelő szabály")
    private RuleEntity wsRule;

    /**
     * Stored in column message_type as plain text, and it is the value that ties an incoming
     * message kind to wsRule.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Üzenet típusa")
    @Column(name = "message_type")
    private String messageType;

    /**
     * Transient, so it is neither written to the table nor audited; it holds only what a setter
     * put on this instance.
     */
    @Transient
    private WSRequestHandlerType requestHandlerType;

    @Transient
     private String description;

    /**
     * The annotation marks this getter as returning an entity reference of the WS_HANDLER kind,
     * which is the rule this mapping depends on.
     */
    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY, referenceType = RuleReferenceMethod.ReferenceType.WS_HANDLER)
    public RuleEntity getWsRule() {
        return wsRule;
    }

    public void setWsRule(RuleEntity wsRule) {
        this.wsRule = wsRule;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }


    public WSRequestHandlerType getRequestHandlerType() {
        return requestHandlerType;
    }

    public String getDescription() {
        return description;
    }

    public void setRequestHandlerType(WSRequestHandlerType requestHandlerType) {
        this.requestHandlerType = requestHandlerType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Reuses the linked rule's previous breadcrumb element, so this mapping sits where its
        // rule would in the trail; it returns null with no rule.
        return wsRule != null ? wsRule.getPreviousElement() : null;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // Takes the label from the rule's display-name key instead of the message type, and
        // returns null when wsRule is unset.
        return wsRule != null ? wsRule.getDisplayNameUniv() : null;
    }
}
