package hu.pridatra.webdp.model.component.cardlist;

import hu.pridatra.webdp.model.component.kanban.MiniDetailSettings;

import java.io.Serializable;

/**
 * A kártya lista komponens beállításait leíró osztály. The whole object is kept as XML in the
 * component's componentSettingsXml.
 */
public class CardListComponentSettings implements Serializable {

    /**
     * Describes the fields shown on each card; may be null.
     */
    private MiniDetailSettings detailImplSettings;

    public MiniDetailSettings getDetailImplSettings() {
        return detailImplSettings;
    }
}
