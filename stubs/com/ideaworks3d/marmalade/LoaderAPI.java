/*
 * Stand-in for the engine's LoaderAPI (a host program, not rebuilt): only what lets
 * getActivity() answer the engine's running activity, which registers itself when created.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderAPI {
    private static Activity sActivity;

    /** Called by the engine's activity when it is created. */
    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
