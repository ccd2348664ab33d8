/*
 * Draws one day as a horizontal timeline: a row of hourly grid segments, the periods drawn over
 * them, and labels for hours 0, 6, 12, 18 and 24 with tick marks. The constructor reads colors and
 * sizes from styled attributes and turns them into Paint objects. computeBounds derives the label
 * anchors and the chart rectangle from the view size and text metrics, and runs on measure, layout
 * and every invalidate. setPeriodList supplies the data. When a period is focused through
 * setFocusedPeriod, the other periods use the focus color and the focused one is drawn last in the
 * period color. minuteToX maps a minute of the day onto the chart width.
 */
package de.eq3.ble.key.android.ui.user.profile;

import res.R;

import app.core.TimeFormat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

public class UserProfileChartView extends View {

	/**
	 * Read once at construction; computeBounds uses it to choose which text to measure for the
	 * label width.
	 */
	private final boolean is24Hour;

	private Path path = new Path();

	private Paint fillPaint;

	private Paint labelPaint;

	private Paint periodPaint;

	private Paint gridPaint;

	private Paint focusPaint;

	private Paint backgroundPaint;

	private Paint tickPaint;

	/**
	 * Set only through setPeriodList; null means only the grid is drawn.
	 */
	private List<Period> periods;

	/**
	 * When non-null, it switches the other periods to focusPaint and is itself painted on top with
	 * periodPaint.
	 */
	private Period focusedPeriod;

	private int margin = 5;

	private Rect chartRect;

	private Rect hour0Bounds;

	private Rect hour6Bounds;

	private Rect hour12Bounds;

	private Rect hour18Bounds;

	private Rect hour24Bounds;

	private int backgroundColor;

	private int periodColor;

	private int gridColor;

	private int textColor;

	private int focusColor;

	private float textSize;

	private float strokeWidth;

	private float tickStrokeWidth;

	private final String label0;

	private final String label6;

	private final String label12;

	private final String label18;

	private final String label24;

	private float labelGap;

	private float minGap;

	private boolean highlightEnabled;

	private int tickLength;

	private int tickSpacing;

	private float viewHeight;

	private float viewWidth;

	private boolean showLabels;

	public UserProfileChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		is24Hour = DateFormat.is24HourFormat(context);

		// Prepare labels
		label0 = formatHour(context, 0);
		label6 = formatHour(context, 6);
		label12 = formatHour(context, 12);
		label18 = formatHour(context, 18);
		label24 = formatHour(context, 24);

		// Attributes must be read before initPaints, because the paints copy the colors and widths
		// read here.
		readAttributes(attrs);

