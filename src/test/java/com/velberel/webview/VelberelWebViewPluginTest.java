/*
 * Checks the VelberelWebView plugin under Robolectric, loaded from the app's manifest as the
 * engine loads it. Each test starts from a fresh activity and plugin and records each emitted
 * signal as name=first argument. It drives the WebView through its shadow's clients and the
 * callbacks the shadow keeps. Timed behaviour, namely the startup check, the auth polling and the
 * auth timeout, advances only when a test moves the main looper forward with idleFor. Plugin calls
 * made before show() are rejected, so most tests show the WebView first.
 */
package com.velberel.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class VelberelWebViewPluginTest {

    /**
     * The page the WebView loads first, served from packaged assets; the auth-failed and
     * signed-out pages are this URL with a fragment.
     */
    private static final String ENTRY = "https://appassets.androidplatform.net/assets/velberel/index.html";
    private static final String AUTH_URL = "https://app.service.example/";

    private ActivityController<Activity> controller;
    private Activity activity;
    private VelberelWebViewPlugin plugin;
    /**
     * Compared whole by the tests, so its order is the order in which signals were emitted.
     */
    private final List<String> signals = new ArrayList<>();

    @Before public void loadPlugin() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        Godot godot = new Godot(activity);
        // Only the first argument is recorded, which suffices because the signals checked here
        // carry one argument.
        godot.setSignalReceiver((name, args) -> signals.add(name + "=" + args[0]));
        plugin = (VelberelWebViewPlugin) godot.getPlugin("VelberelWebView");
    }

    private WebView show() {
        plugin.showWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content view's last child, which relies on showWebView adding the WebView
        // after any existing views.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void signIn() {
        // Sets the session cookie on the auth host as a finished sign-in would; getAuthCookie
        // returns it as name=value without the attributes.
        CookieManager.getInstance().setCookie(AUTH_URL, "__Host-velberel_session=s1; Path=/; Secure");
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl answers and any other method returns null, so the request policy is
        // exercised through the URL alone.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void engineLoadsThePluginFromTheManifest() {
        assertEquals("VelberelWebView", plugin.getPluginName());
        Set<String> names = new TreeSet<>();
        for (SignalInfo signal : plugin.getPluginSignals()) names.add(signal.getName());
        assertEquals(Set.of("react_intent_received", "godot_command_delivery_result",
                "auth_session_ready", "auth_session_cleared"), names);
        assertEquals("VELBEREL_WEBVIEW_PLUGIN_OK", plugin.ping());
    }

    /**
     * Encrypts the plaintext with AES-GCM under the given key, a 12-byte nonce and the associated
     * data media-1, then hands the Base64 parts to the plugin. changeTag flips one bit at the end
     * of the ciphertext, where the tag sits, and suffix is appended after encoding.
     */
    private String decrypt(byte[] key, byte[] plaintext, int plaintextLength, boolean changeTag,
            String suffix) throws Exception {
        byte[] nonce = new byte[12];
        byte[] aad = "media-1".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        byte[] ciphertext = cipher.doFinal(plaintext);
        if (changeTag) ciphertext[ciphertext.length - 1] ^= 1;
        Base64.Encoder base64 = Base64.getEncoder();
        return plugin.decryptEphemeralMedia(base64.encodeToString(key), base64.encodeToString(nonce),
                base64.encodeToString(ciphertext) + suffix, base64.encodeToString(aad), plaintextLength);
    }

    @Test public void decryptsMediaAndRefusesWhatFailsItsChecks() throws Exception {
        byte[] key = new byte[32];
        key[0] = 7;
        byte[] plaintext = "frame".getBytes(StandardCharsets.UTF_8);
        // A valid ciphertext comes back as the Base64 of the plaintext; a changed tag, a 16-byte
        // key or a declared length of 4 for 5 bytes each yield the empty string.
        assertEquals(Base64.getEncoder().encodeToString(plaintext), decrypt(key, plaintext, 5, false, ""));
        assertEquals("", decrypt(key, plaintext, 5, true, ""));
        assertEquals("", decrypt(new byte[16], plaintext, 5, false, ""));
        assertEquals("", decrypt(key, plaintext, 4, false, ""));
        // 524,273 bytes plus the 16-byte tag is one byte over 524,288 ciphertext bytes and is
        // refused, while 524,272 bytes gives exactly 524,288 and is accepted.
        assertEquals("", decrypt(key, new byte[524_273], 524_273, false, ""));
        // The largest ciphertext with one skipped character more is refused before decoding.
        assertNotEquals("", decrypt(key, new byte[524_272], 524_272, false, ""));
        assertEquals("", decrypt(key, new byte[524_272], 524_272, false, "\n"));
    }

    @Test public void showWebViewShowsTheLockedDownPageOverTheActivity() {
        WebView webView = show();
        assertSame(activity.findViewById(android.R.id.content), webView.getParent());
        ShadowWebView shadow = shadowOf(webView);
        assertNotNull(shadow.getJavascriptInterface("VelberelNative"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertFalse(webView.getSettings().getAllowContentAccess());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(ENTRY, shadow.getLastLoadedUrl());
        plugin.hideWebView();
        // Hiding keeps the WebView, so showing again returns the same instance and makes it
        // visible without creating a second one.
        assertSame(webView, show());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test public void requestPolicyServesAssetsAndAllowsOnlyTheAuthAndChallengeHosts() throws Exception {
        WebView webView = show();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both shouldInterceptRequest overloads are checked, and the entry page is answered from
        // packaged assets, recognised by its root element.
        assertTrue(body(client.shouldInterceptRequest(webView, request(ENTRY))).contains("id=\"root\""));
        assertTrue(body(client.shouldInterceptRequest(webView, ENTRY)).contains("id=\"root\""));
        // Null lets the WebView fetch from the network, and only the auth host over https and the
        // challenge host get it here.
        assertNull(client.shouldInterceptRequest(webView, request(AUTH_URL + "?native=1")));
        assertNull(client.shouldInterceptRequest(webView, "https://challenges.cloudflare.com/turnstile"));
        // Plain http to the auth host is refused like an unknown host, with a 403 and an empty
        // body rather than null.
        for (String blocked : new String[] { "http://app.service.example/", "https://example.org/" }) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, blocked);
            assertEquals(403, response.getStatusCode());
            assertEquals("", body(response));
        }
        // False keeps the navigation inside the WebView for the entry and auth pages, and true
        // stops it for another host, in both overloads.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ENTRY)));
        assertFalse(client.shouldOverrideUrlLoading(webView, AUTH_URL));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
    }

    /**
     * Returns what the chrome client did with the request: the granted resources joined by commas,
     * "denied", or "none" if it answered neither synchronously.
     */
    private String askCamera(WebView webView, String origin, String... resources) {
        final String[] answer = { "none" };
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = String.join(",", granted); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test public void cameraIsGrantedOnlyToThePackagedOriginForVideo() {
        WebView webView = show();
        String origin = "https://appassets.androidplatform.net/";
        // Without the app's CAMERA permission even the packaged origin is denied.
        assertEquals("denied", askCamera(webView, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                askCamera(webView, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // The origin must match and the request must be for video alone; adding audio denies the
        // whole request rather than granting part of it.
        assertEquals("denied", askCamera(webView, "https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("denied", askCamera(webView, origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    @Test public void startupCheckShowsTheFallbackOnceWhenRootIsEmpty() {
        WebView webView = show();
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, ENTRY);
        // The root check runs 8 seconds after the page finishes, and a result of true loads no
        // fallback.
        idleFor(8_000);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("'root'"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(shadow.getLastLoadDataWithBaseURL());
        shadow.getWebViewClient().onPageFinished(webView, ENTRY);
        idleFor(8_000);
        // False loads the fallback page through loadDataWithBaseURL.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        ShadowWebView.LoadDataWithBaseURL fallback = shadow.getLastLoadDataWithBaseURL();
        assertTrue(fallback.data.contains("could not start"));
        // A second false from the same check loads nothing new, so the fallback appears once.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertSame(fallback, shadow.getLastLoadDataWithBaseURL());
    }

    @Test public void hideWebViewMakesItGone() {
        WebView webView = show();
        plugin.hideWebView();
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test public void destroyTearsDownTheWebViewAndClosesCommands() {
        WebView webView = show();
        plugin.destroyWebView();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(shadowOf(webView).getJavascriptInterface("VelberelNative"));
        plugin.sendCommand("open");
        // After destroy a command is rejected with LIFECYCLE_CLOSED.
        assertEquals(List.of("godot_command_delivery_result=REJECT=LIFECYCLE_CLOSED"), signals);
        WebView second = show();
        // Destroying the activity reaches the plugin through the lifecycle callback that Godot
        // registers, whose onMainDestroy tears the second WebView down as destroyWebView did the
        // first.
        controller.destroy();
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertNull(second.getParent());
    }

    @Test public void sendCommandDeliversToThePageAndReportsItsAnswer() {
        // Before any WebView exists the command is rejected with LIFECYCLE_CLOSED.
        plugin.sendCommand("open");
        WebView webView = show();
        // Null and a 65,537-character command never reach the page and are reported as NULL and
        // LENGTH.
        plugin.sendCommand(null);
        plugin.sendCommand("x".repeat(65_537));
        plugin.sendCommand("say \"hi\"");
        ShadowWebView shadow = shadowOf(webView);
        // The command is passed as a JSON-quoted string literal, so the embedded quotes arrive
        // escaped.
        assertTrue(shadow.getLastEvaluatedJavascript().contains(
                "window.__VELBEREL_FROM_GODOT__(" + JSONObject.quote("say \"hi\"") + ")"));
        // The page's result is emitted as it comes, JSON quotes included.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"RESULT=true\"");
        // A null result becomes REJECT=NULL_RESULT; both answers go through the same last
        // callback, so one command is reported twice.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(List.of("godot_command_delivery_result=REJECT=LIFECYCLE_CLOSED",
                "godot_command_delivery_result=REJECT=NULL", "godot_command_delivery_result=REJECT=LENGTH",
                "godot_command_delivery_result=\"RESULT=true\"",
                "godot_command_delivery_result=REJECT=NULL_RESULT"), signals);
    }

    @Test public void pageMessagesReachTheGameOnlyFromThePackagedPage() throws Exception {
        WebView webView = show();
        Object bridge = shadowOf(webView).getJavascriptInterface("VelberelNative");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // The bridge's class may not be public, so the method is made accessible before the
        // reflective call.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "ready");
        // Only the first message reaches the game; the empty one, the 65,537-character one, the
        // one sent while the auth page is loaded and the one after destroy are each dropped.
        postMessage.invoke(bridge, "");
        postMessage.invoke(bridge, "x".repeat(65_537));
        // beginWebAuth moves the WebView off the packaged page, so messages from the auth page are
        // not forwarded.
        plugin.beginWebAuth("signin", "r1");
        postMessage.invoke(bridge, "from auth page");
        plugin.destroyWebView();
        postMessage.invoke(bridge, "after destroy");
        assertEquals(List.of("react_intent_received=ready"), signals);
    }

    @Test public void webAuthLoadsTheFlowAndReportsSessionOrTimeout() {
        // A 129-character request id is rejected with REQUEST_ID, and the next call, made before
        // any WebView exists, with WEBVIEW_UNAVAILABLE.
        plugin.beginWebAuth("signin", "r".repeat(129));
        plugin.beginWebAuth("signin", "r0");
        WebView webView = show();
        plugin.beginWebAuth("register", "r1");
        assertEquals(AUTH_URL + "?native=1&flow=register", webView.getUrl());
        // An unknown flow loads the signin flow.
        plugin.beginWebAuth("other", "r1");
        assertEquals(AUTH_URL + "?native=1&flow=signin", webView.getUrl());
        signIn();
        // Within 500 ms of the session cookie appearing, the pending request is reported ready
        // with its id r1, once.
        idleFor(500);
        CookieManager.getInstance().removeAllCookies(null);
        // A null flow with no cookie is never satisfied, so after five minutes it reports TIMEOUT
        // and loads the entry page with #auth-failed.
        plugin.beginWebAuth(null, "r2");
        idleFor(5 * 60_000);
        assertEquals(List.of("auth_session_ready=REJECT=REQUEST_ID",
                "auth_session_ready=REJECT=WEBVIEW_UNAVAILABLE", "auth_session_ready=r1",
                "auth_session_ready=REJECT=TIMEOUT"), signals);
        assertEquals(ENTRY + "#auth-failed", webView.getUrl());
    }

    @Test public void getAuthCookieReadsTheSession() {
        // With no session cookie the result is the empty string.
        assertEquals("", plugin.getAuthCookie());
        signIn();
        assertEquals("__Host-velberel_session=s1", plugin.getAuthCookie());
    }

    @Test public void finishingWebAuthLoadsTheAppOrTheFailure() {
        WebView webView = show();
        plugin.beginWebAuth("signin", "r1");
        // Completing with true loads the entry page.
        plugin.completeWebAuth(true);
        assertEquals(ENTRY, webView.getUrl());
        signIn();
        // failWebAuth clears the session cookie and puts the code into the failure fragment.
        plugin.failWebAuth("NETWORK_DOWN");
        assertEquals("", plugin.getAuthCookie());
        assertEquals(ENTRY + "#auth-failed:NETWORK_DOWN", webView.getUrl());
        // A code written as "network down", with a space and lower case, is replaced by
        // UNVERIFIED.
        plugin.failWebAuth("network down");
        assertEquals(ENTRY + "#auth-failed:UNVERIFIED", webView.getUrl());
        // Completion calls after a failure change nothing, and no timeout fires later, so
        // finishing or failing ends the pending request without a signal.
        plugin.completeWebAuth(true);
        plugin.completeWebAuth(false);
        assertEquals(ENTRY + "#auth-failed:UNVERIFIED", webView.getUrl());
        idleFor(5 * 60_000);
        assertEquals(List.of(), signals);
        assertEquals(ENTRY + "#auth-failed:UNVERIFIED", webView.getUrl());
    }

    @Test public void clearAuthSessionClearsCookiesAndSignals() {
        signIn();
        plugin.clearAuthSession("id");
        assertEquals("", plugin.getAuthCookie());
        // A null id is reported as the empty string, as the recorded signal shows.
        plugin.clearAuthSession(null);
        assertEquals(List.of("auth_session_cleared=id", "auth_session_cleared="), signals);
    }

    @Test public void showSignedOutLoadsTheSignedOutPage() {
        WebView webView = show();
        plugin.showSignedOut();
        assertEquals(ENTRY + "#signed-out", webView.getUrl());
    }
}
