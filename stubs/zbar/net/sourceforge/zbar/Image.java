package net.sourceforge.zbar;

/**
 * Stand-in for the ZBar barcode library: a camera frame of the given size; "Y800" is 8-bit
 * grayscale, one byte a pixel, which is also the start of an NV21 preview frame.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;

    /**
     * The format argument is ignored in this stub, unlike ZBar, which keeps it with the image.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
