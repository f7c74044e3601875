/*
 * Starts the host activity under Robolectric and prints each plugin singleton it loaded, with its
 * class and each signal's parameter types. It asserts nothing.
 */
package com.privania;

import java.util.Arrays;

import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host activity loads the registered plugins; prints each singleton with its signals. */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    @Test
    public void start() {
        GodotActivity host = Robolectric.buildActivity(GodotActivity.class).setup().get();
        for (GodotPlugin plugin : host.getGodot().getSingletons().values()) {
            System.out.println("singleton " + plugin.getPluginName() + " (" + plugin.getClass().getName() + ")");
            for (SignalInfo signal : plugin.getPluginSignals()) {
                // Arrays.toString prints each Class as its toString form, so a signal taking a
                // String prints [class java.lang.String].
                System.out.println("  signal " + signal.getName() + Arrays.toString(signal.getParamTypes()));
            }
        }
    }
}
