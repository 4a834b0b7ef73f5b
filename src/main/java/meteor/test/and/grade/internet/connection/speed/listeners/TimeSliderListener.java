package meteor.test.and.grade.internet.connection.speed.listeners;

/** Told with the index a TimeSlider has settled on. */
public interface TimeSliderListener {
    void onValueChanged(int index);
}
