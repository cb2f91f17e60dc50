/*
 * Runs the Wi-Fi provisioning screen and its EsptouchTask under Robolectric, with a thread in the
 * test acting as the device. That thread listens on UDP port 7001 on the loopback address,
 * rebuilds SSID and password from the sizes of the datagrams it receives, and answers on port
 * 18266. decode is the one reader for these sizes, used both on the generator's output directly
 * and on what arrives over the socket. setUp grants permissions and sets the static broadcast
 * address and task timeout before every test, so a test that lowers the timeout does not affect
 * the next one; tearDown closes whatever screen a test opened.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eltefen.h5.app.esptouch.EsptouchTask;
import com.eltefen.h5.app.esptouch.IEsptouchResult;
import com.eltefen.h5.app.esptouch.task.EsptouchGenerator;
import com.eltefen.h5.app.ui.pages.ConfigureNetActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.Crc8;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Job J11: ConfigureNetActivity runs ESPTouch against a device stand-in on 127.0.0.1 that reads
 * the datum code back, on API 28 and 35.
 */
@RunWith(RobolectricTestRunner.class)
public class EsptouchTest {

    /**
     * BSSID of the access point the phone is joined to; the matching scan result and the
     * EsptouchTask in the interrupt test use the same value.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    /**
     * Set by configure or by the location test; stays null in tests that never build a screen,
     * which is why tearDown checks it.
     */
    private ActivityController<ConfigureNetActivity> screen;

