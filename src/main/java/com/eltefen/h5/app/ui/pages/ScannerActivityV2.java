/*
 * onCreate sets up the QR-only reader and sizes the on-screen frame and the optional picture
 * button from intent extras. onResume opens the camera and onPause releases it, and every preview
 * frame in between is decoded. Camera frames and picked pictures both end in
 * decode(LuminanceSource), whose done flag lets only the first success set a result and finish.
 */
package com.eltefen.h5.app.ui.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code from the camera's preview frames or, when is_enable_scan_from_pic is set, from a
 * picked picture. The first decoded text ends the screen with RESULT_OK and "result_content".
 */
public class ScannerActivityV2 extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ScannerActivityV2";
    private static final int CODE_PICK_PICTURE = 100;

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // decodeWithState reuses these hints for every image, so they are set once here.
        // TRY_HARDER trades speed for a more thorough search.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        Intent intent = getIntent();
        View frame = findViewById(R.id.view_scan_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Each extra falls back to the layout's own value when absent. The frame only moves the
        // drawn box, because decoding below uses the whole preview image.
        params.width = intent.getIntExtra("scan_frame_width", params.width);
        params.height = intent.getIntExtra("scan_frame_height", params.height);
        params.topMargin = intent.getIntExtra("scan_frame_top_padding", params.topMargin);
        frame.setLayoutParams(params);

        View fromPicture = findViewById(R.id.btn_scan_from_pic);
        fromPicture.setVisibility(intent.getBooleanExtra("is_enable_scan_from_pic", false) ? View.VISIBLE : View.GONE);
        fromPicture.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, CODE_PICK_PICTURE);
        });

        holder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is only checked here, never requested. Without it the preview stays empty
        // and only the picture path can scan.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Camera.open returns the first back-facing camera, or null if there is none. A
                // null or busy camera ends in a RuntimeException that is logged, leaving no
                // preview.
                camera = Camera.open();
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "camera: " + e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches decode after
            // release. Setting camera to null lets surfaceCreated skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arrive on the looper of the thread that opened the camera, here the main thread,
        // so each decode runs there.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the luminance plane at the start of the frame is read, cropped to the full preview
        // size.
        decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result from another request, is ignored without a toast.
        if (requestCode != CODE_PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (!decode(data.getData())) {
            ToastUtil.toastShort(this, R.string.scan_no_code);
        }
    }

    private boolean decode(Uri uri) {
        Bitmap bitmap;
        // The stream is closed by try-with-resources. An unreadable URI returns false, and the
        // caller shows the toast.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Every pixel is copied: a 4000 × 3000 picture needs 12,000,000 ints, or 48 MB, besides
        // the bitmap itself.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private boolean decode(LuminanceSource source) {
        // Frames already queued while finish() takes effect return here without decoding or
        // setting a second result.
        if (done) {
            return true;
        }
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            done = true;
            Intent data = new Intent();
            data.putExtra("result_content", result.getText());
            setResult(RESULT_OK, data);
            finish();
            return true;
        } catch (NotFoundException e) {
            // No code was found in this image; for a preview frame, the next frame tries again.
            return false;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface can appear after onResume has opened the camera, so it is handed to the
        // camera again here.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Log.d(TAG, "preview: " + e);
            }
        }
    }

    /**
     * Size changes need no action, and the preview is stopped in onPause rather than when the
     * surface goes away.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