		initPaints();
	}

	/**
	 * Bounds are always recomputed, but a redraw is requested only when asked for and the view is
	 * visible.
	 */
	private void refreshLayout(boolean invalidate) {
		computeBounds();
		if (invalidate && (getVisibility() == View.VISIBLE)) {
			invalidate();
		}
	}

	private int dpToPx(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	/**
	 * Each label is centered on its hour anchor. Its tick runs upward from 2*tickSpacing above the
	 * label's top, over a length of tickLength.
	 */
	private void drawLabels(Canvas canvas) {
		canvas.drawText(label0, hour0Bounds.centerX(), hour0Bounds.centerY(), labelPaint);
		canvas.drawText(label6, hour6Bounds.centerX(), hour6Bounds.centerY(), labelPaint);
		canvas.drawText(label12, hour12Bounds.centerX(), hour12Bounds.centerY(), labelPaint);
		canvas.drawText(label18, hour18Bounds.centerX(), hour18Bounds.centerY(), labelPaint);
		canvas.drawText(label24, hour24Bounds.centerX(), hour24Bounds.centerY(), labelPaint);

		// Draw the ticks
		canvas.drawLine(hour0Bounds.centerX(), hour0Bounds.top - tickSpacing * 2, hour0Bounds.centerX(), hour0Bounds.top
				- (tickLength + tickSpacing * 2), tickPaint);
		canvas.drawLine(hour6Bounds.centerX(), hour6Bounds.top - tickSpacing * 2, hour6Bounds.centerX(), hour6Bounds.top
				- (tickLength + tickSpacing * 2), tickPaint);
		canvas.drawLine(hour12Bounds.centerX(), hour12Bounds.top - tickSpacing * 2, hour12Bounds.centerX(), hour12Bounds.top
				- (tickLength + tickSpacing * 2), tickPaint);
		canvas.drawLine(hour18Bounds.centerX(), hour18Bounds.top - tickSpacing * 2, hour18Bounds.centerX(), hour18Bounds.top
				- (tickLength + tickSpacing * 2), tickPaint);
		canvas.drawLine(hour24Bounds.centerX(), hour24Bounds.top - tickSpacing * 2, hour24Bounds.centerX(), hour24Bounds.top
				- (tickLength + tickSpacing * 2), tickPaint);
	}

	/**
	 * Appends the AM/PM marker of that hour when the system is not in 24-hour mode.
	 */
	private String formatHour(Context context, int hour) {
		String formattedHour = TimeFormat.formatHour(context, hour);

		if (!DateFormat.is24HourFormat(context)) {
			formattedHour += " " + TimeFormat.getAmPm(TimeFormat.hourToDate(hour).getTime());
		}

		return formattedHour;
	}

	/**
	 * frameWidth works out to viewWidth minus the chart width, so the factor is the chart width
	 * over 1440 minutes. Example: chart left 20 and right 420 gives a width of 400, so minute 720
	 * maps to 200 + 20 = 220.
	 */
	private float minuteToX(int minute, double offset) {
		// x = minute * width / 1440 + offset
		// offset = left margin
		float frameWidth = (float) chartRect.left - chartRect.right + viewWidth;
		double x = minute * ((double) viewWidth - frameWidth) / 1440.0 + offset;
		return (float) x;
	}

	private void initPaints() {
		// Tick spacing is a fixed 4 dp, not an attribute.
		tickSpacing = dpToPx(4.0f);

		periodPaint = new Paint();

		periodPaint.setStrokeWidth(strokeWidth);
		periodPaint.setAntiAlias(true);
		periodPaint.setColor(periodColor);
		periodPaint.setStyle(Paint.Style.STROKE);

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(strokeWidth);
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(gridColor);
		gridPaint.setStyle(Paint.Style.STROKE);

		focusPaint = new Paint();
		focusPaint.setStrokeWidth(strokeWidth);
		focusPaint.setAntiAlias(true);
		focusPaint.setColor(focusColor);
		focusPaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setColor(periodColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setTextSize(textSize);
		labelPaint.setColor(textColor);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);

		tickPaint = new Paint();
		tickPaint.setStrokeWidth(tickStrokeWidth);
		tickPaint.setColor(textColor);

		// The rectangles are allocated here and filled by computeBounds, so initPaints must run
		// before any bounds are computed.
		chartRect = new Rect();
		hour0Bounds = new Rect();
		hour6Bounds = new Rect();
		hour12Bounds = new Rect();
		hour18Bounds = new Rect();
		hour24Bounds = new Rect();
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UserProfileChartView, 0, 0);

		if (typedArray != null) {
			margin = (int) typedArray.getDimension(R.styleable.UserProfileChartView_chartMargin, 0);
			backgroundColor = typedArray.getColor(R.styleable.UserProfileChartView_chartBackgroundColor, 0x0);
			periodColor = typedArray.getColor(R.styleable.UserProfileChartView_chartPeriodColor, 0xFF000000);
			gridColor = typedArray.getColor(R.styleable.UserProfileChartView_chartGridColor, 0xFFCCCCCC);
			textColor = typedArray.getColor(R.styleable.UserProfileChartView_chartTextColor, 0xFF000000);
			focusColor = typedArray.getColor(R.styleable.UserProfileChartView_chartFocusColor, 0xFF0000FF);
			textSize = typedArray.getDimension(R.styleable.UserProfileChartView_chartTextSize, 8.f);
			strokeWidth = typedArray.getDimension(R.styleable.UserProfileChartView_chartStrokeWidth, 2.5f);
			tickStrokeWidth = typedArray.getDimension(R.styleable.UserProfileChartView_chartTickStrokeWidth, 1.5f);
			showLabels = typedArray.getBoolean(R.styleable.UserProfileChartView_chartShowLabels, false);
			labelGap = typedArray.getDimension(R.styleable.UserProfileChartView_chartLabelGap, dpToPx(2.5f));
			minGap = typedArray.getDimension(R.styleable.UserProfileChartView_chartMinGap, dpToPx(5.f));
			highlightEnabled = typedArray.getBoolean(R.styleable.UserProfileChartView_chartHighlightEnabled, false);
			// -1 marks an unset length, which computeBounds replaces with the width of "-".
			tickLength = (int) typedArray.getDimension(R.styleable.UserProfileChartView_chartTickLength, -1.0f);

			typedArray.recycle();
		}
	}

	/**
	 * The label half-width is half the width of "00" in 24-hour mode, or half the width of the
	 * longer of the 0 and 24 labels, rounded. Example: a width of 31 gives 16. The 0 and 24
	 * anchors sit that far from the edges, and the other hours sit at quarter steps between them.
	 */
	private void computeBounds() {
		String longestLabel = (label0.length() >= label24.length()) ? label0 : label24;
		Rect labelBounds = new Rect();
		labelPaint.getTextBounds("99°", 0, 3, labelBounds);

		int labelWidth = labelBounds.width();
		int labelHeight = labelBounds.height();
		labelPaint.getTextBounds("-", 0, 1, labelBounds);

		// The sentinel is replaced only once, and the measured length is kept for later layouts.
		if (tickLength == -1) {
			tickLength = labelBounds.width();
		}
		if (is24Hour) {
			labelPaint.getTextBounds("00", 0, 2, labelBounds);
		} else {
			labelPaint.getTextBounds(longestLabel, 0, longestLabel.length(), labelBounds);
		}

		labelWidth = (int) ((labelBounds.width() * 0.5f) + 0.5f);

		int labelAreaHeight = tickLength + tickSpacing * 2;
		// "|pP" is measured to cover both ascender and descender height for the label strip.
		labelPaint.getTextBounds("|pP", 0, 3, labelBounds);
		labelAreaHeight += labelBounds.height();
		// Calculate hour bounds
		labelPaint.getTextBounds(label0, 0, label0.length(), hour0Bounds);
		// Each hour rectangle has zero width and spans the bottom text-height strip, so its center
		// gives the label anchor.
		int x = (int) viewHeight - labelBounds.height();
		hour0Bounds.set(labelWidth, x, labelWidth, (int) viewHeight);
		// Example: viewWidth 400 and half-width 16 leave 368 px, so 6h is at 108, 12h at 200, 18h
		// at 292 and 24h at 384.
		x = labelWidth + (int) ((viewWidth - (labelWidth + labelWidth)) * 0.25f);
		hour6Bounds.set(x, (int) viewHeight - labelBounds.height(), x, (int) viewHeight);

		x = labelWidth + (int) ((viewWidth - (labelWidth + labelWidth)) * 0.5f);
		hour12Bounds.set(x, (int) viewHeight - labelBounds.height(), x, (int) viewHeight);

		x = labelWidth + (int) ((viewWidth - (labelWidth + labelWidth)) * 0.75f);
		hour18Bounds.set(x, (int) viewHeight - labelBounds.height(), x, (int) viewHeight);

		x = (int) viewWidth - labelWidth;
		hour24Bounds.set(x, (int) viewHeight - labelBounds.height(), x, (int) viewHeight);

		// Calculate chart bounds
		x = hour24Bounds.centerX();
		// The chart runs from the 0h anchor to the 24h anchor and ends above the label area, which
		// is tickLength plus 2*tickSpacing plus the text height.
		chartRect.set(labelWidth, 0, x, (int) viewHeight - labelAreaHeight);
	}

	public void clearFocusedPeriod() {
		focusedPeriod = null;
	}

	@Override
	public void invalidate() {
		// Bounds are recomputed without a nested invalidate before each redraw request.
		refreshLayout(false);
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawLabels(canvas);

		// Draw chart background
		canvas.drawRect(chartRect, backgroundPaint);

		// Draw chart
		double offset = chartRect.left;

		float centerY = chartRect.centerY();

		// Draw grid to indicate hours
		for (int i = 0; i < 24; i++) {
			float left = minuteToX(60 * i + 2, offset);
			float top = centerY;
			float right = minuteToX(60 * i + 58, offset);
			float bottom = top;

			canvas.drawLine(left, top, right, bottom, gridPaint);
		}

		Paint focusedPaint = (focusedPeriod == null) ? periodPaint : focusPaint;

		if (periods != null) {
			for (Period period : periods) {
				// The focused period is skipped here and drawn after the loop, so it ends up on
				// top.
				if (period.equals(focusedPeriod)) {
					continue;
				}
				int start = period.getStartMinute();

				// Splits the period at hour boundaries and trims 2 minutes at each boundary so
				// that the segments line up with the grid. Example: 90..200 gives 90..118,
				// 122..178 and 182..200.
				while (start < period.getEndMinute()) {
					float left = minuteToX(start + ((start % 60 == 0) ? 2 : 0), offset);
					int end = start;
					end -= (end % 60);
					end += 60;

					if (end > period.getEndMinute()) {
						end = period.getEndMinute();
					}

					float right = minuteToX(end - ((end % 60 == 0) ? 2 : 0), offset);
					float top = centerY;
					float bottom = top;

					canvas.drawLine(left, top, right, bottom, focusedPaint);

					start = end;
				}
			}

			// The focused period gets the same hour split, is drawn with periodPaint, and is drawn
			// even if it is not in the list.
			if (focusedPeriod != null) {
				int start = focusedPeriod.getStartMinute();
				while (start < focusedPeriod.getEndMinute()) {
					float left = minuteToX(start + ((start % 60 == 0) ? 2 : 0), offset);
					int end = start;
					end -= (end % 60);
					end += 60;

					if (end > focusedPeriod.getEndMinute()) {
						end = focusedPeriod.getEndMinute();
					}

					float right = minuteToX(end - ((end % 60 == 0) ? 2 : 0), offset);
					float top = centerY;
					float bottom = top;

					canvas.drawLine(left, top, right, bottom, periodPaint);

					start = end;
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Both dimensions are refreshed here before the bounds are recomputed.
		viewHeight = getHeight();
		viewWidth = getWidth();
		computeBounds();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the height is refreshed here, so the width comes from the last layout.
		viewHeight = getHeight();
		computeBounds();
	}

	/**
	 * A null list or an out-of-range index clears the focus. Neither setter triggers a redraw.
	 */
	public void setFocusedPeriod(int position) {
		if ((this.periods == null) || (position < 0) || (position >= this.periods.size())) {
			clearFocusedPeriod();
		} else {
			focusedPeriod = periods.get(position);
		}
	}

	/**
	 * With no list the focus is cleared. Otherwise the period is stored as given, without checking
	 * that it is in the list.
	 */
	public void setFocusedPeriod(Period period) {
		if (this.periods == null) {
			clearFocusedPeriod();
		} else {
			this.focusedPeriod = period;
		}
	}

	public void setPeriodList(List<Period> periodList) {
		this.periods = periodList;
		// A redraw is requested because the data changed.
		refreshLayout(true);
	}
}
