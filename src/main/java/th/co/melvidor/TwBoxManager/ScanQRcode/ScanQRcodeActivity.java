/*
 * Scans a QR code with the back camera and hands its text back to the calling activity as a
 * RESULT_OK extra under "barcode_text", then finishes. onCreate picks one of two engines. The
 * first is Google Mobile Vision, where a BarcodeDetector limited to QR codes is fed by a
 * CameraSource drawing into a SurfaceView. The second, used when the detector reports it is not
 * operational, is a ZXingScannerView added to the content frame. The status field records which
 * engine was built, and the close button, pause, resume, stop, back and destroy handlers all
 * branch on it so they stop or start only that engine.
 */
package th.co.melvidor.TwBoxManager.ScanQRcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class ScanQRcodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler   {
    private static final int CAMERA_PERMISSION_CAMERA = 0;
    SurfaceView cameraView;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceHolder surfaceHolder;
    /**
     * After onCreate, true means the ZXing view is in use and false means Mobile Vision. It is set
     * to the inverse of barcodeDetector.isOperational(), so its starting value of true is replaced
     * before any handler can read it.
     */
    Boolean status = true;
    boolean inPreview;
    boolean isFlashOn = true;
    LinearLayout close;
    RelativeLayout relative;
    private ZXingScannerView mScannerView;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_qrcode);


         TextView tv_QrCode = findViewById(R.id.tv_QrCode);
        // With WhatScanQrCode at 1 the label becomes a prompt for the registration card's QR code.
        // Any other value keeps the layout's text; the take-out screen sets it to 0 before opening
        // this one.
        if (global.WhatScanQrCode ==1){
            tv_QrCode.setText("กรุณาสแกนคิวอาร์โค้ดบัตรลงทะเบียน");
        }

         int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // The request is asynchronous, so setup below continues whether or not the permission is
        // granted yet, and surfaceCreated returns early without it.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ScanQRcodeActivity.this, new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSION_CAMERA);
        }
        relative = findViewById(R.id.relative);
        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!status) {
                    cameraSource.stop();
                } else {
                    mScannerView.stopCamera();
                }
                finish();
                Log.d("camera", "close");

            }
        });
        cameraView = findViewById(R.id.cameraView);
        surfaceHolder = cameraView.getHolder();
        barcodeDetector = new BarcodeDetector.Builder(ScanQRcodeActivity.this).setBarcodeFormats(Barcode.QR_CODE).build();
        // A non-operational detector sends the screen down the ZXing branch below instead of the
        // Mobile Vision one.
        status = barcodeDetector.isOperational();
        final ViewGroup contentFrame = findViewById(R.id.content_frame);
        if (!status) {
            // Mobile Vision is not available, fall back to ZXing
            contentFrame.setVisibility(View.VISIBLE);
            relative.setVisibility(View.GONE);
            mScannerView = new ZXingScannerView(ScanQRcodeActivity.this);   // Programmatically initialize the scanner view
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            mScannerView.setLaserEnabled(false);
            mScannerView.setBorderColor(Color.RED);


            Log.d("camera", "Zxing");

            // The ZXing view is created in code and placed in content_frame, while the Mobile
            // Vision views under relative are hidden just above.
            contentFrame.addView(mScannerView);
            status = true;

        } else {
            relative.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            status = false;
            Log.d("camera", "Mobile Vision");



            cameraView.setZOrderMediaOverlay(true);

            CameraSource.Builder builder = new CameraSource.Builder(ScanQRcodeActivity.this, barcodeDetector);

            // Asks for the back camera at 24 frames per second with autofocus and a preview near
            // 864 by 480. These are requests, and CameraSource picks the closest size the camera
            // supports.
            cameraSource = builder.setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedFps(24)
                    .setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(864, 480)
                    .build();

            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Without the camera permission nothing is started here, and the surface stays
                    // empty.
                    if (ActivityCompat.checkSelfPermission(ScanQRcodeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    try {
                        cameraSource.start(cameraView.getHolder());
                    } catch (Exception ex) {
                        // A start failure closes the screen without calling setResult, so the
                        // caller receives RESULT_CANCELED.
                        if (barcodeDetector.isOperational()) {
                            cameraSource.stop();
                        }
                        finish();
                    }

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });

            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    // Detections keep arriving on the detector's worker thread until the camera
                    // stops. The isFinishing check keeps a later frame from setting a second
                    // result after finish. When several QR codes are visible, only the first item
                    // of the frame is returned.
                    if (barcodes.size() > 0 && !isFinishing()) {
                        String bar_code = barcodes.valueAt(0).displayValue;
                        Log.d("debugssssss", "barcode=" + bar_code);
                        Intent intent = new Intent();
                        intent.putExtra(BARCODE_KEY, bar_code);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });


        }


    }

    /**
     * Callers read the scanned text under this same literal, as the take-out screen's
     * onActivityResult does.
     */
    private static final String BARCODE_KEY = "barcode_text";


    /**
     * Pausing stops whichever engine status names, so the camera is not held while this screen is
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!status) {
            cameraSource.stop();
        } else {
            // Stop camera on pause
            mScannerView.stopCamera();
        }

        Log.d("camera", "onPause");



    }
    public void onResume() {
        super.onResume();
        // Start again what onPause stopped: the camera permission dialog pauses this screen too.
        if (!status) {
            try {
                // If starting the source throws here, for example because the surface is not
                // ready, the error is only logged.
                cameraSource.start(cameraView.getHolder());
            } catch (Exception ex) {
                Log.d("camera", "onResume " + ex.getMessage());
            }
        } else {
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!status) {
            // Unlike pause and stop, destroy also releases the CameraSource. The detector is
            // released below for both engines because it is built before the engine is chosen.
            cameraSource.stop();
            cameraSource.release();
        } else {
            mScannerView.stopCamera();
        }
        barcodeDetector.release();
        finish();
        Log.d("camera", "onDestroy");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!status) {
            cameraSource.stop();
        } else {
            mScannerView.stopCamera();
        }
        finish();
        Log.d("camera", "onBackPressed");

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!status) {
            cameraSource.stop();
        } else {
            mScannerView.stopCamera();
        }
        Log.d("camera", "onStop");

    }

    /**
     * ZXing's callback for a decoded frame. It returns the text under the same key as the Mobile
     * Vision path, so callers need not know which engine ran.
     */
    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent();
        intent.putExtra(BARCODE_KEY, rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }


}
