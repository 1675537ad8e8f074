package telnebex.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The languages of the current request/session (accepted locales, per thread) and the fall-back
 * locale, which message bundles are looked up with.
 */
public class I18n {

    private static ThreadLocal __accepted = new ThreadLocal();

    private static Locale __fallBack;

    public static void setAcceptedLocalesFromRequest(HttpServletRequest req) {
        List l = new ArrayList();
        for (Enumeration e = req.getLocales(); e.hasMoreElements();)
            l.add(e.nextElement());
        setAcceptedLocales((Locale[]) l.toArray(new Locale[l.size()]));
    }

    public static void setAcceptedLocales(Locale[] locales) {
        __accepted.set(locales);
    }

    /** The accepted locales; the fall-back locale (or English) when none were set or accepted. */
    public static Locale[] getAcceptedLocales() {
        Locale[] l = (Locale[]) __accepted.get();
        if (l == null || l.length == 0)
            l = new Locale[] {__fallBack != null ? __fallBack : Locale.ENGLISH};
        return l;
    }

    /**
     * Locales from a list such as "da", "en_GB" or an Accept-Language header "da, en-gb;q=0.8"
     * (in the order given).
     */
    public static Locale[] getLocalesFromString(String s) {
        List l = new ArrayList();
        if (s != null) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].split(";")[0].trim().replace('-', '_');
                if (p.length() == 0 || p.equals("*"))
                    continue;
                String[] lc = p.split("_");
                l.add(lc.length > 1 ? new Locale(lc[0], lc[1].toUpperCase()) : new Locale(lc[0]));
            }
        }
        return (Locale[]) l.toArray(new Locale[l.size()]);
    }

    public static String getLocalesAsString(Locale[] locales) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; locales != null && i < locales.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(locales[i]);
        }
        return sb.toString();
    }

    /** Language code of the first accepted locale. */
    public static String getSessionPreferedLanguage() {
        Locale[] l = getAcceptedLocales();
        return l.length > 0 ? l[0].getLanguage() : Locale.ENGLISH.getLanguage();
    }

    /** Checks that s names a locale (e.g. "da" or "da_DK") and returns it; throws otherwise. */
    public static String parseLocale(String s) throws Exception {
        String[] lc = s.split("_");
        if (!Arrays.asList(Locale.getISOLanguages()).contains(lc[0])
            || (lc.length > 1 && !Arrays.asList(Locale.getISOCountries()).contains(lc[1]))
            || lc.length > 2)
            throw new Exception("Not a locale: " + s);
        return s;
    }

    public static Locale getSessionFallBackLocale() {
        return __fallBack;
    }

    public static void setSessionFallBackLocale(Locale locale) {
        __fallBack = locale;
    }
}
