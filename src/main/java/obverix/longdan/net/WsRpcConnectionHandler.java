/*
 * Wraps a WsRpcConnection so callers can issue RPCs before the socket is up. While disconnected,
 * calls are queued under mLock and one interest is taken on the connection; when the socket
 * connects, the queue is drained into the connection and that interest is released. A failed
 * connection attempt fails every queued request, and later non-waiting calls fail at once until a
 * connect succeeds. Socket, push and closest-cluster events from the connection are fanned out to
 * session, push and cluster listeners. Session and failure callbacks run in order on one static
 * single-thread executor, and callSynchronous blocks on a latch over the asynchronous path.
 */
package obverix.longdan.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDRequestContainerBase;
import obverix.longdan.LDProtocols.LDResponseContainerBase;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.util.OMLog;

public class WsRpcConnectionHandler<TRequestContainer extends LDRequestContainerBase,
        TResponseContainer extends LDResponseContainerBase>
{
    private static final String TAG = "WsRpcConnectionHandler";

    /**
     * Called only for pushes whose runtime class exactly matches the class it was registered under
     * in addPushReceiver; subclasses do not match.
     */
    public interface OnPushListener<T extends LDJSONLoggable>
    {
        public void onPushReceived(T push);
    }

    /**
     * Called on the shared handler executor when the socket connects or drops; a listener added
     * while connected also gets one onSessionEstablished from addSessionListener.
     */
    public interface SessionListener
    {
        void onSessionEstablished(WsRpcConnectionHandler handler);
        void onSessionDisconnected(WsRpcConnectionHandler connection);
    }

    /**
     * A call held until the socket connects or an attempt fails; enqueueOrExecuteRequest builds it
     * as a raw type, so any request and response classes are stored despite the container type
     * parameters.
     */
    class PendingRpcRequest<TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable>
    {
        final TRpcRequest request;
        Class<TRpcResponse> responseType;
        WsRpcConnection.OnRpcResponse<TRpcResponse> responseCallback;


        public PendingRpcRequest(TRpcRequest request, Class<TRpcResponse> responseType, WsRpcConnection.OnRpcResponse<TRpcResponse> responseCallback)
        {
            this.request = request;
            this.responseType = responseType;
            this.responseCallback = responseCallback;
        }
    }

    private final WsRpcConnection mWsRpcConnection;
    private final Object mLock = new Object();
    /**
     * Guarded by mLock, as are the next three flags; true from onSocketConnected until
     * onSocketDisconnected.
     */
    private boolean mSocketConnected;
    /**
     * Incremented on each connect, so addSessionListener can tell whether the connection it saw is
     * still the current one.
     */
    private long mSocketConnectionCount = 0;
    /**
     * Set by a failed attempt and cleared by the next connect; while set, the handler holds one
     * extra interest on the connection and non-waiting calls fail immediately.
     */
    private boolean mSocketFailed;
    /**
     * True while the handler holds the interest it took when the first request entered an empty
     * queue.
     */
    private boolean mHoldingInterestForRequests;
    /**
     * Set by dispose and never cleared; after that, call drops requests and callSynchronous
     * throws.
     */
    private boolean mDisposed;

    private final Set<WsRpcConnection.OnClosestClusterListener> mClosestClusterListeners = new HashSet<>();
    private final Set<SessionListener> mSessionListeners = new HashSet<>();
    /**
     * Listeners waiting for the handler executor to move them into mSessionListeners; both sets
     * are guarded by mSessionListeners' monitor.
     */
    private final Set<SessionListener> mSessionListenersToAdd = new HashSet<>();
    private final Map<Class<? extends LDJSONLoggable>, Set<OnPushListener<? extends LDJSONLoggable>>> mPushListeners = new HashMap<>();
    /**
     * Replaced by a new list whenever it is drained, so the old list can be processed outside
     * mLock while new calls go into the fresh one.
     */
    private Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> mPendingRequests;

    // single-thread executors keep callbacks serialized
    private static final Executor sHandlerCallbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Handed to the WsRpcConnection for its own callbacks; being static, both executors are shared
     * by every handler instance.
     */
    private static final Executor sConnectionCallbackExecutor = Executors.newSingleThreadExecutor();

    public long getServerTimeDelta()
    {
        return mWsRpcConnection.getServerTimeDelta();
    }

    public long getLastServerTimestamp()
    {
        return mWsRpcConnection.getLastServerTimestamp();
    }

    public void reconnect(boolean force)
    {
        mWsRpcConnection.reconnect(force);
    }


    /**
     * The listener fields are instance initializers, so they are already set when they are handed
     * to the connection here.
     */
    public WsRpcConnectionHandler(ClientVersionInfo clientInfo, Class<TRequestContainer> requestContainerType, Class<TResponseContainer> responseContainerType)
    {
        mWsRpcConnection = new WsRpcConnection<TRequestContainer, TResponseContainer>(sConnectionCallbackExecutor, clientInfo, requestContainerType, responseContainerType);
        mWsRpcConnection.setConnectivityChangedListener(mConnectivityChangedListener);
        mWsRpcConnection.setPushReceivedListener(mPushReceivedListener);
        mWsRpcConnection.setClosestClusterListener(mClosestClusterListener);
        mPendingRequests = new LinkedList<>();
    }

    public void setup(final String endpoint, byte[] serverPublicKey, byte[] deviceKey, byte[] appKey, byte[] appSecret)
    {
        mWsRpcConnection.setup(endpoint, serverPublicKey, deviceKey, appKey, appSecret);
    }

    public void incrementInterest()
    {
        mWsRpcConnection.incrementInterest();
    }

    public void incrementInterest(long timeout, Runnable timeoutCallback)
    {
        mWsRpcConnection.incrementInterest(timeout, timeoutCallback);
    }

    public void decrementInterest()
    {
        mWsRpcConnection.decrementInterest();
    }

    /**
     * Sees only requests queued while disconnected; calls sent straight to the connection are not
     * counted.
     */
    public boolean hasPendingRequests()
    {
        return !mPendingRequests.isEmpty();
    }

    /**
     * Requests already queued are not failed here; they wait for the connection's next connect or
     * failure event.
     */
    public void dispose()
    {
        mDisposed = true;
        mWsRpcConnection.dispose();
    }

    public boolean hasRegisteredSessionListeners()
    {
        return !mSessionListeners.isEmpty();
    }

    /**
     * Listeners still waiting in mSessionListenersToAdd do not count yet.
     */
    public boolean hasNetworkInterest()
    {
        return hasPendingRequests() || hasRegisteredSessionListeners();
    }

    /**
     * Bypasses the queue and the disposal check, handing the request to the connection whatever
     * the socket state.
     */
    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> void callImmediate(final TRpcRequest request, final Class<TRpcResponse> responseType, final WsRpcConnection.OnRpcResponse<TRpcResponse> responseCallback)
    {
        mWsRpcConnection.call(request, responseType, responseCallback);
    }

    /**
     * Passes waitForSocket as false, so after a failed attempt the callback gets a Not connected
     * exception instead of the request being queued.
     */
    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> void call(final TRpcRequest request, final Class<TRpcResponse> responseType, final WsRpcConnection.OnRpcResponse<TRpcResponse> responseCallback)
    {
        enqueueOrExecuteRequest(request, responseType, responseCallback, false);
    }

    /**
     * Picks one of three paths from a snapshot taken under mLock: send now when connected, fail on
     * the handler executor when the last attempt failed and the caller won't wait, otherwise
     * queue. For example, with the socket down and no failure, the first request finds the queue
     * empty, sets firstInterest and takes one interest; a second request finds it non-empty and is
     * only queued.
     */
    private void enqueueOrExecuteRequest(final LDJSONLoggable request, final Class<? extends LDJSONLoggable> responseType, final WsRpcConnection.OnRpcResponse<? extends LDJSONLoggable> callback, boolean waitForSocket)
    {
        if (mDisposed)
        {
            OMLog.d(TAG, "Connection has been disposed");
            return;
        }

        final boolean isSocketConnected;
        final boolean immediateFail;
        boolean firstInterest = false;
        synchronized (mLock)
        {
            isSocketConnected = mSocketConnected;
            immediateFail = mSocketFailed && !waitForSocket;
            // Queueing under the same lock as onSocketConnected's swap of the list ensures a
            // request cannot land in a list that has already been drained.
            if (!isSocketConnected && !immediateFail)
            {
                firstInterest = mPendingRequests.isEmpty();

                if (firstInterest)
                {
                    if (mHoldingInterestForRequests)
                    {
                        OMLog.e(TAG, "First interest claimed, but was already holding interest for requests");
                    }

                    // Marks that the interest taken below belongs to the queue; onSocketConnected
                    // or a failed attempt with an empty queue releases it.
                    mHoldingInterestForRequests = true;
                }

                //noinspection unchecked
                mPendingRequests.add(new PendingRpcRequest(request, responseType, callback));
            }
        }

        if (isSocketConnected)
        {
            mWsRpcConnection.call(request, responseType, callback);
        }
        else if (immediateFail)
        {
            if (callback != null)
            {
                // Posting to the executor keeps the failure off the caller's thread and in order
                // with the failures of queued requests.
                sHandlerCallbackExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onException(new LongdanNetworkException("Not connected"));
                    }
                });
            }
        }
        // fire interest since we used it for claiming the queue
        else if (firstInterest)
        {
            mWsRpcConnection.incrementInterest();
        }
    }

    /**
     * Waits for completion and discards the result; with a null responseType a null response is
     * accepted, and only an exception signals failure.
     */
    public <TRpcRequest extends LDJSONLoggable> void callSynchronous(TRpcRequest request) throws LongdanException
    {
        callSynchronous(request, null, false);
    }

    public <TRpcRequest extends LDJSONLoggable> void callSynchronous(TRpcRequest request, boolean waitForSocket) throws LongdanException
    {
        callSynchronous(request, null, waitForSocket);
    }

    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> TRpcResponse callSynchronous(TRpcRequest request, Class<TRpcResponse> responseType) throws LongdanException
    {
        return callSynchronous(request, responseType, false);
    }

    /**
     * Turns the asynchronous path into a blocking one: the callback stores either the response or
     * the exception and counts down the latch, and this thread waits for it. A null response is an
     * error only when a responseType is given; with waitForSocket true, a request made after a
     * failed attempt is queued instead of failing at once.
     */
    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> TRpcResponse callSynchronous(final TRpcRequest request, final Class<TRpcResponse> responseType, boolean waitForSocket) throws LongdanException
    {

        if (mDisposed)
        {
            throw new LongdanNetworkException("Connection has been disposed");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final ResponseContainer<LDJSONLoggable> result = new ResponseContainer<>();
        WsRpcConnection.OnRpcResponse<TRpcResponse> countdownCallback = new WsRpcConnection.OnRpcResponse<TRpcResponse>()
        {
            @Override
            public void onResponse(TRpcResponse response)
            {
                result.response = response;
                latch.countDown();
            }

            @Override
            public void onException(LongdanException e)
            {
                result.exception = e;
                latch.countDown();
            }
        };

        enqueueOrExecuteRequest(request, responseType, countdownCallback, waitForSocket);

        try
        {
            // Waits without a timeout; calling this from the handler executor's own thread would
            // block the failure callback it is waiting for.
            latch.await();
        }
        catch (InterruptedException e)
        {
            // An interrupt is reported as a client exception; the request itself stays queued or
            // in flight.
            result.exception = new LongdanClientException(e, false);
        }

        if (result.exception != null)
            throw result.exception;
        else if (result.response == null && responseType != null)
            throw new LongdanNetworkException("Missing response");

        // noinspection unchecked
        return (TRpcResponse) result.response;
    }

    /**
     * Goes straight to the connection, without the queue or the disposal check.
     */
    public <TRpcRequest extends LDJSONLoggable> void callForSubscribe(TRpcRequest request) throws LongdanException
    {
        mWsRpcConnection.callForSubscribe(request);
    }

    /**
     * Slot shared between the callback and the waiting thread; the latch's countDown and await
     * order the callback's writes before the waiter's reads.
     */
    class ResponseContainer<TRpcResponse extends LDJSONLoggable>
    {
        public TRpcResponse response;
        public LongdanException exception;
    }

    /**
     * Registers in two steps: the listener is staged now, and a task on the handler executor moves
     * it into mSessionListeners and calls onSessionEstablished only if the connection seen here is
     * still up. That task runs in order with the established and disconnected runners on the same
     * executor.
     */
    public void addSessionListener(final SessionListener listener)
    {
        final long connectionCount;
        synchronized (mLock)
        {
            connectionCount = mSocketConnectionCount;
        }

        synchronized (mSessionListeners)
        {
            mSessionListenersToAdd.add(listener);
        }

        sHandlerCallbackExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // this is to account for the case where a connection happens, then a disconnection, and before this thread has a chance to execute the listener add,
                //    the reconnect already happens
                boolean heldConnection;
                synchronized (mLock)
                {
                    // Example: count 3 is read at the call, then the socket drops and reconnects
                    // as count 4 before this runs; the counts differ, so no notice is sent here
                    // and the established runner queued for count 4 reports it instead.
                    heldConnection = mSocketConnected && connectionCount == mSocketConnectionCount;
                }

                final Set<SessionListener> toNotify;
                synchronized (mSessionListeners)
                {
                    // Takes every staged listener, including ones staged by other calls, so a
                    // later task finds nothing left to add.
                    toNotify = new HashSet<>(mSessionListenersToAdd);
                    mSessionListeners.addAll(toNotify);
                    mSessionListenersToAdd.clear();
                }

                if (heldConnection)
                {
                    for (SessionListener l : toNotify)
                    {
                        l.onSessionEstablished(WsRpcConnectionHandler.this);
                    }
                }
            }
        });
    }

    /**
     * Removing from both sets means a listener removed before its add task runs is never
     * registered.
     */
    public void removeSessionListener(SessionListener listener)
    {
        synchronized (mSessionListeners)
        {
            mSessionListenersToAdd.remove(listener);
            mSessionListeners.remove(listener);
        }
    }

    /**
     * Iterates under mSessionListeners' monitor, so adds and removes on other threads wait until
     * every listener has been called.
     */
    private Runnable mSessionEstablishedRunner = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (mSessionListeners)
            {
                for (SessionListener s : mSessionListeners)
                {
                    s.onSessionEstablished(WsRpcConnectionHandler.this);
                }
            }
        }
    };

    private Runnable mSessionDisconnectedRunner = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (mSessionListeners)
            {
                for (SessionListener s : mSessionListeners)
                {
                    s.onSessionDisconnected(WsRpcConnectionHandler.this);
                }
            }
        }
    };


    /**
     * Keyed by the exact class given; each class has a set, so adding the same listener twice has
     * no effect.
     */
    public <T extends LDJSONLoggable> void addPushReceiver(Class<T> clazz, OnPushListener<T> listener)
    {
        synchronized (mPushListeners)
        {
            Set<OnPushListener<? extends LDJSONLoggable>> receivers = mPushListeners.get(clazz);
            if (receivers == null)
            {
                receivers = new HashSet<>();
                mPushListeners.put(clazz, receivers);
            }

            receivers.add(listener);
        }
    }

    public void addClosestClusterListener(WsRpcConnection.OnClosestClusterListener listener)
    {
        synchronized (mClosestClusterListeners)
        {
            mClosestClusterListeners.add(listener);
        }
    }

    public void removeClosestClusterListener(WsRpcConnection.OnClosestClusterListener listener)
    {
        synchronized (mClosestClusterListeners)
        {
            mClosestClusterListeners.remove(listener);
        }
    }

    /**
     * Turns the connection's socket events into queue and interest bookkeeping; session listeners
     * hear of them through runners posted to the handler executor.
     */
    WsRpcConnection.OnConnectivityChangedListener mConnectivityChangedListener = new WsRpcConnection.OnConnectivityChangedListener()
    {
        @Override
        public void onSocketConnected()
        {
            synchronized (mLock)
            {
                // Releases the failure interest once per failed period, since the flag is cleared
                // in the same step.
                if (mSocketFailed)
                {
                    mSocketFailed = false;
                    mWsRpcConnection.decrementInterest();  // release the interest claimed when the connection attempt failed
                }
            }

            final Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> requests;
            final boolean heldInterest;
            synchronized (mLock)
            {
                mSocketConnected = true;
                mSocketConnectionCount++;

                // pull the queue
                heldInterest = mHoldingInterestForRequests;
                mHoldingInterestForRequests = false;
                requests = mPendingRequests;
                mPendingRequests = new LinkedList<>();

                sHandlerCallbackExecutor.execute(mSessionEstablishedRunner);  // queued inside the lock so it stays ordered with the disconnected runner
            }

            // Sends the drained requests in queue order outside mLock; calls made meanwhile go
            // straight to the connection because mSocketConnected is already true.
            if (!requests.isEmpty())
            {
                try
                {
                    PendingRpcRequest<TRequestContainer, TResponseContainer> req;
                    while (null != (req = requests.poll()))
                    {
                        mWsRpcConnection.call(req.request, req.responseType, req.responseCallback);
                    }
                }
                finally
                {
                    // The finally releases the queue's interest even if a call throws partway
                    // through the drain.
                    if (heldInterest)
                    {
                        mWsRpcConnection.decrementInterest();
                    }
                }
            }
        }

        @Override
        public void onSocketDisconnected()
        {
            // Posting under mLock keeps the disconnected runner from overtaking an established
            // runner posted by an earlier connect.
            synchronized (mLock)
            {
                mSocketConnected = false;
                sHandlerCallbackExecutor.execute(mSessionDisconnectedRunner);
            }
        }

        @Override
        public void onSocketConnectionAttemptFailed()
        {
            synchronized (mLock)
            {
                // Repeated failures take the failure interest only once.
                if (!mSocketFailed)
                {
                    mSocketFailed = true;
                    // hold interest while failed; released once onSocketConnected clears the failed flag
                    mWsRpcConnection.incrementInterest();
                }
            }

            final Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> requests;
            synchronized (mLock)
            {
                requests = mPendingRequests;
                // After the swap, requests that arrive wait for the next connect or failure
                // instead of being failed here.
                mPendingRequests = new LinkedList<>();
            }

            if (!requests.isEmpty())
            {
                // Failures are delivered on the handler executor in the order the requests were
                // queued.
                sHandlerCallbackExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PendingRpcRequest<TRequestContainer, TResponseContainer> req;

                        while (null != (req = requests.poll()))
                        {
                            if (req.responseCallback != null)
                            {
                                req.responseCallback.onException(new LongdanNetworkException("Connection attempt failed"));
                            }
                        }
                    }
                });
            }

            // don't bother staying connected since we returned a failure to the caller
            boolean heldInterest = false;
            synchronized (mLock)
            {
                // A waiting request queued since the swap keeps the queue non-empty, so the flag
                // and its interest stay held for it.
                if (mPendingRequests.isEmpty())
                {
                    heldInterest = mHoldingInterestForRequests;
                    mHoldingInterestForRequests = false;
                }
            }

            if (heldInterest)
            {
                mWsRpcConnection.decrementInterest();
            }
        }
    };

    /**
     * Dispatches by the push's exact runtime class under the map's monitor; a push whose class has
     * no receivers is ignored.
     */
    WsRpcConnection.OnPushReceivedListener mPushReceivedListener = new WsRpcConnection.OnPushReceivedListener()
    {
        @Override
        public void onPushReceived(LDJSONLoggable request)
        {
            synchronized (mPushListeners)
            {
                Class<?> t = request.getClass();
                Set<OnPushListener<? extends LDJSONLoggable>> receivers = mPushListeners.get(t);
                if (receivers != null)
                {
                    for (OnPushListener p : receivers)
                    {
                        p.onPushReceived(request);
                    }
                }
            }
        }
    };

    /**
     * Forwards the closest cluster name to every registered listener under the set's monitor, on
     * the thread the connection calls it from.
     */
    WsRpcConnection.OnClosestClusterListener mClosestClusterListener = new WsRpcConnection.OnClosestClusterListener()
    {
        @Override
        public void onClosestCluster(String closestCluster)
        {
            synchronized (mClosestClusterListeners)
            {
                for (WsRpcConnection.OnClosestClusterListener s : mClosestClusterListeners)
                {
                    s.onClosestCluster(closestCluster);
                }
            }
        }
    };
}
