package com.eltefen.h5.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.eltefen.h5.app.utils.Constants;

import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import stubs.BackendStub;

/**
 * The phone around the app under test: the backend stand-in on 127.0.0.1 and the main looper.
 */
public final class AppHost {

    private static BackendStub server;

    private AppHost() {
    }

    /**
     * Starts the stand-in once and points the app's settings at it. Retrofit picks its platform
     * by the VM's name; as on a phone, its callbacks then come on the main looper.
     */
    public static synchronized BackendStub server() throws Exception {
        if (server == null) {
            server = BackendStub.start();
        }
        Constants.BASE_SYSTEM_URL = server.baseUrl();
        Constants.GEOCODER_BASE_URL = server.baseUrl();
        Constants.DEVICE_BROADCAST_ADDRESS = "127.0.0.1";
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        return server;
    }

    /**
     * Lets other threads work and runs the main looper until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The script the app last evaluated in a web view (an X5 one wraps a system one).
     */
    public static String lastScript(Object webView) {
        WebView view = webView instanceof com.tencent.smtt.sdk.WebView
                ? (WebView) ((com.tencent.smtt.sdk.WebView) webView).getView() : (WebView) webView;
        ShadowWebView shadow = shadowOf(view);
        return shadow.getLastEvaluatedJavascript();
    }
}
