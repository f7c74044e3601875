/*
 * Stand-in for the Godot engine's host activity: what the engine does for its plugins when a game starts.
 * It creates the Godot with itself, loads the registered plugins, shows the view that each returns from
 * onMainCreate, and hands every activity result to every plugin.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        try {
            godot.loadPlugins();
        } catch (Exception e) {
            throw new IllegalStateException("A registered plugin could not be loaded", e);
        }
        for (GodotPlugin plugin : godot.getSingletons().values()) {
            View view = plugin.onMainCreate(this);
            if (view != null) {
                addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (GodotPlugin plugin : godot.getSingletons().values()) {
            plugin.onMainActivityResult(requestCode, resultCode, data);
        }
    }

    public Godot getGodot() {
        return godot;
    }
}
