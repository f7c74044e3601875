/*
 * Stand-in for Google's User Messaging Platform (the ad consent SDK), which no registry here serves.
 * One consent state per app, kept in SharedPreferences; its consent form is accepted at once.
 */
package com.google.android.ump;

/** The stand-in's answers depend on neither setting, so it keeps neither. */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
