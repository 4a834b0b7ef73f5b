package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when a speed test starts. */
public interface SpeedtestStartedListener {
    void onSpeedtestStarted();
}
