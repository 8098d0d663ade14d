/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode, called members only.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;
}
