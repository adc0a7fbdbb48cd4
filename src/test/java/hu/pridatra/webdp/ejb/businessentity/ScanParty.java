package hu.pridatra.webdp.ejb.businessentity;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;

/** A business entity of the test module {@code scantest}, found by the class scanner. */
@WebdpModule(value = "scantest", defaultLabel = "Party")
@CustomBusinessEntity(dataSourceClassName = "")
public class ScanParty {

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Name", mandatory = true)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
