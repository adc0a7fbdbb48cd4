/*
 * Severity of a finding. ConfigCheckManagerBean maps each constant by name onto
 * ConfigCheckResultSeverity.
 */
package hu.pridatra.webdp.ejb.configcheck;

public enum Severity {
    ERROR, WARNING
}
