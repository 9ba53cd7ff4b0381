package org.litepal;

import android.content.Context;

/**
 * Stand-in for the LitePal database library, which no registry here serves: only initialize,
 * which keeps the application context for the library's later calls.
 */
public class LitePal {
    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }
}
