/*
 * Wraps a Runnable so that any Exception it throws is logged under the Omlib-runnable tag and
 * swallowed instead of propagated; Errors still pass through.
 */
package obverix.omlib.helper;

import obverix.util.OMLog;

public class SafeRunnable implements Runnable {
    static final String TAG = "Omlib-runnable";

    final Runnable mRunnable;

    public SafeRunnable(Runnable r) {
        mRunnable = r;
    }

    @Override
    public void run() {
        try {
            mRunnable.run();
        } catch(Exception e) {
            OMLog.e(TAG, "Unhandled exception", e);
        }
    }
}
