/*
 * Wraps the Google Maps support fragment with a transparent overlay so that presses and releases
 * on the map can be reported, and tells a host fragment to show the map view each time it resumes.
 * onCreateView lays a TouchInterceptLayout over the map's own view. That layout calls the
 * TouchListener set through setTouchListener on each press and release, then passes every event
 * on, so the map still handles gestures. The resume callback runs only after setHost has been
 * given a MainScreenListener.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import meteor.test.and.grade.internet.connection.speed.listeners.MainScreenListener;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

/**
 * Class representing the custom map fragment.
 */
public class CustomMapFragment extends com.google.android.gms.maps.SupportMapFragment {
    /** String representing the app's TAG to be used for log messages. */
    private static final String TAG = CustomMapFragment.class.getSimpleName();

    /** Touch listener interface */
    private TouchListener touchListener;

    /** Main screen listener interface. */
    private MainScreenListener mapListener;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "[map] CustomMapFragment");

        // The parent's view is cast to ViewGroup below so that the overlay can be added into it.
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // The overlay is added last and stretched to full size, so it sits above the map's content
        // and sees touches first.
        TouchInterceptLayout interceptLayout = new TouchInterceptLayout(getActivity());
        interceptLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.transparent));

        ((ViewGroup) layout).addView(interceptLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the map
        if (mapListener != null) {
            // Skipped while no host has been set.
            mapListener.showMapView();
        }
    }

    /**
     * Sets the fragment that is notified when this map fragment resumes.
     */
    public void setHost(Fragment host) {
        // The host must implement MainScreenListener, otherwise this cast throws.
        mapListener = (MainScreenListener) host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setTouchListener(TouchListener listener){
        this.touchListener = listener;
    }

    public class TouchInterceptLayout extends FrameLayout {
        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Only press and release notify the listener, both through the same call; moves and
            // other actions just pass through.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(touchListener!=null) {
                        touchListener.onTouch();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(touchListener!=null) {
                        touchListener.onTouch();
                    }
                    break;
            }
            // Returning the parent's result keeps each event going on to the map, so the overlay
            // never consumes touches itself.
            return super.dispatchTouchEvent(ev);
        }
    }

    public interface TouchListener{
        public void onTouch();
    }
}
