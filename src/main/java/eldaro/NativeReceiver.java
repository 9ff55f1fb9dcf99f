/*
 * Forwards each received broadcast to a native handler, and calls a native release hook when the
 * object is finalized. cbOnReceive is never touched by the Java code here.
 */
package eldaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NativeReceiver extends BroadcastReceiver {
    public long cbOnReceive;

    @Override
    public void onReceive(Context context, Intent intent) {
        nOnReceive(context, intent);
    }

    private native void nOnReceive(Context context, Intent intent);

    @Override
    protected void finalize() {
        nFinalize();
    }

    private native void nFinalize();
}
