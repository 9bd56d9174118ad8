package net.melvirix.android.jade.camera.qrcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.jade.camera.GraphicOverlay;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a graphical representation
 * to an overlay, update the graphics as the item changes, and remove the graphics when the item
 * goes away.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    public interface DetectionListener {
        void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic);
        void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode item, BarcodeGraphic graphic);
        void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic graphic);
    }

    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;
    private DetectionListener mListener;

    public BarcodeGraphicTracker(DetectionListener listener, GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mListener = listener;
        mOverlay = overlay;
        mGraphic = graphic;
    }

    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        mGraphic.setId(id);

        if(mListener != null) {
            mListener.onDetectNewItem(id, item, mGraphic);
        }
    }

    /**
     * Update the position/characteristics of the item within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);

        if(mListener != null) {
            mListener.onDetectUpdate(detectionResults, item, mGraphic);
        }
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        mOverlay.remove(mGraphic);

        if(mListener != null) {
            mListener.onDetectMissing(detectionResults, mGraphic);
        }
    }

    /**
     * Called when the items's tracking was stopped.  This will generally happen when the items was
     * no longer detected.  In theory, to regain tracking, the items will be detected as a 'new'
     * item.
     */
    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
