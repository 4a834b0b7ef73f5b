package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when the monster's views are laid out and ready. */
public interface OnReadyListener {
    void onReady();
}
