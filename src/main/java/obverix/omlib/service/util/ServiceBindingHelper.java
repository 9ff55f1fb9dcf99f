package obverix.omlib.service.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a local service and runs work against it on a background handler thread. Work submitted
 * before the service is bound is queued and runs once it is.
 */
public abstract class ServiceBindingHelper<T> {
    /** The bound service, or null while not bound. Guarded by mHandlerLock, notified on set. */
    protected T mService;
    /** Runs the submitted work; null while disconnected. */
    protected HandlerThread mHandlerThread;
    protected final Object mHandlerLock = new Object();

    private Handler mHandler;
    private Context mApplicationContext;
    private final List<ServiceRunnable<T>> mPending = new ArrayList<ServiceRunnable<T>>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (mHandlerLock) {
                mService = serviceForBinder(binder);
                mHandlerLock.notifyAll();
                for (ServiceRunnable<T> r : mPending) {
                    post(r);
                }
                mPending.clear();
            }
            serviceConnectedCallback(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mHandlerLock) {
                mService = null;
            }
        }
    };

    public ServiceBindingHelper() {
    }

    protected abstract T serviceForBinder(IBinder binder);

    protected abstract Intent intentForServiceBinding(Context context);

    /** Called on the main thread after the service is bound and queued work was handed on. */
    protected void serviceConnectedCallback(IBinder binder) {
    }

    public void connect(Context context) {
        synchronized (mHandlerLock) {
            mApplicationContext = context.getApplicationContext();
            mHandlerThread = new HandlerThread(getClass().getSimpleName());
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        context.bindService(intentForServiceBinding(context), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        context.unbindService(mConnection);
        synchronized (mHandlerLock) {
            // Work already handed to the thread still runs.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mHandler = null;
            mService = null;
        }
    }

    /**
     * Runs the work on the background thread, once the service is bound.
     */
    public void run(ServiceRunnable<T> runnable) {
        synchronized (mHandlerLock) {
            if (mService != null && mHandler != null) {
                post(runnable);
            } else {
                mPending.add(runnable);
            }
        }
    }

    /**
     * Like run(), but blocks until the work has finished and rethrows what it threw. Not to be
     * called from the main thread or from work run by this helper.
     */
    public void runAndWait(final ServiceRunnable<T> runnable) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        run(new ServiceRunnable<T>() {
            @Override
            public void run(T service) {
                try {
                    runnable.run(service);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        boolean interrupted = false;
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (RuntimeException) failure[0];
        }
    }

    /** The bound service, or null if not bound; does not block. */
    public T getConnectedService() {
        return mService;
    }

    /** The application context of the context given to connect(). */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    private void post(final ServiceRunnable<T> runnable) {
        final T service = mService;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runnable.run(service);
            }
        });
    }
}
