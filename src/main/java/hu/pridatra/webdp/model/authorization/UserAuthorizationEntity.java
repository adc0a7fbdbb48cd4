/*
 * Stores per-user entries that pair a user with a business entity descriptor and a free string
 * value, with no behavior beyond accessors. Each row references one user and one descriptor
 * through many-to-one links, so a user may hold several entries, including several for the same
 * descriptor, since nothing here enforces uniqueness.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.user.User;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_user_auth_entity")
@WebdpModule(value = "wdp", defaultLabel = "Felhaszn\u00e1l\u00f3 jogosults\u00e1gi entit\u00e1s")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class UserAuthorizationEntity extends BaseEntity {

    @ManyToOne
    private User user;

    /**
     * Join column is named explicitly as businessentitydescriptor_id, so the column name does not
     * depend on the naming strategy.
     */
    @ManyToOne
    @JoinColumn(name = "businessentitydescriptor_id")
    private BusinessEntityDescriptor businessEntityDescriptor;

    private String value;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }
}
