package meteor.test.and.grade.internet.connection.speed.animation;

import android.graphics.Color;

/** The colours between two colours: each ARGB channel moves in a straight line from one to the other. */
public class ColorTransition {

    private final int fromColor;
    private final int toColor;

    public ColorTransition(int fromColor, int toColor) {
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    /** The colour at a fraction of the way, 0 giving the first colour and 1 the second. */
    public int getColor(float fraction) {
        return Color.argb(
                channel(Color.alpha(fromColor), Color.alpha(toColor), fraction),
                channel(Color.red(fromColor), Color.red(toColor), fraction),
                channel(Color.green(fromColor), Color.green(toColor), fraction),
                channel(Color.blue(fromColor), Color.blue(toColor), fraction));
    }

    private static int channel(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }
}
