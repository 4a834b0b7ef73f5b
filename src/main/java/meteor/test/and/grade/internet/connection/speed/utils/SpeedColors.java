/*
 * Caches a background and a text colour for each speed rating, read from the current theme's
 * attributes. load must run after the theme is applied, and again when it changes, because the
 * getters return the stored snapshot, which is all zeros before the first load. getColor maps a
 * Rating to its background colour and treats null or unmatched ratings as poor.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;

/**
 * SpeedColors
 * Singleton representing the colors for every rating
 */
public enum SpeedColors {

    INSTANCE;

    private static final String TAG = SpeedColors.class.getSimpleName();

    private int awesomeColor;
    private int veryGoodColor;
    private int okColor;
    private int poorColor;

    private int awesomeTextColor;
    private int veryGoodTextColor;
    private int okTextColor;
    private int poorTextColor;

    @SuppressLint("ResourceType")
    public void load(Context context) {
        // Selected theme to snapshot
        Theme theme = context.getTheme();
        // Order matters: the getColor calls below read by index into this array, so 0–3 are
        // backgrounds and 4–7 are text colours.
        int attributes[] = {
                R.attr.speed_awesome,
                R.attr.speed_very_good,
                R.attr.speed_ok,
                R.attr.speed_poor,
                R.attr.speed_awesome_text,
                R.attr.speed_very_good_text,
                R.attr.speed_ok_text,
                R.attr.speed_poor_text
        };
        TypedArray typedArray = theme.obtainStyledAttributes(attributes);
        // Each fallback colour is used when the theme doesn't define that attribute.
        this.awesomeColor = typedArray.getColor(0, Color.YELLOW);
        this.veryGoodColor = typedArray.getColor(1, Color.RED);
        this.okColor = typedArray.getColor(2, Color.MAGENTA);
        this.poorColor = typedArray.getColor(3, Color.GRAY);
        this.awesomeTextColor = typedArray.getColor(4, Color.WHITE);
        this.veryGoodTextColor = typedArray.getColor(5, Color.WHITE);
        this.okTextColor = typedArray.getColor(6, Color.WHITE);
        this.poorTextColor = typedArray.getColor(7, Color.GRAY);
        // Recycling returns the TypedArray to the shared pool, so it must not be read after this.
        typedArray.recycle();
    }

    public int getColor(Rating rating) {
        int color;
        if (rating == null) color = poorColor;
        else
            switch (rating) {
                case AWESOME:
                    color = awesomeColor;
                    break;
                case VERY_GOOD:
                    color = veryGoodColor;
                    break;
                case OK:
                    color = okColor;
                    break;
                case POOR:
                    color = poorColor;
                    break;
                default:
                    color = poorColor;
            }
        return color;
    }

    /**
     * Resolves an attribute through the given context's theme, separately from the snapshot. It
     * follows references, and typedValue.data, the ARGB int for a colour, stays 0 if the attribute
     * isn't found.
     */
    public int resolveAttribute(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        Theme theme = context.getTheme();
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    public int getAwesomeColor() {
        return awesomeColor;
    }

    public int getVeryGoodColor() {
        return veryGoodColor;
    }

    public int getOkColor() {
        return okColor;
    }

    public int getPoorColor() {
        return poorColor;
    }

    public int getAwesomeTextColor() {
        return awesomeTextColor;
    }

    public int getVeryGoodTextColor() {
        return veryGoodTextColor;
    }

    public int getOkTextColor() {
        return okTextColor;
    }

    public int getPoorTextColor() {
        return poorTextColor;
    }

}
