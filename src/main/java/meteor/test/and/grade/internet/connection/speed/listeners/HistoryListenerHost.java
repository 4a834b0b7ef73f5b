package meteor.test.and.grade.internet.connection.speed.listeners;

/** MainActivity as the host HistoryFragment registers with. */
public interface HistoryListenerHost extends FragmentAttachListener {
}
