/*
 * Forwards run() to a native method and calls a native release hook when the object is finalized.
 */
package eldaro;

public class NativeRunnable implements Runnable {
    public long cbRun;

    @Override
    public void run() {
        nRun();
    }

    private native void nRun();

    @Override
    protected void finalize() {
        nFinalize();
    }

    private native void nFinalize();
}
