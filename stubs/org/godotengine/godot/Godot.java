/*
 * Stand-in for the Godot engine (org.godotengine:godot), which can't run here. It does the engine's part
 * towards its Android plugins: it holds the host activity, creates the plugins that the manifest
 * registers, and hands each signal that a plugin emits to the listeners that a game script connected.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

public class Godot {
    private static final String TAG = "godot";
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    /** What a game script connects to a plugin's signal. */
    public interface SignalListener {
        void onSignal(Object... args);
    }

    private final Activity activity;
    private final Map<String, GodotPlugin> singletons = new LinkedHashMap<>();
    /** Keyed "<plugin name>/<signal name>". */
    private final Map<String, SignalInfo> signals = new HashMap<>();
    private final Map<String, List<SignalListener>> listeners = new HashMap<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Creates each plugin that the manifest's v2 meta-data names, through its (Godot) constructor. */
    void loadPlugins() throws Exception {
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_PREFIX)) {
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                singletons.put(plugin.getPluginName(), plugin);
                for (SignalInfo info : plugin.getPluginSignals()) {
                    signals.put(plugin.getPluginName() + "/" + info.getName(), info);
                }
            }
        }
    }

    /** The loaded plugins, by plugin name: a game script's singletons. */
    public Map<String, GodotPlugin> getSingletons() {
        return singletons;
    }

    public void connect(String singleton, String signal, SignalListener listener) {
        listeners.computeIfAbsent(singleton + "/" + signal, k -> new ArrayList<>()).add(listener);
    }

    /** Delivers a registered signal whose arguments match its types; drops any other, as the engine does. */
    public void emitSignal(String singleton, String signal, Object... args) {
        String key = singleton + "/" + signal;
        SignalInfo info = signals.get(key);
        if (info == null || !matches(info.getParamTypes(), args)) {
            Log.e(TAG, "Dropped signal " + signal + " of " + singleton + ": not registered with these arguments");
            return;
        }
        for (SignalListener listener : listeners.getOrDefault(key, List.of())) {
            listener.onSignal(args);
        }
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // wrap() boxes a primitive type, so an int parameter takes an Integer.
            Class<?> boxed = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !boxed.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
