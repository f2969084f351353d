// Stand-in for the Godot engine's plugin base class: the engine's core is native Android code
// that cannot run on this JVM.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.Set;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    public void onMainDestroy() { }

    protected Activity getActivity() { return godot.getActivity(); }

    protected void runOnUiThread(Runnable action) { godot.runOnUiThread(action); }

    /** Drops, as the engine does, a signal that was not declared or whose arguments don't match. */
    protected void emitSignal(String signalName, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) continue;
            Class<?>[] types = signal.getParamTypes();
            boolean matches = types.length == args.length;
            for (int i = 0; matches && i < types.length; i++) matches = types[i].isInstance(args[i]);
            if (matches) {
                godot.deliverSignal(signalName, args);
            } else {
                Log.w("GodotPlugin", "Arguments don't match signal " + signalName);
            }
            return;
        }
        Log.w("GodotPlugin", "Signal " + signalName + " is not registered by " + getPluginName());
    }
}
