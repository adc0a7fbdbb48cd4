package hu.pridatra.webdp.ejb.univ.languageconfiguration;

import hu.pridatra.webdp.ejb.univ.UniversalLanguageManagerException;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.util.Assert;

import java.util.Arrays;
import java.util.List;

/**
 * Util to provide languages.
 */
public class LanguagesUtil {
  
  /**
   * Only static members; the class is not meant to be instantiated.
   */
  private LanguagesUtil() {}

  /**
   * @return List of supported language codes.
   */
  public static List<String> getSupportedlanguages() {
    // Every call returns a new fixed-size list. Each code here needs a branch in getValueByLang
    // and setValue and a line in copyLanguageValues. UniversalLanguageConfiguration also builds
    // its supported set from this list.
    return Arrays.asList("hu", "en", "de", "ru", "cz", "hr", "ro", "sr", "sl", "sk", "ua", "bs");
  }
  
  /**
   * @param language Language code.
   * @return If {@code language} is null or blank, returns default language set in config file. Else if
   * {@code language} is a configured language code then returns it in lower case, otherwise throws
   * {@link UniversalLanguageManagerException}.
   */
  public static String getLanguage(String language) throws UniversalLanguageManagerException {
    // The trimmed value is kept, so " EN " goes on as "EN" and then as "en".
    if (language == null || (language = language.trim()).length() == 0) {
      return UniversalLanguageConfiguration.getInstance().getDefaultLanguage();
    }

    // Configured codes are stored in lower case, so the lookup is case-insensitive.
    language = language.toLowerCase();
    // A supported code that is not configured gives "Unavailable"; any other code gives
    // "Unsupported".
    if (UniversalLanguageConfiguration.getInstance().isAvailableLanguage(language)) {
      return language;
    } else if (UniversalLanguageConfiguration.getInstance().isSupportedLanguage(language)) {
      throw new UniversalLanguageManagerException("Unavailable language '" + language + "'!");
    } else {
      throw new UniversalLanguageManagerException("Unsupported language '" + language + "'!");
    }
  }
  
  /**
   * @param univ
   *          Universal object. Must be not null.
   * @param language Language code.
   * @return Value from {@code univ} corresponding to {@code language}. If {@code language} is not configured or not
   *         supported throws {@link UniversalLanguageManagerException}. If there is no field for
   *         {@code language}, throws {@link UnsupportedOperationException}.
   */
  public static String getValueByLang(UniversalLanguage univ, String language) {
    Assert.notNull(univ, "univ must be not null!");
    // A null or blank code reads the default language's field.
    language = getLanguage(language);
    if ("hu".equals(language)) {
      return univ.getHu();
    } else if ("en".equals(language)) {
      return univ.getEn();
    } else if ("de".equals(language)) {
      return univ.getDe();
    } else if ("ru".equals(language)) {
      return univ.getRu();
    } else if ("cz".equals(language)) {
      return univ.getCz();
    } else if ("hr".equals(language)) {
      return univ.getHr();
    } else if ("ro".equals(language)) {
      return univ.getRo();
    } else if ("sr".equals(language)) {
      return univ.getSr();
    } else if ("sl".equals(language)) {
      return univ.getSl();
    } else if ("sk".equals(language)) {
      return univ.getSk();
    } else if ("ua".equals(language)) {
      return univ.getUa();
    } else if ("bs".equals(language)) {
      return univ.getBs();
    }

    // Reached only when a configured code has no branch above, which needs getSupportedlanguages
    // and these branches to be out of step.
    throw new UnsupportedOperationException("Unimplemented behaviour for language code '" + language + "'!");
  }

  /**
   * Sets {@code value} to {@code univ} object to the field corresponding to {@code language}.
   * @param univ Universal object. Must be not null.
   * @param value Value to set.
   * @param language Language code.
   * @throws {@link UniversalLanguageManagerException} if {@code language} is not configured or not supported.
   * @throws {@link UnsupportedOperationException} if there is no field for {@code language}.
   */
  public static void setValueByLang(UniversalLanguage univ, String value, String language) {
    Assert.notNull(univ, "univ must be not null!");
    language = getLanguage(language);
    // The code is normalised first because setValue neither trims nor lower-cases.
    setValue(univ, value, language);
  }

  /**
   * Sets {@code value} to {@code univ} in the field specified by {@code language}.
   * @param univ Universal object. Must be not null.
   * @param value Value to set.
   * @param language Language code.
   * @throws UnsupportedOperationException if {@code language} code is not supported.
   */
  public static void setValue(UniversalLanguage univ, String value, String language) {
    // Matching is exact and case-sensitive, so "EN" or null throws below.
    if ("hu".equals(language)) {
      univ.setHu(value);
    } else if ("en".equals(language)) {
      univ.setEn(value);
    } else if ("de".equals(language)) {
      univ.setDe(value);
    } else if ("ru".equals(language)) {
      univ.setRu(value);
    } else if ("cz".equals(language)) {
      univ.setCz(value);
    } else if ("hr".equals(language)) {
      univ.setHr(value);
    } else if ("ro".equals(language)) {
      univ.setRo(value);
    } else if ("sr".equals(language)) {
      univ.setSr(value);
    } else if ("sl".equals(language)) {
      univ.setSl(value);
    } else if ("sk".equals(language)) {
      univ.setSk(value);
    } else if ("ua".equals(language)) {
      univ.setUa(value);
    } else if ("bs".equals(language)) {
      univ.setBs(value);
    } else {
      throw new UnsupportedOperationException("Unimplemented behaviour for language code '" + language + "'!");
    }
  }
  
  /**
   * Copies language values from {@code from} object to {@code to} object. Does nothing if either is null.
   * @param from Source object.
   * @param to Target object.
   */
  public static void copyLanguageValues(UniversalLanguage from, UniversalLanguage to) {
    // If either object is null, the call silently does nothing.
    if (from == null || to == null) {
      return;
    }
    
    // This must list every language field; a code added to getSupportedlanguages without a line
    // here is not copied.
    to.setHu(from.getHu());
    to.setEn(from.getEn());
    to.setDe(from.getDe());
    to.setRu(from.getRu());
    to.setCz(from.getCz());
    to.setHr(from.getHr());
    to.setRo(from.getRo());
    to.setSr(from.getSr());
    to.setSl(from.getSl());
    to.setSk(from.getSk());
    to.setUa(from.getUa());
    to.setBs(from.getBs());
  }

}
