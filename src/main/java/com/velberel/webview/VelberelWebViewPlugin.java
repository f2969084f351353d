/*
 * A Godot plugin that lays a WebView over the game activity, loads a web app from the APK assets,
 * and passes size-checked string messages both ways. showWebView must run first: it builds the
 * view, installs the page bridge and opens ingress. After that, sendCommand evaluates a page
 * function and reports through the delivery signal, and page calls to postMessage come back as a
 * bridge signal. Sign-in navigates to AUTH_HOST, and authPoll watches for the session cookie until
 * it appears or a deadline passes; the finish and clear methods reset that shared state. Most work
 * is posted to the UI thread, and destroyWebView closes ingress before the view is torn down.
 */
package com.velberel.webview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * Only webView, acceptingMessages and the auth fields are shared between Godot calls, UI-thread
 * callbacks and the page bridge.
 */
public final class VelberelWebViewPlugin extends GodotPlugin {

    /**
     * Name under which the page sees the ReactBridge instance as a global object.
     */
    private static final String BRIDGE_OBJECT = "VelberelNative";
    private static final String DELIVERY_SIGNAL = "godot_command_delivery_result";
    private static final String BRIDGE_SIGNAL = "react_intent_received";
    private static final String AUTH_SIGNAL = "auth_session_ready";
    private static final String AUTH_CLEAR_SIGNAL = "auth_session_cleared";
    private static final String AUTH_HOST = "app.service.example";
    /**
     * 5 × 60 × 1000 = 300000 ms. At AUTH_POLL_INTERVAL_MS of 500 that allows about 600 cookie
     * checks.
     */
    private static final long AUTH_TIMEOUT_MS = 5L * 60L * 1000L;
    /**
     * Counted from onPageFinished of a packaged page, not from loadUrl.
     */
    private static final long STARTUP_RENDER_TIMEOUT_MS = 8_000L;
    private static final long AUTH_POLL_INTERVAL_MS = 500L;
    /**
     * The trailing '=' makes contains() match the name as a name=value pair in the Cookie header
     * string, e.g. "a=1; __Host-velberel_session=xyz".
     */
    private static final String AUTH_COOKIE_NAME = "__Host-velberel_session=";
    /**
     * Counted in Java chars and applied both to commands from Godot and to messages from the page.
     */
    private static final int MAX_MESSAGE_LENGTH = 65_536;
    private static final int MAX_EPHEMERAL_PLAINTEXT_BYTES = 524_272;
    private static final int MAX_EPHEMERAL_CIPHERTEXT_BASE64_CHARS = 699_052;
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String ASSET_PREFIX = "/assets/velberel/";
    /**
     * Lies on ASSET_HOST under ASSET_PREFIX, so isPackagedAsset accepts it. The "#…" fragments
     * appended elsewhere don't change the path, so those URLs still match.
     */
    private static final String ENTRYPOINT =
            "https://appassets.androidplatform.net/assets/velberel/index.html";

    /**
     * Main-looper handler that drives authPoll and the delayed startup render check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    /**
     * Volatile because it is read on the Godot calling thread and the page bridge thread as well
     * as the UI thread.
     */
    private volatile boolean acceptingMessages;
    /**
     * An empty string means no sign-in flow is pending; authPoll stops at its first check in that
     * case.
     */
    private String pendingAuthRequestId = "";
    /**
     * Deadline on the elapsedRealtime clock, so wall-clock changes don't shorten or stretch the
     * flow. It is 0 when idle.
     */
    private long authDeadlineMs;
    /**
     * Set once and never cleared here, so the fallback page appears at most once per plugin
     * instance.
     */
    private boolean startupFallbackShown;
    // Polls the cookie jar until the session cookie appears or the deadline passes.
    private final Runnable authPoll = new Runnable() {
        @Override public void run() {
            // Finish, clear and destroy reset pendingAuthRequestId first, so any poll still queued
            // ends here without signalling.
            if (pendingAuthRequestId.isEmpty() || webView == null) return;
            if (getAuthCookie().contains(AUTH_COOKIE_NAME)) {
                final String requestId = pendingAuthRequestId;
                pendingAuthRequestId = "";
                authDeadlineMs = 0L;
                // Third-party cookies are turned on only for the auth flow, and every exit path
                // turns them off again.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
                emitSignal(AUTH_SIGNAL, requestId);
                return;
            }
            if (SystemClock.elapsedRealtime() >= authDeadlineMs) {
                pendingAuthRequestId = "";
                authDeadlineMs = 0L;
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
                // On timeout the app page is reloaded with an "#auth-failed" fragment, and the
                // signal carries a reject code in place of the request id.
                webView.loadUrl(ENTRYPOINT + "#auth-failed");
                emitSignal(AUTH_SIGNAL, "REJECT=TIMEOUT");
                return;
            }
            // Reschedules itself. pollForAuthenticatedSession removes any pending copy before
            // posting, so a single chain runs.
            mainHandler.postDelayed(this, AUTH_POLL_INTERVAL_MS);
        }
    };

