package net.sourceforge.zbar;

/**
 * Stand-in for the ZBar barcode library (its served artifact holds only Android native
 * libraries): scanner configuration names. The decoding is handed to ZXing, which reads every
 * row, so the densities are accepted and not needed.
 */
public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
