/*
 * Stand-in for Google's User Messaging Platform (the ad consent SDK), which no registry here serves.
 * One consent state per app, kept in SharedPreferences; its consent form is accepted at once.
 */
package com.google.android.ump;

import android.content.Context;

/** The stand-in has one consent state for every device, so it keeps no test device ids. */
public class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
