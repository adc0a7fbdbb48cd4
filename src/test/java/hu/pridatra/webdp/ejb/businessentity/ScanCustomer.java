/*
 * Child test entity of module scantest, labelled Customer, that inherits the "name" field of
 * ScanParty and adds an integer "credit" field, so the scan yields a child descriptor holding both
 * items.
 */
package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;

/** A child business entity of {@link ScanParty} in the test module {@code scantest}. */
@WebdpModule(value = "scantest", defaultLabel = "Customer")
@CustomBusinessEntity(dataSourceClassName = "")
public class ScanCustomer extends ScanParty {

    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Credit")
    private Integer credit;

    public Integer getCredit() {
        return credit;
    }

    public void setCredit(Integer credit) {
        this.credit = credit;
    }
}
