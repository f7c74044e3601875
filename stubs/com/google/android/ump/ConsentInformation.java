/*
 * Stand-in for Google's User Messaging Platform (the ad consent SDK), which no registry here serves.
 * One consent state per app, kept in SharedPreferences; its consent form is accepted at once.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    /** The code of a request that fails for want of a network. */
    static final int NO_NETWORK = 2;
    private static final String CONSENT_GIVEN = "consent_given";

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE);
    }

    /** Answers later on the main thread: fails without an active network, else consent stays required until given. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                onSuccess.onConsentInfoUpdateSuccess();
            } else {
                onFailure.onConsentInfoUpdateFailure(new FormError(NO_NETWORK, "No active network connection"));
            }
        });
    }

    void recordConsent() {
        preferences.edit().putBoolean(CONSENT_GIVEN, true).apply();
    }

    public boolean canRequestAds() {
        return preferences.getBoolean(CONSENT_GIVEN, false);
    }

    public void reset() {
        preferences.edit().remove(CONSENT_GIVEN).apply();
    }
}
