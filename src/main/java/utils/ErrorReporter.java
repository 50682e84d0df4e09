/*
 * Logs exceptions under a tag and code given by the caller. It also wraps a Runnable so that its
 * failure is logged and handled but still reaches the caller.
 */
package utils;

import android.content.Context;
import android.util.Log;

public class ErrorReporter {

    public static void report(Exception e, String tag, String code) {
        Log.e(tag, code + ": " + e, e);
    }

    /**
     * Runs action. When it throws, the exception is reported, onError runs and the exception is
     * thrown on to the caller.
     */
    public static void execute(Context context, Runnable action, Runnable onError) {
        try {
            action.run();
        } catch (RuntimeException e) {
            report(e, "quaveRenCodeER", "execute");
            onError.run();
            // Only RuntimeExceptions are caught; Errors pass through without being logged.
            throw e;
        }
    }
}
