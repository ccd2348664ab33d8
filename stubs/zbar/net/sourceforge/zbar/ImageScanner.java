package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the ZBar barcode library: scans a grayscale frame for a QR code, handing the
 * decoding to ZXing.
 */
public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /**
     * Ignored in this stub; ZBar applies the setting.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** @return the number of codes found in the frame */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            // At most one QR code, unlike ZBar, which reports all enabled symbologies.
            results.add(new Symbol(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // no readable code in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
