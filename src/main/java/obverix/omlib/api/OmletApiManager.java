/*
 * Shares one connection to the Omlet API service by counting connect and disconnect calls, so the
 * service is bound on the first connect and unbound on the last disconnect. Callers either pass an
 * ApiReadyListener, which fires at once if the API is ready or has already failed and is otherwise
 * queued, or block in getOmletApiBlocking from a background thread. Once bound,
 * serviceConnectedCallback waits off the main thread for client initialization, then fires and
 * clears the queued listeners under the manager's monitor.
 */
package obverix.omlib.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

import obverix.omlib.service.BaseOmletApiService;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceBindingHelper;

/**
 * Manages the connection to the Omlet API service and notifies listeners
 * once the API is ready or the connection has failed.
 */
public class OmletApiManager extends ServiceBindingHelper<OmletApi> {
    private static OmletApiManager sInstance;

    public static enum Error {
        ACCESS_CODE_INVALID, UNKNOWN, BINDING_EXCEPTION
    }

    public static interface ApiReadyListener {
        void onApiReady(OmletApi service);
        void onApiError(Error error);
    }

    /**
     * Number of connect calls not yet matched by disconnect; the service stays bound while this is
     * above zero.
     */
    private int mInterestCount = 0;
    private final Set<ApiReadyListener> mListeners = new HashSet<ApiReadyListener>();
    /**
     * Set when initialization fails so that later connect calls report the error at once; cleared
     * when the last disconnect unbinds.
     */
    Error mApiConnectionError = null;
    /**
     * True only for the getInstance singleton, which binds with the application context so the
     * binding is not tied to one activity.
     */
    private boolean isSharedContext;

    public static OmletApiManager getInstance() {
        if (sInstance == null) {
            synchronized (OmletApiManager.class) {
                if (sInstance == null) {
                    sInstance = new OmletApiManager();
                    sInstance.isSharedContext = true;
                }
            }
        }
        return sInstance;
    }

    /**
     * Attempt to connect to the Omlet API service, if not already connected.
     * Must be matched by a later call to disconnect() when access is no longer required.
     */
    public synchronized void connect(Context context, OmletApiManager.ApiReadyListener listener) {
        // Post-increment means only the call that moves the count from 0 to 1 binds; for example,
        // three connects and two disconnects leave the count at 1 and the service bound.
        if (mInterestCount++ == 0) {
            super.connect(isSharedContext ? context.getApplicationContext() : context);
        }
        if (listener != null) {
            OmletApi api = mService;
            if (api != null) {
                listener.onApiReady(api);
            } else if (mApiConnectionError != null) {
                listener.onApiError(mApiConnectionError);
            } else {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public synchronized void connect(Context context) {
        connect(context, null);
    }

    public synchronized void disconnect(Context context, OmletApiManager.ApiReadyListener listener) {
        if (--mInterestCount == 0) {
            super.disconnect(isSharedContext ? context.getApplicationContext() : context);
            mApiConnectionError = null;
        }
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public synchronized void disconnect(Context context) {
        disconnect(context, null);
    }

    public synchronized boolean isConnected() {
        return mHandlerThread != null && mService != null;
    }

    /**
     * From a background thread, block for Omlib connection to complete.
     * Do not call this from a UI thread, as it blocks until the service is bound.
     */
    public OmletApi getOmletApiBlocking() {
        OmletApi api;
        synchronized (mHandlerLock) {
            // Re-checks after every wakeup, and an interrupt is printed before the wait resumes,
            // so this returns only once mService is set.
            while ((api = mService) == null) {
                try {
                    mHandlerLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return api;
    }

    @Override
    protected BaseOmletApiService serviceForBinder(IBinder binder) {
        return ((BaseOmletApiService.BaseBinder) binder).getService();
    }

    @Override
    protected Intent intentForServiceBinding(Context context) {
        Class c = BaseOmletApiService.getApiServiceImplementation(context);
        return new Intent(context, c);
    }

    /**
     * Finishes any remaining initialization work and fires all listeners.
     */
    @Override
    protected void serviceConnectedCallback(IBinder binder) {
        BaseOmletApiService service = ((BaseOmletApiService.BaseBinder) binder).getService();
        AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a pool thread because waiting for client initialization blocks.
                return ((OmlibService)service).blockUntilClientIsInitialized();
            }

            @Override
            protected void onPostExecute(Boolean osmSuccess) {
                synchronized (OmletApiManager.this) {
                    // Iterates a copy because a listener may call connect or disconnect, which run
                    // on this thread under the same reentrant lock and change mListeners.
                    for (ApiReadyListener l : new HashSet<ApiReadyListener>(mListeners)) {
                        if (osmSuccess) {
                            l.onApiReady(service);
                        } else {
                            // Recorded inside the loop, so the error is stored only if at least
                            // one listener was waiting.
                            mApiConnectionError  = Error.BINDING_EXCEPTION;
                            l.onApiError(Error.BINDING_EXCEPTION);
                        }
                    }
                    mListeners.clear();
                }
            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
