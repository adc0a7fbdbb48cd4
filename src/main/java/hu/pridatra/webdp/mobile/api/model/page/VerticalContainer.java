/*
 * Container tagged VERTICAL whose children are further containers. The children keep their list
 * order, and the list starts empty until the setter replaces it.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.ArrayList;
import java.util.List;

public class VerticalContainer extends Container<Container> {

    private List<Container> content = new ArrayList<>();

    public VerticalContainer() {
        this.type = ContainerType.VERTICAL;
    }

    @Override
    public List<Container> getContent() {
        return content;
    }

    public void setContent(List<Container> content) {
        this.content = content;
    }
}
