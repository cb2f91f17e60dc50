/*
 * Checks the app's MQTT link end to end. A page sends mqttInfo2App with broker details, and the
 * app connects and tells the page with an mqttQuery script. Messages then flow both ways between
 * the page and a test MQTT client acting as the device on topics under home/42. Replies come from
 * MQTT threads, so tests poll the page's last script with waitFor. The last test calls
 * ImageHexTool directly to check how image sub-packets are joined.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.pageJson;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.utils.HexTool;
import com.eltefen.h5.app.utils.ImageHexTool;
import com.eltefen.h5.app.utils.MobileUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job J7: device messages over MQTT, against the real broker on 127.0.0.1:1883 (.ci/run starts
 * Debian's mosquitto). The robot device is a plain MQTT client of the test's.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    /**
     * The broker the app is pointed at in mqttInfo; the device client connects to it too.
     */
    private static final String BROKER = "tcp://127.0.0.1:1883";
    private ActivityController<MainActivityV2> controller;
    private WebView page;
    private MqttClient device;
    /**
     * Written from the MQTT callback thread and read from the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> toDevice = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        controller = AppHost.openMain();
        page = AppHost.page(controller);
        // The device client takes its own fixed client id; the app's id comes from
        // getUniqueId4Mqtt.
        device = new MqttClient(BROKER, "robot-42", new MemoryPersistence());
        device.connect();
        // home/42/json is where the app publishes the page's mqtt commands in the first test.
        device.subscribe("home/42/json", (topic, message) -> toDevice.add(new String(message.getPayload())));
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // disconnect is skipped if the client is no longer connected; close runs in either case.
        if (device.isConnected()) {
            device.disconnect();
        }
        device.close();
    }

    private String mqttInfo(int port) {
        // Only the port varies between tests; the user and password are sent empty.
        return "{\"type\":\"4\",\"command\":\"mqttInfo2App\",\"idflag\":\"m\",\"data\":{\"deviceDetail\":{"
                + "\"user_topic\":\"home/42/cli\",\"user_send_topic\":\"home/42/dev/cli\",\"mqtt_info\":{"
                + "\"mqtt_server\":\"127.0.0.1\",\"mqtt_port\":\"" + port + "\",\"mqtt_user\":\"\",\"mqtt_pw\":\"\"}}}}";
    }

    private String waitForScript(String part) throws InterruptedException {
        // Polls until the page's latest script contains part; a later script could replace it, so
        // the one that matched is returned.
        waitFor(() -> lastScript(page) != null && lastScript(page).contains(part));
        return lastScript(page);
    }

    @Test
    public void deviceMessagesImagesAndCommandsReachTheirEnds() throws Exception {
        // mqttQuery in a script marks that the app has connected to the broker.
        callApp(page, mqttInfo(1883));
        waitForScript("mqttQuery");

        // The info string is published to the device as is, so it arrives on home/42/json exactly
        // as {"query":1}.
        callApp(page, "{\"type\":\"4\",\"command\":\"mqtt\",\"idflag\":\"q\",\"data\":{\"info\":\"{\\\"query\\\":1}\"}}");
        waitFor(() -> toDevice.contains("{\"query\":1}"));

        // A device message on home/42/dev/json reaches the page in a getMqttInfo script whose data
        // field is the raw payload text.
        device.publish("home/42/dev/json", "{\"temp\":21}".getBytes(), 1, false);
        String reply = waitForScript("getMqttInfo");
        assertEquals("{\"temp\":21}", pageJson(reply).getJSONObject("data").getString("data"));
        // A second message shows delivery keeps working after the first.
        device.publish("home/42/dev/json", "{\"temp\":22}".getBytes(), 1, false);
        waitForScript("22");

        // A 21-byte body; only its bytes matter, and the same bytes are compared after the trip.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3, 4, 5};
        for (int sub = 1; sub <= 3; sub++) {
            // Three 7-byte slices of frame 7 with count 3: sub 1 takes bytes 0 to 7, sub 2 7 to
            // 14, sub 3 14 to 21, where min keeps the end within the body.
            device.publish("home/42/dev/image", imagePacket(7, 3, sub, png, (sub - 1) * 7, Math.min(sub * 7, png.length)), 1, false);
        }
        reply = waitForScript("showPhoto");
        // The joined bytes come back as a base64 PNG data URI inside a showPhoto script.
        assertTrue(reply, reply.contains("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)));
    }

    @Test
    public void wrongPortIsNotReported() throws Exception {
        // Nothing is expected to listen on port 1; after 1.5 s the page must have no mqttQuery
        // script, so a failed connect is never reported as connected.
        callApp(page, mqttInfo(1));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        String last = lastScript(page);
        assertTrue(last == null || !last.contains("mqttQuery"));
    }

    @Test
    public void lostConnectionReconnectsAfterTenSeconds() throws Exception {
        callApp(page, mqttInfo(1883));
        waitForScript("mqttQuery");
        // another client with the app's id takes the session over: the app loses its connection
        MqttClient intruder = new MqttClient(BROKER, MobileUtil.getUniqueId4Mqtt(controller.get()), new MemoryPersistence());
        // A broker drops an existing session when another client connects with the same client id,
        // so this connect cuts the app off.
        intruder.connect();
        intruder.disconnect();
        intruder.close();
        // Half a second of real time lets the app see the loss; 9 s of looper time then stays
        // short of the ten-second retry.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // A message sent before the retry must not reach the page, showing the app is not yet
        // back.
        device.publish("home/42/dev/json", "{\"early\":1}".getBytes(), 1, false);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(lastScript(page)), String.valueOf(lastScript(page)).contains("early"));

        // The last second of looper time fires the retry, and a real second lets it connect before
        // the late message is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
        device.publish("home/42/dev/json", "{\"late\":1}".getBytes(), 1, false);
        waitForScript("late");
    }

    @Test
    public void imageSubPacketsJoinInSubPacketOrder() {
        // 20 bytes in frame 9, cut into 4 sub-packets of 5 bytes.
        byte[] image = "0123456789abcdefghij".getBytes();
        // Sub-packets 1, 3 and 2 arrive out of order, and each returns null while the frame is
        // incomplete.
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(9, 4, 1, image, 0, 5))));
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(9, 4, 3, image, 10, 15))));
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(9, 4, 2, image, 5, 10))));
        // The fourth completes the frame; parts are joined by sub-packet number, not arrival
        // order, giving back the 20 bytes.
        String uri = ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(9, 4, 4, image, 15, 20)));
        assertEquals("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP), uri);
        // Inputs of 4 and 11 bytes, shorter than the 15-byte header, return null.
        assertNull(ImageHexTool.handleImageData("00112233"));
        assertNull(ImageHexTool.handleImageData("0011223344556677889900"));

        // the last sub-packet first, then a frame whose middle sub-packet is lost
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(10, 2, 2, image, 10, 20))));
        // Frame 10 comes in two 10-byte halves, last first, and still joins into the whole image.
        uri = ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(10, 2, 1, image, 0, 10)));
        assertEquals("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP), uri);
        // Frame 11 never gets sub-packet 2, so even its last sub-packet returns null.
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(11, 3, 1, image, 0, 5))));
        assertNull(ImageHexTool.handleImageData(HexTool.bytesToHex(imagePacket(11, 3, 3, image, 10, 20))));
    }

    /** One sub-packet: 7 command bytes, encryption flag, frame, count, number, two lengths, data. */
    private static byte[] imagePacket(int frame, int count, int sub, byte[] image, int from, int to) {
        // Two lengths follow the sub number, each written as a zero byte then one byte, so a
        // length above 255 does not fit. The first is the whole image, the second this slice, to
        // minus from. For sub 2 of the 21-byte body they are 0,21 and 0,7, followed by bytes 7 to
        // 14.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xAA, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x00, (byte) frame, (byte) count, (byte) sub,
                0, (byte) image.length, 0, (byte) (to - from)}, 0, 15);
        out.write(image, from, to - from);
        return out.toByteArray();
    }
}
