/*
 * Moves a view to an absolute x and y position using two property animators played together in one
 * AnimatorSet. The shorter animate overloads fill in defaults and all lead to the seven-argument
 * version. The last set and listener are stored so cancel can stop a running animation and drop
 * its callback. An accelerate-decelerate interpolator is chosen in the constructor and can be
 * replaced with either setter.
 */
package meteor.test.and.grade.internet.connection.speed.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speed.listeners.AnimationEndListener;

public class CircleAnimator {

    public CircleAnimator(Context context) {

        // On Lollipop and later the platform interpolator resource is loaded; older versions
        // construct the same curve directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_decelerate);

        } else {
            interpolator = new AccelerateDecelerateInterpolator();
        }

    }

    /**
     * Field initializers run before the constructor body, so the constructor overwrites this null
     * rather than the other way round.
     */
    private Interpolator interpolator = null;
    private AnimatorSet animatorSet;
    private AnimationEndListener endListener;

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setInterpolator(Context context, int id) {
        this.interpolator = AnimationUtils.loadInterpolator(context, id);
    }

    public void animate(View view, float xPosition, float yPosition) {
        // Zero delay and zero duration mean no delay and the 310 ms default.
        animate(view, xPosition, yPosition, 0, 0, null, null);
    }

    public void animate(View view, float xPosition, float yPosition, int startDelay, int animationDuration) {
        animate(view, xPosition, yPosition, startDelay, animationDuration, null, null);
    }

    public void animate(View view, float xPosition, float yPosition, int startDelay, int animationDuration, AnimationEndListener listener) {
        animate(view, xPosition, yPosition, startDelay, animationDuration, listener, null);
    }

    /**
     * A null view does nothing and leaves any earlier set and listener in place. Animating "x" and
     * "y" targets absolute positions, not offsets. Each call builds a new set and overwrites the
     * stored set and listener.
     */
    public void animate(View view, float xPosition, float yPosition, int startDelay, int animationDuration, AnimationEndListener listener, Interpolator interp) {

        if (view != null) {

            endListener = listener;
            ObjectAnimator translationX = ObjectAnimator
                    .ofFloat(view, "x", xPosition);
            ObjectAnimator translationY = ObjectAnimator
                    .ofFloat(view, "y", yPosition);
            animatorSet = new AnimatorSet();

            // A per-call interpolator takes precedence; otherwise the instance interpolator is
            // used.
            if (interp == null) {
                animatorSet.setInterpolator(interpolator);

            } else {
                animatorSet.setInterpolator(interp);
            }

            if (startDelay > 0) {
                animatorSet.setStartDelay(startDelay);
            }
            animatorSet.playTogether(translationX, translationY);

            // A duration of zero or less falls back to 310 ms. For example, animate(v, 0f, 0f)
            // runs for 310 ms with no start delay.
            if (animationDuration > 0) {
                animatorSet.setDuration(animationDuration);
            } else {
                animatorSet.setDuration(310);
            }

            if (listener != null) {
                // The callback reads the endListener field at end time instead of capturing the
                // argument, so it calls whatever cancel or a later animate call has left there.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (endListener != null) {
                            endListener.onAnimationEnd();

                        }
                    }
                });
            }
            animatorSet.start();
        }

    }

    /**
     * Does nothing if nothing was started or the last set is no longer running. Otherwise it clears
     * the stored listener and stops the set, so the cancelled set's end callback does not run.
     */
    public void cancel() {
        if (animatorSet != null && animatorSet.isRunning()) {
            endListener = null;
            animatorSet.cancel();

        }

    }

}
