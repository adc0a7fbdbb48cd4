/*
 * Exposes icon import from a zip as a business operation on IconEntity: the input string goes to
 * IconManager.addIconZip, and its true or false outcome becomes the result.
 */
package hu.pridatra.webdp.ejb.icon;

import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = IconEntity.class)
public class IconBusinessMethods implements Serializable {

    /**
     * The type arguments are result first and input second, matching doProcess, which takes a
     * String and returns a Boolean.
     */
    @BusinessMethodDescriptor(methodKey = "iconSaveZipMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/19701")
    WebdpOperationMethod<Boolean, String> saveIconZip() {
        return new WebdpOperationMethod<Boolean, String>("iconSaveZipMethod") {

            @Override
            protected Boolean doProcess(String zipFile) {
                // addIconZip opens the string as a zip file path. I/O failures come back as false,
                // not as an exception.
                return EJBHelper.getInstance().getEjb(IconManager.class).addIconZip(zipFile);
            }
        };
    }

}
