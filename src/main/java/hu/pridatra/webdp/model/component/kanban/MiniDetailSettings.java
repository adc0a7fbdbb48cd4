package hu.pridatra.webdp.model.component.kanban;

import java.io.Serializable;
import java.util.Set;

/**
 * Minidetail komponens beállításait leíró interfész.
 */
public interface MiniDetailSettings extends Serializable {

    /**
     * DefaultMiniDetailSettings returns a fresh copy, or null when no fields are set.
     */
    public Set<String> getPropertyIds();

}
