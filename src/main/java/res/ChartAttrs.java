package res;

/** The profile chart's styleable attributes. */
public final class ChartAttrs {
    public static final int[] STYLEABLE = R.styleable.UserProfileChartView;
    public static final int MARGIN = R.styleable.UserProfileChartView_chartMargin;
    public static final int TEXT_SIZE = R.styleable.UserProfileChartView_chartTextSize;
    public static final int STROKE_WIDTH = R.styleable.UserProfileChartView_chartStrokeWidth;
    public static final int TICK_STROKE_WIDTH = R.styleable.UserProfileChartView_chartTickStrokeWidth;
    public static final int LABEL_GAP = R.styleable.UserProfileChartView_chartLabelGap;
    public static final int MIN_GAP = R.styleable.UserProfileChartView_chartMinGap;
    public static final int TICK_LENGTH = R.styleable.UserProfileChartView_chartTickLength;
    public static final int BACKGROUND_COLOR = R.styleable.UserProfileChartView_chartBackgroundColor;
    public static final int PERIOD_COLOR = R.styleable.UserProfileChartView_chartPeriodColor;
    public static final int GRID_COLOR = R.styleable.UserProfileChartView_chartGridColor;
    public static final int TEXT_COLOR = R.styleable.UserProfileChartView_chartTextColor;
    public static final int FOCUS_COLOR = R.styleable.UserProfileChartView_chartFocusColor;
    public static final int SHOW_LABELS = R.styleable.UserProfileChartView_chartShowLabels;
    public static final int HIGHLIGHT_ENABLED = R.styleable.UserProfileChartView_chartHighlightEnabled;
}
