package telnebex.api;

/**
 * Language setting of the current thread: MULTI_LANGUAGE makes multilingual literals come back
 * encoded (all languages) instead of in the accepted language.
 */
public enum ThreadLocalLanguageSetting {
    NORMAL, MULTI_LANGUAGE
}
