package com.velberel.webview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class VelberelWebViewPluginTest {

    private VelberelWebViewPlugin plugin;

    @Before public void loadPlugin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = (VelberelWebViewPlugin) new Godot(activity).getPlugin("VelberelWebView");
    }

    @Test public void engineLoadsThePluginFromTheManifest() {
        assertEquals("VelberelWebView", plugin.getPluginName());
        Set<String> signals = new TreeSet<>();
        for (SignalInfo signal : plugin.getPluginSignals()) signals.add(signal.getName());
        assertEquals(Set.of("react_intent_received", "godot_command_delivery_result",
                "auth_session_ready", "auth_session_cleared"), signals);
        assertEquals("VELBEREL_WEBVIEW_PLUGIN_OK", plugin.ping());
    }
}
