/*
 * Clears PrefsStore's private static instance by reflection, then builds a new store from the
 * current test's application and returns it.
 */
package app.core;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields between tests but gives each test a fresh Application: this
 * points the PrefsStore singleton at the current test's preferences.
 */
public final class PrefsReset {

    public static PrefsStore reset() {
        try {
            Field instance = PrefsStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the receiver argument is null; writing null leaves no
            // instance for the next getInstance call.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test rather than leaving the previous store in
            // place.
            throw new AssertionError(e);
        }
        return PrefsStore.getInstance(RuntimeEnvironment.getApplication());
    }
}
