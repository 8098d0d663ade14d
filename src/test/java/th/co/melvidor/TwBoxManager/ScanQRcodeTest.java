/*
 * Tests the QR scanner activity under Robolectric. Each scanner is started from a blank caller
 * activity with request code 2, and whatever picture PhoneCamera holds decides what gets scanned.
 * One test checks that closing the scanner returns RESULT_CANCELED, and that a shown QR code comes
 * back as the barcode_text extra. The other checks that a refused camera permission is asked for
 * again and that scanning still works after the grant. The camera picture is static state shared
 * by all tests, so each test clears it at both ends.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import camera.PhoneCamera;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanQRcodeTest {

    /** A screen asks for a scan as the app's screens do (request code 2) and the scanner comes up. */
    private static ActivityController<ScanQRcodeActivity> scannerController() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // global.WhatScanQrCode is static and outlives a test, so it is reset to 0 so that every
        // scanner starts from the same value.
        global.WhatScanQrCode = 0;
        caller.startActivityForResult(new Intent(caller.getApplication(), ScanQRcodeActivity.class), 2);
        // Robolectric records the start instead of launching it, so the recorded intent is
        // replayed into a new ScanQRcodeActivity, which gets exactly what the caller sent.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);
        return Robolectric.buildActivity(ScanQRcodeActivity.class, asked.intent).setup();
    }

    private static Activity scanner() {
        return scannerController().get();
    }

    @Test
    public void theScannerHandsBackTheTextOfTheQrCodeTheCameraSees_closingItHandsBackNone() {
        // Granting the camera before the scanner starts means no permission request comes between
        // the scanner and the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.clear();

        Activity closed = scanner();
        assertTrue(AppDriver.texts(closed).contains("กรุณาสแกนคิวอาร์โค้ดที่ตู้"));
        // The close button must finish with RESULT_CANCELED and no result intent, so the caller
        // receives no text.
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        assertNull(shadowOf(closed).getResultIntent());

        Activity scanning = scanner();
        // Two seconds of main-looper time with an empty camera show that the scanner keeps waiting
        // rather than finishing on nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("nothing in front of the camera, nothing scanned", scanning.isFinishing());
        QrCode.show("TW000000002,ทดสอบ");
        // The result is polled for until the activity finishes rather than asserted at once, since
        // the scan is not done by the time show returns.
        AppDriver.waitUntil("the scanner to hand back a text", scanning::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanning).getResultCode());
        assertEquals("TW000000002,ทดสอบ", shadowOf(scanning).getResultIntent().getStringExtra("barcode_text"));
        PhoneCamera.clear();
    }

    @Test
    public void aCameraRefusedOnceIsAskedForAgain_theScannerStaysWhileTheDialogShowsAndScansOnceAllowed() {
        PhoneCamera.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<ScanQRcodeActivity> scanning = scannerController();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanning.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Pausing before the grant and resuming after it mimics the permission dialog covering the
        // scanner; the scanner must still be open afterwards.
        scanning.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanning.resume();
        assertFalse(scanning.get().isFinishing());
        QrCode.show("TW000000002,ทดสอบ");
        AppDriver.waitUntil("the scanner to hand back a text", scanning.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanning.get()).getResultCode());
        PhoneCamera.clear();
    }
}
