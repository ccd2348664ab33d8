/*
 * Draws a circular slider made of a track arc, an optional progress arc and a draggable handle,
 * and maps the handle's angle linearly onto a float range. Angles are screen degrees with y
 * pointing down, so 0 is the right side and values grow clockwise. touchAngle drives everything:
 * touch events and setValue write it, updateValue derives value from it and notifies listeners,
 * and onDraw places the handle and progress from it. onLayout sets the centre and the inner
 * dead-zone radius that touch handling depends on.
 */
package de.eq3.ble.key.android.view;

import res.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;


import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A circular arc slider whose handle angle maps onto a value range.
 */
public class OpenArcView extends View {

    private Paint progressPaint;
    private Paint trackPaint;
    private Drawable handleDrawable;
    private Drawable pressedHandleDrawable;
    private int progressWidth = 5;
    private int trackWidth;
    private int startAngle = 135;
    private int sweepAngle = 270;
    private int arcOffset;
    int midAngle;
    private int baseAngle = 270;
    private int touchAngle = startAngle + 180;
    private RectF arcBounds;
    private PointF handlePosition;
    private PointF center = new PointF(0, 0);
    private float handleRadius = 20;
    Matrix rotationMatrix;
    float touchRadius;
    private boolean dragging = false;



    private float value;
    private float lastValue;
    private float minValue;
    private float maxValue;
    private boolean showProgress;
    private int trackColor;
    private int progressColor;
    private boolean enabled = true;
    float inset = 0;

    private Paint knobPaint;

    private boolean pressed = false;

    private boolean limitSweep = true;

