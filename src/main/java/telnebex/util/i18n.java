/*
 * Holds one process-wide localisation state in static fields: the current locale, a lazily loaded
 * string bundle and per-menu sets of used shortcut characters. Constructing an instance parses
 * language.xml into a map of localized file names, which lookUp reads. String lookups load the
 * bundle on first use; changing the locale or base name reloads it only if it was already loaded.
 * getInt picks shortcut characters unique within each menu group until clearVectors resets them.
 * An Accept-Language style list can be turned into a bundle by parsing each tag with
 * getLocaleFromRFC.
 */
package telnebex.util;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to get locale specific file names, strings and
 * shortcuts for a given file name, text label, or tooltip.
 */
public class i18n
{

    /**
     * Maps keys of the form name + "." + language, such as "x.fr", to the content of a
     * language.xml node; filled by the constructor and read by lookUp.
     */
    static Hashtable fileNames = new Hashtable();
    /**
     * Shared by all format calls, which reset its locale and pattern each time before formatting.
     */
    static MessageFormat formatter = new MessageFormat("");
    static String __baseName = "telnebex.resources.StringsBundle";
    /**
     * The current locale for every static method, starting as the JVM default; the constructor and
     * setLocale replace it.
     */
    static Locale __locale = Locale.getDefault();
    /**
     * Stays null until getString or a reload needs it; setLocale and setResourceBaseName reload
     * only when it is non-null.
     */
    static ResourceBundle __strings;
    /**
     * Each of these vectors holds the Integer character codes already given out as shortcuts
     * within one group, so getInt can skip them.
     */
    static Vector fileChooserSK = new Vector();
    static Vector fileMSK = new Vector();
    static Vector editMSK = new Vector();
    static Vector viewMSK = new Vector();
    static Vector bookmarkMSK = new Vector();
    static Vector toolsMSK = new Vector();
    static Vector helpMSK = new Vector();
    static Vector windowMSK = new Vector();
    static Vector topMSK = new Vector();
    static Hashtable shortcuts = new Hashtable();
    /**
     * These indices address __locales and __language; NUM_LANGUAGES is the length of both arrays.
     */
    public static final int IND_ENGLISH = 0;
    public static final int IND_FRENCH = 1;
    public static final int IND_GERMAN = 2;
    public static final int IND_SPANISH = 3;
    public static final int IND_DANISH = 4;
    public static final int IND_NORWEGIAN_B = 5; // Norway/Bokmaal
    public static final int IND_NORWEGIAN_NY = 6; // Norway/Nynorsk
    public static final int NUM_LANGUAGES = 7;
    private static Log logger = LogFactory.getLog(i18n.class);

    /**
     * Both Norwegian entries share language "no" and differ only in their variant, "B" or "NY".
     */
    static final Locale[] __locales = {
            Locale.ENGLISH,
            Locale.FRENCH,
            Locale.GERMAN,
            new Locale("es", ""),
            new Locale("da", ""),
            new Locale("no", "", "B"),
            new Locale("no", "", "NY")
    };

    /**
     * Entries 5 and 6 are both "no", so getLanguageIndex("no") can only return 5.
     */
    static final String[] __language = {
            __locales[0].getLanguage(),
            __locales[1].getLanguage(),
            __locales[2].getLanguage(),
            __locales[3].getLanguage(),
            __locales[4].getLanguage(),
            __locales[5].getLanguage(),
            __locales[6].getLanguage(),
    };

    public i18n()
    {
        this(null);
    }

