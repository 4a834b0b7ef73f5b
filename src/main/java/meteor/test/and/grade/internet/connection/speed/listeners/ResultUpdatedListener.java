package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

/** Told when a history result has been renamed. */
public interface ResultUpdatedListener {
    void onResultUpdated(SpeedResult result);
}
