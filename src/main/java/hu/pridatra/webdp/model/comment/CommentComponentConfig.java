package hu.pridatra.webdp.model.comment;

import hu.pridatra.webdp.model.component.CustomComponentListConfig;

/**
 * Egy megjegyzés komponenst leíró konfigurációs objektum
 * 
 */
public class CommentComponentConfig extends CustomComponentListConfig {

}
