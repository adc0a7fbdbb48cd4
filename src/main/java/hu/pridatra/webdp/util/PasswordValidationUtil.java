package hu.pridatra.webdp.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.rule.functions.WdpDateUtil;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.user.User;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Segédfüggvények a jelszó validálásához.
 */
public class PasswordValidationUtil {

    public static String PASSWORD_RESTRICTION_ALLOWED_CHARTYPE      = "password_restriction_allowed_chartype";
    public static String PASSWORD_RESTRICTION_LENGTH                = "password_restriction_length";
    public static String PASSWORD_RESTRICTION_CAPITAL               = "password_restriction_capital";
    public static String PASSWORD_RESTRICTION_NUMBER                = "password_restriction_number";
    public static String PASSWORD_RESTRICTION_SPECIAL               = "password_restriction_special";
    public static String PASSWORD_VALIDITY                          = "password_validity";
    public static String PASSWORD_HISTORY_SIZE                      = "password_history_size";
    public static String PASSWORD_MAXIMUM_LOGIN_ATTEMPT             = "password_maximum_login_attempt";

    /**
     * Reguláris kifejezések, kizárólag számokat tartalmazó jelszó.
     */
    private static String PASSWORD_ONLY_NUMERIC_REGEX = "[0-9]*";


    /**
     * Reguláris kifejezések, legalább ezekből a számokból szerepelnie kell a jelszóban (rendszer paraméter).
     */
    private static String PASSWORD_NUMERIC_REGEX = "(.*[0-9].*)";
    private static String PASSWORD_CAPITAL_REGEX = "(.*[A-Z].*)";
    private static String PASSWORD_SPECIAL_REGEX = "(.*[^a-zA-Z0-9].*)";

    /**
     * A tárolt jelszó sózott PBKDF2 alakja: pbkdf2$iterációk$só$hash (Base64).
     */
    private static final int PASSWORD_HASH_ITERATIONS = 600000;

    public static enum RestrictionAllowedChartype {
        /**
         * Bármely karaktert tartalmazhat a jelszó.
         */
        ALL,
        /**
         * Csak számokat tartalmazhat.
         */
        NUMBER;
    }

    private PasswordValidationUtil() {
    }

    /**
     * Joins the validation messages into one message.
     * Returns null if the list of validation messages is empty.
     *
     * @param messages a string list of validation errors
     * @return ValidationMessage
     */
    public static ValidationMessage getValidationSummary(List<String> messages) {
        if (CollectionUtils.isNotEmpty(messages)) {
            String validationExceptions = "<br/>" + Joiner.on("<br/>").join(messages);

            ValidationMessage message = new ValidationMessage(
                    null, null, true, "wdp/passwordValidationError", new Object[] { validationExceptions });
            return message;
        }
        return null;
    }

    public static RestrictionAllowedChartype getPasswordRestrictionAllowedChartype() {
        String allowedChartypeFromProperties = ApplicationProperties.
                getProperty(PASSWORD_RESTRICTION_ALLOWED_CHARTYPE, "all").trim().toUpperCase();
        try {
            return RestrictionAllowedChartype.valueOf(allowedChartypeFromProperties);
        } catch (Exception e) {
            return RestrictionAllowedChartype.ALL;
        }
    }

