/*
 * Stand-in for the app viewer's ActivityListener (a host program, not rebuilt): the base class
 * whose lifecycle callbacks the host's activity calls. Each does nothing unless overridden.
 */
package com.absolutist.viewer;

import android.os.Bundle;

public class ActivityListener {
    public void onActivityCreate(Bundle savedInstanceState) {
    }

    public void onActivityStart() {
    }

    public void onActivityWillStop() {
    }

    public void onActivityDestroy() {
    }
}
