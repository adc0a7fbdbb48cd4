/*
 * Serializable UI component contract exposing a name, ruleInfoName and copy.
 */
package hu.pridatra.webdp.model.component;

import java.io.Serializable;

public interface ModifiableUIComponent extends Serializable {

    public String getName();

    public String ruleInfoName();
    
    public ModifiableUIComponent copy();

}
