package telnebex.api;

import java.util.Arrays;
import java.util.Collection;

/**
 * Object IDs in URLs use '!' in place of '_' (a study "a_b" is "a!b"). Objects whose ID is a
 * study ID followed by "_" and a postfix (variables, data files, cubes) keep their last
 * underscore. The replacement can be switched off, e.g. during a migration export.
 */
public class URLUnderscoreReplacer {

    public static Collection<String> objTypesWithUnderscorePostfix = Arrays.asList(new String[] {"fVariable", "fDatafile", "fCube"});

    public static Collection<String> objTypesWithoutUnderscorePostfix = Arrays.asList(new String[] {"fStudy"});

    private static boolean __enabled = true;

    public static void enable() {
        __enabled = true;
    }

    public static void disable() {
        __enabled = false;
    }

    public static String replaceAllUnderscores(String id) {
        return __enabled ? id.replace('_', '!') : id;
    }

    public static String replaceAllUnderscoresExceptLastOne(String id) {
        int pos = id.lastIndexOf('_');
        if (!__enabled || pos < 0)
            return id;
        return id.substring(0, pos).replace('_', '!') + id.substring(pos);
    }
}
