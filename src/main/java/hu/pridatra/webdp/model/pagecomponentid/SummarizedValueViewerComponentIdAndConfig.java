/*
 * Config holder that only passes its component id to the superclass constructor.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class SummarizedValueViewerComponentIdAndConfig extends PageComponentIdAndConfig {
    public SummarizedValueViewerComponentIdAndConfig(PageComponentId id) {
        super(id);
    }
}
