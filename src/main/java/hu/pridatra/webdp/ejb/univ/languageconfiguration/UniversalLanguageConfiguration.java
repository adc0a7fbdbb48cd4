/*
 * Loads the application's language settings once, when the class is first used, and keeps them in
 * a single shared instance. The constructor reads three properties in a fixed order: the language
 * list, checked against the fixed codes from LanguagesUtil; the default language, which must be in
 * that list; and the optional chooser list, which must also be in that list and reuses its
 * entries. A missing or bad required property throws BaseException out of the constructor, so
 * class initialization fails. The getters hand out read-only views of the loaded collections, plus
 * membership checks.
 */
package hu.pridatra.webdp.ejb.univ.languageconfiguration;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Language configuration access class.
 */
public class UniversalLanguageConfiguration {
  
  private static final String PROPERTY_LANGUAGES = "languages";
  /** Name of the default language property in application.properties. */
  public static final String PROPERTY_DEFAULT_LANGUAGE = "default_language";
  private static final String PROPERTY_LANGUAGES_IN_UNIVCHOOSER = "languages_in_univchooser";
  
  /**
   * Built from LanguagesUtil's fixed code list. Field initializers run before the constructor
   * body, so this set is already filled when initLanguages calls isSupportedLanguage.
   */
  private final Set<String> supportedLanguages = Sets.newHashSet(LanguagesUtil.getSupportedlanguages());
  private String defaultLanguage;
  /**
   * Holds the configured languages in property order without duplicates, and languageCodes holds
   * the same codes for lookup. Both are filled only at the very end of initLanguages, so a failed
   * parse leaves them empty.
   */
  private final List<UniversalLanguageProperties> languages = new ArrayList<UniversalLanguageProperties>();
  private final List<UniversalLanguageProperties> languagesForUnivChooser = new ArrayList<UniversalLanguageProperties>();
  private final Set<String> languageCodes = new HashSet<String>();
  
  /**
   * Created eagerly during class initialization. BaseException leaves the constructor unchecked,
   * so a bad configuration surfaces as an ExceptionInInitializerError on first use of the class.
   */
  private static final UniversalLanguageConfiguration INSTANCE = new UniversalLanguageConfiguration();

  /**
   * Gets instance of {@link UniversalLanguageConfiguration}.
   * @return Instance of {@link UniversalLanguageConfiguration}.
   */
  public static final UniversalLanguageConfiguration getInstance() {
    return INSTANCE;
  }
  
  private UniversalLanguageConfiguration() {
    // Order matters: the default language and the chooser list are validated against languageCodes
    // and languages, which only this first step fills.
    initLanguages();
    initDefaultLanguage();
    initLanguagesForUnivChooser();
  }
  
  private void initLanguages() {
    String languagesAsString = ApplicationProperties.getProperty(PROPERTY_LANGUAGES);
    if (languagesAsString == null || (languagesAsString = languagesAsString.trim()).length() == 0) {
      throw new BaseException("Property '" + PROPERTY_LANGUAGES + "' must be set in application.properties!");
    }
    
    // Example: ' EN, de ,en' splits into ' EN', ' de ' and 'en'. After trimming and lower-casing
    // that gives 'en' and 'de', and the second 'en' is dropped as a duplicate.
    String[] langs = languagesAsString.split(",");
    if (langs == null || langs.length <= 0) {
      throw new BaseException("Property '" + PROPERTY_LANGUAGES +
          "' must be properly set in application.properties! For example 'en,de,ru'.");
    }
    
    List<UniversalLanguageProperties> langList = new ArrayList<UniversalLanguageProperties>(langs.length);
    Set<String> langCodes = new HashSet<String>(langs.length);
    List<String> invalidLanguages = new ArrayList<String>();
    // Blank entries, such as the middle one in 'en,,de', are skipped. Unsupported codes are
    // collected rather than failing at once, so the error names all of them.
    for (String language : langs) {
      if (language == null) {
        continue;
      }
      language = language.trim();
      if (language.length() <= 0) {
        continue;
      }
      language = language.toLowerCase();
      if (!isSupportedLanguage(language)) {
        invalidLanguages.add(language);
        continue;
      }
      if (langCodes.contains(language)) {
        continue;
      }
      langList.add(new UniversalLanguageProperties(language));
      langCodes.add(language);
    }
    
    if (invalidLanguages.size() > 0) {
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append("Property '").append(PROPERTY_LANGUAGES)
        .append("' in application.properties contains unsupported language code(s): ");
      for (Iterator<String> iter = invalidLanguages.iterator(); iter.hasNext();) {
        // Builds e.g. "...: 'xx', 'yy'", with a comma after every code but the last.
        messageBuilder.append("'").append(iter.next()).append(iter.hasNext() ? "', " : "'");
      }
      
      throw new BaseException(messageBuilder.toString());
    }
    // Reached when every entry was blank, e.g. ', ,'.
    if (langList.size() <= 0) {
      throw new BaseException("Property '" + PROPERTY_LANGUAGES +
          "' must be properly set in application.properties! For example 'en,de,ru'.");
    }    
    
    languages.addAll(langList);
    languageCodes.addAll(langCodes);
  }
  
