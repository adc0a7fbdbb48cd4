/*
 * Gives the document component's configuration its own type, adding nothing beyond the inherited
 * list configuration.
 */
package hu.pridatra.webdp.model.document;

import hu.pridatra.webdp.model.component.CustomComponentListConfig;

/**
 * Dokumentum komponens konfiguráció
 */
public class DocumentComponentConfig extends CustomComponentListConfig {

    public DocumentComponentConfig() {
    }

}
