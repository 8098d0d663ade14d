/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Detector, called members only.
 * Vision's detectors run inside the Google Play services app, which no machine here has.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** The items one frame held. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** A detector that is not operational never hands detections to its processor. */
    public void setProcessor(Processor<T> processor) {
    }

    public void release() {
    }

    /** False: the detector's code lives in the Google Play services app, which is not installed. */
    public boolean isOperational() {
        return false;
    }
}
