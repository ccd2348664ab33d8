package constants;

import res.R;

/** String array resource ids of the setup wizard. */
public final class ArrayConstants {
    public static final int TITLE_ARRAY = R.array.setup_titles;
}
