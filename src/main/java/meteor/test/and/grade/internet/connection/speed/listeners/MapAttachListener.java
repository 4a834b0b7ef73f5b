package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when the history switches between list and map. */
public interface MapAttachListener {
    void setSelectionMade(boolean selection);
}
