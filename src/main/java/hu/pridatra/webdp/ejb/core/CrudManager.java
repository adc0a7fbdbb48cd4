/*
 * Local view of CrudManagerRemote; it declares no methods of its own.
 */
package hu.pridatra.webdp.ejb.core;

public interface CrudManager extends CrudManagerRemote {
 
}
