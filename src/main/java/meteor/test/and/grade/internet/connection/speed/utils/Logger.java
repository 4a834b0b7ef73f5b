/*
 * Thin wrapper around android.util.Log that puts each tag under a fixed prefix and frames error
 * output between start and end banner lines. Null messages are skipped, and the exception methods
 * also print the stack trace through printStackTrace.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        // A null message is skipped rather than passed to Log.
        if (message != null) {
            Log.d("ProjectX." + tag, message);
        }
    }

    public static void logException(Exception ex) {
        // The banners are written even for a null exception, which leaves an empty frame.
        Log.e("ProjectX", "=start=====================================================================");
        if (ex != null) {
            if (ex.getMessage() != null)
                Log.e("ProjectX", ex.getMessage());
            ex.printStackTrace();
        }
        Log.e("ProjectX", "=end=======================================================================\n");
    }

    public static void logExceptionWithTag(String tag, Exception ex) {
        Log.e("ProjectX", "=start=====================================================================");
        if (ex != null) {
            if (ex.getMessage() != null)
                Log.e("ProjectX." + tag, ex.getMessage());
            ex.printStackTrace();
        }
        Log.e("ProjectX", "=end=======================================================================\n");
    }

    public static void logExceptionWithMessage(String tag, String message, Exception ex) {
        Log.e("ProjectX", "=start=====================================================================");
        if (ex != null) {
            // The caller's message is joined to the exception's message with a colon, for example
            // "getResourceId:" followed by the error. If the exception has no message, only the
            // stack trace is printed.
            if (ex.getMessage() != null) {
                if (message != null)
                    Log.e("ProjectX." + tag, message + ":" + ex.getMessage());
                else
                    Log.e("ProjectX." + tag, ex.getMessage());
            }
            ex.printStackTrace();
        }
        Log.e("ProjectX", "=end=======================================================================\n");
    }

    public static void logBlock(String tag, String message) {
        // Unlike the exception methods, these banners use the caller's tag.
        if (tag != null && message != null) {
            Log.e("ProjectX." + tag, "=start=====================================================================");
            Log.e("ProjectX." + tag, message);
            Log.e("ProjectX." + tag, "=end=======================================================================\n");
        }
    }

}
