/*
 * Provides a ScrollView whose scrolling can be switched off at run time. While disabled, both
 * touch hooks return false without running the ScrollView logic, so drags neither intercept
 * children's touches nor scroll.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    /**
     * Enabled by default. setEnableScrolling may change it at any time, and the next touch event
     * sees the new value.
     */
    private boolean scrollingEnabled = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /* CustomScrollView -> public methods */

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setEnableScrolling(boolean enable) {
        scrollingEnabled = enable;
    }

    /* CustomScrollView -> overriden methods */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views keep the gesture.
        return isScrollingEnabled() ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isScrollingEnabled() ? super.onTouchEvent(event) : false;
    }
}
