/*
 * Stand-in for the uni-app runtime's module base class (the host program): the host sets
 * mUniSDKInstance, whose context is the host Activity, and forwards that Activity's results.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public abstract class UniModule {

    /** Set by the host before it calls a module method. */
    public Instance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The page instance that the module serves. */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
