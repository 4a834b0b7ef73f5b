/*
 * Horizontal slider with a fixed set of labelled stops. It draws a track, one dot per entry, a
 * colored progress line up to the thumb, and a label under each dot, with the selected label
 * larger. onMeasure computes the stop positions into points and places the thumb; every draw
 * method relies on that array, so drawing waits until width and height are known. A finger lift
 * maps the touch x to a segment and calls animateToIndex. That method chains three 110 ms
 * animators, on thumbOffset, thumbX and thumbOffset again, and reports the new index to the
 * TimeSliderListener only when the last one ends. setValue changes the selection at once and does
 * not notify.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeSliderListener;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class TimeSlider extends View implements View.OnTouchListener {
    private static final String TAG = TimeSlider.class.getSimpleName();
    private static final int DEFAULT_FOREGROUND_COLOR = Color.parseColor("#FF213453");

    /**
     * Default stops used by the one-argument constructor. The attribute constructor replaces them
     * with android:entries.
     */
    private static final CharSequence[] labels = new String[]{"Today", "1 week", "1 month", "3 months"};
    private float height = 0;
    private float width = 0;
    private int color = Color.WHITE;
    private int foregroundColor = DEFAULT_FOREGROUND_COLOR;
    private Paint paint = null;
    /**
     * dotRadius and padding are pixel values set in onMeasure from 7 dp and 12 dp. padding is also
     * the full thumb radius.
     */
    private int dotRadius = 0;
    private int padding = 0;
    private Rect textBounds = new Rect();
    private float touchX = 0;
    private int largeTextSize = 14;
    private int smallTextSize = 10;
    private CharSequence[] entries = labels;
    private int selectedIndex = 0;
    /**
     * One stop position per entry, with the same length as entries. It is allocated in the
     * constructors and filled in onMeasure.
     */
    private PointF[] points = null;
    private ValueAnimator thumbAnimator = null;
    private ValueAnimator offsetAnimator = null;
    private Interpolator interpolator = null;
    /**
     * thumbX is the x of the thumb and the end of the progress line. thumbOffset is subtracted
     * from the thumb and shadow radii while animateToIndex runs.
     */
    private float thumbX = 0;
    private float thumbOffset = 0;
    private TimeSliderListener listener = null;
    /**
     * Own enabled flag, read by onTouch through the overridden isEnabled.
     */
    private boolean enabled = true;

    public TimeSlider(Context context) {
        super(context);
        points = new PointF[entries.length];
        init();
    }

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        //get custom attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});

        try {
            // A failure while reading entries, including fewer than two, is logged instead of
            // thrown, and construction continues.
            entries = ta.getTextArray(0);

            points = new PointF[entries.length];

            if (entries.length < 2) {
                throw new IllegalArgumentException("Array must be greater than 2");
            }
        } catch (Exception e) {
            Logger.logExceptionWithTag(TAG, e);
        } finally {
            ta.recycle();
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom, 0, 0);

        try {
            // Color and initial index come from the custom styleable array. setValue only records
            // the index here because width is still 0; onMeasure later moves the thumb to it.
            setColor(a.getColor(R.styleable.custom_sliderColor, Color.WHITE));
            setForegroundColor(a.getColor(R.styleable.custom_sliderForegroundColor, DEFAULT_FOREGROUND_COLOR));
            setValue(a.getInteger(R.styleable.custom_startValue, 0));
        } finally {
            a.recycle();
        }

        init();
    }

    public void setOnTimeSliderValueChange(TimeSliderListener listener) {
        this.listener = listener;
    }

    private void init() {
        setOnTouchListener(this);
        // One paint is shared by every draw method, and each sets its own color and style before
        // drawing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtils.dipToPixels(getContext(), 3));
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.accelerate_decelerate);
        } else {
            interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((height == 0 || width == 0)) {
            return;
        }

        drawTrack(canvas);
        drawDots(canvas);
        drawProgress(canvas);
        drawThumb(canvas);
        drawLabels(canvas);
    }

    private void drawLabels(Canvas canvas) {
        //-----------------------
        // draw labels-------
        //---------------------
        textBounds = new Rect();

        //draw first label
        paint.setTextSize(selectedIndex == 0 ? largeTextSize : smallTextSize);
        // The first label starts padding left of its dot, middle labels are centered on theirs,
        // and the last ends half a padding past its dot. This keeps the end labels inside the
        // view. Each baseline sits padding plus 1.5 text heights below its dot.
        String text = entries[0].toString();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, points[0].x - padding, (points[0].y + padding + (textBounds.height() * 1.5f)), paint);


        // draw rest of the labels except the last one
        for (int i = 1; i < entries.length - 1; i++) {
            paint.setTextSize(selectedIndex == i ? largeTextSize : smallTextSize);
            text = entries[i].toString();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, (points[i].x) - (textBounds.width() / 2), (points[i].y + padding + (textBounds.height() * 1.5f)), paint);
        }

        //draw last label
        paint.setTextSize(selectedIndex == entries.length - 1 ? largeTextSize : smallTextSize);
        text = entries[entries.length - 1].toString();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, points[entries.length - 1].x - (textBounds.width()) + (padding / 2), (points[entries.length - 1].y + padding + (textBounds.height() * 1.5f)), paint);
    }

    private void drawProgress(Canvas canvas) {
        //draw progress
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // All points share one y, so this is a straight line from the first dot to the thumb.
        canvas.drawLine(points[0].x, points[0].y, thumbX, points[selectedIndex].y, paint);
    }


    private void drawThumb(Canvas canvas) {
        paint.setColor(color);

        //----------------------
        // draw thumb--------
        //--------------------

        paint.setStyle(Paint.Style.FILL);

        //draw thumb shadow
        if (!(points[selectedIndex].x < thumbX - 0.5f || points[selectedIndex].x > thumbX + 0.5f)) {
            // Shadow and thumb are drawn only while thumbX is within half a pixel of the selected
            // dot. During the slide stage only the progress line and the passed dots show. The
            // shadow is moved down by a tenth of padding, with radius 1.1 padding minus
            // thumbOffset, so it rims the thumb.
            paint.setShader(new RadialGradient(points[selectedIndex].x, points[selectedIndex].y + (padding * 1.1f - padding), padding * 1.1f - thumbOffset, Color.BLACK, 0, Shader.TileMode.CLAMP));
            canvas.drawCircle(points[selectedIndex].x, points[selectedIndex].y + (padding * 1.1f - padding), padding * 1.1f - thumbOffset, paint);
            paint.setShader(null); //reset shader
        }

        //draw progress dots
        for (int i = 0; i < points.length; i++) {
            // Dots at or left of thumbX are redrawn in the thumb color, which marks the range
            // already covered.
            if (points[i].x <= thumbX) {
                canvas.drawCircle(points[i].x, points[i].y, dotRadius, paint);
            }
        }

        //draw thumb
        if (!(points[selectedIndex].x < thumbX - 0.5f || points[selectedIndex].x > thumbX + 0.5f)) {
            // The radius is padding minus thumbOffset. At an offset of padding minus dotRadius
            // this circle is exactly dot-sized, and at 0 it is full size.
            canvas.drawCircle(points[selectedIndex].x, points[selectedIndex].y, padding - thumbOffset, paint);
        }
    }

    private void drawTrack(Canvas canvas) {
        //draw track
        paint.setColor(foregroundColor);
        paint.setStyle(Paint.Style.STROKE);
        // The track runs between the first and last stop x, at the dots' y of padding plus
        // dotRadius from the top.
        canvas.drawLine(padding * 2, padding + dotRadius, width - (padding * 2), padding + dotRadius, paint);
    }

    private void drawDots(Canvas canvas) {
        //----------------------
        //draw dots---------
        //---------------------
        paint.setColor(foregroundColor);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < points.length; i++) {
            canvas.drawCircle(points[i].x, points[i].y, dotRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes straight from the specs, so the layout must supply both dimensions.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Both are converted from dp, so they and the stop positions follow screen density.
        dotRadius = AppUtils.dipToPixels(getContext(), 7);
        padding = AppUtils.dipToPixels(getContext(), 12);

        //get text sizes
        smallTextSize = Application.getAppContext().getResources().getDimensionPixelSize(R.dimen.small);
        largeTextSize = Application.getAppContext().getResources().getDimensionPixelSize(R.dimen.body);

        //set text sizes
        paint.setTextSize(smallTextSize);

        //set points
        points[0] = new PointF(padding * 2, padding + dotRadius);

        for (int i = 1; i < entries.length - 1; i++) {
            // Middle stops split width minus two paddings into entries-1 steps and add one
            // padding. For example, width 1000, padding 30 and four entries give x 60, about 343,
            // about 657 and 940.
            points[i] = new PointF(((width - (padding * 2)) / (entries.length - 1)) * i + padding, padding + dotRadius);
        }

        points[entries.length - 1] = new PointF(width - (padding * 2), padding + dotRadius);

        // Each measure places the thumb on the selected stop, which also applies an index set by
        // setValue before layout.
        thumbX = points[selectedIndex].x;

        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
        postInvalidate();
    }

    private boolean canSelect(int index) {
        // Rejects the current index and anything outside 0 to points.length - 1. With four
        // entries, only values 0 to 3 other than the selected one pass.
        return selectedIndex != index && index >= 0 && index <= points.length - 1;
    }

    public void setValue(int index) {
        // Moves the selection without animation and without notifying the listener.
        if (canSelect(index)) {
            selectedIndex = index;
            if (width != 0 && height != 0) {
                thumbX = points[index].x;
            }
            postInvalidate();
        }
    }

    public void animateToIndex(final int index) {
        if (canSelect(index)) {
            // selectedIndex changes at once, so getValue returns the new index while the animation
            // is still running and before the listener is told.
            selectedIndex = index;
            if (height != 0 || width != 0) {
                //animate thumb so it looks like it expands
                offsetAnimator = ValueAnimator.ofFloat(0, padding - dotRadius);
                offsetAnimator.setDuration(110);
                offsetAnimator.setInterpolator(interpolator);
                offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        thumbOffset = (float) valueAnimator.getAnimatedValue();
                        postInvalidate();
                    }
                });
                offsetAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        //animate thumb so it slides to new index position
                        thumbAnimator = ValueAnimator.ofFloat(thumbX, points[index].x);
                        thumbAnimator.setDuration(110);
                        thumbAnimator.setInterpolator(interpolator);
                        thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                thumbX = (float) valueAnimator.getAnimatedValue();
                                postInvalidate();
                            }
                        });
                        thumbAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                postInvalidate();

                                //animate thumb so it collapsed to new dot
                                offsetAnimator = ValueAnimator.ofFloat(padding - dotRadius, 0);
                                offsetAnimator.setDuration(110);
                                offsetAnimator.setInterpolator(interpolator);
                                offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        thumbOffset = (float) valueAnimator.getAnimatedValue();
                                        postInvalidate();
                                    }
                                });
                                offsetAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                        //notify listener of value change
                                        if (listener != null) {
                                            // The listener gets the index only after all three
                                            // stages, reading selectedIndex at that moment.
                                            listener.onValueChanged(selectedIndex);
                                        }

                                    }
                                });
                                offsetAnimator.start();
                            }
                        });
                        thumbAnimator.start();
                    }
                });
                offsetAnimator.start();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;

        // When disabled, handled stays false, so the event is left to other handlers.
        if (isEnabled()) {
            handled = true;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    touchX = motionEvent.getX();

                    // The width is split into equal segments, one per entry, shifted right by
                    // padding. With width 1000, four entries and padding 30, index 0 is chosen up
                    // to 280, 1 up to 530, 2 up to 780 and 3 up to 1030; beyond that nothing is
                    // chosen. animateToIndex ignores a touch on the current stop.
                    for (int i = 0; i < entries.length; i++) {
                        if (i == 0) {
                            //first segment also takes everything left of it
                            if (touchX <= (width / entries.length) * (i + 1) + padding) {
                                animateToIndex(i);
                            }
                        } else {
                            //find the segment the touch falls in
                            if (touchX > (width / entries.length) * i + padding && touchX <= (width / entries.length) * (i + 1) + padding) {
                                animateToIndex(i);
                            }
                        }
                    }
                    break;
            }
        }

        return handled;
    }

    public int getValue() {
        return selectedIndex;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Only this flag changes and super.setEnabled is not called, so the View's own enabled
        // state stays as it was.
        this.enabled = enable;
    }
}
