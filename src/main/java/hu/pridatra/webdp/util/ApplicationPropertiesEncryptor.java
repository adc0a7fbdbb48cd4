/*
 * Builds a password-based Jasypt string encryptor from a JVM system property, or returns null when
 * that property is blank.
 */
package hu.pridatra.webdp.util;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public final class ApplicationPropertiesEncryptor {

    private static final String ENCRYPTION_PASS = "webdp.encrypt.pass";

    public static StringEncryptor createEncryptor() {
        String encryptPass = System.getProperty(ENCRYPTION_PASS);
        if (!org.apache.commons.lang3.StringUtils.isBlank(encryptPass)) {
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setPassword(encryptPass);
            return encryptor;
        }

        // Callers must handle null here.
        return null;
    }

}
