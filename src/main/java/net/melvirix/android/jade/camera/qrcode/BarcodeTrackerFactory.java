/*
 * Supplies the vision MultiProcessor with a new BarcodeGraphicTracker for each barcode it reports.
 * The listener, overlay and graphic are fixed at construction and handed unchanged to every
 * tracker, so all trackers share one graphic instance.
 */
package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/**
 * Creates a new {@link BarcodeGraphicTracker} for each barcode detected by the underlying tracker.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private BarcodeGraphicTracker.DetectionListener mDetectionListener;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private BarcodeGraphic mGraphic;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.DetectionListener detectionListener, GraphicOverlay<BarcodeGraphic> graphicOverlay, BarcodeGraphic graphic) {
        mDetectionListener = detectionListener;
        mGraphicOverlay = graphicOverlay;
        mGraphic = graphic;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not used; each tracker receives the same three stored objects.
        return new BarcodeGraphicTracker(mDetectionListener, mGraphicOverlay, mGraphic);
    }
}
