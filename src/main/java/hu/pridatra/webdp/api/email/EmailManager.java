/*
 * Local email manager view that declares nothing beyond the remote interface it extends.
 */
package hu.pridatra.webdp.api.email;

public interface EmailManager extends EmailManagerRemote {
}
