package meteor.test.and.grade.internet.connection.speed.monster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.CircleAnimator;
import meteor.test.and.grade.internet.connection.speed.animation.ScaleAnimator;
import meteor.test.and.grade.internet.connection.speed.listeners.AnimationEndListener;
import meteor.test.and.grade.internet.connection.speed.listeners.DialogActionListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MonsterHostListener;
import meteor.test.and.grade.internet.connection.speed.listeners.OnReadyListener;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;

/**
 * This class is responsible for monster view creation,
 * behaviour and saving the previous state
 * It is a singleton class.
 *
 */
public class MonsterManager implements View.OnTouchListener {

    // singleton instance
    private static MonsterManager instance = null;

    // the parent view of the monster container
    private ViewGroup parentView = null;
    // the root container that holds all the monster's individual,
    // visual elements
    private ViewGroup monsterContainer = null;

    // absolute view height of the given device
    private int height = 0;
    // absolute view width of the given device
    private int width = 0;

    // the visual monster image element
    private ImageView monsterView = null;

    // current absolute size of the monster container
    private int monsterSize = 0;

    // the visual badge element
    private TextView badgeView = null;
    // current absolute size of the badge element
    private int badgeSize = 0;
    // current absolute text size of the badge text
    private int badgeTextSize = 0;

    // deleteView is the delete option view
    private ImageView deleteView = null;

    // absolute size of delete icon
    private int deleteSize = 0;

    //These 4 variables drive the delete zone behaviour
    boolean inDeleteZone = false;// If monster is in DeleteView
    boolean monsterFree = true; // If monster is released from DeleteView
    // If deleteZone is animated/ available for
    // checking again if monsterIsOnItAgain - True if no animation
    boolean deleteZoneReady = true;
    boolean deleteIdle = true; // If deleteView is in normal state

    // the anchor points the monster container snaps to
    private PointF[] anchorPoints = null;
    // index of the anchor point the monster container is currently at
    private int monsterPosition = 0;

    // for haptic feedback
    private Vibrator vibrator = null;

    private Interpolator overshoot = new OvershootInterpolator(2.0f);

    // manages the scale animations of the element
    private ScaleAnimator scaleAnimator = null;

    // animates the monster on any X, Y points
    private CircleAnimator circleAnimator = null;

    // called when the monster is tapped
    private DialogActionListener actionListener = null;

    // calls when MonsterManager elements are ready
    private OnReadyListener readyListener = null;

    // when it is TRUE, touch events will be not processed and will not
    // trigger any drag/tap events
    private boolean locked = false;

    // down x,y coordinates. Used for tap vs move detection
    private float downX = 0f, downY = 0f;

    // current X,Y positions of the touched element
    private float touchX = 0f, touchY = 0f;

    // the time that indicates that finger has been pushed down
    private long downTime = 0;

    // the duration of the finger push down i.e. how long
    private long pressDuration = 0;

    // true when element is being touched and moving
    private boolean dragging = false;

    // true when MonsterManager elements are initialized
    // corresponds to readyListener
    private boolean ready = false;

    // animator used for the monster bounce
    private CircleAnimator bounceAnimator = null;

    /**
     * The constructor is private to avoid multiple
     * class instance
     */
    private MonsterManager() {
    }

    /**
     * If an instance of {@link MonsterManager} already exists it returns it,
     * otherwise it creates a new one
     *
     * @return the {@link MonsterManager} instance
     */
    public static MonsterManager getInstance() {
        if (instance == null) {
            instance = new MonsterManager();
        }
        return instance;
    }

    /**
     * Returns the parent where {@link MonsterManager} is attached.
     *
     * @return instance of parent ViewGroup
     */
    public ViewGroup getParentView() {
        return parentView;
    }

