/*
 * Read-only descriptive data for an admin item: icon, type, method, name and description.
 */
package hu.pridatra.webdp.model.common;

import java.io.Serializable;

public interface AdminBaseInformation extends Serializable {

    String getIconKey();

    String getTypeValue();

    String getMethodKey();

    String getNameUniv();

    String getDescription();
}
