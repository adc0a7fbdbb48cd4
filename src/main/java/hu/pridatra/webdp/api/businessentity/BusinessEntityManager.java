package hu.pridatra.webdp.api.businessentity;

/**
 * Üzleti entitásokkal kapcsolatos műveleteket nyújtó interfész.
 */
public interface BusinessEntityManager extends BusinessEntityManagerRemote {

}
