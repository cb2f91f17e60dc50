/*
 * Gives the tests a shared backend server, a logged-in main screen, a Wi-Fi connection set through
 * Robolectric shadows, and access to the page's bridge and scripts. Tests call server() or
 * openMain() first. They then drive the page with callApp and read the app's replies with
 * lastScript, answer or pageJson. waitFor ties these together by running the main looper while
 * other threads work.
 */
package com.eltefen.h5.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;

import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.fragments.BaseH5FragmentV2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import org.json.JSONObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.AppStart;
import stubs.BackendStub;

/**
 * The phone around the app under test: the backend stand-in on 127.0.0.1 and the main looper.
 */
public final class AppHost {

    /**
     * Kept in a static field for the whole test JVM, so every test shares one started server.
     */
    private static BackendStub server;

    private AppHost() {
    }

    /**
     * Starts the stand-in once and hosts the app as the start command does.
     */
    public static synchronized BackendStub server() throws Exception {
        if (server == null) {
            server = BackendStub.start();
        }
        // Runs on every call, not only the first, so each test hosts the app again against the
        // same server.
        AppStart.host(server);
        // The geocoder key goes back to null on every call, whatever a previous test set.
        server.setGeocoderKey(null);
        return server;
    }

    /**
     * Lets other threads work and runs the main looper until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in all; a condition that is already true returns without waiting.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets socket and HTTP threads run; idleFor then runs main-looper work posted
            // in the meantime, such as OkHttpUtils callbacks.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The logged-in main screen with one tab page, as the app opens it; returns that page's web view.
     */
    public static ActivityController<MainActivityV2> openMain() throws Exception {
        TabItem tab = new TabItem();
        // The only tab points at the server's device page.
        tab.url = server().baseUrl() + "pages/device.html";
        tab.save();
        // Both are saved before setup(), which creates the screen straight away.
        new UserBean().save();
        ActivityController<MainActivityV2> controller = Robolectric.buildActivity(MainActivityV2.class).setup();
        // Lets the first 100 ms of main-looper work run before tests use the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    public static WebView page(ActivityController<MainActivityV2> controller) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseH5FragmentV2) {
                // The first BaseH5FragmentV2 among the fragments is taken; if there is none, an
                // AssertionError is raised.
                return f.getView().findViewById(R.id.web_view);
            }
        }
        throw new AssertionError("no tab page");
    }

    /**
     * Puts the phone on a Wi-Fi network, on 127.0.0.1, as the context sees it.
     */
    public static void onWifi(Context context, String ssid, String bssid, int frequency) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // One connected Wi-Fi NetworkInfo serves both as the Wi-Fi entry and as the active
        // network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // Both contexts are set because DeviceUtils.getSSID asks the application context's
        // WifiManager, while isWifi asks the given context's ConnectivityManager.
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    /**
     * The system web view inside a web view of the app (an X5 one wraps one).
     */
    public static WebView inner(Object webView) {
        // Any other object is cast directly to WebView.
        return webView instanceof com.tencent.smtt.sdk.WebView
                ? (WebView) ((com.tencent.smtt.sdk.WebView) webView).getView() : (WebView) webView;
    }

    /**
     * A page's call: H5CallApp(json) on the object the app registered as "androidJSBridge".
     */
    public static void callApp(Object webView, String json) throws Exception {
        // Called by reflection on the test thread rather than from page JavaScript, so the bridge
        // class does not need to be visible here.
        Object bridge = shadowOf(inner(webView)).getJavascriptInterface("androidJSBridge");
        bridge.getClass().getMethod("H5CallApp", String.class).invoke(bridge, json);
    }

    /**
     * Waits for the app to answer the page with a script other than the one before, and returns it.
     */
    public static String answer(Object webView, String before) throws InterruptedException {
        // before may be null, so the first script ever evaluated also counts.
        waitFor(() -> lastScript(webView) != null && !lastScript(webView).equals(before));
        return lastScript(webView);
    }

    /**
     * What the page's appCallH5 gets from a script: its string literal read as JavaScript reads it,
     * then parsed as JSON.
     */
    public static JSONObject pageJson(String script) throws Exception {
        // Takes the text between the first (' and the last '), so the script must pass its
        // argument in single quotes.
        String literal = script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\') {
                // Undoes one escape: a u escape becomes the character its four hex digits name, so
                // u0041 gives A. An n escape becomes a newline, and any other escaped character
                // stands for itself.
                c = literal.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                }
            }
            text.append(c);
        }
        return new JSONObject(text.toString());
    }

    /**
     * The script the app last evaluated in a web view (an X5 one wraps a system one).
     */
    public static String lastScript(Object webView) {
        ShadowWebView shadow = shadowOf(inner(webView));
        // Null until the app has evaluated a script in that view.
        return shadow.getLastEvaluatedJavascript();
    }
}
