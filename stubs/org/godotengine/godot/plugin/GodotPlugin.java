/*
 * Stand-in for the Godot engine's plugin base class: only the members that the plugins call or override.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract String getPluginName();

    public abstract Set<SignalInfo> getPluginSignals();

    protected void emitSignal(String signalName, Object... signalArgs) {
        godot.emitSignal(getPluginName(), signalName, signalArgs);
    }
}
