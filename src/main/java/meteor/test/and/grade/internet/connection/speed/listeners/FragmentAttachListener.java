package meteor.test.and.grade.internet.connection.speed.listeners;

import android.support.v4.app.Fragment;

/** The activity that hosts fragments; each fragment hands itself over when its view is made. */
public interface FragmentAttachListener {
    void onFragmentAttached(Fragment fragment);
}
