/*
 * Drives the plugin from a script rather than from assertions. Each script line is split into a
 * method name and a JSON argument list, then sent by reflection to the matching @UsedByGodot
 * method. The main looper is then drained so that work posted to the UI thread runs. Signals print
 * as they are emitted, and after each line the run prints the returned value and the state of the
 * WebView in the activity's content view.
 */
package com.velberel.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: does the engine's part and runs the GDScript-style calls of -Dcalls (default
 * examples/calls.txt) on the singleton VelberelWebView, one a line; wait(SECONDS) lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {

    @Test public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        godot.setSignalReceiver((signal, args) ->
                System.out.println("  signal " + signal + " " + Arrays.toString(args)));
        // Null if the manifest names no such plugin, and the first call line would then fail.
        GodotPlugin plugin = godot.getPlugin("VelberelWebView");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The name runs up to the first parenthesis, and a line without one throws and ends
            // the run.
            String name = line.substring(0, line.indexOf('('));
            // The text between the first and last parenthesis is read as a JSON array, so
            // arguments must be JSON literals: sendCommand("open") gives ["open"], and
            // clearAuthSession(null) gives one JSON null.
            JSONArray args = new JSONArray("[" + line.substring(name.length() + 1, line.lastIndexOf(')')) + "]");
            if (name.equals("wait")) {
                // Seconds become milliseconds: wait(1.5) runs the looper work that falls due
                // within 1500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (args.getDouble(0) * 1000)));
            } else {
                Object result = call(plugin, name, args);
                // Runs what the call posted to the UI thread before the state is printed.
                shadowOf(Looper.getMainLooper()).idle();
                if (result != null) System.out.println("  returned " + result);
            }
            WebView webView = findWebView((ViewGroup) activity.findViewById(android.R.id.content));
            System.out.println(webView == null ? "  no WebView" : "  WebView " + webView.getUrl()
                    + (webView.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        }
    }

    private static Object call(GodotPlugin plugin, String name, JSONArray args) throws Exception {
        // The first public method with this name, the @UsedByGodot marker and as many parameters
        // as arguments is invoked; overloads of equal arity are not told apart by type.
        for (Method method : plugin.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UsedByGodot.class)
                    || method.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Object value = args.get(i);
                // JSON null becomes Java null and an int parameter goes through getInt, so 5.0
                // arrives as 5; other values are passed as parsed.
                values[i] = value == JSONObject.NULL ? null
                        : method.getParameterTypes()[i] == int.class ? args.getInt(i) : value;
            }
            return method.invoke(plugin, values);
        }
        throw new IllegalArgumentException("no @UsedByGodot method " + name + " for " + args);
    }

    /**
     * Looks only at direct children of the content view and returns the first WebView it finds.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) return (WebView) group.getChildAt(i);
        }
        return null;
    }
}
