package com.stepinmobile.squarecookie;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for a camera barcode scanner screen. The camera is a device that isn't here: the frame
 * comes from the image file whose path the launching intent holds in EXTRA_FRAME_FILE. The CAMERA
 * permission is asked for at creation when missing (request code 1); once it is granted, each time
 * the screen resumes the frame is decoded with ZXing core, restricted to decodeFormats, and a code
 * found goes to handleDecode. Any message to handler scans the frame again (a restart of the
 * preview).
 */
public class CaptureActivity extends Activity {
    public static final String EXTRA_FRAME_FILE = "com.stepinmobile.squarecookie.FRAME_FILE";

    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    protected ViewfinderView viewfinderView;

    protected Collection<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);

    protected CameraManager cameraManager = new CameraManager();

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scanFrame();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner has no layout of its own here: a subclass's setContentView(int) puts its
        // screen in place. The viewfinder goes under it, where the camera preview would be.
        setContentView(0);
        viewfinderView = new ViewfinderView(this);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(viewfinderView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!cameraPermitted()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraPermitted()) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        Log.i(TAG, "decoded " + rawResult.getBarcodeFormat() + ": " + rawResult.getText());
    }

    private boolean cameraPermitted() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void scanFrame() {
        String path = getIntent().getStringExtra(EXTRA_FRAME_FILE);
        Bitmap frame = path != null ? readFrame(path) : null;
        if (frame == null) {
            Log.w(TAG, "no camera frame: " + path);
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            handleDecode(result, frame);
        } catch (NotFoundException e) {
            Log.i(TAG, "no code of " + decodeFormats + " in " + path);
        }
    }

    /** Read through a stream: BitmapFactory.decodeFile's own close needs java.io opened to the host JVM. */
    private static Bitmap readFrame(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The camera's framing: the screen area the scan is aimed at. Here the whole frame is decoded.
     */
    public static class CameraManager {
        Rect framingRect;

        public void setManualFramingRect(Rect rect) {
            framingRect = rect;
        }
    }

    /**
     * The view over the camera preview. Here it draws nothing; it keeps what it is told to show.
     */
    public static class ViewfinderView extends View {
        private boolean drawBoundingFrame;
        private boolean drawLabels;
        private boolean drawScanLine;

        public ViewfinderView(Context context) {
            super(context);
        }

        public void setDrawBoundingFrame(boolean draw) {
            drawBoundingFrame = draw;
        }

        public void setDrawLabels(boolean draw) {
            drawLabels = draw;
        }

        public void setDrawScanLine(boolean draw) {
            drawScanLine = draw;
        }
    }
}