    @Before
    public void setUp() {
        // Granted up front so the screen skips its permission request; the location test denies
        // them again for its second half.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        // Sends the task's datagrams to the loopback address, where the device thread in
        // deviceAnswersWithItsBssid is bound.
        Constants.DEVICE_BROADCAST_ADDRESS = "127.0.0.1";
        // Reset before each test because noDeviceShowsTheFailedView lowers this static field to
        // 1500, and the new value could otherwise carry into a later test.
        EsptouchTask.TIMEOUT_MILLIS = 58000;
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Takes the activity down to destroy, since a finishing activity is not destroyed by
            // itself under an ActivityController.
            screen.pause().stop().destroy();
        }
    }

    /** SSID and password read back from datum code lengths, each byte's CRC8 checked; null if incomplete. */
    static String[] decode(List<Integer> lengths) {
        // TreeMap keyed by byte index: a later triple that passes the CRC at an index already seen
        // overwrites it, so repeated rounds of the datum code collapse to one entry per index.
        Map<Integer, Integer> bytes = new TreeMap<>();
        // Slides forward one length at a time, not three, so triples are found wherever receiving
        // started and whatever lies between them; windows that are not real triples are dropped by
        // the range and CRC checks below.
        for (int i = 0; i + 2 < lengths.size(); i++) {
            int a = lengths.get(i) - 40;
            int b = lengths.get(i + 1) - 40;
            int c = lengths.get(i + 2) - 40;
            // After removing the offset of 40, the first and third values must fit in a byte and
            // the middle one must lie in 0x100..0x17F, with its 0x100 bit marking it as the index.
            if (a >= 0 && a <= 0xFF && (b & 0x100) != 0 && b <= 0x17F && c >= 0 && c <= 0xFF) {
                // Low nibble of a gives the high half of the byte, low nibble of c the low half,
                // and the high nibbles carry the CRC; for example a = 0x47, b = 0x102, c = 0x9E
                // gives value 0x7E at index 2 and an expected CRC of 0x49.
                int value = (a & 0x0F) << 4 | (c & 0x0F);
                int index = b & 0x7F;
                if (Crc8.of((byte) value, (byte) index) == ((a & 0xF0) | (c >> 4))) {
                    bytes.put(index, value);
                }
            }
        }
        // Returns null until index 0 is present and at least total + 6 indices are held, so a
        // caller that keeps receiving can simply try again later.
        if (!bytes.containsKey(0) || bytes.size() < bytes.get(0) + 6) {
            return null;
        }
        // Index 0 holds the total, index 1 the password length, the password starts at index 9 and
        // the SSID follows it; for "HomeNet" and "secret12", total 24 gives an SSID of 24 - 9 - 8
        // = 7 bytes.
        int total = bytes.get(0);
        int pwdLen = bytes.get(1);
        byte[] pwd = new byte[pwdLen];
        byte[] ssid = new byte[total - 9 - pwdLen];
        for (int i = 0; i < pwdLen; i++) {
            // The cast to int unboxes the stored Integer before narrowing it to a byte.
            pwd[i] = (byte) (int) bytes.get(9 + i);
        }
        for (int i = 0; i < ssid.length; i++) {
            ssid[i] = (byte) (int) bytes.get(9 + pwdLen + i);
        }
        // Index 2 must carry the CRC8 of the SSID bytes; a mismatch throws AssertionError, which
        // the device thread's catch of Exception does not catch.
        assertEquals(bytes.get(2).intValue(), Crc8.of(ssid));
        // Index total + 4 must hold 0xee; with total 24 that is index 28.
        assertEquals(0xee, bytes.get(total + 4).intValue());
        // Decoded as UTF-8 so multi-byte SSIDs such as the second generator case come back intact.
        return new String[]{new String(ssid, StandardCharsets.UTF_8), new String(pwd, StandardCharsets.UTF_8)};
    }

    /**
     * decode needs only the datagram sizes, so the payloads are dropped here.
     */
    private static List<Integer> lengths(byte[][] datagrams) {
        List<Integer> lengths = new ArrayList<>();
        for (byte[] d : datagrams) {
            lengths.add(d.length);
        }
        return lengths;
    }

    @Test
    public void datumCodeFollowsTheProtocol() throws Exception {
        InetAddress phone = InetAddress.getByName("192.0.2.7");
        byte[] bssid = {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, 0x01};
        EsptouchGenerator gen = new EsptouchGenerator("HomeNet".getBytes(), bssid, "secret12".getBytes(), phone);
        // Guide code lengths must be exactly these four values, in falling order.
        assertEquals(List.of(515, 514, 513, 512), lengths(gen.getGCBytes2()));
        assertArrayEquals(new String[]{"HomeNet", "secret12"}, decode(lengths(gen.getDCBytes2())));
        // Non-ASCII SSID of six UTF-8 bytes with an empty password: pwdLen is 0 and total is 15,
        // so the SSID starts right at index 9.
        gen = new EsptouchGenerator("客厅".getBytes(StandardCharsets.UTF_8), bssid, "".getBytes(), phone);
        assertArrayEquals(new String[]{"客厅", ""}, decode(lengths(gen.getDCBytes2())));
    }

    @Test
    public void interruptEndsTheTaskCancelled() throws Exception {
        // Nothing listens, so the task would run until the 58000 ms timeout; the thread below
        // interrupts it after 300 ms.
        EsptouchTask task = new EsptouchTask("HomeNet", BSSID, "pw", false, RuntimeEnvironment.getApplication());
        new Thread(() -> {
            sleep(300);
            task.interrupt();
        }).start();
        long start = System.currentTimeMillis();
        // Blocks the test thread until the task ends.
        IEsptouchResult result = task.executeForResult();
        assertTrue(result.isCancelled() && !result.isSuc() && task.isCancelled());
        // Finishing well under 5 s shows the interrupt, not the timeout, ended the task.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    /**
     * Restores the interrupt flag instead of losing it when the sleep is cut short.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The screen on Wi-Fi "HomeNet", its password typed into the dialog and confirmed. */
    private void configure(String password) throws Exception {
        // Built without setup so the Wi-Fi connection and scan results are in place before the
        // activity's lifecycle reads them.
        screen = Robolectric.buildActivity(ConfigureNetActivity.class);
        // The SSID is quoted the way WifiInfo reports it.
        AppHost.onWifi(screen.get(), "\"HomeNet\"", BSSID, 2437);
        // Two other access points, one with an empty SSID and one named "Home", sit on the same
        // frequency beside the one whose BSSID matches the connection.
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE))
                .setScanResults(List.of(ShadowScanResult.newInstance("", "aa:bb:cc:dd:ee:02", "", -50, 2437),
                        ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:03", "", -45, 2437),
                        ShadowScanResult.newInstance("HomeNet", BSSID, "", -40, 2437)));
        screen.setup();
        screen.get().findViewById(R.id.btn_start_config).performClick();
        // Assumes the start button opened ConfigWifiDialog as the latest dialog; the cast fails if
        // another dialog came after it.
        ConfigWifiDialog dialog = (ConfigWifiDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_password)).setText(password);
        // Confirming the dialog starts provisioning with the typed password.
        dialog.findViewById(R.id.tv_positive).performClick();
    }

    @Test
    @Config(sdk = 28)
    public void deviceAnswersWithItsBssid() throws Exception {
        // Synchronized because the device thread adds to it while the test thread reads it.
        List<String[]> heard = Collections.synchronizedList(new ArrayList<>());
        Thread device = new Thread(() -> {
            // The 20 s socket timeout makes receive throw instead of hanging if sending stops,
            // which ends the thread.
            try (DatagramSocket socket = new DatagramSocket(7001, InetAddress.getByName("127.0.0.1"))) {
                socket.setSoTimeout(20000);
                List<Integer> lengths = new ArrayList<>();
                // One packet reused for every receive; getLength gives the size of the datagram
                // just received.
                DatagramPacket packet = new DatagramPacket(new byte[600], 600);
                String[] decoded = null;
                while (decoded == null) {
                    socket.receive(packet);
                    lengths.add(packet.getLength());
                    // Decodes only on every 40th datagram to keep the work down; in between,
                    // decoded stays null and the loop goes on receiving.
                    decoded = lengths.size() % 40 == 0 ? decode(lengths) : null;
                }
                heard.add(decoded);
                // First byte repeats the total (ssid + password + 9, here 24), then six bytes the
                // screen reports as "18fe34123456", then the four bytes 127, 0, 0, 1.
                byte[] answer = {(byte) (decoded[0].length() + decoded[1].length() + 9), 0x18, (byte) 0xfe, 0x34, 0x12, 0x34, 0x56, 127, 0, 0, 1};
                // Port 18266 on loopback is where the task must be receiving for the screen to
                // finish.
                socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 18266));
            } catch (Exception e) {
                // Rethrown unchecked so the lambda compiles; the thread then dies and the test
                // fails at waitFor or at heard.get(0).
                throw new IllegalStateException(e);
            }
        });
        device.start();
        configure("secret12");
        // The configuring view shows as soon as the dialog is confirmed, before any answer
        // arrives.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_body_configing).getVisibility());
        waitFor(() -> screen.get().isFinishing());
        assertArrayEquals(new String[]{"HomeNet", "secret12"}, heard.get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals("18fe34123456", shadowOf(screen.get()).getResultIntent().getStringExtra("device_bssid"));
        // The device BSSID is also kept on H5Application, and the password is saved under
        // "wifiPassword" in the "logmessage" preferences.
        assertEquals("18fe34123456", H5Application.device_bssid);
        assertEquals("secret12", screen.get().getSharedPreferences("logmessage", 0).getString("wifiPassword", null));
    }

    @Test
    public void noDeviceShowsTheFailedView() throws Exception {
        // No thread is bound to port 7001 here, so the task gives up after this short timeout.
        EsptouchTask.TIMEOUT_MILLIS = 1500;
        configure("wrong");
        waitFor(() -> screen.get().findViewById(R.id.rl_body_failed).getVisibility() == View.VISIBLE);
        // The failed view stays up and the screen does not finish.
        assertFalse(screen.get().isFinishing());
        assertEquals("搜索并连接设备", ((TextView) screen.get().findViewById(R.id.tv_header_title)).getText().toString());
    }

    @Test
    public void locationTurnedOnInSettingsOrRefused() throws Exception {
        // Both providers off and the SSID reported as "<unknown ssid>", so setup brings up the
        // location dialog.
        screen = Robolectric.buildActivity(ConfigureNetActivity.class);
        LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.onWifi(screen.get(), "<unknown ssid>", BSSID, 2437);
        shadowOf((android.net.wifi.WifiManager) screen.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(List.of(ShadowScanResult.newInstance("HomeNet", BSSID, "", -40, 2437)));
        screen.setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, which starts the settings activity
        // fetched below.
        shadowOf(Looper.getMainLooper()).idle();
        // Location and the real SSID become available before the settings result returns.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.onWifi(screen.get(), "\"HomeNet\"", BSSID, 2437);
        // The result code is RESULT_CANCELED, yet the test expects the screen to carry on with the
        // now-known network.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        screen.get().findViewById(R.id.btn_start_config).performClick();
        // The tip shows the SSID without the quotes WifiInfo puts around it.
        assertEquals("当前连接WIFI：HomeNet", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tip)).getText().toString());
        // Destroyed by hand because the screen field is replaced next and tearDown only handles
        // the last one.
        screen.pause().stop().destroy();

        // no permission yet and the location dialog cancelled: the screen closes
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        // Second case: permissions denied and both providers off again.
        screen = Robolectric.buildActivity(ConfigureNetActivity.class);
        lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen.setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Refusing the location dialog without permission closes the screen.
        assertTrue(screen.get().isFinishing());
    }
}
