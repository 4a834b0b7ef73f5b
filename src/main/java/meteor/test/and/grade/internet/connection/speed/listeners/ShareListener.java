package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;

/** Told when a history row is to be shared as an image. */
public interface ShareListener {
    void onShare(HistoryAdapter.ResultHolder holder);
}
