/*
 * Wraps android.util.Log in one shared instance, logger. info without a tag logs under "OmLogger",
 * info with a tag logs at info level, and debug logs at debug level.
 */
package opt.log;

import android.util.Log;

/**
 * The app's logger: every message goes to android.util.Log.
 */
public class OmLogger {
    private static final String TAG = "OmLogger";

    public static final OmLogger logger = new OmLogger();

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
