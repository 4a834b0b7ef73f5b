/*
 * Custom on/off switch drawn wholly on a Canvas: a text label on the left, then a pill-shaped
 * track with a round thumb that moves between two centers. onMeasure derives every size from the
 * capped height and the pixel width of the longer label. onDraw and setChecked reuse those values,
 * so nothing is drawn and no change is animated until a measure pass has run. Touches are consumed
 * and only a finger lift toggles the state, which slides the thumb with a 300 ms animator and
 * notifies the registered CompoundButton listener. Colors and labels come from XML attributes or
 * the public setters.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Checkable;
import android.widget.CompoundButton;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;

public class Switch extends View implements View.OnTouchListener, Checkable {
    /**
     * Both stay 0 until onMeasure runs; onDraw and setChecked treat 0 for both as the
     * not-yet-measured signal.
     */
    private float width = 0;
    private float height = 0;
    private float padding = 0;
    /**
     * Set in onMeasure to half the height minus padding; all track and thumb geometry scales from
     * it.
     */
    private float radius = 0;
    /**
     * The thumb radius, radius less one 7.5th of it. glowRadius is 10% larger, which gives the
     * shadow rim around the thumb.
     */
    private float innerRadius = 0;
    private float glowRadius = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private int defaultTextColor = Color.WHITE;
    private int defaultBorderColor = Color.WHITE;
    private int defaultSwitchOffColor = Color.LTGRAY;
    private int defaultCircleOffColor = Color.WHITE;
    private int defaultSwitchOnColor = Color.LTGRAY;
    private int defaultCircleOnColor = Color.parseColor("#26C6DA");

    private int colorText = defaultTextColor;
    private int colorSwitchOff = defaultSwitchOffColor;
    private int colorCircleOff = defaultCircleOffColor;
    private int colorSwitchOn = defaultSwitchOnColor;
    private int colorCircleOn = defaultCircleOnColor;
    private int colorBorder = defaultBorderColor;

    private String labelOn = " ON";
    private String labelOff = "OFF";

    /**
     * The label with more characters. Its text bounds fix the width kept for text, so the thumb
     * does not shift when the shown label changes.
     */
    private String longestLabel = labelOff;

    private float thumbX = 0;
    private boolean checked = false;
    private CompoundButton.OnCheckedChangeListener checkedListener = null;
    private String currentLabel = labelOff;
    /**
     * Horizontal center of the thumb. The animator in setChecked and the positioning runnable
     * write it; drawSwitch reads it.
     */
    private float thumbCenterX = 0;
    private ValueAnimator animator = null;
    private Interpolator interpolator = null;
    private Rect textBounds = new Rect();

    /**
     * Track end circles use radius divided by this value. The shadow branch and the on-color thumb
     * in drawSwitch run only while it equals 1.5.
     */
    private float radiusRatio = 1.5f;
    private Handler handler = new Handler();
    /**
     * Used when setChecked is called before measurement. It re-posts itself every 100 ms until
     * both sizes are known, then puts the thumb at its final position without animating.
     */
    private Runnable initialPositionRunnable = new Runnable() {
        @Override
        public void run() {
            if ((width == 0) || (height == 0)) {
                handler.postDelayed(this, 100);
            } else {
                final float textWidth = textBounds.width();
                thumbCenterX = (textWidth + radius) + (checked ? radius * 2.5f * 0.75f : radius * 0.75f);
                postInvalidate();
            }
        }
    };

    public Switch(Context context) {
        super(context);
        checked = false;
        initView();
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode all attribute reading is skipped, and the default labels and colors stay in
        // place.
        if(!isInEditMode()){
            // The attributes come back in array order, so indices 0 to 2 are checked, textOn and
            // textOff. A null or empty label falls back to a string resource inside the label
            // setters.
            final TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.checked, android.R.attr.textOn, android.R.attr.textOff});
            checked = ta.getBoolean(0, false);
            setLabelSwitchOn(ta.getString(1));
            setLabelSwitchOff(ta.getString(2));
            ta.recycle();

            // Color indices address the custom styleable array; a missing attribute falls back to
            // its default. recycle runs even if a lookup throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom, 0, 0);

            try {
                setColorText(a.getColor(R.styleable.custom_switchTextColor, defaultTextColor));
                setColorBorder(a.getColor(R.styleable.custom_switchBorderColor, defaultBorderColor));
                setColorCircleOff(a.getColor(R.styleable.custom_switchThumbOffColor, defaultCircleOffColor));
                setColorCircleOn(a.getColor(R.styleable.custom_switchThumbOnColor, defaultCircleOnColor));
                setColorSwitchOff(a.getColor(R.styleable.custom_switchTrackOffColor, defaultSwitchOffColor));
                setColorSwitchOn(a.getColor(R.styleable.custom_switchTrackOnColor, defaultSwitchOnColor));
            } finally {
                a.recycle();
            }
        }
        initView();
    }

    private void initView() {
        // The label follows the checked state read from attributes. onMeasure later places the
        // thumb for that state.
        currentLabel = checked ? labelOn : labelOff;
        setOnTouchListener(this);

        // Both branches give an accelerate-decelerate curve for the thumb animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.accelerate_decelerate);
        } else {
            interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before measurement, radius and text bounds are still 0, so there is nothing sensible to
        // draw.
        if(width == 0 && height == 0) return;
        drawText(canvas);
        drawSwitch(canvas);
    }

    private void drawText(Canvas canvas) {
        paint.setColor(colorText);
        // A baseline at half the height plus half the text height centers the label vertically. x
        // 0 puts it at the left edge.
        canvas.drawText(currentLabel, 0f, (height / 2) + (textBounds.height() / 2), paint);
    }

    private void drawSwitch(Canvas canvas) {
        // thumbX here is the left reference of the track, one radius past the text. The two track
        // end centers sit 0.75 and 1.875 radii beyond it. For example, height 100 gives padding 10
        // and radius 40, so the centers land at text width plus 70 and plus 115.
        thumbX = textBounds.width() + radius;

        // Border pill: two circles 5 px larger than the track ends, joined by a rectangle of the
        // same height. It is drawn first so the track covers its middle and it shows as an
        // outline.
        paint.setColor(colorBorder);
        canvas.drawCircle(thumbX + radius * 0.75f, height / 2, radius / radiusRatio + 5f, paint);
        canvas.drawCircle(thumbX + radius * 2.5f * 0.75f, height / 2, radius / radiusRatio + 5f, paint);

        path.moveTo(thumbX + radius * 0.75f, (height / 2) - (radius / radiusRatio) - 5);
        path.lineTo(thumbX + radius * 2.5f * 0.75f, (height / 2) - (radius / radiusRatio) - 5);
        path.lineTo(thumbX + radius * 2.5f * 0.75f, (height / 2) + (radius / radiusRatio) + 5);
        path.lineTo(thumbX + radius * 0.75f, (height / 2) + (radius / radiusRatio) + 5);
        path.close();
        canvas.drawPath(path, paint);

        // path is a shared field reused for the next shape. It must be cleared, or each rectangle
        // would add to the later draws.
        path.reset();
        paint.setColor(checked ? colorSwitchOn : colorSwitchOff);
        canvas.drawCircle(thumbX + radius * 0.75f, height / 2, radius / radiusRatio, paint);
        canvas.drawCircle(thumbX + radius * 2.5f * 0.75f, height / 2, radius / radiusRatio, paint);

        paint.setColor(checked ? colorSwitchOn : colorSwitchOff);
        path.moveTo(thumbX + radius * 0.75f, (height / 2) - (radius / radiusRatio));
        path.lineTo(thumbX + radius * 2.5f * 0.75f, (height / 2) - (radius / radiusRatio));
        path.lineTo(thumbX + radius * 2.5f * 0.75f, (height / 2) + (radius / radiusRatio));
        path.lineTo(thumbX + radius * 0.75f, (height / 2) + (radius / radiusRatio));
        path.close();
        canvas.drawPath(path, paint);

        path.reset();
        paint.setStyle(Paint.Style.FILL);

        // The shadow is a black-to-transparent radial gradient, shifted down by the gap between
        // glow and thumb radius so it shows below the thumb. The shader is cleared right after so
        // later fills use the plain color.
        if (radiusRatio == 1.5f) {
            if (glowRadius > 0) {
                paint.setShader(new RadialGradient(thumbCenterX, (height / 2), glowRadius, Color.BLACK, 0, Shader.TileMode.CLAMP));
            }
            canvas.drawCircle(thumbCenterX, (height / 2) + (glowRadius - innerRadius), glowRadius, paint);
            paint.setShader(null);
        }

        // The thumb radius equals innerRadius; the on color is used only when checked.
        paint.setColor(checked && radiusRatio == 1.5f ? colorCircleOn : colorCircleOff);
        canvas.drawCircle(thumbCenterX, (height / 2), radius - (radius / 7.5f), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Raw sizes are taken from the specs whatever their mode; height is then capped at 40 dp.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        float maxHeight = AppUtils.dipToPixels(getContext(), 40);

        if (height > maxHeight) height = maxHeight;

        if (!isInEditMode()) {
            // Text size is set before the label is measured, so textBounds match what drawText
            // renders.
            int largeTextSize = Application.getAppContext().getResources().getDimensionPixelSize(R.dimen.body);
            paint.setTextSize(largeTextSize);
        }

        paint.getTextBounds(longestLabel, 0, longestLabel.length(), textBounds);

        paint.setStrokeWidth(AppUtils.dipToPixels(getContext(), 5));
        paint.setStyle(Paint.Style.FILL);

        // Height 100 gives padding 10, radius 40, innerRadius about 34.7 and glowRadius about
        // 38.1. Width then becomes text width plus 160.
        padding = height / 10;
        radius = (height / 2) - padding;

        float textWidth = textBounds.width();
        // Recomputed on every measure, so the thumb sits at the off center (0.75 radius past the
        // track start) or the on center (1.875 radii past) for the current state.
        thumbCenterX = textWidth + radius + (checked ? radius * 2.5f * 0.75f : radius * 0.75f);
        innerRadius = radius - radius / 7.5f;
        glowRadius = innerRadius * 1.1f;
        // The spec width is replaced by text width plus four radii; setMeasuredDimension below
        // fixes this size.
        width = textBounds.width() + (radius * 4);

        super.onMeasure((int) width, (int) height);
        setMeasuredDimension((int) width, (int) height);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        currentLabel = this.checked ? labelOn : labelOff;
        // Before measurement the thumb cannot be placed, so the runnable defers it and neither the
        // listener nor an animation runs.
        if ((width == 0) && (height == 0)) {
            handler.post(initialPositionRunnable);
        } else {
            // The listener runs before the animation starts and on every call, even when the state
            // is unchanged. It gets null for the button, since this view is not a CompoundButton.
            if (checkedListener != null) checkedListener.onCheckedChanged(null, this.checked);
            // Cancelling a running animator lets a quick second toggle start from wherever the
            // thumb is now, instead of jumping.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            final float textWidth = textBounds.width();
            final float finalThumbCenterX = textWidth + radius + (this.checked ? radius * 2.5f * 0.75f : radius * 0.75f);
            // The animation always starts from the current thumbCenterX, so an interrupted slide
            // continues smoothly.
            animator = ValueAnimator.ofFloat(thumbCenterX, finalThumbCenterX);
            animator.setDuration(300);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    thumbCenterX = (Float) animator.getAnimatedValue();
                    postInvalidate();
                }
            });
            animator.start();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    public void setColorText(int colorText) {
        this.colorText = colorText;
        postInvalidate();
    }

    public void setColorBorder(int colorBorder) {
        this.colorBorder = colorBorder;
        postInvalidate();
    }

    public void setColorCircleOff(int colorCircleOff) {
        this.colorCircleOff = colorCircleOff;
        postInvalidate();
    }

    public void setColorCircleOn(int colorCircleOn) {
        this.colorCircleOn = colorCircleOn;
        postInvalidate();
    }

    public void setColorSwitchOff(int colorSwitchOff) {
        this.colorSwitchOff = colorSwitchOff;
        postInvalidate();
    }

    public void setColorSwitchOn(int colorSwitchOn) {
        this.colorSwitchOn = colorSwitchOn;
        postInvalidate();
    }

    public void setLabelSwitchOn(String labelSwitchOn) {

        // Null or empty input falls back to the on string resource. Every change re-picks the
        // longest label and the shown one, and requests a new layout.
        if(labelSwitchOn == null || labelSwitchOn.isEmpty()){
            this.labelOn = getResources().getString(R.string.on);
        } else {
            this.labelOn = labelSwitchOn;
        }

        updateLongestLabel();
    }

    public void setLabelSwitchOff(String labelSwitchOff) {
        if(labelSwitchOff == null || labelSwitchOff.isEmpty()){
            this.labelOff = getResources().getString(R.string.off);
        } else {
            this.labelOff = labelSwitchOff;
        }

        updateLongestLabel();
    }

    private void updateLongestLabel(){
        if(labelOn == null || labelOff == null){
            return;
        }

        // Labels are compared by character count, not rendered width, and a tie keeps labelOff.
        // requestLayout reruns onMeasure, so textBounds and the width follow the new label.
        this.longestLabel = labelOn.length() > labelOff.length() ? labelOn : labelOff;
        currentLabel = checked ? labelOn : labelOff;

        requestLayout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // do nothing
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Every lift toggles, even one that ends outside the view. Click listeners run before
            // the state changes.
            case MotionEvent.ACTION_UP:
                super.callOnClick();
                toggle();
                break;
        }

        // Returning true consumes DOWN, so the framework delivers the later MOVE and UP events to
        // this view.
        return true;
    }
}
