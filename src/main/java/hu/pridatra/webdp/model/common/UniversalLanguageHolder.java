/*
 * Implemented by types, such as these code-list enums, that expose a universal-language id.
 */
package hu.pridatra.webdp.model.common;

import java.io.Serializable;

public interface UniversalLanguageHolder extends Serializable {

    String getUniversalLanguageId();

}
