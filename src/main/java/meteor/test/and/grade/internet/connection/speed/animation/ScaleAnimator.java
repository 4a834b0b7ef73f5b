package meteor.test.and.grade.internet.connection.speed.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import meteor.test.and.grade.internet.connection.speed.listeners.AnimationEndListener;

/**
 * Resizes a view to a square of the given size by animating its layout width and height (not its
 * scale), so that getWidth() reads the new size once the animation has ended.
 */
public class ScaleAnimator {

    public ScaleAnimator(Context context) {
    }

    public void scale(View view, float size, int duration) {
        scale(view, size, 0, duration, null);
    }

    public void scale(View view, float size, int duration, AnimationEndListener listener) {
        scale(view, size, 0, duration, listener);
    }

    public void scale(final View view, float size, int startDelay, int duration, final AnimationEndListener listener) {
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int fromWidth = view.getWidth() > 0 ? view.getWidth() : params.width;
        final int fromHeight = view.getHeight() > 0 ? view.getHeight() : params.height;
        final int to = Math.round(size);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setStartDelay(startDelay);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                params.width = Math.round(fromWidth + (to - fromWidth) * fraction);
                params.height = Math.round(fromHeight + (to - fromHeight) * fraction);
                view.setLayoutParams(params);
            }
        });
        if (listener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                }
            });
        }
        animator.start();
    }
}
