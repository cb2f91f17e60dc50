package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.ui.pages.airkiss.AirKissEncoder;
import com.eltefen.h5.app.utils.Crc8;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialogV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Job J10: the page's wifi call, ConfigureNetAirKissActivity and a device stand-in on 127.0.0.1
 * that reads the AirKiss datagram lengths back and answers with its MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class AirKissTest {

    private ActivityController<MainActivityV2> main;
    private ActivityController<ConfigureNetAirKissActivity> screen;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared so that no address left by another test carries over; deviceAnswerReachesThePage
        // expects an empty gps_city.
        H5Application.addressComponent = null;
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Reads SSID and password back from AirKiss lengths, checking every CRC8, as a device does;
     * null while they are incomplete.
     */
    static String[] decode(List<Integer> lengths) {
        // Each stays -1 until its field has been seen, and a later match overwrites it.
        int dataLength = -1;
        int ssidCrc = -1;
        int pwdLength = -1;
        // Keyed by block index, so values() returns the blocks in data order; a repeated block
        // replaces the earlier copy.
        TreeMap<Integer, byte[]> blocks = new TreeMap<>();
        // Every position is tried as the start of a four-length window, because the reader does
        // not know where fields begin.
        for (int i = 0; i + 3 < lengths.size(); i++) {
            int a = lengths.get(i);
            int b = lengths.get(i + 1);
            int c = lengths.get(i + 2);
            int d = lengths.get(i + 3);
            // Magic code: a first value below 0x10, then the 0x10, 0x20 and 0x30 groups, so 1
            // followed by 0x10 gives dataLength 16. The leading values never match, since none
            // lies in the 0x10 group.
            if (a < 0x10 && (b & 0x1F0) == 0x10 && (c & 0x1F0) == 0x20 && (d & 0x1F0) == 0x30) {
                dataLength = a << 4 | (b & 0xF);
                ssidCrc = (c & 0xF) << 4 | (d & 0xF);
            } else if ((a & 0x1F0) == 0x40 && (b & 0x1F0) == 0x50 && (c & 0x1F0) == 0x60 && (d & 0x1F0) == 0x70) {
                int len = (a & 0xF) << 4 | (b & 0xF);
                // The prefix is taken only when its CRC matches, so a stray window cannot set a
                // wrong password length.
                if (Crc8.of((byte) len) == ((c & 0xF) << 4 | (d & 0xF))) {
                    pwdLength = len;
                }
            } else if ((a & 0x180) == 0x80 && (b & 0x180) == 0x80 && dataLength > 0) {
                int index = b & 0x7F;
                // With 17 data bytes, index 4 expects one byte; an index past the data gives zero
                // or less and is skipped.
                int count = Math.min(4, dataLength - index * 4);
                // Also skips a block whose bytes have not all arrived, as happens while the list
                // is still growing.
                if (count <= 0 || i + 2 + count > lengths.size()) {
                    continue;
                }
                byte[] block = new byte[count + 1];
                block[0] = (byte) index;
                for (int k = 0; k < count; k++) {
                    // The cast keeps the low 8 bits, which drops the 0x100 flag of a data value.
                    block[k + 1] = (byte) lengths.get(i + 2 + k).intValue();
                }
                // A block is kept only when its 7-bit CRC matches its header, which rejects
                // windows that merely look like headers.
                if ((Crc8.of(block) & 0x7F) == (a & 0x7F)) {
                    blocks.put(index, block);
                }
            }
        }
        // The data is complete once the blocks cover dataLength: 16 bytes need four blocks, 17
        // need five.
        if (dataLength < 0 || pwdLength < 0 || blocks.size() * 4 < dataLength) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        blocks.values().forEach(block -> data.write(block, 1, block.length - 1));
        byte[] bytes = data.toByteArray();
        // The byte at pwdLength is the random byte and is skipped; the SSID runs from the byte
        // after it up to dataLength.
        byte[] ssid = java.util.Arrays.copyOfRange(bytes, pwdLength + 1, dataLength);
        // A final check against the SSID CRC from the magic code, so a mixed or wrong set of
        // blocks gives null.
        if (Crc8.of(ssid) != ssidCrc) {
            return null;
        }
        return new String[]{new String(ssid, StandardCharsets.UTF_8), new String(bytes, 0, pwdLength, StandardCharsets.UTF_8)};
    }

    private static List<Integer> list(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    @Test
    public void encoderFollowsTheProtocol() {
        // Round-trips an ASCII pair, then a multi-byte UTF-8 SSID with a password containing a
        // space.
        assertArrayEquals(new String[]{"HomeNet", "secret12"}, decode(list(new AirKissEncoder("HomeNet", "secret12").getEncodedData())));
        assertArrayEquals(new String[]{"办公室-2.4G", "p@ss word!"}, decode(list(new AirKissEncoder("办公室-2.4G", "p@ss word!").getEncodedData())));
        int[] lengths = new AirKissEncoder("HomeNet", "secret12").getEncodedData();
        // The output starts with the leading field's 1, 2, 3, 4.
        assertArrayEquals(new int[]{1, 2, 3, 4}, java.util.Arrays.copyOf(lengths, 4));
    }

    /** The page asks for the Wi-Fi set-up; the screen the app opens. */
    private ActivityController<ConfigureNetAirKissActivity> openFromPage(WebView page) throws Exception {
        // Sends the page's wifi command; the main screen is expected to start the set-up screen
        // for a result.
        callApp(page, "{\"type\":\"2\",\"command\":\"wifi\",\"idflag\":\"wifi\",\"data\":{}}");
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(ConfigureNetAirKissActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the start but does not launch the activity, so the screen is built
        // from the same intent.
        return Robolectric.buildActivity(ConfigureNetAirKissActivity.class, intent).setup();
    }

    @Test
    public void deviceAnswerReachesThePage() throws Exception {
        main = AppHost.openMain();
        WebView page = AppHost.page(main);
        // Puts the phone on HomeNet at 2437 MHz, which is in the 2.4 GHz band, before the set-up
        // screen opens.
        AppHost.onWifi(main.get(), "\"HomeNet\"", "aa:bb:cc:dd:ee:ff", 2437);
        List<String[]> heard = new ArrayList<>();
        Thread device = new Thread(() -> {
            // Binds the address and port the screen is expected to send to; the 20-second timeout
            // ends the thread if nothing arrives.
            try (DatagramSocket socket = new DatagramSocket(10000, InetAddress.getByName("127.0.0.1"))) {
                socket.setSoTimeout(20000);
                List<Integer> lengths = new ArrayList<>();
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                String[] decoded = null;
                while (decoded == null) {
                    socket.receive(packet);
                    lengths.add(packet.getLength());
                    // Decodes only every 50 lengths, which keeps the work down while datagrams
                    // keep arriving.
                    if (lengths.size() % 50 == 0) {
                        decoded = decode(lengths);
                    }
                }
                heard.add(decoded);
                // Answers in the form MAC=address on port 10001; the screen should return the MAC
                // part as device_bssid.
                byte[] answer = "5C:CF:7F:00:00:42=127.0.0.1".getBytes();
                socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 10001));
            } catch (Exception e) {
                // An exception ends only this thread; the test then fails through waitFor timing
                // out or through heard being empty.
                throw new IllegalStateException(e);
            }
        });
        device.start();
        screen = openFromPage(page);
        screen.get().findViewById(R.id.btn_start_config).performClick();
        ConfigWifiDialogV2 dialog = (ConfigWifiDialogV2) ShadowDialog.getLatestDialog();
        assertEquals("HomeNet", ((EditText) dialog.findViewById(R.id.et_wifi_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_wifi_password)).setText("secret12");
        dialog.findViewById(R.id.tv_positive).performClick();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_body_configing).getVisibility());

        // The screen finishes after it hears the answer, and only then is heard read.
        waitFor(() -> screen.get().isFinishing());
        assertArrayEquals(new String[]{"HomeNet", "secret12"}, heard.get(0));
        Intent result = shadowOf(screen.get()).getResultIntent();
        assertEquals("5C:CF:7F:00:00:42", result.getStringExtra("device_bssid"));
        // Hands the screen's result to the main screen directly, because Robolectric does not
        // deliver it.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(), Activity.RESULT_OK, result);
        // The page receives the saved device through a deviceSaveAddress script.
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("deviceSaveAddress"));
        assertTrue(lastScript(page), lastScript(page).contains("\"device_bssid\":\"5C:CF:7F:00:00:42\"") && lastScript(page).contains("\"gps_city\":\"\""));
        assertEquals("secret12", screen.get().getSharedPreferences("logmessage", 0).getString("wifiPassword", null));
    }

    @Test
    public void stopMidwayTellsCancelAndFreesThePort() throws Exception {
        AppHost.server();
        screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class);
        // Set on the controller's context before setup, so the screen sees Wi-Fi from the moment
        // it is created.
        AppHost.onWifi(screen.get(), "\"HomeNet\"", "aa:bb:cc:dd:ee:ff", 2437);
        screen.setup();
        screen.get().findViewById(R.id.btn_start_config).performClick();
        // Confirms the dialog as it was filled in, with no password entered.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_body_configing).getVisibility());
        // Gives sending time to start before the screen is stopped.
        Thread.sleep(300);

        // Stopping in the middle of sending must cancel with a toast and show the idle view again.
        screen.pause().stop();
        assertEquals(screen.get().getString(R.string.esp_esptouch_result_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_body_2config).getVisibility());
        // Binding port 10001 succeeds only once the screen has closed its socket there, so the
        // bind is retried until it does.
        waitFor(() -> {
            try (DatagramSocket again = new DatagramSocket(10001)) {
                return true;
            } catch (java.net.SocketException e) {
                return false;
            }
        });
    }

    @Test
    public void refusedPermissionIsAskedOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class).setup();
        // The request made when the screen is created, with code 1001.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        screen.pause().resume();
        // The same object means that resuming did not ask again.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void emptyNameAndNoWifiAreRefused() throws Exception {
        screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class).setup();
        screen.get().findViewById(R.id.btn_start_config).performClick();
        // With no Wi-Fi set, the button only shows a toast.
        assertEquals(screen.get().getString(R.string.to_connect_wifi), ShadowToast.getTextOfLatestToast());

        AppHost.onWifi(screen.get(), "\"HomeNet\"", "aa:bb:cc:dd:ee:ff", 2437);
        screen.get().findViewById(R.id.btn_start_config).performClick();
        ConfigWifiDialogV2 dialog = (ConfigWifiDialogV2) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_name)).setText("  ");
        // A name made only of spaces is refused: a toast appears, the dialog stays open and the
        // sending view is not shown.
        dialog.findViewById(R.id.tv_positive).performClick();
        assertEquals(screen.get().getString(R.string.input_wifi_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.rl_body_2config).getVisibility());
    }

    @Test
    public void locationOffAnd5GhzArePrompted() throws Exception {
        screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class);
        LocationManager lm = (LocationManager) screen.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off and a 5180 MHz network in the 5 GHz band, creating the screen
        // should raise both prompts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.onWifi(screen.get(), "\"Fast\"", "aa:bb:cc:dd:ee:ff", 5180);
        screen.setup();
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        assertTrue(messages.toString(), messages.contains(screen.get().getString(R.string.distribution_open_gps))
                && messages.contains(screen.get().getString(R.string.require_wifi_mode_24)));
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Presses the negative button only on dialogs that show one; after the looper runs,
            // the screen should be finishing.
            if (((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }
}
