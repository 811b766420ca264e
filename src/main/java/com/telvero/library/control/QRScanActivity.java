/*
 * Camera barcode scanner screen built on CaptureActivity that returns the decoded text to its
 * caller. onCreate styles the viewfinder, adds CODE_128 and ITF to the decode formats and reports
 * a screen to analytics based on the launching intent's action. onResume waits for the first
 * layout pass to size the scan rectangle between the title and the bottom of the QR overlay.
 * handleDecode returns the text under EXTRA_SCANNED_DATA with RESULT_OK and finishes, and a
 * permission result either recreates the activity or closes it.
 */
package com.telvero.library.control;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import com.androidquery.AQuery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.Toast;
import com.telvero.utilslib.IntegraApp;
import com.stepinmobile.squarecookie.CaptureActivity;

public class QRScanActivity extends CaptureActivity implements View.OnClickListener {

    /**
     * Intent extra key under which handleDecode returns the decoded text.
     */
    public static final String EXTRA_SCANNED_DATA = "extra_scanned_data";

    /**
     * Intent actions onCreate compares against to pick the analytics screen name; any other action
     * sends nothing.
     */
    public static final String ACTION_SCAN_RECHARGE_CODE = "scan_recharge_code";

    public static final String ACTION_SCAN_TICKET = "scan_ticket";

    public static final String ACTION_SCAN_PARKING_CODE = "scan_parking_code";

    /**
     * Request codes offered to callers that start this screen; this class does not read them.
     */
    public static final int REQUEST_SCAN_RECHARGE_CODE = 2;

    public static final int REQUEST_SCAN_TICKET = 1;

    public static final int REQUEST_SCAN_PARKING_CODE = 3;

    private AQuery aq;

    /**
     * Only a permission result carrying this code is acted on in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_ACCESS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The viewfinder draws a frame and a moving scan line but no labels.
        viewfinderView.setDrawBoundingFrame(true);
        viewfinderView.setDrawLabels(false);
        viewfinderView.setDrawScanLine(true);

        aq = new AQuery(this);
        // The back button only finishes the activity, through onClick.
        aq.id(R.id.btn_back).clicked(this);

        // Added to the base class's decodeFormats collection so these two linear barcode formats
        // are recognised.
        decodeFormats.add(BarcodeFormat.CODE_128);
        decodeFormats.add(BarcodeFormat.ITF);

        // UI Tracking
        Intent intent = getIntent();
        String action = intent.getAction();
        if (ACTION_SCAN_RECHARGE_CODE.equals(action)) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargeByQRCodeScreen.getName());
        } else if (ACTION_SCAN_TICKET.equals(action)) {
            // Only the ticket flow switches the title font to Roboto.
            aq.id(R.id.text_title).getTextView().setTypeface(FontManager.ROBOTO);
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayTicketByQRCodeScreen.getName());
        } else if (ACTION_SCAN_PARKING_CODE.equals(action)) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingByQRCodeScreen.getName());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout id passed in is ignored and this screen's layout is set instead; it is what
        // findViewById and AQuery search later.
        super.setContentView(R.layout.ac_ticket_qrcamera);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View txtTitle = findViewById(R.id.text_title);
        final View qrUi = findViewById(R.id.layout_qr_ui);

        // If either view is missing, no framing rectangle is set here.
        if (txtTitle != null && qrUi != null) {
            // View positions are only known after layout, so the rectangle is computed in a global
            // layout listener; getBottom and getRight read earlier would be 0.
            viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Removed first so that later layout passes do not set the rectangle again.
                    viewfinderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Display display = getWindowManager().getDefaultDisplay();
                    int displayWidth = display.getWidth();
                    int displayHeight = display.getHeight();

                    // On a 1080 x 1920 display the insets are 108 and 192, so the rectangle runs
                    // from x 108 to qrUi.getRight() - 108, and from 192 below the title to 192
                    // above the bottom of qrUi.
                    int insetsX = (int) (displayWidth * 0.1f);
                    int insetsY = (int) (displayHeight * 0.1f);

                    // Calculate scan area
                    Rect r = new Rect(insetsX, txtTitle.getBottom() + insetsY, qrUi.getRight() - insetsX,
                            qrUi.getBottom() - insetsY);
                    cameraManager.setManualFramingRect(r);
                }
            });
        }
    }

    // Overrides
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Return the scanned content to the caller
        super.handleDecode(rawResult, barcode);

        try {
            // The decoded text is returned as is; the caller interprets it.
            Intent i = new Intent();
            i.putExtra(EXTRA_SCANNED_DATA, rawResult.getText());
            setResult(RESULT_OK, i);
            finish();
        } catch (NumberFormatException e) {
            Toast.showToast(R.string.upzs_toast_unsupported_code);

            // Launch a timer to delay the start of a new scan
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    requestNewScan();
                }
            }, 2000);
        }
    }

    /**
     * Calls handleMessage directly instead of sending the message, so restart_preview is handled
     * at once on the calling thread rather than queued.
     */
    private void requestNewScan() {
        Message msg = new Message();
        msg.what = R.id.restart_preview;
        handler.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int btnClicked = v.getId();

        if (btnClicked == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A cancelled request comes back with empty arrays and is treated like a denial.
        switch (requestCode) {
        case REQUEST_PERMISSIONS_ACCESS: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0) {
                // The user has denied the permissions, exit to the previous screen
                finish();
            } else {
                // A single entry that is not granted is enough to close the screen.
                boolean grantedAllResults = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantedAllResults = false;
                    }
                }
                // recreate restarts the activity, so setup runs again from onCreate with the
                // permissions in place.
                if (grantedAllResults) {
                    // Permission was granted, reload the screen
                    recreate();
                } else {
                    // The user has denied the permissions, exit to the previous screen
                    finish();
                }
            }
            return;
        }
        // Any other request code is ignored.
        default:
        }
    }
}
