package res;

/** Drawable resource ids. */
public final class DrawableIds {
    public static final int arcHandle = R.drawable.arc_handle;
    public static final int arcHandlePressed = R.drawable.arc_handle_pressed;
    public static final int mountDisassemble = R.drawable.mount_disassemble;
    public static final int mountPlate = R.drawable.mount_plate;
    public static final int mountInstallDevice = R.drawable.mount_install_device;
    public static final int mountTransmitData = R.drawable.mount_transmit_data;
    public static final int updateIcon = R.drawable.update_icon;
    public static final int pressButtonIcon = R.drawable.press_button_icon;
}
