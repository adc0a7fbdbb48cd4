/*
 * Another member-less subtype of the unchecked BaseException, told apart only by its type.
 */
package hu.pridatra.webdp.ejb.menu.exception;

import hu.pridatra.webdp.util.BaseException;

public class MenuItemParentNotFoundException extends BaseException {
}
