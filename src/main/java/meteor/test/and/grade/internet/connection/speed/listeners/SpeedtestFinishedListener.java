package meteor.test.and.grade.internet.connection.speed.listeners;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;

/** Told when a speed test has finished, with its stored result. */
public interface SpeedtestFinishedListener {
    void onSpeedtestFinished(SpeedResult result);
}