    public static Integer getPasswordRestrictionLength() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_RESTRICTION_LENGTH, "1"));
    }

    public static Integer getPasswordRestrictionCapital() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_RESTRICTION_CAPITAL, "0"));
    }

    public static Integer getPasswordRestrictionNumber() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_RESTRICTION_NUMBER, "0"));
    }

    public static Integer getPasswordRestrictionSpecialCharacter() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_RESTRICTION_SPECIAL, "0"));
    }

    public static Integer getPasswordValidityTimeInDays() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_VALIDITY, "0"));
    }

    public static Integer getPasswordHistorySize() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_HISTORY_SIZE, "0"));
    }

    public static Integer getPasswordMaximumLoginAttempt() {
        return Integer.valueOf(ApplicationProperties.getProperty(PASSWORD_MAXIMUM_LOGIN_ATTEMPT, "0"));
    }

    /**
     * Jelszó tartalmaz e számokat?
     * Ha nincs kikötés arra hogy tartalmaznia kell akkor automatikusan igaz visszatérési értéket
     * ad.
     */
    public static boolean isPasswordContainsNumber(String rawPassword) {
        Assert.notNull(rawPassword);

        Integer minNumbers = getPasswordRestrictionNumber();

        return minNumbers == 0 ||
                isValidByPattern(PASSWORD_NUMERIC_REGEX + "{"+ minNumbers +",}", rawPassword);
    }

    /**
     * Jelszó kizárólag csak számot tartalmaz e.
     */
    public static boolean isPasswordContainsOnlyNumber(String rawPassword) {
        Assert.notNull(rawPassword);
        return rawPassword.matches(PASSWORD_ONLY_NUMERIC_REGEX);
    }

    /**
     * Jelszó tartalmaz e speciális karaktert?
     * Ha nincs kikötés arra hogy tartalmaznia kell akkor automatikusan igaz visszatérési értéket
     * ad.
     */
    public static boolean isPasswordContainsSpecialCharacter(String rawPassword) {
        Assert.notNull(rawPassword);

        Integer minSpecialChars = getPasswordRestrictionSpecialCharacter();

        return minSpecialChars == 0 ||
                isValidByPattern(PASSWORD_SPECIAL_REGEX + "{"+ minSpecialChars +",}", rawPassword);
    }

    /**
     * Jelszó tartalmaz e nagybetűt?
     * Ha nincs kikötés arra hogy tartalmaznia kell akkor automatikusan igaz visszatérési értéket
     * ad.
     */
    public static boolean isPasswordContainsCapitalLetter(String rawPassword) {
        Assert.notNull(rawPassword);

        Integer minCapitalLetters = getPasswordRestrictionCapital();

        return minCapitalLetters == 0 ||
                isValidByPattern(PASSWORD_CAPITAL_REGEX + "{"+ minCapitalLetters +",}", rawPassword);
    }

    /**
     * Ellenőrzi, hogy a jelszó érvényességi ideje az utolsó módosítás óta érvényben van e?
     * Ha nincs kikötés a jelszó érvényességére akkor automatikusan igaz visszatérési értéket ad.
     */
    public static boolean isPasswordLastChangeTimeValid(Date passwordLastChange) {
        Integer passwordValidityTimeInDays = getPasswordValidityTimeInDays();

        if (passwordLastChange == null || passwordValidityTimeInDays <= 0) {
            return true;
        }

        Date now = new Date();
        int difference = WdpDateUtil.daysBetween(passwordLastChange, now);

        return difference <= passwordValidityTimeInDays;
    }

    /**
     * Validálja a jelszót.
     * A rendszerparaméterek alapján ellenőrzi hogy a jelszó
     * <ul>
     *   <li>Megfelel-e az erősségi feltételeknek</li>
     *   <li>Eltér-e a felhasználónévtől</li>
     *   <li>Nem szerepel-e az előző jelszavak között</li>
     * </ul>
     *
     * @param user a felhasználó, akinek a jelszavát vizsgáljuk
     * @param defaultLanguage nyelv kód
     * @param univManager univerzális bejegyzés keresést végző manager
     * @return hibaüzenetek listája, tartalmazhat elemeket vagy üres
     */
    public static List<String> validatePassword(User user,
                                                String defaultLanguage,
                                                UniversalLanguageManager univManager) {

        List<String> validationMessages = validatePasswordStrength(user.getPassword(), defaultLanguage, univManager);

        //fix szabályok
        if (user.getPassword().equals(user.getLoginName())) {
            validationMessages.add(univManager.getValue("wdp/passwordEqualsLoginName", defaultLanguage));
        }

        Integer hystoryCount = PasswordValidationUtil.getPasswordHistorySize();
        if (hystoryCount > 0) {
            TreeMap<Date, String> lastPasswordsTreeMap = user.getPreviousPasswordsTreeMap();
            if (lastPasswordsTreeMap != null) {
                Iterator<Date> reverseKeyIterator = lastPasswordsTreeMap.descendingKeySet().iterator();
                for(int i=0; i<hystoryCount && reverseKeyIterator.hasNext(); i++) {
                    String packedPassword = lastPasswordsTreeMap.get(reverseKeyIterator.next());
                    if (passwordMatches(user.getPassword(), packedPassword)) {
                        validationMessages.add(
                                univManager.getValue("wdp/passwordAlreadyUsedEarlier", defaultLanguage, hystoryCount));
                        break;
                    }
                }
            }
        }

        return validationMessages;
    }

    /**
     * Jelszó biztonsági jellemzőjét (erősségét) vizsgálja.
     *
     * @param password vizsgálandó jelszó
     * @param defaultLanguage nyelv kód
     * @param univManager univerzális bejegyzés keresést végző manager
     * @return hiba üzenetek listája, elem tartalmazás nem validált jelszót jelent
     */
    public static List<String> validatePasswordStrength(String password, String defaultLanguage, UniversalLanguageManager univManager) {
        List<String> validationMessages = Lists.newArrayList();

        RestrictionAllowedChartype allowedChartype = getPasswordRestrictionAllowedChartype();
        Integer minPasswordLength = PasswordValidationUtil.getPasswordRestrictionLength();

        if (minPasswordLength > password.length()) {
            validationMessages.add(univManager.getValue("wdp/passwordInvalidLength", defaultLanguage, minPasswordLength));
        }

        if (allowedChartype == PasswordValidationUtil.RestrictionAllowedChartype.NUMBER) {
            if (!PasswordValidationUtil.isPasswordContainsOnlyNumber(password)) {
                validationMessages.add(univManager.getValue("wdp/passwordOnlyNumberError", defaultLanguage));
            }
        } else if (allowedChartype == PasswordValidationUtil.RestrictionAllowedChartype.ALL) {
            //Nagybetús karakterek
            if (!PasswordValidationUtil.isPasswordContainsCapitalLetter(password)) {
                Integer minCapitalLetters = PasswordValidationUtil.getPasswordRestrictionCapital();
                validationMessages.add(univManager.getValue("wdp/passwordCapitalLetterError", defaultLanguage, minCapitalLetters));
            }

            //Speciális karakterek
            if (!PasswordValidationUtil.isPasswordContainsSpecialCharacter(password)) {
                Integer minSpecialChars = PasswordValidationUtil.getPasswordRestrictionSpecialCharacter();
                validationMessages.add(univManager.getValue("wdp/passwordSpecialCharacterError", defaultLanguage, minSpecialChars));
            }

            //Számjelek
            if (!PasswordValidationUtil.isPasswordContainsNumber(password)) {
                Integer minNumbers = PasswordValidationUtil.getPasswordRestrictionNumber();
                validationMessages.add(univManager.getValue("wdp/passwordNumberError", defaultLanguage, minNumbers));
            }
        }

        return validationMessages;
    }

    /**
     * A jelszó tárolandó alakja: sózott, lassú PBKDF2WithHmacSHA256 hash, véletlen sóval.
     */
    public static String hashPassword(String rawPassword) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(rawPassword, salt, PASSWORD_HASH_ITERATIONS);
    }

    /**
     * A jelszó egyezik-e a tárolt alakkal (konstans idejű összehasonlítás).
     * A korábban tárolt, sózatlan SHA-256 hex alakot is elfogadja.
     */
    public static boolean passwordMatches(String rawPassword, String storedPassword) {
        String[] parts = storedPassword.split("\\$");
        String coded = parts.length == 4 && "pbkdf2".equals(parts[0])
                ? hashPassword(rawPassword, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]))
                : DigestUtils.sha256Hex(rawPassword);
        return MessageDigest.isEqual(coded.getBytes(StandardCharsets.UTF_8), storedPassword.getBytes(StandardCharsets.UTF_8));
    }

    //Segéd függvény -->
    private static String hashPassword(String rawPassword, byte[] salt, int iterations) {
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(rawPassword.toCharArray(), salt, iterations, 256)).getEncoded();
            return "pbkdf2$" + iterations + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                    + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isValidByPattern(String regexp, String rawPassword) {
        Pattern pattern = Pattern.compile(regexp);
        return pattern.matcher(rawPassword).find();
    }
}
