/*
 * Creates and checks signed JWTs with one signer and one verifier, both built at class
 * initialization from the "jwt_secret" application property so they share the same key.
 */
package hu.pridatra.webdp.util;

import com.auth0.jwt.JWTSigner;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.JWTVerifyException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

public class JWTUtils {

    private static String SECRET = getJWTSecretToken();

    final static JWTSigner signer = new JWTSigner(SECRET);
    final static JWTVerifier verifier = new JWTVerifier(SECRET);

    private static String getJWTSecretToken(){
        String jwt_secret = ApplicationProperties.getProperty("jwt_secret");
        // The property is checked with Assert.notNull when the class loads, before the signer and
        // verifier are built from it.
        Assert.notNull(jwt_secret, "jwt_secret application property must be set");

        return jwt_secret;
    }

    public static String createToken(Map<String, Object> data, Integer expInMin){
        final long iat = System.currentTimeMillis() / 1000l;
        // Times are in seconds since the epoch; for example expInMin 30 gives exp = iat + 1800,
        // and a null expInMin throws on unboxing.
        final long exp = iat + expInMin*60;

        Map<String, Object> claims = new HashMap<String, Object>();
        claims.put("exp", exp);
        if(data != null) {
            // Caller data is added after exp, so a data entry named "exp" replaces the computed
            // expiry; iat itself is not put into the claims.
            claims.putAll(data);
        }

        String jwt = signer.sign(claims);

        return jwt;
    }

    public static Map<String, Object> validateToken(String token) throws JWTVerifyException, SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        // Returns the decoded claims; verification failures reach the caller as the declared
        // exceptions.
        Map<String, Object> claims = verifier.verify(token);
        return claims;
    }

}
