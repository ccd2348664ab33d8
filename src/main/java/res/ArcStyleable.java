package res;

/** The arc view's styleable attributes. */
public final class ArcStyleable {
    public static final int[] attributes = R.styleable.OpenArcView;
    public static final int minValue = R.styleable.OpenArcView_arcMinValue;
    public static final int maxValue = R.styleable.OpenArcView_arcMaxValue;
    public static final int progressWidth = R.styleable.OpenArcView_arcProgressWidth;
    public static final int trackWidth = R.styleable.OpenArcView_arcTrackWidth;
    public static final int showProgress = R.styleable.OpenArcView_arcShowProgress;
    public static final int startAngle = R.styleable.OpenArcView_arcStartAngle;
    public static final int sweepAngle = R.styleable.OpenArcView_arcSweepAngle;
    public static final int trackColor = R.styleable.OpenArcView_arcTrackColor;
    public static final int progressColor = R.styleable.OpenArcView_arcProgressColor;
    public static final int handleRadius = R.styleable.OpenArcView_arcHandleRadius;
    public static final int initialAngle = R.styleable.OpenArcView_arcInitialAngle;
}
