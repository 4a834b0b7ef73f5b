package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told with a result's new time-ago text. */
public interface TimeAgoListener {
    void animateTimeAgo(String displayText);
}
