/*
 * Follows the app from LoadingActivity to LoginActivity against the backend from AppHost, checking
 * that the login page URL the backend serves is the one loaded in the login screen's web view.
 */
package com.eltefen.h5.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.ui.LoadingActivity;
import com.eltefen.h5.app.ui.system.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLeadsToLoginShowingTheServedLoginUrl() throws Exception {
        BackendStub server = AppHost.server();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Waits until the login URL from the tab request is cached in the "logmessage"
        // preferences.
        AppHost.waitFor(() -> loading.getSharedPreferences("logmessage", 0).getString("loginUrl", null) != null);
        // Advances the main looper by 3 s so LoadingActivity's delayed start of the next screen
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Started with the intent LoadingActivity sent, as the system would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        X5WebView web = login.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "pages/login.html?language=en", web.getUrl());
    }
}
