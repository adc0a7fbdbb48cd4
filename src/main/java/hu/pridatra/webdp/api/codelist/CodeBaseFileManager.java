/*
 * Local variant of the code base file contract, adding no methods.
 */
package hu.pridatra.webdp.api.codelist;

public interface CodeBaseFileManager extends CodeBaseFileManagerRemote {

}
