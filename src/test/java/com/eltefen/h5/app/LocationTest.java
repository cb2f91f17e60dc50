/*
 * Sends the page bridge's "gps" command to MainActivityV2 and reads the script the app sends back
 * into the page. Positions are fed through the shadow location manager, the backend from AppHost
 * turns coordinates into an address, and the result lands on static fields of H5Application that
 * later calls read. setUp clears those fields because they outlive each test, opens the main
 * screen and enables the network provider. Each case waits for a reply containing "getCity", or
 * sleeps and idles when no reply is expected.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.eltefen.h5.app.ui.MainActivityV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Job J8: the city of the phone's location, through WeatherRetrofit and the geocoder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Bridge command of type 2; its idflag comes back in the reply, which is why the second call
     * uses "gps2" to make its reply differ.
     */
    private static final String GPS = "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"gps\",\"data\":{}}";
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<MainActivityV2> controller;
    private WebView page;
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        // A non-null addressComponent makes the app answer at once without a new position, so
        // every test starts with it and the coordinates cleared.
        H5Application.addressComponent = null;
        H5Application.lat = 0;
        H5Application.lng = 0;
        controller = AppHost.openMain();
        page = AppHost.page(controller);
        location = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        // Gives location requests a provider; locationOffAnswersMinusOne turns it off again.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void cityOfTwoFixesAndAnAnswerFromTheKnownCity() throws Exception {
        // Granted before the call so the app goes straight to listening;
        // permissionAskedFirstAndRefusalTold covers the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        callApp(page, GPS);
        location.simulateLocation(fix(31.22, 121.48));
        // lastScript is the latest script the app evaluated in the page.
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("getCity"));
        String reply = lastScript(page);
        assertTrue(reply, reply.contains("\"city\":\"上海市\"") && reply.contains("\"district\":\"黄浦区\"")
                && reply.contains("\"street_number\":\"100号\"") && reply.contains("\"latitude\":31.22"));
        // The longitude of the position is kept on H5Application.
        assertEquals(121.48, H5Application.lng, 0);

        // a known city answers at once, without a new fix
        callApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"gps2\",\"data\":{}}");
        // The reply changes only because its idflag differs; no new position was simulated.
        waitFor(() -> !lastScript(page).equals(reply));
        assertTrue(lastScript(page).contains("\"city\":\"上海市\""));

        // Clearing the cached address forces the next call to wait for a new position.
        H5Application.addressComponent = null;
        callApp(page, GPS);
        location.simulateLocation(fix(39.9, 116.4));
        waitFor(() -> lastScript(page).contains("北京市"));
        assertTrue(lastScript(page).contains("\"province\":\"北京市\"") && lastScript(page).contains("\"longitude\":116.4"));

        // a location the geocoder can't read: nothing kept, nothing answered
        String before = lastScript(page);
        H5Application.addressComponent = null;
        callApp(page, GPS);
        // Latitude 95 and longitude 200 lie outside valid ranges, so the backend cannot read them.
        location.simulateLocation(fix(95, 200));
        // Nothing arrives to wait on, so a fixed sleep and an idle give any reply the chance to
        // appear.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastScript(page));
        assertNull(H5Application.addressComponent);
        // Latitude still matches the Beijing position, showing the unreadable one was not kept.
        assertEquals(39.9, H5Application.lat, 0);

        // the geocoder answers with an HTTP error: nothing kept, nothing answered
        AppHost.server().setGeocoderKey("other");
        // addressComponent is still null, so this call waits for a position again, and the changed
        // key makes the backend refuse it.
        callApp(page, GPS);
        location.simulateLocation(fix(31.22, 121.48));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastScript(page));
        assertNull(H5Application.addressComponent);
    }

    @Test
    public void permissionAskedFirstAndRefusalTold() throws Exception {
        callApp(page, GPS);
        // Asks for permission first, with request code 4.
        assertEquals(4, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // The result is delivered by hand because Robolectric shows no permission dialog.
        controller.get().onRequestPermissionsResult(4, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(controller.get().getString(R.string.go_setting_open_location_permission), ShadowToast.getTextOfLatestToast());

        // Granting then delivering the result again makes the app start listening, and the next
        // position yields 深圳市.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller.get().onRequestPermissionsResult(4, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        location.simulateLocation(fix(22.54, 114.06));
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("深圳市"));
    }

    @Test
    public void locationOffAnswersMinusOne() throws Exception {
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        callApp(page, GPS);
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("getCity"));
        // With both providers off the app answers at once with code -1 and an empty city.
        assertTrue(lastScript(page), lastScript(page).contains("\"code\":-1") && lastScript(page).contains("\"city\":\"\""));
    }
}
