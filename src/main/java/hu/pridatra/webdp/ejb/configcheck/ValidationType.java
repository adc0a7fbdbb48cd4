/*
 * Categories of findings. ConfigCheckManagerBean maps each constant by name onto
 * ConfigCheckResultValidationType.
 */
package hu.pridatra.webdp.ejb.configcheck;

public enum ValidationType {
    OWN, MISSING_RELATIONS, UNREFERENCED, DELETED_REFERENCE, MODEL_ERROR, MOBILE
}
