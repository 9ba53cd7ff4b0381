package cn.tallarel.chability;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the start and the tests: runs the main looper while the app's threads (root
 * check, polling shell) work, and finds the floating window.
 */
final class Host {
    private Host() {
    }

    /** Returns whether the condition came to hold within 15 s. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return done.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    /** The ChabilityView added to the window manager, or null. */
    static ChabilityView floatingWindow() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof ChabilityView) {
                return (ChabilityView) view;
            }
        }
        return null;
    }
}
