/*
 * Drives the consent plugin's check and reset, recording its on_consent_gathered and on_error
 * signals. ConsentInformation answers through a task posted to the main looper, so nothing is
 * heard until a test idles that looper.
 */
package com.privania.adsumpconsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.privania.HostTest;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AdsUmpConsentTest extends HostTest {
    private AdsUmpConsent consent;
    private List<List<Object>> gathered;
    private List<List<Object>> errors;

    @Before
    public void connect() {
        consent = singleton("AdsUmpConsent");
        gathered = listen("AdsUmpConsent", "on_consent_gathered");
        errors = listen("AdsUmpConsent", "on_error");
    }

    private void runMainThread() {
        // Runs every task waiting on Robolectric's paused main looper, including the pending
        // consent-info answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gathersConsentOnceTheMainThreadRuns() {
        consent.checkLoadShowConsentFormIfRequired(false, "");
        assertTrue(gathered.isEmpty());
        runMainThread();
        assertEquals(1, gathered.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void gathersConsentWithTestDeviceDebugSettings() {
        // ConsentDebugSettings.Builder keeps no device ids, so this check must end exactly as the
        // plain one does.
        consent.checkLoadShowConsentFormIfRequired(true, "33BE2250B43518CCDA7DE426D04EE231");
        runMainThread();
        assertEquals(1, gathered.size());
    }

    @Test
    public void failedRequestWithoutNetworkEmitsError() {
        // With no active network, the posted request fails with a FormError, and on_error is
        // expected to carry a String and an Integer.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        consent.checkLoadShowConsentFormIfRequired(false, "");
        runMainThread();
        assertTrue(gathered.isEmpty());
        assertEquals(1, errors.size());
        assertEquals(String.class, errors.get(0).get(0).getClass());
        assertEquals(Integer.class, errors.get(0).get(1).getClass());
    }

    @Test
    public void resetConsentNeedsACheckFirstThenForgetsTheConsent() {
        consent.resetConsent();
        // Before any check, reset is expected to emit on_error at once with code -1.
        assertEquals(-1, errors.get(0).get(1));

        consent.checkLoadShowConsentFormIfRequired(false, "");
        runMainThread();
        // Consent is kept: the next check emits at once.
        consent.checkLoadShowConsentFormIfRequired(false, "");
        assertEquals(2, gathered.size());
        runMainThread();
        // The form's callback does not emit it a second time.
        assertEquals(2, gathered.size());
        gathered.clear();

        // Reset removes the stored consent, so the next check emits nothing synchronously. errors
        // still holds only the first reset's -1, so this reset emitted no error.
        consent.resetConsent();
        consent.checkLoadShowConsentFormIfRequired(false, "");
        assertTrue(gathered.isEmpty());
        assertEquals(1, errors.size());
    }
}
