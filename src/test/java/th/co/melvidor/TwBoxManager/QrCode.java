package th.co.melvidor.TwBoxManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import camera.PhoneCamera;

/** Test helper: holds a QR code of a text in front of the camera stand-in. */
public final class QrCode {

    private QrCode() {
    }

    /** Makes a QR code of the text (UTF-8) with zxing's writer and lets the camera see it. */
    public static void show(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] argb = new int[m.getWidth() * m.getHeight()];
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    argb[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            PhoneCamera.show(argb, m.getWidth(), m.getHeight());
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }
}
