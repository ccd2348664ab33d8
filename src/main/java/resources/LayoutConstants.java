package resources;

import res.R;

/** Layout resource ids of the diagnostics screen. */
public final class LayoutConstants {
    public static final int activity_unit = R.layout.activity_unit;
}
