package telnebex.util.translation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.api.I18n;
import telnebex.server.translation.Keys;

import org.apache.log4j.Logger;

/**
 * Class for translating keys.
 *
 */
public class Translation {

  public static final String MESSAGES = "common/messages";
  public static final String ALIAS = "common/alias";
  public static final String SERVER_CUSTOM_MESSAGES = "server/custom";
  public static final String SERVER_MESSAGES = "server/messages";

  private static Logger logger = Logger.getLogger(Translation.class);

  /**
   * The function translate the key identified by keyId in the default resources file with the
   * fitting language for this client/session.</p> If the key or resource file is missing, the function returns a
   * string with the key as content, to indicate that the translation is needed.
   *
   * @param keyId identifies the key to get from the resource bundle
   * @return the requested string
   */
  public static String translate(int keyId) {
    return translate(Keys.getKeyString(keyId), MESSAGES);
  }

  /**
   * The function translate the key identified by keyId in the default resources file with the
   * fitting language for this client/session.
   *
   * @return the requested string
   */
  public static String translate(int keyId, Object[] parameters) {
    return translate(Keys.getKeyString(keyId), parameters, MESSAGES);
  }

  /**
   * The function translate the String requested in the fitting language for this client/session
   * and returns the requested string. This function is mainly for back compatibility, to help
   * porting old code.
   *
   * @param keyRef   contains the key to get from the resource bundle
   * @param resource the resource from where to get the translation
   * @return the requested string
   */
  public static String translate(String keyRef, String resource) {
    try {
      return Translation.getTranslation(I18n.getAcceptedLocales(), resource).getString(keyRef);
    }
    catch (Exception e) {
      logger.error(e, e);
      return keyRef;
    }
  }


  /**
   * The function translate the String requested in the fitting language for this client/session
   * and returns the requested string.
   *
   * @param keyRef contains the key to get from the resource bundle
   * @param prams  contains the strings to insert into the translation.
   * @return the requested string
   */
  public static String translate(String keyRef, Object[] prams) {
    return translate(keyRef, prams, MESSAGES);
  }

  /**
   * The function translate the String requested in the fitting language for this client/session
   * and returns the requested string. This function is mainly for back compatibility, to help
   * porting old code.
   *
   * @param keyRef   contains the key to get from the resource bundle
   * @param prams    contains the strings to insert into the translation.
   * @param resource the resource from where to get the translation
   * @return the requested string
   */
  private static String translate(String keyRef, Object[] prams, String resource) {
    //If we have no parameters to substitute into the translation, just do a normal lookup.
    if (prams.length == 0) return translate(keyRef, resource);
    else {
      //if the requested translation does not have any parameters to substitute
      // into the translation, we just return it
      String toTranslate = translate(keyRef, resource);
      if (toTranslate.indexOf("{") == -1) return toTranslate;
      //we shall try find the accepted locale for the message and format the
      // parameters for that language. This can make difference when formatting numbers with
      // dates etc
      Locale l = getTranslation(I18n.getAcceptedLocales(), resource).getLocale();
      MessageFormat format = new MessageFormat(toTranslate, l);
      return format.format(prams);
    }
  }

  /**
   * This method will try to find a ResourceBundle based on the indicated Locale. If the
   * lookup fails with an exception, we try to use the fall back Locale to load the
   * ResourceBundle.
   *
   * @param locale Locale to try and load ResourceBundle for
   * @return acceptable ResourceBundle
   */
  private static ResourceBundle getTranslation(Locale[] locale, String resource) {
    try {
      return getTranslationResources(locale, resource);
    } catch (Exception e) {
      Locale[] l = new Locale[1];
      l[0] = I18n.getSessionFallBackLocale();
      return getTranslationResources(l, resource);
    }
  }

  /**
   * The function returns the right ResourceBundle for the strings (in the
   * proper language) given the different accepted locales. This method does: 1.
   * Getting the ResourceBundle For the first Locale, 2. Checking if the
   * retrieved ResourceBundle's locale has the same language as the requested Locale.
   * 3. If it is not we only keep it and iterate to
   * the next Locale in hopes of finding one with a less degraded
   * ResourceBundle 4. If no Locale has an acceptable ResourceBundle we return
   * the first one we have found. 5. the return variable will always
   * either point to a null value or a ResourceBundle, no matter how degraded
   *
   * @param locales The Locale's to use for finding ResourceBundles. The array
   *                should be in order of preference
   * @return ResourceBundle for the most the preferred locale or a fitting
   * alternative.
   */
  public static ResourceBundle getTranslationResources(Locale[] locales, String baseName) {

    ResourceBundle retVal = null;
    for (Locale locale : locales) {
      try {
        ResourceBundle rb = ResourceBundle.getBundle(baseName, locale, Thread.currentThread().getContextClassLoader());

        //we only take a ResourceBundle with a valid
        // language or as few levels of fall back as possible
        if ((locale.getLanguage()).equalsIgnoreCase((rb.getLocale()).getLanguage())) {
          retVal = rb;
          break;
        }
        if (retVal == null) retVal = rb;
      } catch (Exception e) {
        continue;
      }
    }
    return retVal;
  }
  /**
   * Method returns the Resource Bundle for the specified name and Locale's.
   * Should be used to avoid depending on the Translation class directly
   * where we need a ResourceBundle
   *
   */
  public static ResourceBundle getResourceBundle(String fileName)
  {

    return getTranslationResources(I18n.getAcceptedLocales(), fileName);
  }
}
