package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when a CircleAnimator or ScaleAnimator animation has ended. */
public interface AnimationEndListener {
    void onAnimationEnd();
}
