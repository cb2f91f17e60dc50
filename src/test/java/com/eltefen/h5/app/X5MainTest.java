package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.answer;
import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.LoadingActivity;
import com.eltefen.h5.app.ui.MainActivity;
import com.eltefen.h5.app.ui.fragments.BaseH5Fragment;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.BackendStub;

/**
 * Job J12: with FLAG_IS_SYSTEM_WEB false the app opens MainActivity, whose X5 tab pages reach the
 * app through h5.MyJaveScriptInterface and the shared queue.
 */
@RunWith(RobolectricTestRunner.class)
public class X5MainTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        Constants.FLAG_IS_SYSTEM_WEB = true;
        AppHost.server().setTabCount(Integer.MAX_VALUE);
        controller.pause().stop().destroy();
    }

    private X5WebView page(int index) {
        List<Fragment> pages = new ArrayList<>(controller.get().getSupportFragmentManager().getFragments());
        pages.removeIf(f -> !(f instanceof BaseH5Fragment));
        return pages.get(index).getView().findViewById(R.id.web_view);
    }

    @Test
    public void x5TabsAnswerTheirPagesEveryTime() throws Exception {
        Constants.FLAG_IS_SYSTEM_WEB = false;
        BackendStub server = AppHost.server();
        server.setTabCount(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        UserBean user = new UserBean();
        user.auth = "t";
        user.save();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor(() -> LitePal.findAll(TabItem.class).size() == 2);
        loading.get().findViewById(R.id.start_skip).performClick();
        Intent next = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        loading.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        X5WebView home = page(0);
        assertEquals(server.baseUrl() + "pages/home.html?language=en", home.getUrl());

        String reply = null;
        for (int i = 0; i < 8; i++) {
            callApp(home, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"k" + i + "\":\"v" + i + "\"}}");
            callApp(home, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"g" + i + "\",\"data\":{\"k" + i + "\":\"\"}}");
            reply = answer(home, reply);
            assertTrue(reply, reply.contains("\"k" + i + "\":\"v" + i + "\""));
        }

        callApp(home, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"me\",\"data\":{\"url\":\"" + server.baseUrl()
                + "members/info\",\"method\":\"get\",\"param\":{}}}");
        reply = answer(home, reply);
        assertTrue(reply, reply.contains("\"idflag\":\"me\"") && reply.contains("\"code\":402"));

        callApp(home, "{\"type\":\"2\",\"command\":\"teleport\",\"idflag\":\"x\",\"data\":{}}");
        callApp(home, "{\"type\":\"1\",\"command\":\"tab2\",\"idflag\":\"switchHomeTab\"}");
        waitFor(() -> controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BaseH5Fragment).count() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        X5WebView device = page(1);
        assertEquals(server.baseUrl() + "pages/device.html?language=en", device.getUrl());
        controller.pause().resume();
        for (int i = 0; i < 4; i++) {
            callApp(device, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"d" + i + "\",\"data\":{\"k1\":\"\"}}");
            String before = lastScript(device);
            assertTrue(answer(device, before).contains("\"idflag\":\"d" + i + "\""));
        }

        // the geocoder answers an HTTP error, then a device is set up before any address is known
        H5Application.addressComponent = null;
        server.setGeocoderKey("other");
        server.requests.clear();
        callApp(device, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"gps\",\"data\":{}}");
        ShadowLocationManager location = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        waitFor(() -> {
            location.simulateLocation(fix);
            return server.requests.stream().anyMatch(r -> r.startsWith("GET /geocoder"));
        });
        callApp(device, "{\"type\":\"2\",\"command\":\"wifi\",\"idflag\":\"w\",\"data\":{}}");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(ConfigureNetAirKissActivity.class.getName()));
        String before = lastScript(device);
        shadowOf(controller.get()).receiveResult(started[0], Activity.RESULT_OK, new Intent().putExtra("device_bssid", "aa:bb:cc:dd:ee:ff"));
        reply = answer(device, before);
        assertTrue(reply, reply.contains("\"idflag\":\"deviceSaveAddress\"") && reply.contains("\"gps_city\":\"\""));
    }
}
