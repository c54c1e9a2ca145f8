package prototype.blastudio.locationdetector.widget;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode scanner, held in portrait by the manifest.
 */
public class CapturePortraitActivity extends CaptureActivity {
}
