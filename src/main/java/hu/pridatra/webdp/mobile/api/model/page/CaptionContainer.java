/*
 * Caption node of the layout tree, tagged CAPTION in its constructor, that carries no children of
 * its own.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public class CaptionContainer extends Container<Container> {

    public CaptionContainer() {
        this.type = ContainerType.CAPTION;
    }

    @Override
    public List<Container> getContent() {
        // Returns null rather than an empty list, so code walking the container tree must check
        // for null before iterating.
        return null;
    }

    /**
     * Discards its argument, so content read from JSON or set in code is never kept.
     */
    public void setContent(final List<Container> content) {

    }
}