    /**
     * Reset class fields in order to be available for a brand new call of
     * {@link MonsterManager#attach(ViewGroup)}
     */
    public void reset() {
        locked = false;
        dragging = false;
        if (parentView != null && monsterContainer != null
                        && monsterContainer.getParent() != null) {
            parentView.removeView(monsterContainer);
            parentView.removeView(deleteView);
            parentView.removeView(bottomView);
        }
        parentView = null;
        monsterContainer = null;
        readyListener = null;
    }

    /**
     * Attaching the MonsterManager to a {@link ViewGroup ViewGroup}.
     *
     * @param parent   the parent where the MonsterManager will be attached into
     */
    public void attach(ViewGroup parent) {

        if (parent == null) {
            return;
        }

        Context context = Application.getAppContext();

        if (context == null) {
            return;
        }

        if (parentView == parent) {
            // Already attached to this parent: only restore the monster if needed.

            if (dragging && !MonsterDialog.getInstance().isShowing()) {
                restoreMonster();
                if (circleAnimator != null && deleteView != null
                                && bottomView != null) {
                    circleAnimator.animate(bottomView, 0, height, 0, 130);
                    scaleAnimator.scale(deleteView, deleteSize, 130,
                                    new AnimationEndListener() {

                                        @Override
                                        public void onAnimationEnd() {
                                            circleAnimator.animate(deleteView,
                                                            deleteView.getX(),
                                                            height, 0, 130);
                                        }
                                    });
                }
            }
            return;
        } else {
            // cleanup if previous instance of {@link MonsterManager} already attached
            reset();
        }

        readyListener = null;
        ready = false;
        parentView = parent;
        vibrator = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
        scaleAnimator = new ScaleAnimator(context);
        circleAnimator = new CircleAnimator(context);

        if (height == 0 && width == 0) {
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    parentView.getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener(
                                                                    this);

                                    width = parentView.getMeasuredWidth();
                                    height = parentView.getMeasuredHeight();

                                    monsterSize = width / 5;
                                    deleteSize = (int) (monsterSize / 1.75);
                                    badgeSize = monsterSize / 4;
                                    badgeTextSize = badgeSize / 4;

                                    anchorPoints = new PointF[6];
                                    anchorPoints[0] = new PointF(
                                                    -monsterSize * 0.25f,
                                                    height / 4);
                                    anchorPoints[1] = new PointF(
                                                    -monsterSize * 0.25f,
                                                    (height / 4) * 2);
                                    anchorPoints[2] = new PointF(
                                                    -monsterSize * 0.25f,
                                                    (height / 4) * 3);
                                    anchorPoints[3] = new PointF((width)
                                                                    - monsterSize
                                                                    * 0.75f,
                                                    height / 4);
                                    anchorPoints[4] = new PointF((width)
                                                                    - monsterSize
                                                                    * 0.75f,
                                                    (height / 4) * 2);
                                    anchorPoints[5] = new PointF((width)
                                                                    - monsterSize
                                                                    * 0.75f,
                                                    (height / 4) * 3);
                                    createViews(context);
                                }
                            });
        } else {
            createViews(context);
        }
    }

    /**
     * Creates the monster view and its container
     *
     * @param context the application's context.
     */
    private void createViews(final Context context) {

        monsterPosition = Preferences.getInstance().getPosition();

        if (monsterPosition < 0 || monsterPosition > anchorPoints.length - 1) {
            monsterPosition = 0;
            Preferences.getInstance().setPosition(monsterPosition);
        }

        // Creating monster container layout
        monsterContainer = new RelativeLayout(context);
        monsterContainer.setX(anchorPoints[monsterPosition].x);
        monsterContainer.setY(anchorPoints[monsterPosition].y);

        // Creating the monster view
        monsterView = new ImageButton(context);
        monsterView.setBackgroundColor(Color.TRANSPARENT);
        monsterView.setImageResource(R.drawable.monster);
        monsterView.setScaleType(ImageView.ScaleType.FIT_XY);
        monsterContainer.addView(monsterView);

        ViewGroup.LayoutParams params = monsterView
                        .getLayoutParams();
        params.width = monsterSize;
        params.height = monsterSize;

        monsterView.setLayoutParams(params);
        monsterView.setPadding(0, 0, 0, 0);
        monsterView.setX(0);
        monsterView.setY(0);

        // Creating the badge
        badgeView = new TextView(context);
        badgeView.setVisibility(TextView.INVISIBLE);
        badgeView.setText("1");
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackgroundResource(R.drawable.circle_badge_monster);
        monsterContainer.addView(badgeView);

        params = badgeView.getLayoutParams();
        params.width = badgeSize;
        params.height = badgeSize;

        badgeView.setLayoutParams(params);
        badgeView.setTextSize(badgeTextSize);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setPadding(0, 0, 0, 0);

        if (monsterPosition > anchorPoints.length / 2 - 1) {
            badgeView.setX(0);
        } else {
            badgeView.setX(monsterSize - badgeSize);
        }
        badgeView.setY(monsterSize - badgeSize);

        // Creating the bottom view
        bottomView = new View(context);
        bottomView.setBackgroundResource(R.drawable.beautiful_bottom_transparent_gradient_background);
        parentView.addView(bottomView);

        ViewGroup.LayoutParams p = bottomView.getLayoutParams();
        p.width = width;
        p.height = height;

        bottomView.setLayoutParams(p);

        bottomView.setX(0);
        bottomView.setY(height);

        // Adding the monster container to the parent view group
        parentView.addView(monsterContainer);

        // adding the delete view at the last part of the hierarchy
        // such view will be ALWAYS at the top
        deleteView = new ImageView(context);
        deleteView.setImageResource(R.drawable.delete);
        parentView.addView(deleteView);

        p = deleteView.getLayoutParams();
        p.width = deleteSize;
        p.height = deleteSize;

        deleteView.setLayoutParams(p);
        deleteView.setX(width / 2 - deleteSize / 2);
        deleteView.setY(height);

        setMonsterTouchable(true);

        if (!Preferences.getInstance().isMonsterEnabled()) {
            monsterContainer.setVisibility(View.GONE);
        } else {
            monsterContainer.setVisibility(View.VISIBLE);
        }

        ready = true;
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    /**
     * Sets the monster as touchable
     *
     * @param touchable the monster will be touchable if this parameter is set to TRUE, false otherwise
     */
    private void setMonsterTouchable(boolean touchable) {
        if (monsterContainer != null) {
            monsterContainer.setClickable(touchable);
            monsterContainer.setOnTouchListener(touchable ? this : null);
            monsterView.setOnTouchListener(touchable ? this : null);
            badgeView.setOnTouchListener(!touchable ? null : this);
        }
    }

    /**
     * Provides a call back that will be executed as soon as Monster container will be initialized.
     * After initialization , monster is visible on the screen.
     * If the MonsterManager is already initialized, the callback is executed immediately.
     *
     * @param readyListener the callback to be executed after MonsterManager initialization
     */
    public void setOnReadyListener(OnReadyListener readyListener) {
        this.readyListener = readyListener;
        if (isReady() && this.readyListener != null) {
            this.readyListener.onReady();
        }
    }

    /**
     * @return true if the MonsterManager is ready, false otherwise.
     */
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (locked) {
            return false;
        }

        boolean eventConsumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                resetTouchState();

                downTime = System.currentTimeMillis();
                pressDuration = 0;
                downX = event.getRawX();
                downY = event.getRawY();
            }
                break;

            case MotionEvent.ACTION_MOVE: {

                touchX = event.getRawX();
                touchY = event.getRawY();

                if (dragging
                                || (System.currentTimeMillis() - downTime) > 1000
                                || Math.abs(touchX - downX) >= 100
                                || Math.abs(touchY - downY) >= 100) {

                    if (!dragging) {
                        scaleAnimator.scale(monsterContainer, monsterSize / 1.2f, 0, 100, null);
                        scaleAnimator.scale(badgeView, badgeSize / 5.0f, 0, 100, null);

                        vibrator.vibrate(100);

                        dragging = true;

                        deleteView.setY(height);
                        circleAnimator.animate(deleteView, width / 2 - deleteSize
                                        / 2, height - deleteSize * 2, 0, 130);
                        bottomView.setY(height);
                    }

                    if (touchX > deleteView.getX() - monsterSize / 2
                                    && touchX < deleteView.getX()
                                    + deleteView.getWidth() + monsterSize / 2
                                    && touchY > (deleteView.getY())
                                    && deleteZoneReady) {
                        deleteIdle = false;
                        if (!inDeleteZone) {
                            vibrator.vibrate(50);
                            inDeleteZone = true;
                            monsterFree = false;
                            scaleAnimator.scale(
                                            deleteView,
                                            monsterSize,
                                            130,
                                            new AnimationEndListener() {

                                                @Override
                                                public void onAnimationEnd() {
                                                    monsterContainer
                                                                    .setX(deleteView
                                                                                    .getX()
                                                                                    + (monsterSize - monsterSize / 1.2f) / 2);
                                                    monsterContainer
                                                                    .setY(deleteView
                                                                                    .getY()
                                                                                    + (monsterSize - monsterSize / 1.2f) / 2);
                                                    monsterFree = true;
                                                }
                                            });
                        }

                    } else {
                        monsterFree = true;
                        monsterContainer.setX(touchX - monsterSize / 2);
                        monsterContainer.setY(touchY - monsterSize / 2);
                        deleteView.setX((width / 2 - deleteSize) / 2
                                        + touchX / 2);
                        deleteView.setY(height - deleteSize * 2 + touchY / 25);
                        bottomView.setY(touchY > height ? 0 : height - touchY);
                        inDeleteZone = false;
                        if (!deleteIdle) {
                            deleteIdle = true;
                            deleteZoneReady = false;
                            scaleAnimator.scale(deleteView, deleteSize, 130,
                                            new AnimationEndListener() {

                                                @Override
                                                public void onAnimationEnd() {
                                                    deleteZoneReady = true;

                                                }
                                            });
                        }
                    }
                    eventConsumed = true;
                }
            }
                break;

            case MotionEvent.ACTION_UP: {

                touchX = event.getRawX();
                touchY = event.getRawY();
                pressDuration = System.currentTimeMillis() - downTime;

                if (!dragging && isTapped(touchX, touchY)) {
                    hideBadge();
                    if (actionListener != null) {
                        actionListener.onMonsterClick();
                    }
                } else {

                    circleAnimator.animate(deleteView, deleteView.getX(), height,
                                    0, 130);
                    circleAnimator.animate(bottomView, 0, height, 0, 130);

                    if (deleteView.getWidth() == monsterSize) {

                        Preferences.getInstance().setMonsterEnabled(false);
                        circleAnimator.animate(monsterContainer,
                                        deleteView.getX(), height, 0, 130,
                                        new AnimationEndListener() {

                                            @Override
                                            public void onAnimationEnd() {
                                                dragging = false;
                                                monsterContainer.setVisibility(View.GONE);
                                                if (parentView.getContext() instanceof MonsterHostListener) {
                                                    ((MonsterHostListener) parentView
                                                                    .getContext())
                                                                    .onMonsterUnchecked();
                                                }
                                            }
                                        });
                    } else {
                        scaleAnimator.scale(badgeView, badgeSize, 100);

                        scaleAnimator.scale(monsterContainer, monsterSize, 0, 100,
                                new AnimationEndListener() {

                                    @Override
                                    public void onAnimationEnd() {
                                        int anchorPosition = snapToNearestAnchor();
                                        circleAnimator
                                                .animate(monsterContainer,
                                                        anchorPoints[anchorPosition].x,
                                                        anchorPoints[anchorPosition].y,
                                                        0, 300, null,
                                                        overshoot);

                                        dragging = false;
                                    }
                                });
                    }
                }
                downTime = 0;
                pressDuration = 0;
            }
                break;
            default:
                break;
        }

        return eventConsumed;
    }

    /**
     * Used for reseting dragging parameters to be ready for the next
     * drag.
     */
    private void resetTouchState() {
        inDeleteZone = false;
        monsterFree = true;
        deleteZoneReady = true;
        deleteIdle = true;
        dragging = false;
    }


    /**
     * Find the closest anchor point and changes the position of the badge
     * depending if on the left or right size
     *
     * @return index that represents current position
     */
    private int snapToNearestAnchor() {

        int id = 0;
        float distance = height * width;
        float dif = 0;

        for (int i = 0; i < anchorPoints.length; i++) {
            dif = distance(anchorPoints[i].x - monsterContainer.getX(),
                            anchorPoints[i].y - monsterContainer.getY());

            if (dif < distance) {
                distance = dif;
                id = i;
            }
        }

        if (id >= anchorPoints.length / 2) {
            if (badgeView.getX() != 0) {
                circleAnimator.animate(badgeView, 0, badgeView.getY(), 0, 300);
            }
        } else if (badgeView.getX() == 0) {
            circleAnimator.animate(badgeView, monsterSize - badgeSize,
                            badgeView.getY(), 0, 300);
        }

        monsterPosition = id;
        Preferences.getInstance().setPosition(monsterPosition);

        return id;
    }

    /**
     * Calculates the square root of the sum of the squares of x, y.
     *
     * @param x first operand
     * @param y second operand
     * @return the length of the vector (x, y)
     */
    private float distance(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    private View bottomView;

    /**
     * Verifies if an event is tapped
     *
     * @param x the x coordinate of tap-up event
     * @param y the y coordinate of tap-up event
     * @return true if tap down and up are in the same place
     */
    private boolean isTapped(float x, float y) {
        return x >= monsterContainer.getX()
                        && x <= monsterContainer.getX() + monsterSize
                        && y >= (monsterContainer.getY())
                        && y <= (monsterContainer.getY() + monsterSize)
                        && Math.abs(x - downX) < 100 && Math.abs(y - downY) < 100
                        && pressDuration < 1000;
    }

    /**
     * Shows the badge and bounces the element
     */
    public void bounce() {
        if (monsterContainer != null && monsterView != null
                        && badgeView != null && !locked && !dragging) {
            if (badgeView.getVisibility() != TextView.VISIBLE) {
                badgeView.setVisibility(TextView.VISIBLE);
            }
            setMonsterTouchable(false);

            badgeView.setText("1");
            if (bounceAnimator != null) {
                bounceAnimator.cancel();
                if (monsterContainer != null) {
                    monsterContainer.setX(anchorPoints[monsterPosition].x);
                    monsterContainer.setY(anchorPoints[monsterPosition].y);
                }
            }
            bounceAnimator = new CircleAnimator(getParentView().getContext());
            bounceAnimator.animate(monsterContainer, monsterContainer.getX(),
                            (monsterContainer.getY())
                                            - monsterContainer.getHeight() / 4,
                            0, 150, new AnimationEndListener() {

                                @Override
                                public void onAnimationEnd() {
                                    if (monsterContainer != null) {

                                        bounceAnimator.animate(
                                                        monsterContainer,
                                                        monsterContainer.getX(),
                                                        (monsterContainer
                                                                        .getY())
                                                                        + monsterContainer
                                                                        .getHeight() / 4,
                                                        0,
                                                        150,
                                                        new AnimationEndListener() {

                                                            @Override
                                                            public void onAnimationEnd() {
                                                                setMonsterTouchable(true);
                                                            }
                                                        }, null);
                                    }
                                }
                            });
        }
    }

    /**
     * @return true if the badge is currently visible
     */
    public boolean isBadgeVisible() {
        return badgeView != null && badgeView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the badge
     */
    public void hideBadge() {
        if (monsterView != null && badgeView != null
                        && badgeView.getVisibility() == View.VISIBLE) {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the listener that is notified when the monster is tapped
     *
     * @param actionListener the corresponding interface method
     */
    public void setActionListener(DialogActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Move the monster to a given points
     *
     * @param size  the size the monster is scaled to
     * @param point the final destination point
     */
    public void moveMonsterTo(final float size, final PointF point) {
        if (point != null) {
            locked = true;
            circleAnimator.animate(deleteView, deleteView.getX(), height, 0, 100);
            circleAnimator.animate(bottomView, 0, height, 0, 100);
            scaleAnimator.scale(monsterContainer, size, 0, 100,
                            new AnimationEndListener() {

                                @Override
                                public void onAnimationEnd() {
                                    circleAnimator.animate(monsterContainer,
                                                    point.x, point.y, 0, 300,
                                                    null, overshoot);
                                }
                            });
        }
    }

    /**
     * Restore the position if the MonsterManager has been moved outside of it
     * corresponding anchor
     */
    public void restoreMonster() {
        if (locked || dragging) {
            locked = false;
            circleAnimator.animate(deleteView, deleteView.getX(), height, 0, 100);
            circleAnimator.animate(bottomView, 0, height, 0, 100);
            dragging = false;
            scaleAnimator.scale(monsterContainer, monsterSize, 0, 100,
                            new AnimationEndListener() {

                                @Override
                                public void onAnimationEnd() {
                                    circleAnimator
                                                    .animate(monsterContainer,
                                                                    anchorPoints[monsterPosition].x,
                                                                    anchorPoints[monsterPosition].y,
                                                                    0, 300,
                                                                    null,
                                                                    overshoot);

                                }
                            });

        }
    }

    /**
     * @return the monster container View
     */
    public View getMonsterContainer() {
        return monsterContainer;
    }

    /**
     * Shows up the monster previously enabled
     */
    public void enableMonster() {
        Preferences.getInstance().setMonsterEnabled(true);
        showMonster();
    }

    /**
     * Hides the monster and set it as disabled in the preference
     */
    public void disableMonster() {
        hideMonster();
        Preferences.getInstance().setMonsterEnabled(false);
    }

    /**
     * Moves the monster view off screen to the nearer side and hides it.
     */
    public void hideMonster() {
        if (Preferences.getInstance().isMonsterEnabled() && monsterContainer != null) {
            circleAnimator.animate(monsterContainer, (monsterContainer.getX() > width / 2 ?
                                    width * 2 : -width * 2), anchorPoints[monsterPosition].y,
                                    0, 0, new AnimationEndListener() {

                                        @Override
                                        public void onAnimationEnd() {
                                            if (monsterContainer != null) {
                                                monsterContainer.setVisibility(View.GONE);
                                            }

                                        }
                                    }, null);
        }
    }

    /**
     * Shows up the current monster element if it is currently hidden
     */
    public void showMonster() {
        if (Preferences.getInstance().isMonsterEnabled() && monsterContainer !=
                null) {
            monsterContainer.setVisibility(View.VISIBLE);
            monsterPosition = Preferences.getInstance().getPosition();

            if (monsterPosition < 0 || monsterPosition
                    > anchorPoints.length - 1) {
                monsterPosition = 0;
                Preferences.getInstance().setPosition(monsterPosition);
            }

            scaleAnimator.scale(monsterContainer, monsterSize, 100,
                    new AnimationEndListener() {

                        @Override
                        public void onAnimationEnd() {
                            circleAnimator
                                    .animate(monsterContainer,
                                            anchorPoints[monsterPosition].x,
                                            anchorPoints[monsterPosition].y);
                        }
                    });

            scaleAnimator.scale(deleteView, deleteSize, 100);
        }
    }

    /**
     * @return the monster delete view
     */
    public View getDeleteView() {
        return deleteView;
    }

    /**
     * @return the monster bottom view
     */
    public View getBottomView() {
        return bottomView;
    }

}
