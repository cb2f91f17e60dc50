/*
 * Exercises the page's qrcode command end to end. The page call makes MainActivityV2 start
 * ScannerActivityV2 for a result, and the test builds that scanner from the same intent. It feeds
 * the scanner a camera preview frame or a picked picture holding a real QR code from ZXing's
 * QRCodeWriter, then passes the scanner's result back to the main screen. The decoded text reaches
 * the page in a script tagged with the call's idflag. Camera and storage permissions are granted
 * before each test.
 */
package com.eltefen.h5.app;

import static com.eltefen.h5.app.AppHost.callApp;
import static com.eltefen.h5.app.AppHost.lastScript;
import static com.eltefen.h5.app.AppHost.pageJson;
import static com.eltefen.h5.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.WebView;

import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Job J9: the page's qrcode call opens ScannerActivityV2, whose decoding is real (ZXing); the
 * camera's preview frames and the picked pictures are made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    /**
     * The idflag scan is what the page's result script must carry back.
     */
    private static final String QRCODE = "{\"type\":\"2\",\"command\":\"qrcode\",\"idflag\":\"scan\",\"data\":{}}";
    private ActivityController<MainActivityV2> controller;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        // Granted before the main screen opens, for the scanner's camera and for the picture read
        // from storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = AppHost.openMain();
        page = AppHost.page(controller);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The page asks for a scan; returns the scanner the app opened. */
    private ActivityController<ScannerActivityV2> openScanner() throws Exception {
        callApp(page, QRCODE);
        // peek leaves the intent queued, so finishScan can still take it with
        // getNextStartedActivity to pair the result with its request.
        Intent intent = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(ScannerActivityV2.class.getName(), intent.getComponent().getClassName());
        // The app asks for a scan frame width of 257 and turns on scanning from a picture, which
        // pickPicture relies on.
        assertEquals(257, intent.getIntExtra("scan_frame_width", 0));
        assertTrue(intent.getBooleanExtra("is_enable_scan_from_pic", false));
        // Built from the very intent the app sent, so the scanner sees the same extras.
        return Robolectric.buildActivity(ScannerActivityV2.class, intent).setup();
    }

    /** Hands the scanner's result back to the main screen, as Android does. */
    private void finishScan(ActivityController<ScannerActivityV2> scanner) {
        // The scanner must have finished itself once it decoded a code.
        assertTrue(scanner.get().isFinishing());
        // Robolectric does not pass results between activities by itself, so the scanner's result
        // code and intent are delivered to the main screen here.
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(),
                shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    @Test
    public void previewFrameAndPickedPictureReachThePage() throws Exception {
        ActivityController<ScannerActivityV2> scanner = openScanner();
        // The private camera field is read by reflection to reach the camera whose preview
        // callback the test drives.
        Field field = ScannerActivityV2.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = qr("device:A1-0042");
        // A YUV 4:2:0 frame: width times height luma bytes then half as many chroma bytes. Only
        // luma is filled, since that is what the decoder reads.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The 200 by 200 code sits at the top left; pixels outside it stay white at 255
                // and black modules are 0.
                boolean black = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Hands the frame to the scanner's preview callback, where decoding runs.
        shadowOf(camera).invokePreviewCallback(frame);
        finishScan(scanner);
        // The result reaches the page asynchronously, so the test waits for the decoded text.
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("device:A1-0042"));
        assertTrue(lastScript(page), lastScript(page).contains("\"qrcode\":\"device:A1-0042\"") && lastScript(page).contains("\"idflag\":\"scan\""));

        scanner = openScanner();
        pickPicture(scanner, "https://example.org/pair?code=77");
        finishScan(scanner);
        // In the script text the equals sign appears as an escaped u003d sequence inside a quoted
        // string, so the wait matches that form while pageJson returns the plain text.
        waitFor(() -> lastScript(page).contains("code\\\\u003d77"));
        assertEquals("https://example.org/pair?code=77", pageJson(lastScript(page)).getJSONObject("data").getJSONObject("data").getString("qrcode"));
    }

    @Test
    public void pictureWithoutCodeLeavesTheScannerOpen() throws Exception {
        ActivityController<ScannerActivityV2> scanner = openScanner();
        // A blank picture decodes to nothing: the scanner stays open and shows the scan_no_code
        // toast.
        pickPicture(scanner, null);
        assertFalse(scanner.get().isFinishing());
        assertEquals(scanner.get().getString(R.string.scan_no_code), ShadowToast.getTextOfLatestToast());
        scanner.pause().stop().destroy();
    }

    /** Picks a PNG with the code, or a blank one, through the scanner's picture button. */
    private static void pickPicture(ActivityController<ScannerActivityV2> scanner, String text) throws Exception {
        // A white 240 by 240 picture with the 200 by 200 code drawn 20 px in from each edge; with
        // text null it stays all white.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        BitMatrix code = text == null ? null : qr(text);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                boolean black = code != null && x >= 20 && y >= 20 && x < 220 && y < 220 && code.get(x - 20, y - 20);
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        // Written into the scanner's cache dir and handed over below as a file URI.
        File png = File.createTempFile("picked", ".png", scanner.get().getCacheDir());
        ImageIO.write(image, "png", png);
        // The picture button starts ACTION_GET_CONTENT, and the test answers it with RESULT_OK and
        // the file URI, as a picker would.
        scanner.get().findViewById(R.id.btn_scan_from_pic).performClick();
        Intent pick = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(scanner.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }
}