    public OpenArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(attrs);
        initPaints();
    }

    /**
     * Returns the screen angle from the centre to the point, truncated to a whole degree in 0 to
     * 359. A point straight below the centre gives 90.
     */
    private int angleAt(float x, float y) {
        float dX = x - center.x;
        float dY = y - center.y;


        double radians = Math.atan2(dY, dX);

        // and convert to degrees
        double degree = Math.toDegrees(radians);
        if (degree < 0) {
            return (int) (degree + 360);
        } else {
            return (int) degree;
        }
    }

    private void initPaints() {
        rotationMatrix = new Matrix();
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setColor(progressColor);

        arcBounds = new RectF(0, 0, 0, 0);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(trackWidth);
        trackPaint.setColor(trackColor);

        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(progressColor);


        handlePosition = new PointF(0, 0);

        setClickable(isClickable());

        handleDrawable = getResources().getDrawable(
                R.drawable.arc_handle);
        pressedHandleDrawable = getResources().getDrawable(
                R.drawable.arc_handle_pressed);
    }

    /**
     * Points within touchRadius of the centre form a dead zone that touches ignore.
     */
    private boolean isOutsideTouchRadius(float x, float y) {
        float dX = x - center.x;
        float dY = y - center.y;

        float distance = (float) Math.sqrt(dX * dX + dY * dY);
        return distance > touchRadius;
    }

    private void notifyListeners() {
        Iterator<OnValueChangeListener> iterator = listeners.iterator();
        // every entry in the list is told the new value
        while (iterator.hasNext()) {
            iterator.next().onValueChanged(value);
        }
    }

    private void readStyleAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.OpenArcView, 0, 0);

        if (a != null) {
            minValue = a.getFloat(R.styleable.OpenArcView_arcMinValue, 0f);
            maxValue = a.getFloat(R.styleable.OpenArcView_arcMaxValue, 100f);
            progressWidth = a.getDimensionPixelSize(R.styleable.OpenArcView_arcProgressWidth, 5);
            trackWidth = a.getDimensionPixelSize(R.styleable.OpenArcView_arcTrackWidth, 2);
            showProgress = a.getBoolean(R.styleable.OpenArcView_arcShowProgress, true);

            startAngle = a.getInt(R.styleable.OpenArcView_arcStartAngle, 135);
            sweepAngle = a.getInt(R.styleable.OpenArcView_arcSweepAngle, 270);

            trackColor = a.getColor(R.styleable.OpenArcView_arcTrackColor,
                    getResources().getColor(android.R.color.darker_gray));
            progressColor = a.getColor(R.styleable.OpenArcView_arcProgressColor,
                    getResources().getColor(android.R.color.holo_blue_light));
            handleRadius = a.getDimensionPixelSize(R.styleable.OpenArcView_arcHandleRadius, 20);

            // A negative sweep becomes its positive equivalent, so -90 turns into 270. Sweeps over
            // a full turn are capped at 360.
            if (sweepAngle < 0) {
                sweepAngle = sweepAngle + 360;
            } else if (sweepAngle > 360) {
                sweepAngle = 360;
            }

            computeAngles();

            // The initial angle is relative to the start, so the default of 0 places the handle at
            // minValue.
            touchAngle = startAngle + a.getInt(R.styleable.OpenArcView_arcInitialAngle, 0);

            updateValue(false);
            a.recycle();
        }
    }

    /**
     * Derives the rotation-from-top values used in onDraw. With the defaults (start 135, sweep
     * 270), arcOffset is 225, the arc start measured clockwise from the top. midAngle is (45 +
     * 135) / 2 + 90 = 180, the middle of the gap below the centre.
     */
    private void computeAngles() {
        arcOffset = startAngle + 90;
        if (arcOffset >= 360) {
            arcOffset = startAngle - 270;
        }

        midAngle = startAngle + sweepAngle;
        if (midAngle >= 360) {
            midAngle = midAngle - 360;
        }
        midAngle = (midAngle + startAngle) / 2 + 90;

        if (sweepAngle == 360) {
            limitSweep = false;
        }
    }

    private void refreshValue() {
        updateValue(false);
    }

    /**
     * newAngle is the clockwise distance from the start. Inside the sweep the value is linear:
     * with a 0 to 100 range and the defaults, the top (270) gives newAngle 135 and value 50. In
     * the gap the value snaps to the nearer end. Touch 90 gives newAngle 315, which is 45 past the
     * sweep and not more than half the 90 degree gap, so it yields maxValue; touch 100 is 55 past,
     * so it yields minValue.
     */
    private void updateValue(boolean fromUp) {
        int newAngle = touchAngle - startAngle;
        if (newAngle < 0) {
            newAngle = newAngle + 360;
        }

        if (newAngle > sweepAngle) {
            if (newAngle - sweepAngle > (360 - sweepAngle) / 2) {
                value = minValue;
            } else {
                value = maxValue;
            }
        } else {
            if (newAngle == 360) {
                value = maxValue;
            } else {
                value = minValue
                        + (maxValue - minValue) * newAngle / sweepAngle;
            }
        }
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }

        // Listeners hear only real changes, except that a release (fromUp) notifies even when the
        // value is unchanged.
        if (value != lastValue || fromUp) {
            lastValue = value;
            notifyListeners();
        }
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, trackPaint);

        // Converts the screen angle into a clockwise rotation from the top of the circle, because
        // the handle is placed by rotating the top-centre point. Screen 270 becomes 0.
        float handleAngle = touchAngle - baseAngle;

        if (handleAngle < 0) {
            handleAngle = handleAngle + 360;
        }

        // With the default angles, a handle dragged into the gap is drawn at the nearer end.
        // Rotations above 135 up to 180 stick to 135, the arc's end, and those between 180 and 225
        // stick to 225, its start.
        if (limitSweep) {
            if (handleAngle <= midAngle && handleAngle > startAngle) {
                handleAngle = startAngle;
            } else if (handleAngle > midAngle && handleAngle < (startAngle + 90)) {
                // oversweeping to the beginning -> stay on max
                handleAngle = startAngle + 90;
            }
        }

        // Progress is measured from the arc start, so rotation 225 gives 0 and rotation 135 gives
        // 270, the full default sweep.
        float progressSweep = handleAngle - arcOffset;
        if (progressSweep < 0) {
            progressSweep += 360;
        }

        if (showProgress) {
            canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
        }

        if (enabled) {
            rotationMatrix.reset();
            // Rotating the top-centre of the arc bounds about the centre gives the handle's
            // centre. The drawable is a square of twice handleRadius around that point.
            float[] kniff = { arcBounds.centerX(), arcBounds.top };

            rotationMatrix.preRotate(handleAngle, arcBounds.centerX(), arcBounds.centerY());
            rotationMatrix.mapPoints(kniff);

            handlePosition.set(kniff[0], kniff[1]);

            if (pressed) {
                pressedHandleDrawable.setBounds((int) (kniff[0] - handleRadius),
                        (int) (kniff[1] - handleRadius), (int) (kniff[0] + handleRadius),
                        (int) (kniff[1] + handleRadius));
                pressedHandleDrawable.draw(canvas);
            } else {
                handleDrawable.setBounds((int) (kniff[0] - handleRadius),
                        (int) (kniff[1] - handleRadius), (int) (kniff[0] + handleRadius),
                        (int) (kniff[1] + handleRadius));
                handleDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            int width = right - left;
            int height = bottom - top;
            int size = width;


            if (width > height) {
                size = height;
            }

            // The inset of stroke width plus handle radius keeps the handle inside the view at
            // every angle. On a 300 by 400 layout the arc box is 300 square, and touches within 50
            // pixels of its centre are ignored.
            inset = progressWidth + handleRadius;


            arcBounds.set(inset, inset, size - inset, size - inset);
            center.set(arcBounds.centerX(), arcBounds.centerY());
            touchRadius = size / 6f;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // how wide should this widget be as specified by the parent
        int widthSize = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
        int heightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // The view is made square from the smaller of the available content width and height, with
        // the padding then added back.
        int desiredSize = Math.min(widthSize, heightSize);

        // in case we have something like wrap_content
        setMeasuredDimension(getPaddingLeft() + desiredSize + getPaddingRight(), getPaddingTop()
                + desiredSize + getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is disabled or not clickable, the event is still consumed but nothing
        // changes.
        if (!isClickable() || !isEnabled()) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            // A press in the dead zone returns false, so this view gets no more events from that
            // gesture. A press elsewhere only marks the handle pressed without moving it.
            if (!isOutsideTouchRadius(x, y)) {
                return false;
            }

            setPressed(true);
            pressed = true;
            refreshValue();

            break;
        case MotionEvent.ACTION_MOVE:
            // Moves inside the dead zone are ignored and leave the last angle in place.
            if (!isOutsideTouchRadius(x, y)) {
                return false;
            }

            dragging = true;
            touchAngle = angleAt(x, y);
            invalidate();
            refreshValue();

            break;
        case MotionEvent.ACTION_UP:
            pressed = false;
            // A lift inside the inner touch radius keeps the last dragged angle, as move does.
            if (isOutsideTouchRadius(x, y)) {
                touchAngle = angleAt(x, y);
            }
            invalidate();
            setPressed(false);
            dragging = false;
            updateValue(true);
            break;
        // A cancelled gesture keeps the angle last reached by a move and sends no release
        // notification.
        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            setPressed(false);
            dragging = false;
            break;

        default:
            return false;
        }

        return true;
    }

    /**
     * The current value and handle angle are left as they are; the new bound takes effect at the
     * next updateValue.
     */
    public void setArcMaxValue(float maxValue2) {
        this.maxValue = maxValue2;
    }

    public void setArcMinValue(float minValue2) {
        this.minValue = minValue2;

    }

    @Override
    public void setClickable(boolean clickable) {
        // The enabled flag only decides whether onDraw draws the handle. setEnabled writes the
        // same flag, so whichever of the two is called last wins.
        this.enabled = clickable;
        super.setClickable(clickable);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }

    public void setValue(float value) {

        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        // Inverts the mapping in updateValue, rounded to a whole degree. refreshValue then
        // recomputes value from that angle, so stored values are quantised: with a 0 to 100 range,
        // setValue(33) gives 89 degrees past the start and a value of about 32.96.
        touchAngle =
                (int) ((double) (value - minValue) * sweepAngle / (maxValue - minValue) + .5) + startAngle;

        refreshValue();
        invalidate();
    }

    List<OnValueChangeListener> listeners = new LinkedList<OnValueChangeListener>();

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }



}
