/*
 * Bridges a Godot game to Google's User Messaging Platform so the game can gather ad consent and
 * learn when ads may be requested. A consent check builds request parameters, asks for a
 * consent-information update, and on success asks again and then loads and shows the consent form
 * if the platform requires one. Results reach Godot only through two signals: on_consent_gathered,
 * fired at most once per check, and on_error, carrying a message and a code. The
 * consent-information handle kept by a check is what a later reset acts on, so a check must run
 * first.
 */
package com.privania.adsumpconsent;

import android.util.Log;

import androidx.collection.ArraySet;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class AdsUmpConsent extends GodotPlugin {

    private final static String TAG = "adsUmpConsent";
    /**
     * Null until the first consent check assigns it; resetConsent reports an error while it is
     * still null.
     */
    private ConsentInformation consentInformation;

    public AdsUmpConsent(Godot godot) {
        super(godot);
    }

    @UsedByGodot
    public void checkLoadShowConsentFormIfRequired(boolean consentTagUnderAgeOfConsent, String testDeviceHashedId) {
        ConsentDebugSettings debugSettings = null;
        ConsentRequestParameters params;
        // An empty id sends plain parameters; any other value registers that hashed device id as a
        // test device for debug consent settings.
        if (!"".equals(testDeviceHashedId)) {
            // Register the test device for debug consent settings.
            debugSettings =
                    new ConsentDebugSettings.Builder(getActivity())
                            .addTestDeviceHashedId(testDeviceHashedId)
                            .build();

            // Set tag for under age of consent.
            params =
                    new ConsentRequestParameters.Builder()
                            .setConsentDebugSettings(debugSettings)
                            .setTagForUnderAgeOfConsent(consentTagUnderAgeOfConsent)
                            .build();
        } else {
            params =
                    new ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(consentTagUnderAgeOfConsent)
                            .build();
        }
        // A check emits on_consent_gathered once, from whichever of the two places below sees it first.
        AtomicBoolean gatheredEmitted = new AtomicBoolean(false);
        // Assigned before the update starts so the immediate check at the end of this method has a
        // handle to read.
        consentInformation = UserMessagingPlatform.getConsentInformation(getActivity());
        consentInformation.requestConsentInfoUpdate(
                getActivity(), params, () -> {
                    // On the first update's success, the handle is fetched again and a second
                    // update with the same parameters runs; only that second success leads to the
                    // form.
                    consentInformation = UserMessagingPlatform.getConsentInformation(getActivity());
                    consentInformation.requestConsentInfoUpdate(
                        getActivity(), params, () -> {
                            // This callback runs with or without an error, so after an error is
                            // reported it still checks whether ads can be requested.
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(getActivity(), (FormError loadAndShowError) -> {
                                // Consent gathering failed.
                                if (loadAndShowError != null) {
                                    Log.w(TAG, String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                    // Each failure path logs and then forwards the platform's code
                                    // and message unchanged.
                                    error(loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                                }
                                // Consent has been gathered.
                                if (consentInformation.canRequestAds() && gatheredEmitted.compareAndSet(false, true)) {
                                    this.emitSignal("on_consent_gathered");
                                }
                            });
                        },
                        (FormError requestConsentError) -> {
                            // Consent gathering failed.
                            Log.w(TAG, String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                            error(requestConsentError.getErrorCode(), requestConsentError.getMessage());
                        }
                    );
                },
                (FormError requestConsentError) -> {
                    // Consent gathering failed.
                    Log.w(TAG, String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    error(requestConsentError.getErrorCode(), requestConsentError.getMessage());
                });

        // Emit right away if ads can already be requested.
        if (consentInformation.canRequestAds() && gatheredEmitted.compareAndSet(false, true)) {
            this.emitSignal("on_consent_gathered");
        }
    }

    @UsedByGodot
    public void resetConsent() {
        if (consentInformation != null) {
            consentInformation.reset();
        } else {
            // -1 marks this plugin-side misuse rather than an error code from the platform.
            this.error(-1, "Call the method 'checkLoadShowConsentFormIfRequired' first.");
        }
    }

    @Override
    @UsedByGodot
    public String getPluginName() {
        return "AdsUmpConsent";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new ArraySet<>();
        // Declared as message then code, which is the order error passes its arguments to
        // emitSignal.
        signals.add(new SignalInfo("on_error", String.class, int.class));
        signals.add(new SignalInfo("on_consent_gathered"));
        return signals;
    }

    private void error(int code, String message) {
        this.emitSignal("on_error", message, code);
    }
}
