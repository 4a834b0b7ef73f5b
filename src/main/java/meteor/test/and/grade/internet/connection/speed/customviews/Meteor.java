/*
 * Draws a comet-like figure: an outlined circle pinned to one edge of the view, with five
 * gradient-colored lines trailing away from it whose lengths are re-randomized and animated in a
 * loop. The constructor reads colors, max value and position from attributes. onMeasure derives
 * the circle radius and gradient shader from the view size, and setValue turns a value into the
 * range of tail lengths and the loop period. start posts frameRunnable, which waits for a measured
 * size, then repeatedly calls randomizeTails; its per-tail animators update tailLengths and
 * trigger the redraws that onDraw turns into lines.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.ColorTransition;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;

public class Meteor extends View {

    /** The tag used for logging */
    private static final String TAG = Meteor.class.getSimpleName();

    /**
     * Sizes from the last measure specs. Zero means not yet measured, and drawing, setValue and
     * the frame loop all wait on that.
     */
    private int height = 0, width = 0;
    private int defaultColor = Color.WHITE;
    private int defaultGradientColor = Color.BLUE;
    /**
     * Circle outline and tail widths in dp; they are converted to pixels only in the attribute
     * constructor.
     */
    private float circleStrokeWidth = 6;
    private float strokeWidth = 2.5f;
    private float radius = 0f;
    /**
     * Current length of each of the five tails, written by the tail animators and read by
     * drawMeteor.
     */
    private float tailLengths[] = new float[5];
    private Position position = Position.TOP;
    private int color = 0;
    private int gradientColor = 0;
    private int backgroundColor = 0;
    private Interpolator interpolator = null;
    /**
     * Serves both as the frame period and as each tail animation's duration, so one animation ends
     * about when the next frame starts. setValue keeps it between 100 and 200 ms.
     */
    private int animationDuration = 500;
    private int colorAnimationTime = 900;
    private Paint fillPaint = null;
    private Paint strokePaint = null;
    private Shader shader = null;
    private Random random = new Random();
    /**
     * Bound to the looper of the thread that constructs the view; frames run on that thread.
     */
    private Handler handler = new Handler();

    private int percent = 100;
    private int maxValue = 100;
    private float pointX = 0f;
    private float pointY = 0f;
    /**
     * Set by setValue. Tails are animated to lengths from trackPadding up to trackPadding +
     * travelRange - 1.
     */
    private int travelRange = 0;
    private int trackLength = 0;
    private int trackPadding = 0;


    /** Whether the animation is currently running or not */
    private boolean running = false;

    /**
     * Polls every 100 ms until the view has a size, then re-randomizes the tails once per
     * animationDuration until stop removes it.
     */
    private  Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if(height == 0 || width == 0) {
                handler.postDelayed(this, 100);
                return;
            }
            randomizeTails();
            handler.postDelayed(this, animationDuration);
        }
    };

    /**
     * Skips attributes, so color stays 0, position stays TOP and the stroke widths are used as raw
     * pixel values.
     */
    public Meteor(Context context) {
        super(context);
        initPaints();
    }

    public Meteor(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor attributes are skipped and the defaults kept.
        if(!isInEditMode()) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.custom, 0, 0);
            try {
                color = array.getColor(R.styleable.custom_customColor, defaultColor);
                gradientColor = array.getColor(R.styleable.custom_gradientColor, defaultGradientColor);
                setMaxValue(array.getInteger(R.styleable.custom_maxValue, 100));
                circleStrokeWidth = AppUtils.dipToPixelsFloat(context, circleStrokeWidth);
                strokeWidth = AppUtils.dipToPixelsFloat(context, strokeWidth);
                // Only a plain color background is copied. onDraw fills the canvas with it on
                // every draw; any other background leaves it 0.
                Drawable background = getBackground();
                if (background instanceof ColorDrawable) backgroundColor = ((ColorDrawable)background).getColor();
                setPosition(array.getInteger(R.styleable.custom_meteorPosition, 0));

            } finally {
                array.recycle();
            }
        }
        initPaints();
    }

    /**
     * Maps 1 to BOTTOM, 2 to RIGHT, 3 to LEFT, and anything else, including the default 0, to TOP.
     */
    private void setPosition(int pos) {
        switch (pos) {
            case 1:
                position = Position.BOTTOM;
                break;
            case 2:
                position = Position.RIGHT;
                break;
            case 3:
                position = Position.LEFT;
                break;
            default:
                position = Position.TOP;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the first measure pass.
        if (height == 0 || width == 0) return;

        canvas.drawColor(backgroundColor);
        drawMeteor(canvas);

    }

    /**
     * A view wider than tall puts the circle at its left end for LEFT and at its right end for
     * every other position. A taller or square view puts it at the top for TOP and at the bottom
     * otherwise. In each layout the first and last tails run along the two opposite edges, and the
     * middle three start on the circle outline.
     */
    private void drawMeteor(Canvas canvas) {

        if (width > height) {
            if (position == Position.LEFT) {
                // meteor [.....
                pointX = radius;
                pointY = fillPaint.getStrokeWidth();
                canvas.drawLine(pointX + fillPaint.getStrokeWidth()*1.5f, pointY - fillPaint.getStrokeWidth() / 2, pointX + fillPaint.getStrokeWidth() + tailLengths[0], pointY - fillPaint.getStrokeWidth() / 2, fillPaint);
                // meteor [----
                pointX = (float) ((height / 2) + radius * Math.cos(Math.toRadians(0)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(0)));
                canvas.drawLine(pointX, pointY, pointX + tailLengths[1], pointY, fillPaint);
                // meteor ['''
                pointX = (float) ((height / 2) + radius * Math.cos(Math.toRadians(34)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(34)));
                canvas.drawLine(pointX, pointY, pointX + tailLengths[2], pointY, fillPaint);
                // meteor [....
                pointX = (float) ((height / 2) + radius * Math.cos(Math.toRadians(-34)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(-34)));
                canvas.drawLine(pointX, pointY, pointX + tailLengths[3], pointY, fillPaint);
                // meteor ['...
                pointX = radius;
                pointY = height - fillPaint.getStrokeWidth();
                canvas.drawLine(pointX + fillPaint.getStrokeWidth()*1.5f, pointY + fillPaint.getStrokeWidth() / 2, pointX + fillPaint.getStrokeWidth() + tailLengths[4], pointY + fillPaint.getStrokeWidth() / 2, fillPaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(color);
                canvas.drawCircle(radius + strokePaint.getStrokeWidth()/2, height/2, radius, strokePaint );
            } else {
                // ...] meteor
                pointX = width - radius - fillPaint.getStrokeWidth()/2;
                pointY = fillPaint.getStrokeWidth() / 2;
                canvas.drawLine(pointX, pointY, pointX - tailLengths[0], pointY, fillPaint);
                // ---] meteor
                pointX = (float) ((width - height/2) - radius * Math.cos(Math.toRadians(0)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(0)));
                canvas.drawLine(pointX, pointY, pointX - tailLengths[1], pointY, fillPaint);
                // ...] meteor
                pointX = (float) ((width - height/2) - radius * Math.cos(Math.toRadians(-34)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(-34)));
                canvas.drawLine(pointX, pointY, pointX - tailLengths[2], pointY, fillPaint);
                // '''] meteor
                pointX = (float) ((width - height/2) - radius * Math.cos(Math.toRadians(34)));
                pointY = (float) ((height / 2) + radius * Math.sin(Math.toRadians(34)));
                canvas.drawLine(pointX, pointY, pointX - tailLengths[3], pointY, fillPaint);
                pointX = width - radius - fillPaint.getStrokeWidth()/2;
                pointY = height - fillPaint.getStrokeWidth();
                canvas.drawLine(pointX, pointY + fillPaint.getStrokeWidth() / 2, pointX - tailLengths[4], pointY + fillPaint.getStrokeWidth() / 2, fillPaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(color);
                canvas.drawCircle(width - radius - strokePaint.getStrokeWidth()/2, height/2, radius, strokePaint );
            }
        } else if (position == Position.TOP) {
            // ..
            // --
            pointX = 0;
            pointY = width / 2;
            canvas.drawLine(pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4, pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4 + tailLengths[0], fillPaint);
            // *-
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(90)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(90)));
            canvas.drawLine(pointX, pointY - fillPaint.getStrokeWidth()/4, pointX, pointY - fillPaint.getStrokeWidth()/4 + tailLengths[1], fillPaint);
            // *'
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(57.5)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(57.5)));
            canvas.drawLine(pointX, pointY - fillPaint.getStrokeWidth()/4, pointX, pointY - fillPaint.getStrokeWidth()/4 + tailLengths[2], fillPaint);
            // '*
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(122.5)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(122.5)));
            canvas.drawLine(pointX, pointY - fillPaint.getStrokeWidth()/4, pointX, pointY - fillPaint.getStrokeWidth()/4 + tailLengths[3], fillPaint);
            // .-
            pointX = width - fillPaint.getStrokeWidth();
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(0)));
            canvas.drawLine(pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4, pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4 + tailLengths[4], fillPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(color);
            canvas.drawCircle(width/2, radius + strokePaint.getStrokeWidth()/2, radius, strokePaint );
        } else {
            // --
            // ..
            pointX = 0;
            pointY = height - width / 2;
            canvas.drawLine(pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4, pointX + fillPaint.getStrokeWidth()/2, pointY - fillPaint.getStrokeWidth()/4 - tailLengths[0], fillPaint);
            // *.
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(90)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(90)));
            canvas.drawLine(pointX, height - pointY - fillPaint.getStrokeWidth()/4, pointX, height - pointY - fillPaint.getStrokeWidth()/4 - tailLengths[1], fillPaint);
            // *'
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(57.5)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(57.5)));
            canvas.drawLine(pointX, height - pointY - fillPaint.getStrokeWidth()/4, pointX, height - pointY - fillPaint.getStrokeWidth()/4 - tailLengths[2], fillPaint);
            // '*
            pointX = (float) ((width/ 2) + radius * Math.cos(Math.toRadians(122.5)));
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(122.5)));
            canvas.drawLine(pointX, height - pointY - fillPaint.getStrokeWidth()/4, pointX, height - pointY - fillPaint.getStrokeWidth()/4 - tailLengths[3], fillPaint);
            // .-
            pointX = (width - fillPaint.getStrokeWidth());
            pointY = (float) ((width/ 2) + radius * Math.sin(Math.toRadians(0)));
            canvas.drawLine(pointX + fillPaint.getStrokeWidth()/2, height - pointY - fillPaint.getStrokeWidth()/4, pointX + fillPaint.getStrokeWidth()/2, height - pointY - fillPaint.getStrokeWidth()/4 - tailLengths[4], fillPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(color);
            canvas.drawCircle(width/2, height - radius - strokePaint.getStrokeWidth()/2, radius, strokePaint );
        }
    }


    /**
     * Animates from the tail's current length, so a new target continues from wherever the
     * previous animation reached. Each update stores the value and asks for a redraw with
     * postInvalidate, which may be called from any thread.
     */
    private void animateTailSegment(float dst, final int index) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(tailLengths[index], dst);
        valueAnimator.setDuration(animationDuration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tailLengths[index] = (Float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        valueAnimator.start();

    }

    private void randomizeTails() {
        // Before setValue, or after setValue(0), travelRange is 0 and the tails keep their
        // lengths.
        if(travelRange < 1) return;
        for(int i = 0; i < 5; i++) {
            // nextInt gives 0 to travelRange - 1. With trackPadding 94 and travelRange 153, each
            // tail gets a target of 94 to 246 px.
            animateTailSegment(random.nextInt(travelRange) + trackPadding, i);
        }
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(circleStrokeWidth);
        strokePaint.setColor(color);
        for(int i = 0; i < 5; i++) {
            // Initial lengths are 0 to 249 px, shown until setValue and start take over.
            tailLengths[i] = random.nextInt(250);
        }
        // Accelerating easing: the platform cubic interpolator on Lollipop and later, a plain
        // AccelerateInterpolator before that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.accelerate_cubic);
        else interpolator = new AccelerateInterpolator();
    }

    /**
     * Starts the tail animation.
     */
    public void start() {
        // stop a running animation first
        stop();
        // Calling stop first removes a pending frame, so restarting never leaves two loops posted.
        if (handler != null && !isRunning()) {
            running = true;
            handler.post(frameRunnable);
        }
    }

    /**
     * Stops the tail animation.
     */
    public void stop() {
        if (handler != null && isRunning() && frameRunnable != null) {
            running = false;
            // Removes only pending frames; tail animators already started run to their end.
            handler.removeCallbacks(frameRunnable);
        }
    }


    /**
     * @return is the animation running or not.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken as they are, whatever the measure mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The radius fits the shorter side with the outline stroke inside the view. For example,
        // 500x100 with a 6 px stroke gives 100/2 - 3 = 47.
        if (width > height) radius = ((height/2) - circleStrokeWidth/2);
        else radius = ((width/2) - circleStrokeWidth/2);
        // The gradient spans the whole view, so it is rebuilt whenever the size is measured.
        updateShader();
        invalidate();
    }

    private Shader getShader() {
        Shader shader = null;
        // The gradient runs from color to gradientColor along a diagonal chosen by position; TOP
        // and LEFT share the same direction. Position only has values 0 to 3.
        switch (position.getValue()) {
            case 0:
                shader = new LinearGradient(0, 0, width, height, color, gradientColor, Shader.TileMode.CLAMP);
                break;
            case 1:
                shader = new LinearGradient(0, height, width, 0, color, gradientColor, Shader.TileMode.CLAMP);
                break;
            case 2:
                shader = new LinearGradient(width, 0, 0, height, color, gradientColor, Shader.TileMode.CLAMP);
                break;
            case 3:
                shader = new LinearGradient(0, 0, width, height, color, gradientColor, Shader.TileMode.CLAMP);
                break;
            default:
                throw new IllegalArgumentException("Position wrong");
        }
        return shader;
    }

    public void setColor(int color) {
        this.color = color;
        updateShader();
    }

    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
        updateShader();
    }

    /**
     * Fades from the current color to dstColor over colorAnimationTime.
     */
    public void animateColorChange(int dstColor) {
        final ColorTransition ct = new ColorTransition(color, dstColor);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(colorAnimationTime);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both ends get the same interpolated value, so after the change the tails are one
                // color instead of a gradient. updateShader does not invalidate; the new colors
                // appear on the next redraw, such as one from a tail animation.
                color = ct.getColor(animation.getAnimatedFraction());
                gradientColor = ct.getColor(animation.getAnimatedFraction());
                updateShader();
            }
        });
        valueAnimator.start();
    }

    public void setColorAnimationTime(int colorAnimationTime) {
        this.colorAnimationTime = colorAnimationTime;
    }

    private void updateShader() {
        shader = getShader();
        fillPaint.setShader(shader);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Ignored until measured. The value is clamped to 0..maxValue, and maxValue must be non-zero
     * because it divides. Example: a 500x100 view with radius 47, maxValue 100 and value 50 gives
     * animationDuration 150 ms, trackLength 400, trackPadding 94 and travelRange (400 - 94) * 50 /
     * 100 = 153.
     */
    public void setValue(int value) {
        if(height == 0 || width == 0) {
            return;
        }
        if(value < 0) value = 0;
        if(value > maxValue) value = maxValue;
        percent = value * 100 / maxValue;
        // Higher values give a faster loop: 200 ms at 0 down to 100 ms at maxValue.
        animationDuration = 200 - (value * 100 / maxValue);
        trackLength = width > height ? width : height;
        // Tails may reach 80% of the longer side, measured from the edge the circle sits on.
        trackLength = (int) (trackLength * 0.8f);
        trackPadding = (int) (radius * 2);
        travelRange = (int) ((trackLength - trackPadding) * value / maxValue);
    }

    /**
     * The int value is what getShader switches on.
     */
    private enum Position {
        TOP(0), BOTTOM(1), RIGHT(2), LEFT(3);

        private int value = 0;

        Position(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
