/*
 * Draws a ring gauge with four parts: a thin full circle, a thicker arc starting at twelve o'clock
 * whose sweep shows a value mapped onto the minValue to maxValue range, an optional top label, and
 * the formatted value with its unit in the middle. The XML constructor reads attributes into the
 * fields before initPaints builds the two shared paints, so setters called earlier only store
 * their values. onMeasure passes the view size to setSize, which derives the radius that every
 * drawing step uses. setValue moves the arc at once, while animateValue and animateColor drive
 * sweepAngle and the arc colour through ValueAnimators that request a redraw on each frame. In
 * inverted mode a lower value gives a fuller arc.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import java.text.DecimalFormat;
import java.text.Format;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.ColorTransition;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class Circle extends View {

    private static final String TAG = Circle.class.getSimpleName();

    private float height = 0.0f;
    private float width = 0.0f;
    private int color = Color.WHITE;
    private int textColor = Color.WHITE;

    /**
     * Current arc sweep in degrees, measured clockwise from the top; onDraw reads it and the
     * animators write it frame by frame.
     */
    private float sweepAngle = 0.0f;
    private float minValue = 0.0f;
    private float maxValue = 360.0f;

    private int valueTextSize = 100;
    private int labelTextSize = 50;

    private float value;
    /**
     * Only used in inverted animateValue: values above it shrink the arc, values at or below it
     * fill the arc completely.
     */
    private float awesomePingThreshold = 100;

    /**
     * When true, setValue and animateValue measure the arc from maxValue downward and a zero value
     * is shown as the infinity sign.
     */
    private boolean invertedValue = false;
    private String valueText;
    private float radius = 0;
    private float strokeWidth = 5.0f;
    /**
     * The progress arc is drawn with this width, and the background circle with strokeWidth, both
     * through the same arcPaint.
     */
    private float arcStrokeWidth = strokeWidth * 4f;
    private float padding = strokeWidth * 2f;


    /**
     * When set, onDraw shifts the canvas so that the radius-sized drawing box is placed around
     * this point.
     */
    private PointF center = null;
    private Paint arcPaint = null;
    private Paint textPaint = null;

    //animation variables
    private ValueAnimator animator = null;
    private Interpolator interpolator = null;

    /**
     * Formats the centre value; "0.0" keeps one decimal, so 12.345 is shown as 12.3.
     */
    private DecimalFormat numberFormat = new DecimalFormat("0.0");
    private String unit = "";
    private String label = "";
    private boolean showValueLabel = true;
    private int topLabelOffset = 8;
    private int valueLabelOffset = 20;
    private int colorChangeAnimationTime = 900;

    public Circle(Context context) {
        super(context);
        initPaints();
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.custom, 0, 0);
        if (!this.isInEditMode()) {
            try {
                setColor(attributes.getColor(R.styleable.custom_customColor, Color.WHITE));
                setTextColor(attributes.getColor(R.styleable.custom_valueTextColor, Color.WHITE));
                // minValue is checked against the default maxValue of 360 before the maxValue
                // attribute is applied, so a minValue attribute of 360 or more throws here.
                setMinValue(attributes.getInteger(R.styleable.custom_minValue, 0));
                setMaxValue(attributes.getInteger(R.styleable.custom_maxValue, 360));
                setUnit(attributes.getString(R.styleable.custom_unit));
                // Computed after min and max are set because valueToAngle clamps and scales by
                // them.
                sweepAngle = valueToAngle(attributes.getInteger(R.styleable.custom_startValue, 0));
                valueTextSize = attributes.getDimensionPixelSize(R.styleable.custom_valueTextSize, AppUtils.dipToPixels(context, 100));
                labelTextSize = attributes.getDimensionPixelSize(R.styleable.custom_labelTextSize, AppUtils.dipToPixels(context, 100));
                // These three dp sizes replace the pixel defaults from the field initialisers
                // whenever the view is inflated outside edit mode.
                strokeWidth = AppUtils.dipToPixels(context, 2);
                arcStrokeWidth = AppUtils.dipToPixels(context, 6);
                padding = AppUtils.dipToPixels(context, 4);
                label = attributes.getString(R.styleable.custom_topLabel);
                showValueLabel = attributes.getBoolean(R.styleable.custom_showValueLabel, true);
                invertedValue = attributes.getBoolean(R.styleable.custom_inverted, false);
                topLabelOffset = (int) getResources().getDimension(R.dimen.speed_circle_top_label_offset);
                valueLabelOffset = (int) getResources().getDimension(R.dimen.speed_circle_value_label_offset);

                // DecimalFormat rejects a malformed pattern with an exception, which is logged
                // before falling back to the "0.0" pattern.
                String formatter = attributes.getString(R.styleable.custom_numberFormat);
                if (formatter != null && !formatter.isEmpty()) {
                    try {
                        numberFormat = new DecimalFormat(attributes.getString(R.styleable.custom_numberFormat));

                    } catch (Exception e) {
                        Logger.logExceptionWithTag(TAG, e);
                        numberFormat = new DecimalFormat("0.0");
                    }
                } else {
                    numberFormat = new DecimalFormat("0.0");
                }
            } finally {
                attributes.recycle();
            }
        }
        initPaints();
    }


    /**
     * Runs after the constructors have filled the fields, so the paints take the colours, stroke
     * width and text size read from attributes.
     */
    private void initPaints() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(this.color);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(valueTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // From Lollipop the platform anticipate-overshoot interpolator is loaded from resources,
        // and earlier releases build one directly, so the arc briefly swings past its target in
        // both cases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(this.getContext(), android.R.interpolator.anticipate_overshoot);
        } else {
            interpolator = new AnticipateOvershootInterpolator();
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save is only called when center is set, and restore uses the same check, so the save and
        // restore calls stay paired.
        if (center != null) {
            canvas.save();
            canvas.translate(this.center.x - radius, this.center.y - radius);
        }

        // Nothing is drawn until onMeasure has supplied a non-zero size, which keeps the radius
        // from being used before setSize has computed it.
        if (height != 0 && width != 0) {
            drawBackground(canvas);
            drawProgressArc(canvas);
            drawLabels(canvas);
        }
        if (center != null) {
            canvas.restore();
        }
    }

    private void drawBackground(Canvas canvas) {
        // The background circle is inset by padding so that it lines up with the arc's bounding
        // box in drawProgressArc.
        canvas.drawCircle(width / 2, height / 2, radius - padding, arcPaint);
    }

    private void drawProgressArc(Canvas canvas) {
        //draws the arc based on the value and the speed
        arcPaint.setStrokeWidth(arcStrokeWidth);
        // Starts at -90 degrees, which is straight up; a sweep of zero or less is drawn as 1
        // degree so that an empty gauge still shows a dot.
        canvas.drawArc(new RectF(width / 2 - radius + padding, height / 2 - radius + padding, width / 2 + radius - padding, height / 2 + radius - padding), -90, sweepAngle <= 0 ? 1 : sweepAngle, false, arcPaint);
        // Restores the thin stroke because arcPaint is shared with drawBackground on the next
        // frame.
        arcPaint.setStrokeWidth(strokeWidth);

    }

    private void drawLabels(Canvas canvas) {
        // Draw top label
        if (label != null && !label.isEmpty()) {
            textPaint.setTextSize(labelTextSize);
            canvas.drawText(label, width / 2, padding + topLabelOffset, textPaint);
        }

        // Draw the inner text in the circle and label
        if (showValueLabel) {
            textPaint.setTextSize(valueTextSize);

            // A negative value prints "-", an inverted zero prints the infinity sign, and anything
            // else goes through numberFormat.
            if (value < 0) {
                valueText = "-";
            } else if (invertedValue == true && value == 0) {
                valueText = "\u221e";
            } else {
                valueText = numberFormat.format(this.value);
            }

            // The value and the unit under it share one textPaint, so the text size is switched
            // before each drawText call.
            canvas.drawText(valueText, width / 2, height / 2 + padding, textPaint);
            textPaint.setTextSize(labelTextSize);
            canvas.drawText(unit, width / 2, height / 2 + padding + valueLabelOffset, textPaint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes as given, whatever the measure mode, and setSize derives the radius
        // from them before the dimensions are recorded.
        this.setSize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        invalidate();
    }

    //sets the bar color in the circle
    public void setColor(int color) {
        this.color = color;
        // arcPaint is still null while the XML constructor applies attributes; the colour is then
        // only stored and later picked up by initPaints.
        if (arcPaint != null) {
            arcPaint.setColor(this.color);
            postInvalidate();
        }
    }

    public int getColor(){
        return this.color;
    }

    public void animateColor(int newColour) {
        animateColor(newColour, colorChangeAnimationTime);
    }

    public void animateColor(int newColour, int duration) {
        // Each call starts a new animator that moves from the current colour to the new one over
        // duration milliseconds, calling setColor on every frame.
        if (this.color != newColour) {
            final ColorTransition transition = new ColorTransition(color, newColour);

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    setColor(transition.getColor(fraction));
                }
            });
            animator.start();
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (textPaint != null) {
            textPaint.setColor(this.textColor);
        }
    }

    /**
     * Both bounds must be non-negative and minValue must stay strictly below maxValue, so the
     * range used in valueToAngle is positive.
     */
    public void setMinValue(float minValue) {
        if (minValue < 0) {
            throw new IllegalArgumentException("minValue < 0");
        }
        if (minValue > this.maxValue) {
            throw new IllegalArgumentException("minValue > mMaxValue");
        }
        if (minValue == this.maxValue) {
            throw new IllegalArgumentException("minValue == mMaxValue");
        }
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        if (maxValue < 0) {
            throw new IllegalArgumentException("maxValue < 0");
        }
        if (maxValue < this.minValue) {
            throw new IllegalArgumentException("maxValue < mMinValue");
        }
        if (maxValue == this.minValue) {
            throw new IllegalArgumentException("maxValue == mMinValue");
        }
        this.maxValue = maxValue;
    }


    /**
     * sets the remaining angle value
     */
    public void setValue(float value) {
        // Negative values are ignored. In inverted mode the angle is taken from maxValue minus
        // value, so with max 100 a value of 25 sweeps 270 degrees. The arc changes without
        // animation.
        if (value < 0) {
            return;
        }
        this.value = value;
        sweepAngle = valueToAngle(invertedValue ? this.maxValue - value : value);
        postInvalidate();
    }

    public void animateValue(final float value) {
        animateValue(value, null);
    }

    /**
     * sets the remaining angle value
     */
    public void animateValue(float value, final View invalidateTarget) {
        // Negative input is dropped only in normal mode; in inverted mode zero or less is replaced
        // below.
        if (value < 0 && !invertedValue) {
            return;
        }

        this.value = value;

        // An inverted value of zero or less is displayed as 0 (the infinity sign) and animated as
        // 100000, which makes localValue negative and turns it into the 2-value line below.
        if(value <= 0 && invertedValue) {
            value = 100000;
            this.value = 0;
        }

        float localValue = value;

        if(invertedValue) {
            localValue = maxValue - value;
        }

        // Example with inverted mode, maxValue 1000 and threshold 100: a value of 300 gives 1000 -
        // 300 + 100 = 800. A value of 50 gives 950 and then falls through to the full maxValue. In
        // normal mode a value of 0 becomes 2, a short line.
        if (localValue <= 0) {
            // to draw a line
            localValue = 2;
        } else if (invertedValue && value > awesomePingThreshold) {
            localValue = maxValue - value + awesomePingThreshold;
        }else if(invertedValue){
            localValue = maxValue;
        }

        final float angle = valueToAngle(localValue);

        // end jumps the running animation to its final angle before cancel, and the new animation
        // then starts from that sweepAngle.
        if (animator != null && animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(sweepAngle, angle);
        animator.setDuration(950);
        // Uses the anticipate-overshoot interpolator chosen in initPaints.
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (float) animation.getAnimatedValue();
                // A caller can redirect the per-frame redraw to another view, for example a parent
                // that draws this gauge itself.
                if (invalidateTarget != null) {
                    invalidateTarget.postInvalidate();
                } else {
                    postInvalidate();
                }
            }
        });

        animator.start();
    }

    /**
     * Sets the size of the view. This is called automatically in {@code onMeasure}
     *
     * @param width  Width in pixels.
     * @param height Height in pixels.
     */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        // A landscape box uses half the height. Otherwise the radius is half the width minus
        // padding and another 15 dp converted to pixels; for example a width of 300 px gives 150 -
        // padding - that margin.
        radius = this.width > this.height ? this.height / 2 : this.width / 2 - padding - AppUtils.dipToPixels(getContext(), 15);
        postInvalidate();
    }

    /**
     * Converts a numerical value to an angle, clamped to the minValue and maxValue.
     *
     * @param value Value to convert.
     * @return Angle of 360 degrees times the value divided by the range between minValue and maxValue.
     */
    private float valueToAngle(float value) {
        // Clamps to 0, then to maxValue, then to minValue. The clamped value is not shifted by
        // minValue: with min 0 and max 100, 25 gives 90 degrees, and with min 20 and max 100, 60
        // gives 360 * 60 / 80 = 270 degrees.
        if (value < 0) {
            value = 0;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        if (value < minValue) {
            value = minValue;
        }
        final float range = maxValue - minValue;
        return 360f * value / (range == 0 ? 1 : range);
    }

    public float getMinValue() {
        return this.minValue;
    }

    public String getUnit() {
        return unit;
    }

    public float getMaxValue() {
        return this.maxValue;
    }

    public float getRadius() {
        // Adds half the arc stroke so the result reaches the outer edge of the thick arc.
        return radius + arcStrokeWidth / 2.0f;
    }

    public float getValue() {
        // Returns the current sweep angle in degrees, not the stored value field.
        return sweepAngle;
    }

    /**
     * sets the suffix value
     *
     * @param unit ex:- km
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setNumberFormat(Format format) {
        // The cast throws ClassCastException for any Format that is not a DecimalFormat.
        numberFormat = (DecimalFormat) format;
    }

    /**
     * sets the label value
     *
     * @param label ex:- km/h
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Whether to show the value and label in the middle of the circle
     *
     * @param show true for yes, false for no
     */
    public void setShowValueLabel(boolean show) {
        this.showValueLabel = show;
    }

    /**
     * sets the color changing animation time in miliseconds
     */
    public void setColorChangeAnimationTime(int time) {
        this.colorChangeAnimationTime = time;
    }

    public void setShowInvertedValue(boolean showInvertedValue) {
        this.invertedValue = showInvertedValue;
    }

    public void setMaxAwesomePingValue(float awesomePingThreshold) {
        this.awesomePingThreshold = awesomePingThreshold;
    }
}
