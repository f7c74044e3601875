/*
 * Gives each test a freshly started GodotActivity. The singleton helper looks up a loaded plugin,
 * and listen records one of its signals. JUnit runs this @Before before a subclass's own, so
 * subclasses may use both helpers in theirs.
 */
package com.privania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.GodotActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the host as a game starts, and listens to signals as a connected game script does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected GodotActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(GodotActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected <T> T singleton(String name) {
        // The cast to T is unchecked, so a wrong type throws ClassCastException at the caller's
        // assignment, and an unknown name gives null.
        return (T) host.getGodot().getSingletons().get(name);
    }

    protected List<List<Object>> listen(String singleton, String signal) {
        List<List<Object>> heard = new ArrayList<>();
        // Each delivered emission adds its argument list, so the returned list fills as signals
        // arrive. Godot.emitSignal drops mismatched emissions before they reach it.
        host.getGodot().connect(singleton, signal, args -> heard.add(Arrays.asList(args)));
        return heard;
    }
}
