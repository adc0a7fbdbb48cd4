/*
 * Holds transition names for copying or converting a component into a grid component.
 */
package hu.pridatra.webdp.model.component;

public final class ComponentConstants {

    public static final String TRANS_COPY_TO_GRID = "createGridComponentWebMethod";

    public static final String TRANS_CONVERT_TO_GRID = "convertToGridComponent";

    private ComponentConstants() {
    }


}
