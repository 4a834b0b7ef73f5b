package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

/** Told when a history result is to be shown on the map. */
public interface ShowOnMapListener {
    void onResultShown(SpeedResult result);
}
