package galnofen.android.util;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the class that logs.
 */
public class Logger {

    private final String tag;

    public Logger(Class<?> type) {
        tag = type.getSimpleName();
    }

    public void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void d(Throwable t) {
        Log.d(tag, String.valueOf(t.getMessage()), t);
    }

    public void w(String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public void w(Throwable t) {
        Log.w(tag, t);
    }
}