    public VelberelWebViewPlugin(Godot godot) {
        super(godot);
    }

    @NonNull @Override public String getPluginName() { return "VelberelWebView"; }

    /**
     * Each signal carries one String argument.
     */
    @NonNull @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        signals.add(new SignalInfo(BRIDGE_SIGNAL, String.class));
        signals.add(new SignalInfo(DELIVERY_SIGNAL, String.class));
        signals.add(new SignalInfo(AUTH_SIGNAL, String.class));
        signals.add(new SignalInfo(AUTH_CLEAR_SIGNAL, String.class));
        return signals;
    }

    /**
     * Returns a fixed string so the Godot side can check that the plugin is loaded.
     */
    @UsedByGodot public String ping() { return "VELBEREL_WEBVIEW_PLUGIN_OK"; }

    /**
     * AES-256-GCM decryption that returns Base64 plaintext, or "" on any rejection, exception or
     * tag mismatch. The 128-bit tag is expected to follow the ciphertext.
     */
    @UsedByGodot
    public String decryptEphemeralMedia(String keyBase64, String nonceBase64,
            String ciphertextBase64, String aadBase64, final int plaintextLength) {
        byte[] key = null;
        byte[] nonce = null;
        byte[] ciphertext = null;
        byte[] aad = null;
        byte[] plaintext = null;
        try {
            // The encoded length is bounded before decoding, so oversized input is refused without
            // allocating its decoded bytes.
            if (plaintextLength < 1 || plaintextLength > MAX_EPHEMERAL_PLAINTEXT_BYTES
                    || ciphertextBase64 == null
                    || ciphertextBase64.length() > MAX_EPHEMERAL_CIPHERTEXT_BASE64_CHARS) return "";
            key = Base64.decode(keyBase64, Base64.NO_WRAP);
            nonce = Base64.decode(nonceBase64, Base64.NO_WRAP);
            ciphertext = Base64.decode(ciphertextBase64, Base64.NO_WRAP);
            aad = Base64.decode(aadBase64, Base64.NO_WRAP);
            // GCM appends a 16-byte tag: for plaintextLength 1000 the decoded ciphertext must be
            // exactly 1016 bytes, and a 32-byte key selects AES-256.
            if (key.length != 32 || nonce.length != 12
                    || ciphertext.length != plaintextLength + 16) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The AAD must equal the bytes authenticated at encryption; any difference makes
            // doFinal throw, which returns "".
            cipher.updateAAD(aad);
            plaintext = cipher.doFinal(ciphertext);
            if (plaintext.length != plaintextLength) return "";
            return Base64.encodeToString(plaintext, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        } finally {
            if (key != null) Arrays.fill(key, (byte) 0x00);
            if (nonce != null) Arrays.fill(nonce, (byte) 0x00);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0x00);
            if (aad != null) Arrays.fill(aad, (byte) 0x00);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0x00);
        }
    }

    /**
     * The first call builds the view. Later calls only reopen ingress and make it visible again,
     * and after destroyWebView a fresh view is built.
     */
    @UsedByGodot
    public void showWebView() {
        runOnUiThread(() -> {
            if (webView != null) {
                acceptingMessages = true;
                webView.setVisibility(View.VISIBLE);
                return;
            }
            final Activity activity = getActivity();
            if (activity == null) return;
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // FLAG_SECURE blocks screenshots and non-secure displays for the whole activity
            // window, not only the WebView.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // Maps /assets/ on the loader's default host, which equals ASSET_HOST, to the APK
            // assets directory.
            WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity))
                    .build();
            webView = new WebView(activity);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // With DOM storage, databases and caching off and caches cleared below, page data is
            // held only in memory and cookies.
            settings.setDomStorageEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setGeolocationEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Lets media start without a user gesture.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setSaveFormData(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
            // This setting is static and applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(false);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, false);
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            // Exposes ReactBridge to page scripts as window.VelberelNative with the single method
            // postMessage.
            webView.addJavascriptInterface(new ReactBridge(), BRIDGE_OBJECT);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override public void onPermissionRequest(final PermissionRequest request) {
                    runOnUiThread(() -> {
                        Uri origin = request.getOrigin();
                        // A camera request is granted only when it comes from the https asset
                        // origin, the app holds CAMERA, and it asks for video capture alone.
                        boolean trusted = origin != null
                                && "https".equals(origin.getScheme())
                                && ASSET_HOST.equals(origin.getHost());
                        boolean granted = activity.checkSelfPermission(
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                        // Arrays.equals compares the whole array, so a request for video plus
                        // audio is denied outright, not partly granted.
                        boolean videoOnly = Arrays.equals(
                                request.getResources(),
                                new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                        if (trusted && granted && videoOnly) {
                            request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                        } else {
                            request.deny();
                        }
                    });
                }
            });
            webView.setWebViewClient(new WebViewClientCompat() {
                @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                        WebResourceRequest request) {
                    return interceptPackagedAsset(assetLoader, request.getUrl());
                }
                // The legacy String overload applies the same packaged-asset policy.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                        String url) {
                    return interceptPackagedAsset(assetLoader, Uri.parse(url));
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view,
                        WebResourceRequest request) {
                    // Returning true cancels the navigation, so only packaged-asset or AUTH_HOST
                    // https URLs load in place; other links are dropped.
                    return !isPackagedAsset(request.getUrl()) && !isAuthPage(request.getUrl());
                }
                // The legacy String overload applies the same navigation policy.
                @SuppressWarnings("deprecation")
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    return !isPackagedAsset(uri) && !isAuthPage(uri);
                }
                // An AUTH_HOST page restarts cookie polling on each load. A packaged page
                // schedules the render check STARTUP_RENDER_TIMEOUT_MS later.
                @Override public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (isAuthPage(Uri.parse(url))) {
                        pollForAuthenticatedSession();
                    } else if (isPackagedAsset(Uri.parse(url))) {
                        mainHandler.postDelayed(
                                () -> verifyStartupRendered(view), STARTUP_RENDER_TIMEOUT_MS);
                    }
                }
            });
            activity.addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            acceptingMessages = true;
            // Load the packaged application only after the trusted bridge has
            // been installed and ingress has been enabled.
            webView.loadUrl(ENTRYPOINT);
        });
    }

    /**
     * The identity check skips a view that was destroyed or replaced after the delayed check was
     * scheduled, since that runnable is never removed.
     */
    private void verifyStartupRendered(final WebView view) {
        if (startupFallbackShown || webView != view) return;
        // evaluateJavascript hands back a JSON-encoded result, so an empty or missing #root yields
        // "false" or "null", and either shows the fallback.
        view.evaluateJavascript(
                "(function(){var r=document.getElementById('root');return !!(r&&r.childElementCount);})()",
                result -> { if (!"true".equals(result)) showStartupFallback(); });
    }

    private void showStartupFallback() {
        runOnUiThread(() -> {
            final WebView view = webView;
            if (startupFallbackShown || view == null) return;
            startupFallbackShown = true;
            // The base URL keeps the page on ENTRYPOINT. Its onPageFinished schedules another
            // check, which startupFallbackShown stops.
            view.loadDataWithBaseURL(ENTRYPOINT,
                    "<!doctype html><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                            + "<body style=\"margin:0;display:grid;place-items:center;min-height:100vh;"
                            + "font-family:sans-serif;background:#f4f5fb;color:#12123a;text-align:center\">"
                            + "<main><strong>VELBEREL could not start.</strong>"
                            + "<p>Please update Android System WebView and reopen VELBEREL.</p></main></body>",
                    "text/html", "UTF-8", null);
        });
    }

    private static boolean isPackagedAsset(final Uri uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && ASSET_HOST.equals(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().startsWith(ASSET_PREFIX);
    }

    /**
     * Any path on AUTH_HOST passes, but only over https.
     */
    private static boolean isAuthPage(final Uri uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && AUTH_HOST.equals(uri.getHost());
    }

    /**
     * Packaged assets are served by the loader, or get a 403 if missing. AUTH_HOST and one
     * challenge host return null so the WebView fetches them from the network, and everything else
     * gets an empty 403.
     */
    private static WebResourceResponse interceptPackagedAsset(final WebViewAssetLoader loader,
            final Uri uri) {
        if (isPackagedAsset(uri)) {
            WebResourceResponse response = loader.shouldInterceptRequest(uri);
            return response == null ? blockedResponse() : response;
        }
        if (isAuthPage(uri)
                || (uri != null && "https".equals(uri.getScheme())
                        && "challenges.cloudflare.com".equals(uri.getHost()))) {
            // Let the allowed remote HTTPS requests load normally.
            return null;
        }
        return blockedResponse();
    }

    /**
     * Builds a new empty stream on each call because a response body can be read only once.
     */
    private static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * requestId is checked on the calling thread and echoed in AUTH_SIGNAL on success. A new call
     * replaces any pending id without signalling it.
     */
    @UsedByGodot
    public void beginWebAuth(String mode, final String requestId) {
        if (requestId == null || requestId.isEmpty() || requestId.length() > 128) {
            emitSignal(AUTH_SIGNAL, "REJECT=REQUEST_ID");
            return;
        }
        // Any mode other than "register", including null, becomes "signin".
        final String flow = "register".equals(mode) ? "register" : "signin";
        runOnUiThread(() -> {
            if (webView == null) {
                emitSignal(AUTH_SIGNAL, "REJECT=WEBVIEW_UNAVAILABLE");
                return;
            }
            pendingAuthRequestId = requestId;
            authDeadlineMs = SystemClock.elapsedRealtime() + AUTH_TIMEOUT_MS;
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.loadUrl("https://" + AUTH_HOST + "/?native=1&flow=" + flow);
            // Polls at once, so a session cookie left from an earlier sign-in signals success
            // right away.
            pollForAuthenticatedSession();
        });
    }

    /**
     * Returns the Cookie header string CookieManager holds for AUTH_HOST, or "" when there is
     * none.
     */
    @UsedByGodot
    public String getAuthCookie() {
        String cookie = CookieManager.getInstance().getCookie("https://" + AUTH_HOST + "/");
        return cookie == null ? "" : cookie;
    }

    /**
     * True reloads the app page. False takes the failure path with reason UNVERIFIED.
     */
    @UsedByGodot
    public void completeWebAuth(final boolean success) {
        finishWebAuth(success, "UNVERIFIED");
    }

    @UsedByGodot
    public void failWebAuth(final String reason) {
        String errorCode = reason;
        // Allows 1 to 48 chars: an uppercase letter, then uppercase letters, digits or
        // underscores. "NETWORK_DOWN" passes, while "bad reason" becomes UNVERIFIED, keeping the
        // URL fragment to that alphabet.
        if (errorCode == null || !errorCode.matches("[A-Z][A-Z0-9_]{0,47}")) {
            errorCode = "UNVERIFIED";
        }
        finishWebAuth(false, errorCode);
    }

    /**
     * Pending state is cleared before the null check, so an in-flight authPoll stops even when no
     * view exists.
     */
    private void finishWebAuth(final boolean success, final String reason) {
        runOnUiThread(() -> {
            pendingAuthRequestId = "";
            authDeadlineMs = 0L;
            if (webView == null) return;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(
                    webView, false);
            if (success) {
                webView.loadUrl(ENTRYPOINT);
                return;
            }
            // First expires the session cookie, then removes every cookie. The failure fragment
            // loads only in the removal callback, after flush, so the page never sees the old
            // cookie.
            cookieManager.setCookie("https://" + AUTH_HOST + "/",
                    "__Host-velberel_session=; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Strict");
            cookieManager.removeAllCookies(ignored -> {
                cookieManager.flush();
                if (webView != null) webView.loadUrl(ENTRYPOINT + "#auth-failed:" + reason);
            });
        });
    }

    /**
     * Runs without a view. The clear signal, with a null id sent as "", fires only after the
     * cookie removal callback and flush.
     */
    @UsedByGodot public void clearAuthSession(final String requestId) {
        runOnUiThread(() -> {
            pendingAuthRequestId = "";
            authDeadlineMs = 0L;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("https://" + AUTH_HOST + "/",
                    "__Host-velberel_session=; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Strict");
            cookieManager.removeAllCookies(success -> {
                cookieManager.flush();
                emitSignal(AUTH_CLEAR_SIGNAL, requestId == null ? "" : requestId);
            });
        });
    }

    @UsedByGodot public void showSignedOut() {
        runOnUiThread(() -> {
            if (webView != null) webView.loadUrl(ENTRYPOINT + "#signed-out");
        });
    }

    /**
     * Removing before posting keeps at most one authPoll pending, however often sign-in pages
     * finish loading.
     */
    private void pollForAuthenticatedSession() {
        mainHandler.removeCallbacks(authPoll);
        mainHandler.post(authPoll);
    }

    /**
     * The delivery signal carries the evaluateJavascript result, which is JSON-encoded: a function
     * returning undefined arrives as "\"RESULT=undefined\"", with the quotes. Rejects arrive as
     * bare REJECT= codes.
     */
    @UsedByGodot
    public void sendCommand(String command) {
        if (!acceptingMessages) {
            emitSignal(DELIVERY_SIGNAL, "REJECT=LIFECYCLE_CLOSED");
            return;
        }
        if (command == null) { emitSignal(DELIVERY_SIGNAL, "REJECT=NULL"); return; }
        if (command.length() == 0 || command.length() > MAX_MESSAGE_LENGTH) {
            emitSignal(DELIVERY_SIGNAL, "REJECT=LENGTH"); return;
        }
        runOnUiThread(() -> {
            // destroyWebView can run between the checks above and this callback, so the lifecycle
            // is checked again here.
            if (!acceptingMessages || webView == null) {
                emitSignal(DELIVERY_SIGNAL, "REJECT=LIFECYCLE_CLOSED");
                return;
            }
            // The command is embedded as a JSON-quoted string literal, not spliced in as raw
            // script.
            String script =
                    "(function(){"
                    + "if(typeof window.__VELBEREL_FROM_GODOT__!=='function')return 'REJECT=INGRESS_UNAVAILABLE';"
                    + "var r=window.__VELBEREL_FROM_GODOT__(" + JSONObject.quote(command) + ");"
                    + "return 'RESULT=' + String(r);"
                    + "})()";
            webView.evaluateJavascript(script, value ->
                    emitSignal(DELIVERY_SIGNAL, value == null ? "REJECT=NULL_RESULT" : value));
        });
    }

    /**
     * Hiding keeps acceptingMessages true, so commands and page messages still flow while the view
     * is not shown.
     */
    @UsedByGodot
    public void hideWebView() {
        runOnUiThread(() -> {
            if (webView != null) webView.setVisibility(View.GONE);
        });
    }

    @UsedByGodot
    public void destroyWebView() {
        // Cleared on the calling thread, so sendCommand and postMessage reject at once, before the
        // queued teardown runs.
        acceptingMessages = false;
        mainHandler.removeCallbacks(authPoll);
        runOnUiThread(() -> {
            final WebView view = webView;
            if (view == null) return;
            // Nulling the field first makes callbacks already queued on the UI thread see no view.
            webView = null;
            view.stopLoading();
            view.removeJavascriptInterface(BRIDGE_OBJECT);
            view.clearCache(true);
            view.clearHistory();
            view.clearFormData();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.removeAllViews();
            view.destroy();
        });
    }

    /**
     * Godot's activity-destroy callback reuses the same teardown.
     */
    @Override public void onMainDestroy() { destroyWebView(); }

    private final class ReactBridge {
        /**
         * Runs on the WebView's bridge thread rather than the UI thread. It forwards only while
         * the current URL is a packaged asset, so calls made while an AUTH_HOST page is loaded are
         * dropped silently.
         */
        @JavascriptInterface public void postMessage(final String message) {
            // Reject closed, empty or oversized bridge calls before scheduling
            // work onto the Android UI thread.
            if (!acceptingMessages || message == null || message.length() == 0
                    || message.length() > MAX_MESSAGE_LENGTH) return;
            runOnUiThread(() -> {
                // The WebView can close between call-site validation and the
                // posted UI-thread callback, so the lifecycle is checked again.
                if (acceptingMessages && webView != null
                        && isPackagedAsset(Uri.parse(webView.getUrl()))) {
                    emitSignal(BRIDGE_SIGNAL, message);
                }
            });
        }
    }
}
