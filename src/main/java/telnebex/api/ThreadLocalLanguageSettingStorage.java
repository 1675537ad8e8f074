/*
 * Keeps one language setting per thread; a thread that never calls set reads NORMAL.
 */
package telnebex.api;

/**
 * Holds the ThreadLocalLanguageSetting of the current thread (NORMAL unless set).
 */
public class ThreadLocalLanguageSettingStorage {

    private static ThreadLocal __setting = new ThreadLocal() {
        // Each thread's first get yields NORMAL rather than null.
        protected Object initialValue() {
            return ThreadLocalLanguageSetting.NORMAL;
        }
    };

    public static ThreadLocalLanguageSetting get() {
        return (ThreadLocalLanguageSetting) __setting.get();
    }

    public static void set(ThreadLocalLanguageSetting setting) {
        __setting.set(setting);
    }
}
