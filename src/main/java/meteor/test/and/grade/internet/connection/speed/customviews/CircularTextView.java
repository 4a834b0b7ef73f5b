/*
 * Shows a text view as a tinted circular badge whose background, text color and text follow a
 * Rating. The two-argument constructor reads XML attributes and applies them through the same
 * setters used at run time. setPerformance picks a string resource and hands off to
 * setColorByResult, which chooses a layered background drawable with or without shadow, tints it,
 * sets the text color and reapplies padding. singleLetter only affects later setPerformance and
 * setLabelText calls, while setShowShadow redraws at once when a rating exists.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

/**
 * Custom view, shows a colored circle with a letter inside. Changes color according to performance value.
 */
public class CircularTextView extends AppCompatTextView {

    /** The tag used for logging */
    private final static String TAG = CircularTextView.class.getSimpleName();

    /**
     * Fallback label color used when the labelTextColor attribute is absent.
     */
    private final static int defaultTextColor = Color.parseColor("#FFFFFF");

    /**
     * Kept for the resource and theme lookups in setPerformance and setColorByResult.
     */
    private Context context = null;
    private boolean singleLetter = false;
    private Rating performance = null;
    private String labelText = null;
    private int labelTextColor = 0;
    private boolean showShadow = false;

    /**
     * Instances created in code start with the POOR rating, which also sets its text and colors;
     * the shadow and single-letter flags are still false at that point.
     */
    public CircularTextView(Context context) {
        super(context);
        this.context = context;
        setPerformance(Rating.POOR);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // set default values
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small));

        // parsing attributes
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom, 0, 0);
        // Order matters here. singleLetter must be set before setPerformance picks the text.
        // setShowShadow runs while performance is still null, so it only stores the flag. Label
        // text and color come last so they override what setPerformance set. An exception is
        // logged and the remaining attributes are skipped, and recycle runs either way.
        try {
            setStyle(array.getBoolean(R.styleable.custom_singleLetter, false));
            setShowShadow(array.getBoolean(R.styleable.custom_showShadow, false));
            setPerformance(array.getInteger(R.styleable.custom_performance, 0));
            setLabelText(array.getString(R.styleable.custom_labelText));
            setLabelTextColor(array.getColor(R.styleable.custom_labelTextColor, defaultTextColor));
        } catch (Exception e) {
            Logger.logExceptionWithTag(TAG, e);
        } finally {
            array.recycle();
        }
        init();
    }

    /**
     * Initialize layout parameters.
     */
    public void init () {
        // Padding is 10dp horizontally and 5dp vertically. It is reapplied after each background
        // change because setting a background can replace the view's padding with the drawable's
        // own padding.
        setGravity(Gravity.CENTER);
        // set padding
        int paddingHor = AppUtils.dipToPixels(getContext(), 10);
        int paddingVer = AppUtils.dipToPixels(getContext(), 5);
        setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
    }

    /* CircularTextView -> public methods */

    /**
     * Shows single letter or more on result circle.
     * @param single true for single letter, false for more letters of result
     */
    public void setStyle(boolean single) {
        // Only stored: the text already shown keeps its form until the next setPerformance or
        // setLabelText call.
        this.singleLetter = single;
    }

    /**
     * Maps the attribute integer: 1 to OK, 2 to VERY_GOOD, 3 to AWESOME, and anything else,
     * including the default 0 or a value like 7, to POOR.
     */
    private void setPerformance(int performance) {
        switch (performance) {
            case 1:
                setPerformance(Rating.OK);
                break;
            case 2:
                setPerformance(Rating.VERY_GOOD);
                break;
            case 3:
                setPerformance(Rating.AWESOME);
                break;
            default:
                setPerformance(Rating.POOR);
                break;
        }
    }

    /**
     * Set performance of the value this circle view represents. It changes colors of the circle view accordingly and sets right color text.
     * Also it sets a letter as text of this view according to performance value.
     */
    public void setPerformance(Rating performance) {
        // A null rating is ignored, leaving the stored rating and the display unchanged.
        if (performance != null) {
            this.performance = performance;
            String text;
            // OK shows the result_good string. Every branch calls setColorByResult the same way;
            // only the chosen string differs.
            switch (performance) {
                case POOR:
                    text = context.getResources().getString(R.string.result_poor);
                    setColorByResult(performance);
                    break;
                case OK:
                    text = context.getResources().getString(R.string.result_good);
                    setColorByResult(performance);
                    break;
                case VERY_GOOD:
                    text = context.getResources().getString(R.string.result_very_good);
                    setColorByResult(performance);
                    break;
                case AWESOME:
                    text = context.getResources().getString(R.string.result_awesome);
                    setColorByResult(performance);
                    break;
                default:
                    text = context.getResources().getString(R.string.result_poor);
                    setColorByResult(performance);
                    break;
            }
            // Text is replaced only when the string has more than one character. In single-letter
            // mode only its first character is shown.
            if (text.length() > 1) {
                if (singleLetter) setText("" + text.charAt(0));
                else setText(text);
            }
        }
    }

    /**
     * Changes circular view colors according to performance value.
     */
    public void setColorByResult(Rating performance) {
        // Stores the rating as well, so a later setShowShadow can redraw with the new shadow flag.
        this.performance = performance;
        int gColor = SpeedColors.INSTANCE.getPoorColor();
        int tColor = SpeedColors.INSTANCE.getPoorTextColor();
        // Stays 0 if the rating matches none of the four cases below.
        int bgDrawable = 0;

        switch (performance) {
            case POOR:
                bgDrawable = showShadow ? R.drawable.background_color_1_border_transparent_with_shadow : R.drawable.background_color_1_border_transparent;
                gColor = SpeedColors.INSTANCE.getPoorColor();
                tColor = SpeedColors.INSTANCE.getPoorTextColor();
                break;
            case OK:
                bgDrawable = showShadow ? R.drawable.background_color_2_border_transparent_with_shadow : R.drawable.background_color_2_border_transparent;
                gColor = SpeedColors.INSTANCE.getOkColor();
                tColor = SpeedColors.INSTANCE.getOkTextColor();
                break;
            case VERY_GOOD:
                bgDrawable = showShadow ? R.drawable.background_color_3_border_transparent_with_shadow : R.drawable.background_color_3_border_transparent;
                gColor = SpeedColors.INSTANCE.getVeryGoodColor();
                tColor = SpeedColors.INSTANCE.getVeryGoodTextColor();
                break;
            case AWESOME:
                bgDrawable = showShadow ? R.drawable.background_color_4_border_transparent_with_shadow : R.drawable.background_color_4_border_transparent;
                gColor = SpeedColors.INSTANCE.getAwesomeColor();
                tColor = SpeedColors.INSTANCE.getAwesomeTextColor();
                break;
        }
        Drawable d = null;
        // The shadow layer is loaded with the theme on Lollipop and later, and with the older
        // single-argument call before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) d = getResources().getDrawable(R.drawable.label_shadow, context.getTheme());
        else d = getResources().getDrawable(R.drawable.label_shadow);
        LayerDrawable ld = (LayerDrawable)getResources().getDrawable(bgDrawable);
        if (ld != null) {
            // mutate() gives this drawable its own state, so the SRC_ATOP filter that tints its
            // pixels with gColor is not shared with other drawables from the same resource. The
            // shadow layer is then swapped in by its layer id.
            ld.mutate().setColorFilter(gColor, PorterDuff.Mode.SRC_ATOP);
            setBackgroundDrawable(ld);
            if (d != null) ld.setDrawableByLayerId(R.id.labelShadow, d);
        } else {
            setBackgroundResource(bgDrawable);
        }
        // This overrides any color from setLabelTextColor, so call that setter after
        // setPerformance to keep a custom color.
        setTextColor(tColor);
        // calculate the padding again
        init();
    }

    /**
     * Set a text that represents the result of one performed test type.
     */
    public void setLabelText(String labelText) {
        // Null or empty text is ignored and the previous label stays.
        if (labelText != null && !labelText.isEmpty()) {
            this.labelText = labelText;
        } else return;
        // Unlike setPerformance, a one-character label is shown here too.
        if (singleLetter) setText("" + labelText.charAt(0));
        else setText(labelText);

        postInvalidate();
    }

    /**
     * Set color for text inside circle.
     */
    public void setLabelTextColor(int labelTextColor) {
        // Stored for getLabelTextColor; a later setColorByResult replaces the displayed color but
        // not this field.
        this.labelTextColor = labelTextColor;
        setTextColor(this.labelTextColor);
        postInvalidate();
    }

    /**
     * Shows/hides shadow of CircularTextView.
     * @param show true for showing shadow
     */
    public void setShowShadow(boolean show) {
        this.showShadow = show;
        // Reapplies the background immediately if a rating is already set; otherwise the flag
        // waits for the next setPerformance.
        if (performance != null) setColorByResult(performance);
        postInvalidate();
    }

    public Rating getPerformance() {
        return performance;
    }

    public String getLabelText() {
        return labelText;
    }

    public int getLabelTextColor() {
        return labelTextColor;
    }
}
