/*
 * Stand-in for dm7's ZXingScannerView (me.dm7.barcodescanner:zxing), called members only: a camera
 * preview view whose frames come from the camera stand-in camera.PhoneCamera; each frame is decoded
 * with zxing core and the first code found goes to the ResultHandler on the main thread.
 */
package me.dm7.barcodescanner.zxing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import camera.PhoneCamera;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final long FRAME_MS = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private ResultHandler resultHandler;
    private boolean previewing;
    private boolean laserEnabled = true;
    private int borderColor = Color.GREEN;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!previewing) {
                return;
            }
            Result result = decode(PhoneCamera.frame());
            if (result != null && resultHandler != null) {
                previewing = false; // one result per start, as the real view stops its preview callbacks
                resultHandler.handleResult(result);
            } else {
                main.postDelayed(this, FRAME_MS);
            }
        }
    };

    public ZXingScannerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the camera and takes a frame every 100 ms; without the CAMERA permission the camera does not open. */
    public void startCamera() {
        if (previewing || getContext().checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        previewing = true;
        main.post(nextFrame);
    }

    public void stopCamera() {
        previewing = false;
        main.removeCallbacks(nextFrame);
    }

    public void setLaserEnabled(boolean laserEnabled) {
        this.laserEnabled = laserEnabled;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    private static Result decode(PhoneCamera.Frame frame) {
        if (frame == null) {
            return null;
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.width, frame.height, frame.argb))));
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(borderColor);
        canvas.drawRect(w / 6f, h / 2f - w / 3f, w * 5 / 6f, h / 2f + w / 3f, paint);
        if (laserEnabled) {
            paint.setColor(Color.RED);
            canvas.drawLine(w / 6f, h / 2f, w * 5 / 6f, h / 2f, paint);
        }
    }
}
