package res;

/** Raw resource ids. */
public final class RawConstants {
    public static final int firmware_image = R.raw.firmware_image;
    public static final int bootloader_data = R.raw.bootloader_data;
    public static final int EULA = R.raw.eula;
}