    public i18n(Locale loc)
    {
        // A non-null loc replaces the locale for the whole class, not just this instance.
        assert __locale != null;

        try
        {
            if (loc != null)
                __locale = loc;
            XmlNode root = null;
            XmlTree languages = new XmlTree();
            languages.buildTree(null, "/telnebex/resources/language.xml", null, null, null);
            root = languages.getDocRoot();
            XmlNode tmpNode = null;
            Locale tmpLocale = null;
            // Each child node supplies a "name" and a "language" attribute plus content, which
            // becomes the localized file name.
            Enumeration e = root.children();
            boolean localeExists = false;
            while (e.hasMoreElements())
            {
                tmpNode = (XmlNode) e.nextElement();
                tmpLocale =
                        new Locale(tmpNode.getValueOfAttributeTagged(
                                "language"), "");

                fileNames.put(tmpNode.getValueOfAttributeTagged("name")
                        + "." + tmpNode.getValueOfAttributeTagged(
                        "language"), tmpNode.getContent());
                // Only the language part is compared, so a node for "fr" counts for a current
                // locale of fr_CA.
                if (tmpLocale.getLanguage().equals(__locale.getLanguage()))
                    localeExists = true;
            }
            // With no node for the current language, the last node read maps its own name to
            // itself, so lookUp returns it unchanged. If the root has no children, tmpNode is null
            // and the exception is logged by the catch below.
            if (!localeExists)
                fileNames.put(tmpNode.getValueOfAttributeTagged(
                        "name") + "." + __locale.getLanguage(),
                        tmpNode.getValueOfAttributeTagged("name"));

        }
        catch (Exception e)
        {
            // The constructor never throws; on failure fileNames may be empty or partly filled.
            logger.error(e, e);
        }
    }

    public static void setResourceBaseName(String baseName)
    {
        assert baseName != null;
        // Setting the same name does nothing; a new name reloads strings at once only if they were
        // loaded, otherwise the next getString loads them.
        if (!baseName.equals(__baseName))
        {
            __baseName = baseName;
            if (__strings != null) setStrings();
        }
    }

    public static String lookUp(String fileName)
    {
        assert __locale != null;

        // Builds the key the same way the constructor does: with locale fr, lookUp("x") reads
        // "x.fr" and falls back to "x" when absent.
        String newName = (String)fileNames.get(fileName + "." + __locale.getLanguage());
        if (newName != null) return newName;
        return fileName;
    }

    public static String getString(String key)
    {

        // The bundle is loaded on first use; setStrings lets MissingResourceException propagate if
        // no bundle exists.
        if (__strings == null) setStrings();

        assert __strings != null;

        try
        {
            return __strings.getString(key);
        }

        catch (MissingResourceException e)
        {
            // A missing key is returned as its own text, so callers always get a non-null string.
            return key;
        }

    }

    public static String getString(String key, ResourceBundle rb)
    {
        assert rb != null;

        try
        {
            return rb.getString(key);
        }

        catch (MissingResourceException e)
        {
            return key;
        }

    }

    /**
     * Tries each tag in written order, ignoring q weights, and returns the first bundle whose
     * locale equals the parsed locale exactly; otherwise the bundle for the first tag. Example:
     * "fr-CA, en;q=0.8" becomes "fr-CA,en"; fr-CA maps to Locale.CANADA_FRENCH, and if only a
     * French bundle exists it is kept as the fallback while "en" is tried next.
     */
    public static ResourceBundle getStringResources(String acceptLanguage, String baseName)
    {
        ResourceBundle retVal = null;
        String acc = acceptLanguage;
        if (acc.indexOf(' ') >= 0) acc = acc.replaceAll(" ", "");
        // This strips weights such as ";q=1", ";q=0.8" or ";q=0.75", so that only the tags
        // remain.
        if (acc.indexOf(';') >= 0) acc = acc.replaceAll(";q=\\d(\\.\\d*)?", "");
        int begin = 0;
        do
        {
            int end = acc.indexOf(',', begin);
            String rfc;
            if (end >= 0)
                rfc = acc.substring(begin, end);
            else
                rfc = acc.substring(begin);
            Locale loc = getLocaleFromRFC(rfc);
            ResourceBundle rb = ResourceBundle.getBundle(baseName, loc);
            if (rb.getLocale().equals(loc)) return rb;
            if (retVal == null) retVal = rb;
            // end is the comma position or -1; the loop test post-increments begin, so after a
            // comma at 5 the next tag starts at 6, and -1 ends the loop.
            begin = end;
        }
        while (begin++ >= 0);
        return retVal;
    }

    /**
     * Unboxes getInt's result, so it throws NullPointerException when no free character remains or
     * the group name is unknown.
     */
    public static int getShortcut(String item, String text)
    {
        return (getInt(item, text)).intValue();
    }

