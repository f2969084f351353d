// Stand-in for the Godot engine, whose core is native Android code that cannot run on this JVM.
// It does the engine's part for a plugin: it loads each plugin that the app's manifest names,
// hands the plugin's signals to the game's side and tells the plugins when the activity is gone.
package org.godotengine.godot;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class Godot {

    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private BiConsumer<String, Object[]> signalReceiver = (signal, args) -> { };

    public Godot(Activity activity) {
        this.activity = activity;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (!key.startsWith(PLUGIN_PREFIX)) continue;
                    GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                            .getConstructor(Godot.class).newInstance(this);
                    plugins.put(key.substring(PLUGIN_PREFIX.length()), plugin);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot load the manifest's plugins", e);
        }
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity destroyed) {
                for (GodotPlugin plugin : plugins.values()) plugin.onMainDestroy();
            }
            @Override public void onActivityCreated(Activity a, Bundle state) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        });
    }

    public Activity getActivity() { return activity; }

    public void runOnUiThread(Runnable action) { activity.runOnUiThread(action); }

    /** The plugin that the manifest names {@code org.godotengine.plugin.v2.<name>}, or null. */
    public GodotPlugin getPlugin(String name) { return plugins.get(name); }

    /** The game's side: receives each signal that a plugin emits, with its arguments. */
    public void setSignalReceiver(BiConsumer<String, Object[]> receiver) { signalReceiver = receiver; }

    public void deliverSignal(String signalName, Object[] args) { signalReceiver.accept(signalName, args); }
}
