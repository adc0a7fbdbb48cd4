/*
 * Declares no members of its own, so all its state and accessors come from BaseDTO.
 */
package hu.pridatra.webdp.mobile.api.model;

public class BusinessModuleDTO extends BaseDTO {
}
