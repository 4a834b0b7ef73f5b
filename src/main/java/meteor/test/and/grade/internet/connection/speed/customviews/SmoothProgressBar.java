/*
 * Progress bar whose tint is applied as a SRC_ATOP color filter on its progress drawable. setColor
 * applies the color at once; animateToColor blends toward it with an animator. Both methods share
 * the color field, which holds the last requested color and lets each skip a request for the color
 * already set.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import meteor.test.and.grade.internet.connection.speed.animation.ColorTransition;

public class SmoothProgressBar extends ProgressBar {
    /**
     * Read when animateToColor builds its animator, so a change affects only animations started
     * afterwards.
     */
    private int animationDuration = 900; //ms
    /**
     * Starts at 0, so a first request for color 0 is skipped by both setters and the drawable
     * stays unfiltered.
     */
    private int color = 0; //start color
    /** The running color animation, stopped when a later color is asked for. */
    private ValueAnimator animator = null;

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Animate color change
     *
     * @param color the new color to be set
     */
    public void animateToColor(final int color){
        if(color != this.color){
            // The transition runs from the color last requested, not from the color shown on
            // screen. A call made while an earlier animation is still running therefore starts
            // from that earlier target.
            final ColorTransition transition = new ColorTransition(this.color, color);
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float fraction = valueAnimator.getAnimatedFraction();
                    // mutate() gives the drawable its own state, so the filter does not change
                    // other drawables loaded from the same resource. The fraction goes from 0 to 1
                    // over animationDuration.
                    getProgressDrawable().mutate().setColorFilter(transition.getColor(fraction), PorterDuff.Mode.SRC_ATOP);
                }
            });
            animator.start();
            // The target is stored as the animation starts, not when it ends.
            this.color = color;
        }
    }

    /**
     * Set the progress bar color directly, no animation
     *
     * @param color the new color
     */
    public void setColor(int color){
        if(color != this.color){
            if (animator != null) animator.cancel();
            this.color = color;
            getProgressDrawable().mutate().setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
            invalidate();
        }
    }


    /**
     * Set the duration of the animation for changing color
     *
     * @param milliseconds duration on milliseconds of the animation
     */
    public void setColorChangeAnimationDuration(int milliseconds){
        if(milliseconds != animationDuration){
            this.animationDuration = milliseconds;
        }
    }
}
