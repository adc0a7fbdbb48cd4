/*
 * Holds one condition on a role assignment: the assignment it belongs to, a business entity
 * descriptor and a rule entity. It owns the foreign key that RoleAssignment.roleConditions reads
 * through mappedBy, so linking a condition to an assignment means setting roleAssignment here.
 * Unlike the other role entities it extends BaseEntity rather than NonVersionedBaseEntity.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * The {@link RoleAssignment}'s dynamic conditions, based on Business Entity Instances
 */
@Entity
@Audited
@Table(name = "WDP_role_condition")
@WebdpModule(value = "wdp", defaultLabel = "Szerepk\u00f6r felt\u00e9tel")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class RoleCondition extends BaseEntity {
    /**
     * Owning side of the link; the assignment's roleConditions set shows a new condition only
     * after a reload or after it is added there by hand.
     */
    @ManyToOne
    private RoleAssignment roleAssignment;

    @ManyToOne
    private BusinessEntityDescriptor businessEntityDescriptor;

    @ManyToOne
    private RuleEntity conditionRule;

    /**
     * No-argument constructor JPA uses to build instances on load; leaves all three links null.
     */
    public RoleCondition() {

    }

    public RoleCondition(RoleAssignment roleAssignment, BusinessEntityDescriptor businessEntityDescriptor, RuleEntity conditionRule) {
        this.roleAssignment = roleAssignment;
        this.businessEntityDescriptor = businessEntityDescriptor;
        this.conditionRule = conditionRule;
    }

    public RoleAssignment getRoleAssignment() {
        return roleAssignment;
    }

    public void setRoleAssignment(RoleAssignment roleAssignment) {
        this.roleAssignment = roleAssignment;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    /**
     * Marked deprecated yet still mapped and settable, so stored rows keep their rule value.
     */
    @Deprecated
    public RuleEntity getConditionRule() {
        return conditionRule;
    }

    public void setConditionRule(RuleEntity conditionRule) {
        this.conditionRule = conditionRule;
    }
}
