/*
 * Page component tagged EDIT whose layout is one root Container, the top of a tree of nested
 * containers and FieldDTO leaves.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class EditComponentDTO extends MobilePageComponentDTO {

    private Container root;

    public EditComponentDTO() {
        this.type = PageComponentType.EDIT;
    }

    public Container getRoot() {
        return root;
    }

    public void setRoot(Container root) {
        this.root = root;
    }
}
