/*
 * Leaf container of the layout tree, tagged FORM, whose children are FieldDTO entries instead of
 * further containers. The content list starts empty, and the setter can replace it with any list,
 * including null.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.ArrayList;
import java.util.List;

public class FormContainer extends Container<FieldDTO> {

    private List<FieldDTO> content = new ArrayList<>();

    public FormContainer() {
        this.type = ContainerType.FORM;
    }

    @Override
    public List<FieldDTO> getContent() {
        return content;
    }

    public void setContent(List<FieldDTO> content) {
        this.content = content;
    }
}
