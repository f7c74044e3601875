/*
 * Checks what the host start in HostTest leaves behind: exactly the two plugins the manifest
 * registers, each loaded as its own class, and the text-edit view attached to the activity.
 */
package com.privania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.privania.adsumpconsent.AdsUmpConsent;
import com.privania.godotutils.GodotUtils;
import com.privania.godotutils.R;

import java.util.Set;

import org.junit.Test;

public class GodotHostTest extends HostTest {
    @Test
    public void hostLoadsBothRegisteredPluginsAndAttachesTheirViews() {
        // The LinkedHashMap's key set is compared as a set, so load order doesn't matter, but an
        // extra or missing plugin fails.
        assertEquals(Set.of("AdsUmpConsent", "GodotUtils"), host.getGodot().getSingletons().keySet());
        assertEquals(AdsUmpConsent.class, singleton("AdsUmpConsent").getClass());
        assertEquals("1.0", this.<GodotUtils>singleton("GodotUtils").getPluginVersion());
        assertNotNull(host.findViewById(R.id.editText));
    }
}
