package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

/** Told when a history row has been swiped away and its result deleted. */
public interface ResultRemovedListener {
    void onResultRemoved(SpeedResult result);
}
