package res;

/** String array resource ids. */
public final class ArrayConstants {
    public static final int input_dialog_texts = R.array.input_dialog_texts;
    public static final int mountWizardTitles = R.array.mount_wizard_titles;
    public static final int mountingHints = R.array.mounting_hints;
}
