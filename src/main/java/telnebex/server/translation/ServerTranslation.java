/*
 * Looks up server messages by trying the custom bundle, then the standard messages bundle, then
 * English, and returns the key itself if all three fail. Numeric keys are first turned into bundle
 * keys, and parameterized calls format the found template with MessageFormat. Every lookup appends
 * the session fallback locale, English and the JVM default to the caller's locales.
 */
package telnebex.server.translation;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import telnebex.api.I18n;
import telnebex.util.translation.Translation;

import org.apache.log4j.Logger;

public class ServerTranslation {

	private static Logger logger = Logger.getLogger(ServerTranslation.class);

	public static Locale getFallBackLanguage() {
		return I18n.getSessionFallBackLocale();
	}

	public static String translate(int key) {
		return translate(Keys.getKeyString(key));
	}

	public static String translate(int key, Locale[] locale) {
		return translate(Keys.getKeyString(key), locale);
	}

	public static String translate(int key, List parameters) {
		return translate(Keys.getKeyString(key), parameters.toArray(new Object[] {}));
	}

	public static String translate(int key, Object[] parameters) {
		return translate(Keys.getKeyString(key), parameters);
	}

	public static String translate(String key) {
		return translate(key, I18n.getAcceptedLocales());
	}

	public static String translate(String key, Locale[] locale) {

		try {
			// The custom bundle is tried first so its entries override standard messages; any
			// failure, including a missing key, falls through to the next try.
			return getTranslation(locale, "server/custom").getString(key);
		} catch (Exception e) {
			try {
				return getTranslation(locale, "server/messages").getString(key);
			} catch (Exception e2) {
				// last try on english.
				try {
					return getTranslation(new Locale[] {Locale.ENGLISH}, "server/messages").getString(key);
				} catch (Exception e3) {
					logger.error(e2, e2);
					logger.error(e3);
					return key;
				}
			}
		}
	}

	public static String translate(String key, List parameters) {

		if (parameters.size() == 0)
			return translate(key);

		return translate(key, parameters.toArray(new Object[] {}));
	}

	public static String translate(String key, Object[] parameters) {

		if (parameters.length == 0)
			return translate(key);

		String template = translate(key);

		// A template without braces is returned unchanged, which skips MessageFormat and its
		// special handling of apostrophes.
		if (template.indexOf("{") == -1)
			return template;

		// Numbers and dates are formatted with the locale of the messages bundle resolved for the
		// accepted locales.
		Locale locale = getTranslation(I18n.getAcceptedLocales(), "server/messages").getLocale();
		MessageFormat format = new MessageFormat(template, locale);

		return format.format(parameters);
	}

	private static ResourceBundle getTranslation(Locale[] locales, String baseName) {

		try {
			Locale[] current = appendDefault(locales);
			return Translation.getTranslationResources(current, baseName);
		} catch (Exception e) {
			// If building the list or loading fails, English alone is tried; an exception from
			// this second call reaches the caller.
			return Translation.getTranslationResources(new Locale[] {Locale.ENGLISH}, baseName);
		}
	}

	private static Locale[] appendDefault(Locale[] locales) {

		Locale fallback = getFallBackLanguage();
		Locale english = Locale.ENGLISH;
		Locale defaultLocale = Locale.getDefault();

		Locale[] result = null;

		if (locales == null)
			result = new Locale[] {fallback, english, defaultLocale};
		else {
			// For example, two accepted locales give five entries: both, then fallback, English
			// and default, in that order.
			result = new Locale[locales.length + 3];
			System.arraycopy(locales, 0, result, 0, locales.length);
			result[result.length - 3] = fallback;
			result[result.length - 2] = english;
			result[result.length - 1] = defaultLocale;
		}

		return result;
	}
}