  private void initDefaultLanguage() {
    String defaultLanguageProperty = ApplicationProperties.getProperty(PROPERTY_DEFAULT_LANGUAGE);
    if (defaultLanguageProperty == null || (defaultLanguageProperty = defaultLanguageProperty.trim()).length() == 0) {
      throw new BaseException("Property '" + PROPERTY_DEFAULT_LANGUAGE + "' must be set in application.properties!");
    }
    // Trimmed and lower-cased before the check, so ' DE' is accepted when 'de' is configured.
    defaultLanguageProperty = defaultLanguageProperty.toLowerCase();
    if (!isAvailableLanguage(defaultLanguageProperty)) {
      throw new BaseException("Property '" + PROPERTY_DEFAULT_LANGUAGE +
        "' in application.properties must define one of the language codes set in property '" +
        PROPERTY_LANGUAGES + "'!");
    }
    this.defaultLanguage = defaultLanguageProperty;
  }
  
  private void initLanguagesForUnivChooser() {
    String languagesAsString = ApplicationProperties.getProperty(PROPERTY_LANGUAGES_IN_UNIVCHOOSER);
    if (languagesAsString == null || (languagesAsString = languagesAsString.trim()).length() == 0) {
      // Optional property: when it is absent or blank, the chooser list stays empty.
      return;
    }
    
    String[] langs = languagesAsString.split(",");
    if (langs == null || langs.length <= 0) {
      return;
    }

    List<String> invalidLanguages = new ArrayList<String>();
    Set<String> langCodes = new HashSet<String>();
    for (String language : langs) {
      if (language == null) {
        continue;
      }
      language = language.trim();
      if (language.length() <= 0) {
        continue;
      }
      language = language.toLowerCase();
      // The code must be in the configured language list, not merely in the supported set.
      if (!isAvailableLanguage(language)) {
        invalidLanguages.add(language);
        continue;
      }
      if (langCodes.contains(language)) {
        continue;
      }
      // Adds the same UniversalLanguageProperties object held in languages rather than a new one.
      // Chooser order follows this property, not the languages property.
      for (UniversalLanguageProperties l : languages) {
        if (language.equals(l.getLanguage())) {
          languagesForUnivChooser.add(l);
          break;
        }
      }      
      langCodes.add(language);
    }
    
    if (invalidLanguages.size() > 0) {
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append("Property '").append(PROPERTY_LANGUAGES_IN_UNIVCHOOSER)
        .append("' in application.properties contains unavailable language code(s): ");
      for (Iterator<String> iter = invalidLanguages.iterator(); iter.hasNext();) {
        messageBuilder.append("'").append(iter.next()).append(iter.hasNext() ? "', " : "'");
      }
      
      throw new BaseException(messageBuilder.toString());
    }
  }
  
  /**
   * Gets default language code set in properties.
   * @return Default language code.
   */
  public String getDefaultLanguage() {
    return defaultLanguage;
  }
  
  /**
   * @return Immutable {@link List} of {@link UniversalLanguageProperties} objects of the configured languages.
   */
  public List<UniversalLanguageProperties> getLanguages() {
    return Collections.unmodifiableList(languages);
  }
  
  /**
   * @return Immutable {@link Set} of configured language codes.
   */
  public Set<String> getLanguageCodes() {
    return Collections.unmodifiableSet(languageCodes);
  }
  
  /**
   * @param lang Language code.
   * @return True only if {@code lang} language code is configured.
   */
  public boolean isAvailableLanguage(String lang) {
    // Exact, case-sensitive lookup, so callers must lower-case first, as LanguagesUtil.getLanguage
    // does.
    return lang == null ? false : languageCodes.contains(lang);
  }
  
  /**
   * @return Immutable {@link Set} of supported language codes.
   */
  public Set<String> getSupportedlanguages() {
    return Collections.unmodifiableSet(supportedLanguages);
  }
  
  /**
   * @param lang Language code.
   * @return True only if {@code lang} is supported language code.
   */
  public boolean isSupportedLanguage(String lang) {
    // Checks against the fixed codes, whether or not they are configured.
    return lang == null ? false : supportedLanguages.contains(lang);
  }
  
  /**
   * @return Immutable {@link List} of languages to show in the univ chooser.
   */
  public List<UniversalLanguageProperties> getLanguagesForUnivChooser() {
    return Collections.unmodifiableList(languagesForUnivChooser);
  }
}
