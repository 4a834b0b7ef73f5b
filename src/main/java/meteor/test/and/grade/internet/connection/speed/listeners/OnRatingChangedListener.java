package meteor.test.and.grade.internet.connection.speed.listeners;

/** The RateDialog's host, told when a star is chosen. */
public interface OnRatingChangedListener {
    void onRatingChanged(int rating);
}
