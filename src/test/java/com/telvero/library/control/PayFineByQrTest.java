/*
 * Checks that the scan option on the pay-fine menu asks for a ticket scan from QRScanActivity, and
 * that a code read by that scanner opens the fine's summary. The scanner reads its frame from a
 * PNG made by codeImage rather than from a camera. The test starts the scanner itself from the
 * requested intent, lets it finish, and passes its result back to the main activity as the answer
 * to the original request.
 */
package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.stepinmobile.squarecookie.CaptureActivity;
import com.telvero.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.host.AppDriver;

/** Paying a parking fine by scanning its code (the scanner reads the frame from an image file). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayFineByQrTest {

    @Rule
    public final AppDriver app = new AppDriver();

    /** A PNG of a QR code holding text. */
    private File codeImage(String text) throws Exception {
        // The 240 by 240 matrix becomes an opaque bitmap of the same size, black where a module is
        // set and white elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // A temporary file is used so the scanner can be pointed at it by path.
        File file = File.createTempFile("fine", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aScannedFineCodeOpensTheFine() throws Exception {
        app.signIn();
        app.tapText(app.context.getString(R.string.ticket_cancel));
        app.waitFor(PayTicketMenuFragment.class);
        app.tap(R.id.qr_barcode);

        // The menu tap must have started an activity for a result; its target class and action are
        // checked before the scanner is built.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(QRScanActivity.ACTION_SCAN_TICKET, started.intent.getAction());
        // Camera permission is granted before the scanner is created, so it runs with the
        // permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A copy of the requested intent keeps its action and adds the path of the frame to read.
        Intent camera = new Intent(started.intent).putExtra(CaptureActivity.EXTRA_FRAME_FILE, codeImage("1000011").getPath());
        Activity scanner = Robolectric.buildActivity(QRScanActivity.class, camera).setup().get();
        // Letting queued work run gives the scanner time to decode the frame; it must then be
        // finishing.
        app.idle();
        assertTrue(scanner.isFinishing());
        // The scanner's result code and data are handed to the main activity, which then moves on
        // to the fine's summary.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        app.waitFor(TicketSummaryFragment.class);
        assertEquals("1000011", app.text(R.id.fine_number));
        assertEquals(View.VISIBLE, app.view(R.id.lt_summary).getVisibility());
    }
}
