package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when the history switches between list and map. */
public interface MapToggleListener {
    void setSelectionMade(boolean selection);
}
