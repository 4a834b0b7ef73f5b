package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told when a map fragment resumes, so that its host shows the map view. */
public interface MainScreenListener {
    void showMapView();
}