    /**
     * Accelerators are fixed and do not depend on the locale; actions are matched by their exact
     * English text and unknown ones give null.
     */
    public static KeyStroke getAccelerator(String action)
    {
        if (action.equals("Print"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Close"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Exit"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Find"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Find next"))
        {
            // F3 and F1 are built from their key text, so they carry no modifier.
            return KeyStroke.getKeyStroke(KeyEvent.getKeyText(KeyEvent.VK_F3));
        }

        if (action.equals("Help"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.getKeyText(KeyEvent.VK_F1));
        }

        if (action.equals("Copy"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Cut"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Paste"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);
        }

        if (action.equals("Delete"))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        }
        return null;
    }

    public static Integer getInt(String item, String text)
    {
        return getInt(item, text, 0);
    }

    /**
     * Takes the character at pos; if the group already used it, recurses to the next position.
     * Codes are case-sensitive, so 'F' and 'f' differ. Example: fileMSK holds 'F' (70); for
     * "Find", pos 0 is taken, pos 1 'i' is free, so 105 is recorded and returned. Group names
     * match ignoring case; an unknown group returns null and records nothing.
     */
    public static Integer getInt(String item, String text, int pos)
    {
        Integer sk = null;
        try
        {
            if (item.equalsIgnoreCase("fileChooser"))
            {
                sk = new Integer(text.charAt(pos));
                if (fileChooserSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else fileChooserSK.add(sk);
            }
            else if (item.equalsIgnoreCase("fileMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (fileMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else fileMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("editMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (editMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else editMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("viewMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (viewMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else viewMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("toolsMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (toolsMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else toolsMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("bookmarkMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (bookmarkMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else bookmarkMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("helpMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (helpMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else helpMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("topMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (topMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else topMSK.add(sk);
            }
            else if (item.equalsIgnoreCase("windowMSK"))
            {
                sk = new Integer(text.charAt(pos));
                if (windowMSK.contains(sk)) sk = getInt(item, text, pos + 1);
                else windowMSK.add(sk);
            }
        }
        catch (StringIndexOutOfBoundsException ex)
        { // no unused character left in the text: no shortcut
        }

        // When every character is used, the deepest call hits the end of text, catches the
        // exception and returns null up the chain.
        return sk;
    }

    public static void setLocale(Locale loc)
    {
        assert loc != null;
        // An equal locale does nothing; a new one reloads strings only if they were already
        // loaded. fileNames is not rebuilt, since it holds entries for every language.
        if (!loc.equals(__locale))
        {
            __locale = loc;
            if (__strings != null) setStrings();
        }
    }

    public static Locale getLocale()
    {
        return __locale;
    }

    /**
     * Replacing each collection frees all characters again, for instance before menus are rebuilt.
     */
    public static void clearVectors()
    {
        fileChooserSK = new Vector();
        fileMSK = new Vector();
        editMSK = new Vector();
        viewMSK = new Vector();
        bookmarkMSK = new Vector();
        toolsMSK = new Vector();
        helpMSK = new Vector();
        topMSK = new Vector();
        windowMSK = new Vector();
        shortcuts = new Hashtable();
    }

    public static String format(Object[] args, String patternName)
    {
        formatter.setLocale(__locale);
        // The pattern is a bundle entry; a missing name is used as the pattern itself. With
        // pattern "{0} of {1}" and args {1, 3}, the result is "1 of 3".
        formatter.applyPattern(getString(patternName));
        return formatter.format(args);
    }

    public static String getLanguageCode()
    {
        return __locale.getLanguage();
    }

    /**
     * An index outside 0..NUM_LANGUAGES-1 throws ArrayIndexOutOfBoundsException.
     */
    public static Locale getIndexedLocale(int index)
    {
        return __locales[index];
    }

    public static String getIndexedLanguageISO639(int index)
    {
        return __language[index];
    }

    /**
     * Linear search that stops at the first match; returns -1 for an unknown code.
     */
    public static int getLanguageIndex(String iso639)
    {
        int retVal = -1;
        int i = 0;
        while (i < NUM_LANGUAGES && retVal == -1)
        {
            if (iso639.equals(getIndexedLanguageISO639(i))) retVal = i;
            i += 1;
        }
        return retVal;
    }

    public static Locale getLocaleFromRFC(String rfc)
    {
        String sL = "";
        String sC = "";
        String sV = "";
        // Splits on up to two hyphens: "en-us" gives language "en" and country "us", a single tag
        // gives only a language.
        int hyphen1 = rfc.indexOf('-');
        int hyphen2 = rfc.indexOf('-', hyphen1 + 1);
        if (hyphen1 < 0)
            sL = rfc;
        else if (hyphen2 < 0)
        {
            sL = rfc.substring(0, hyphen1);
            sC = rfc.substring(hyphen1 + 1);
        }
        else
        {
            // With two hyphens, the first part becomes the language, the second (the script) the
            // variant and the third the country. Example: "a-b-c" gives language "a", country
            // "C", variant "b".
            sL = rfc.substring(0, hyphen1);
            sC = rfc.substring(hyphen2 + 1);
            sV = rfc.substring(hyphen1 + 1, hyphen2);
        }

        // map common tags to the predefined locales
        sL = sL.toLowerCase(Locale.ENGLISH);
        sC = sC.toUpperCase(Locale.ENGLISH);
        // The shortcuts to predefined constants apply only without a variant; tags not listed here
        // fall through and are built from their parts.
        if (sV.length() == 0)
        {
            if (sL.equals("en"))
            {
                if (sC.length() == 0) return Locale.ENGLISH;
                if (sC.equals("UK")) return Locale.UK;
                if (sC.equals("US")) return Locale.US;
                if (sC.equals("CA")) return Locale.CANADA;
            }
            else if (sL.equals("fr"))
            {
                if (sC.length() == 0) return Locale.FRENCH;
                if (sC.equals("FR")) return Locale.FRANCE;
                if (sC.equals("CA")) return Locale.CANADA_FRENCH;
            }
            else if (sL.equals("de"))
            {
                if (sC.length() == 0) return Locale.GERMAN;
                if (sC.equals("DE")) return Locale.GERMANY;
            }
            else if (sL.equals("it"))
            {
                if (sC.length() == 0) return Locale.ITALIAN;
                if (sC.equals("IT")) return Locale.ITALY;
            }
            else if (sL.equals("ja"))
            {
                if (sC.length() == 0) return Locale.JAPANESE;
                if (sC.equals("JP")) return Locale.JAPAN;
            }
            else if (sL.equals("ko"))
            {
                if (sC.length() == 0) return Locale.KOREAN;
                if (sC.equals("KR")) return Locale.KOREA;
            }
            else if (sL.equals("zh"))
            {
                if (sC.length() == 0) return Locale.CHINESE;
                if (sC.equals("CN")) return Locale.PRC;
                if (sC.equals("TW")) return Locale.TAIWAN;
                if (sC.equals("CHS")) return Locale.SIMPLIFIED_CHINESE;
                if (sC.equals("TW")) return Locale.TRADITIONAL_CHINESE;
            }
        }
        
        // Only with country NO: "nb-NO" becomes Locale("no", "NO") and "nn-NO" becomes
        // Locale("no", "NO", "NY"), matching the Norwegian entries in __locales.
        if (sC.equals("NO"))
        {
        	if (sL.equals("nb"))
        	{
        		sL = "no";
        	}
        	else if (sL.equals("nn"))
        	{
        		sL = "no";
        		sV = "NY";
        	}        		
        }
        
        Locale retVal = new Locale(sL, sC, sV);
        // If getISO3Language throws for a language code longer than two letters, the locale falls
        // back to English with the same country and variant.
        if (sL.length() > 2) // check that a longer language code is a known one
        {
            try
            {
                retVal.getISO3Language();
            }
            catch (Exception e)
            {
                // fall back to English
                return new Locale("en", sC, sV);
            }
        }
        return retVal;
    }

    protected static void setStrings()
    {
        // Uses the current base name and locale.
        __strings = ResourceBundle.getBundle(__baseName, __locale);
    }

}
