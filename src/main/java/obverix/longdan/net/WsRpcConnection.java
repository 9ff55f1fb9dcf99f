/*
 * Maintains one WebSocket to an RPC endpoint, authenticates it with a Curve25519-based
 * challenge/response, and multiplexes JSON requests and replies over it by sequence number.
 * Callers go through call, callCore or callForSubscribe; the Encoder places the payload in a
 * request container, callInternal registers a handler under a fresh sequence number and sends an
 * RpcWrapper, and onMessage routes each reply through onResponseReceived or hands server pushes to
 * the push listener. Connection state lives in mState under mStateLock, which also gates sending
 * and wakes the wait methods. An interest count decides whether the socket is opened, kept,
 * retried with doubling backoff, or closed after an idle delay, while a timer pings every 28
 * seconds.
 */
package obverix.longdan.net;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import obverix.crypto.Curve25519;
import obverix.longdan.LDProtocols.LDCompleteChallengeRequest;
import obverix.longdan.LDProtocols.LDCompleteChallengeResponse;
import obverix.longdan.LDProtocols.LDHelloChallengeRequest;
import obverix.longdan.LDProtocols.LDHelloChallengeResponse;
import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDPingRequest;
import obverix.longdan.LDProtocols.LDPingResponse;
import obverix.longdan.LDProtocols.LDRequestContainerBase;
import obverix.longdan.LDProtocols.LDRequestProtocolBase;
import obverix.longdan.LDProtocols.LDResponseContainerBase;
import obverix.longdan.LDProtocols.LDResponseProtocolBase;
import obverix.longdan.exception.LongdanApiException;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

import okio.Buffer;

public class WsRpcConnection<TRequest extends LDRequestContainerBase, TResponse extends LDResponseContainerBase> {
    /**
     * Not final: setup appends "-idp" or "-message" once, chosen from the endpoint text.
     */
    private String TAG = "WsRpcConnection";

    /**
     * These three are written only by doPing after a successful ping: the server's clock value,
     * the estimated server-minus-local offset, and the measured round trip that is sent back in
     * the next ping.
     */
    private long mLastServerTimestamp;
    private long serverTimeDelta;
    private long lastRtt;

    /**
     * Set once by dispose and never cleared; checked by connect, reconnect, scheduleReconnect,
     * onOpen, doAuthenticationComplete, decrementInterest and the hello reply.
     */
    private boolean mDisposed = false;

    /**
     * Backoff bounds in seconds: retries start 1 s apart and double up to a cap of 900 s (15
     * minutes).
     */
    private static final int MIN_BACKOFF_SECONDS = 1;
    private static final int MAX_BACKOFF_SECONDS = 60 * 15;
    /**
     * Ping period in ms; the first ping runs after half of it (14 s) and then every 28 s, and the
     * value is also sent to the server as NextPingDelayMs.
     */
    private static final int PING_BACKOFF_MILLIS = 1000 * 28;
    /**
     * How long doPing waits for a ping reply; also used as the HTTP client's read timeout.
     */
    private static final int PING_TIMEOUT_MILLIS = 1000 * 32;
    /**
     * Delay before an open socket with no interest is closed; incrementInterest cancels the
     * pending close if interest returns first.
     */
    private static final int SOCKET_EXPIRATION_MS = 1000 * 15;

    private final Executor mCallbackExecutor;
    private final OkHttpClient mHttpClient;
    private final ClientVersionInfo mClientVersionInfo;
    private final SecureRandom mSecureRandom;
    private WebSocket mSocket;

    /**
     * Pending replies keyed by request sequence number, guarded by mResponseHandlerLock. An entry
     * leaves the map when its response arrives, when its send fails, or when cleanupConnection
     * empties the map and fails every handler in it.
     */
    private Map<Long, OnInternalRpcResponse> mResponseHandlerMap;
    private final Object mResponseHandlerLock = new Object();

    /**
     * Next sequence number, advanced under mStateLock by callInternal and callForSubscribe and
     * reset to 1 whenever a new socket opens, so numbers are unique only within one socket.
     */
    private long mCurrentRequestId;

    /**
     * Concrete container class instantiated reflectively for every outgoing request.
     */
    private Class<TRequest> requestClass;

    /**
     * Lifecycle: DISCONNECTED to CONNECTING in connect, to UNAUTHENTICATED on socket open, to
     * AUTHENTICATED after the handshake, and back to DISCONNECTED in cleanupConnection.
     * INVALID_KEYS is sticky: cleanupConnection leaves it in place, connect and scheduleReconnect
     * refuse to proceed, and callInternal fails requests with a permanent exception.
     */
    enum State {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        UNAUTHENTICATED,
        AUTHENTICATED,
        INVALID_KEYS
    }
    /**
     * Written only through setConnectionState; several readers, such as the early checks in
     * connect, scheduleReconnect and doPing, read it without holding mStateLock.
     */
    private State mState;
    private final Object mStateLock = new Object();
    /**
     * Holds the reflective field maps built once from the two container classes.
     */
    private WsRpcConnection<TRequest, TResponse>.Encoder mEncoder;

    /**
     * Count of outstanding reasons to keep the socket open. Above zero, connect and retries
     * proceed; dropping below one with a socket open schedules CloseSocketTask. Changes that touch
     * mCloseSocketTask are made under the instance monitor.
     */
    private AtomicInteger mInterest;
    /**
     * One-shot flag from a forced reconnect that lets scheduleReconnect retry even when interest
     * is zero; cleared once that retry is scheduled.
     */
    private boolean mReconnectImmediate = false;

    /**
     * Null until setup supplies one; connect refuses to start without it.
     */
    private String mEndpoint;

    /**
     * Runs backoff retries, idle socket closes and timed interest releases.
     */
    private final Timer mTimer;
    /**
     * Separate timer for pings: a Timer runs its tasks on one thread, and doPing can block it for
     * up to 32 s, which leaves mTimer's tasks unaffected.
     */
    private final Timer mPingTaskTimer;

    /**
     * RpcWrapper parameterized with the concrete container classes, built once and handed to the
     * JSON parser for every incoming message.
     */
    private final Type mContainerType;

    /**
     * Current retry delay in seconds. Successive retries wait 1, 2, 4, 8, 16, 32, 64, 128, 256,
     * 512, then min(1024, 900) = 900 for every later retry, until a successful open resets it to
     * 1.
     */
    private long mBackoffTime = 1;

    /**
     * Pending delayed connect; connect and reconnect cancel it and scheduleReconnect cancels the
     * old one before replacing it, so at most one retry is queued.
     */
    private TimerTask mBackoffRetryTask;
    private TimerTask mPingTask;
    /**
     * Pending idle close; guarded by the instance monitor rather than mStateLock.
     */
    private CloseSocketTask mCloseSocketTask;

    /**
     * Raw key bytes from setup. mDeviceKey is the private key used both for the shared secret and
     * to derive the public key sent as SourceKey; mAppKeyId is optional, and when it is non-null
     * mAppKeySecret is read as well.
     */
    private byte[] mServerPublicKey;
    private byte[] mDeviceKey;
    private byte[] mAppKeyId;
    private byte[] mAppKeySecret;

    /**
     * Leading bytes of the two challenge digests; because they differ, the server's answer and the
     * client's answer hash different input even for the same secret and challenge.
     */
    private static final byte SERVER_SIDE_RESPONSE_TO_CHALLENGE = 0x01;
    private static final byte CLIENT_SIDE_RESPONSE_TO_CHALLENGE = 0x02;

    /**
     * Listeners are assigned under mStateLock but read without it, mostly from inside executor
     * tasks.
     */
    OnConnectivityChangedListener mConnectivityChangedListener;
    OnPushReceivedListener mPushReceivedListener;
    OnClosestClusterListener mClosestClusterListener;

    /**
     * Callbacks for link changes, always delivered through the callback executor. Connected
     * follows authentication, disconnected follows loss of an authenticated socket, and
     * attempt-failed covers every other loss plus connect calls made while keys are invalid.
     */
    public interface OnConnectivityChangedListener {
        void onSocketConnected();
        void onSocketDisconnected();
        void onSocketConnectionAttemptFailed();
    }

    /**
     * Receives the LocationIndicator returned when the handshake completes, via the callback
     * executor.
     */
    public interface OnClosestClusterListener {
        void onClosestCluster(String locationIndicator);
    }

    /**
     * Called directly on the thread that delivers socket messages, not through the callback
     * executor.
     */
    interface OnPushReceivedListener {
        void onPushReceived(LDJSONLoggable request);
    }

    /**
     * The read timeout equals the ping timeout, and pings go out every 28 s, less than 32 s apart.
     * The state starts DISCONNECTED; nothing connects until an endpoint is set and connect runs.
     */
    public WsRpcConnection(Executor callbackExecutor, ClientVersionInfo clientInfo, Class<TRequest> requestClass, Class<TResponse> responseClass) {
        mCallbackExecutor = callbackExecutor;
        mHttpClient = new OkHttpClient();
        mHttpClient.setReadTimeout(PING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        mInterest = new AtomicInteger(0);
        setConnectionState(State.DISCONNECTED);
        mClientVersionInfo = clientInfo;
        mSecureRandom = new SecureRandom();
        mCurrentRequestId = 1;
        mTimer = new Timer();
        mPingTaskTimer = new Timer();
        mEncoder = new Encoder(requestClass, responseClass);
        this.requestClass = requestClass;
        mResponseHandlerMap = new HashMap<>();
        mContainerType = getParametrizedRpcWrapper(requestClass, responseClass);
    }

    /**
     * Stores the endpoint and keys, and forces a reconnect only when the endpoint changes to a
     * different non-null value or the device key bytes differ, and only if the connection is not
     * idle (state other than DISCONNECTED, or interest above zero). A new server public key or app
     * key alone is stored without reconnecting and first used by the next handshake. A null
     * endpoint is stored too, which makes connect refuse.
     */
    public void setup(String endpoint, byte[] serverPublicKey, byte[] deviceKey, byte[] appKeyId, byte[] appKeySecret) {
        // The "-" check makes the suffix stick after the first non-null endpoint; later endpoints
        // never change it.
        if(!TAG.contains("-") && endpoint != null) {
            TAG  = TAG + "-" + ((endpoint.contains("idp.") || endpoint.contains(":4001")) ? "idp" : "message");
        }

        boolean changesMade = endpoint != null && !endpoint.equals(mEndpoint);
        changesMade |= !Arrays.equals(deviceKey, mDeviceKey);
        mEndpoint = endpoint;
        mDeviceKey = deviceKey;
        mServerPublicKey = serverPublicKey;
        mAppKeyId = appKeyId;
        mAppKeySecret = appKeySecret;
        OMLog.d(TAG, "setup connection " + mEndpoint);
        if (changesMade) {
            if (mState != State.DISCONNECTED || mInterest.intValue() > 0) {
                OMLog.d(TAG, "forcing reconnect...");
                reconnect(true);
            }
        }
    }

    /**
     * Starts an asynchronous socket open; everything after that is driven by mWebSocketListener.
     * Disposed and already-authenticated connections return at once, INVALID_KEYS reports a failed
     * attempt, and only a DISCONNECTED connection with an endpoint moves to CONNECTING. Calls
     * while CONNECTING or UNAUTHENTICATED return silently, so repeated connects from
     * incrementInterest do not open a second socket.
     */
    void connect() {
        if(mDisposed) {
            OMLog.d(TAG, "This connection was disposed. Stack trace:\n" + Thread.currentThread().getStackTrace());
            return;
        }

        if(mState == State.AUTHENTICATED) {
            return;
        }

        if(mState == State.INVALID_KEYS) {
            postSocketConnectionAttemptFailed();
            return;
        }


        if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "initializing connection " + mEndpoint);
        synchronized (mStateLock) {

            if (mState != State.DISCONNECTED || mEndpoint == null) {
                if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "initconnection called but state is: " + mState + " and endpoint is: " + mEndpoint);
                return;
            }

            // A direct connect supersedes any queued backoff retry, so the two do not both open
            // sockets.
            if(mBackoffRetryTask != null) {
                mBackoffRetryTask.cancel();
                mBackoffRetryTask = null;
            }

            // Marking CONNECTING inside the lock makes a concurrent connect see a non-DISCONNECTED
            // state and return.
            setConnectionState(State.CONNECTING);

        }

        OMLog.d(TAG, "initiating connection from state: " + mState);

        // enqueue returns immediately; the result arrives later as onOpen or onFailure on the
        // client's threads.
        WebSocketCall call = WebSocketCall.create(mHttpClient, new Request.Builder().get().url(mEndpoint).build());
        call.enqueue(mWebSocketListener);
    }

    /**
     * Drives the connection from the socket's callbacks: open starts the handshake and ping timer,
     * failure and close both clean up and possibly retry, and messages are parsed and routed.
     */
    WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A socket that opens after dispose is closed with code 1001 (going away) and never
            // used.
            if(mDisposed) {
                OMLog.d(TAG, "This connection was disposed. Stack trace:\n" + Thread.currentThread().getStackTrace());
                try {
                    webSocket.close(1001, "goodbye");
                } catch (Exception e) {
                    OMLog.w(TAG, "Error closing socket", e);
                }
                return;
            }

            // 101 is the HTTP Switching Protocols status a successful WebSocket upgrade returns.
            if (response.code() == 101) {
                if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "Got a connected socket " + webSocket);
                synchronized (mStateLock) {
                    // A new socket restarts sequence numbers and resets backoff, so the next
                    // failure retries after 1 s.
                    mCurrentRequestId = 1;
                    mSocket = webSocket;
                    mBackoffTime = MIN_BACKOFF_SECONDS;
                }
                setConnectionState(State.UNAUTHENTICATED);

                // Uses the same monitor as incrementInterest and decrementInterest. A socket
                // opened with no interest, for example by a forced reconnect, is closed after 15 s
                // unless interest arrives first.
                synchronized (WsRpcConnection.this) {
                    if (mInterest.get() < 1) {
                        if (mCloseSocketTask != null) {
                            mCloseSocketTask.cancel();
                        }
                        mCloseSocketTask = new CloseSocketTask();
                        mTimer.schedule(mCloseSocketTask, SOCKET_EXPIRATION_MS);
                    }
                }

                // Replaces any previous ping task so only one keepalive runs per socket.
                synchronized (mStateLock) {
                    if(mPingTask != null) {
                        mPingTask.cancel();
                    }
                    mPingTask = new TimerTask() {
                        @Override
                        public void run() {
                            doPing();
                        }
                    };
                    // Timer.schedule throws IllegalStateException once dispose has cancelled the
                    // timer; that exception is dropped here.
                    try {
                        mPingTaskTimer.schedule(mPingTask, PING_BACKOFF_MILLIS/2, PING_BACKOFF_MILLIS);
                    } catch(Exception e) {}
                }

                // The state is already UNAUTHENTICATED, the state in which callCore's sends are
                // allowed, so the handshake requests can go out.
                doHelloChallenge();
            } else {
                OMLog.e(TAG, "Connected in a bad state");
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            // Reached for failed upgrades as well as broken sockets; pending handlers fail with a
            // network exception and a retry is scheduled if anything still wants the socket.
            OMLog.w(TAG, "Socket failure", e);
            cleanupConnection(new LongdanNetworkException(e));
            scheduleReconnect();
        }

        @Override
        public void onMessage(ResponseBody body) throws IOException {
            // Only text frames are handled. The JSON parses into the parameterized RpcWrapper; a
            // populated response wins over a request, and a wrapper with neither is ignored.
            if (WebSocket.TEXT.equals(body.contentType())) {
                String s = body.string();
                if(OMLog.LOG_LEVEL <= 2) OMLog.v(TAG, "got from server: " + s);
                RpcWrapper wrapper = (RpcWrapper) SerializationUtils.fromJson(s, mContainerType);

                if(wrapper.response != null) {
                    LDResponseContainerBase responseContainer = wrapper.response;
                    onResponseReceived(responseContainer);
                } else if (wrapper.request != null) {
                    LDRequestContainerBase requestContainer = wrapper.request;
                    onServerPushReceived(requestContainer);
                }
            } else {
                OMLog.e(TAG, "Received improperly framed data from the socket");
            }
        }

        @Override
        public void onPong(Buffer buffer) {

        }

        @Override
        public void onClose(int code, String reason) {
            if (OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "socket closed: " + reason + "(" + code + ")");

            // A close, including one started by disconnect, takes the same path as a failure, with
            // the close reason as the exception message.
            LongdanException lex = new LongdanNetworkException(reason);
            cleanupConnection(lex);
            scheduleReconnect();
        }
    };

    /**
     * Fails every pending handler, drops the socket and ping task, and moves to DISCONNECTED
     * unless the keys were marked invalid. The handler map is copied and cleared under its lock
     * first, so a late reply for one of those numbers is logged as unsolicited instead of reaching
     * a handler twice. Listeners hear onSocketDisconnected only if the socket had authenticated; a
     * socket lost during the handshake reports a failed attempt.
     */
    private void cleanupConnection(LongdanException e) {
        Collection<OnInternalRpcResponse> handlers;

        synchronized (mResponseHandlerLock) {
            handlers = new ArrayList<>(mResponseHandlerMap.values());
            mResponseHandlerMap.clear();
        }

        // All handlers are failed in one executor task with the same exception.
        postExceptions(e, handlers);
        boolean wasSocketAuthenticated;
        synchronized (mStateLock) {
            mSocket = null;
            if (mPingTask != null) {
                mPingTask.cancel();
                mPingTask = null;
            }
            wasSocketAuthenticated = mState == State.AUTHENTICATED;
            if (mState != State.INVALID_KEYS) {
                setConnectionState(State.DISCONNECTED);
            }
        }

        if (wasSocketAuthenticated) {
            postSocketDisconnected();
        } else {
            postSocketConnectionAttemptFailed();
        }
    }

    /**
     * Retries only when something still wants the socket: a forced reconnect or positive interest.
     * Each scheduled retry calls connect after mBackoffTime seconds, then doubles the delay.
     * Example: three failures in a row with no successful open schedule retries after 1, 2 and 4 s
     * and leave mBackoffTime at 8. With zero interest and no force nothing is scheduled, and the
     * next incrementInterest connects directly.
     */
    private void scheduleReconnect() {
        if(mDisposed || mState == State.INVALID_KEYS) {
            OMLog.w(TAG, "Socket no longer valid, aborting.");
            return;
        }
        synchronized (mStateLock) {
            if (mReconnectImmediate || mInterest.get() > 0) {
                if(mBackoffRetryTask != null) {
                    mBackoffRetryTask.cancel();
                }
                mBackoffRetryTask = new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                    }
                };
                mReconnectImmediate = false;
                mTimer.schedule(mBackoffRetryTask, mBackoffTime * 1000);
                if (OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "socked died - interest is: " + mInterest + ", reconnecting in " + mBackoffTime + " seconds");
                mBackoffTime = Math.min(mBackoffTime * 2, MAX_BACKOFF_SECONDS);
            }
        }
    }

    /**
     * called once the challenge/response handshake with the server has completed
     */
    void doAuthenticationComplete() {
        if(mDisposed) {
            OMLog.d(TAG, "This connection was disposed. Stack trace:\n" + Thread.currentThread().getStackTrace());
            return;
        }

        if(OMLog.LOG_LEVEL <= 3) {
            OMLog.d(TAG, "Authentication complete for endpoint: " + mEndpoint);
        }

        // The state change wakes waitForConnection callers; the connected callback runs later on
        // the executor.
        synchronized (mStateLock) {
            setConnectionState(State.AUTHENTICATED);
            postSocketConnected();
        }
    }

    /**
     * Only asks the socket to close; the state change, failing of pending calls and any retry
     * happen when onClose or onFailure runs. Does nothing without an open socket. Also used by
     * CloseSocketTask, failed pings, failed handshakes and forced reconnects.
     */
    public void disconnect() {
        try {
            synchronized (mStateLock) {
                if (mSocket != null) {
                    mSocket.close(1001, "goodbye");
                }
            }
        } catch (Exception e) {
            OMLog.w(TAG, "Error closing socket", e);
        }
    }

    public void dispose() {
        // Permanent: connect, reconnect and scheduleReconnect all return early afterward. The
        // timers cannot be reused once cancelled.
        mDisposed = true;
        synchronized (mStateLock) {
            if(mPingTask != null) {
                mPingTask.cancel();
                mPingTask = null;
            }

            mPingTaskTimer.cancel();
            mTimer.cancel();
        }
        // The close reaches onClose, whose scheduleReconnect returns early because mDisposed is
        // already set.
        disconnect();
    }

    /**
     * The three link callbacks read the listener when the task runs, so a listener set after an
     * event is queued still receives it.
     */
    private void postSocketConnected() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting socket connected");
                if(mConnectivityChangedListener != null) {
                    mConnectivityChangedListener.onSocketConnected();
                }
            }
        });
    }

    private void postSocketDisconnected() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting socket disconnected");
                if(mConnectivityChangedListener != null) {
                    mConnectivityChangedListener.onSocketDisconnected();
                }
            }
        });
    }

    private void postSocketConnectionAttemptFailed() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting socket connection attempt failed");
                if(mConnectivityChangedListener != null) {
                    mConnectivityChangedListener.onSocketConnectionAttemptFailed();
                }
            }
        });
    }

    /**
     * Hands a decoded reply to the internal handler on the executor; a null callback is ignored.
     */
    private void postResponse(final OnInternalRpcResponse callback, final LDJSONLoggable decoded) {
        if(callback == null)
            return;

        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting internal onResponse");
                callback.onResponse(decoded);
            }
        });
    }


    /**
     * Reports a failure to an internal handler on the executor; null is ignored.
     */
    private void postException(final OnInternalRpcResponse callback, final LongdanException e) {
        if(callback == null)
            return;
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting internal onException");
                callback.onException(e);
            }
        });
    }

    /**
     * Overload for the public callback type, used when encoding fails before any internal handler
     * exists.
     */
    private void postException(final OnRpcResponse callback, final LongdanException e) {
        if(callback == null)
            return;

        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting onResponse");
                callback.onException(e);
            }
        });
    }

    /**
     * Delivers the same exception to every handler in one task; the order follows the snapshot of
     * HashMap values, which is unspecified.
     */
    private void postExceptions(final LongdanException e, final Collection<OnInternalRpcResponse> responseHandlers) {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                OMLog.d(TAG, "Posting internal exceptions");
                for(OnInternalRpcResponse l : responseHandlers) {
                    l.onException(e);
                }
            }
        });
    }

    /**
     * Every state change wakes all threads waiting on mStateLock so they re-check their condition.
     */
    private void setConnectionState(State state) {
        synchronized (mStateLock) {
            if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "setting connection state: " + state);
            mState = state;
            mStateLock.notifyAll();
        }
    }

    /**
     * Blocks with no timeout until AUTHENTICATED; interrupts are swallowed and the loop waits
     * again.
     */
    public WsRpcConnection waitForConnection() {
        synchronized (mStateLock) {
            while (mState != State.AUTHENTICATED) {
                try {
                    mStateLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        return this;
    }

    /**
     * Returns once the state is anything other than DISCONNECTED or CONNECTING, including
     * UNAUTHENTICATED and INVALID_KEYS; the same wait rules apply as in waitForConnection.
     */
    public WsRpcConnection waitForConnectionWithoutAuthentication() {
        synchronized (mStateLock) {
            while (mState == State.DISCONNECTED || mState == State.CONNECTING) {
                try {
                    mStateLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        return this;
    }

    public void setConnectivityChangedListener(OnConnectivityChangedListener mConnectivityChangedListener) {
        synchronized (mStateLock) {
            this.mConnectivityChangedListener = mConnectivityChangedListener;
        }
    }

    public void setPushReceivedListener(OnPushReceivedListener mPushReceivedListener) {
        synchronized (mStateLock) {
            this.mPushReceivedListener = mPushReceivedListener;
        }
    }

    public void setClosestClusterListener(OnClosestClusterListener mClosestClusterListener) {
        synchronized (mStateLock) {
            this.mClosestClusterListener = mClosestClusterListener;
        }
    }

    /**
     * Server clock minus local clock in ms as estimated by the last successful ping; 0 before any
     * ping succeeds.
     */
    public long getServerTimeDelta() {
        return serverTimeDelta;
    }

    /**
     * UtcMillis from the last ping reply; 0 until one arrives.
     */
    public long getLastServerTimestamp() {
        return mLastServerTimestamp;
    }

    /**
     * Timer task for the idle close; closing leads through onClose to cleanup, and
     * scheduleReconnect retries only if interest or a forced reconnect appeared meanwhile.
     */
    private class CloseSocketTask extends TimerTask {
        @Override
        public void run() {
            disconnect();
        }
    }

    /**
     * Keepalive run on the ping timer thread. It sends LDPingRequest via callCore, so it also
     * works in UNAUTHENTICATED, and blocks up to 32 s on the latch. Any failure disconnects, which
     * triggers cleanup and a possible retry; if no reply arrives in time the slot stays null and
     * reading UtcMillis throws, which takes the same path.
     */
    private void doPing() {
        if(mState != State.DISCONNECTED && mState != State.CONNECTING) {
            try {
                LDPingRequest request = new LDPingRequest();
                request.NextPingDelayMs = PING_BACKOFF_MILLIS;
                // The previous round trip goes to the server; it is 0 before the first successful
                // ping.
                request.LastRtt = lastRtt ;
                final long start = System.currentTimeMillis();
                final CountDownLatch timeoutLatch = new CountDownLatch(1);
                final Object[] serverResponse = new Object[1];
                callCore(request, LDPingResponse.class, new OnRpcResponse<LDPingResponse>() {
                    @Override
                    public void onResponse(LDPingResponse response) {
                        serverResponse[0] = response;
                        timeoutLatch.countDown();
                    }

                    @Override
                    public void onException(LongdanException e) {
                        timeoutLatch.countDown();
                        serverResponse[0] = e;
                    }
                });

                timeoutLatch.await(PING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                if(serverResponse[0] instanceof LongdanException) {
                    throw (LongdanException)serverResponse[0];
                }

                LDPingResponse response = (LDPingResponse)serverResponse[0];
                final long end = System.currentTimeMillis();

                //rtt is approximate
                lastRtt = end - start;
                mLastServerTimestamp = response.UtcMillis;
                // Estimates server minus local time, adding one round trip. Example: start 1000
                // and end 1200 give lastRtt 200; with UtcMillis 5000 the delta is 5000 - 1200 +
                // 200 = 4000.
                serverTimeDelta = mLastServerTimestamp - end + lastRtt;
            } catch (Exception e) {
                disconnect();
                OMLog.d(TAG, "keepalive failed: rtt: " + lastRtt, e);
            }
        }
    }

    /**
     * Handshake run once per opened socket. It derives socketSecret from the device key and server
     * public key, sends the device's public key, the app key id and a fresh random 32-byte
     * challenge, then checks the server's proof over that challenge before sending its own proof
     * over the server's challenge. Success moves to AUTHENTICATED; any failure disconnects, which
     * goes through onClose to cleanupConnection and reports a failed attempt.
     */
    private void doHelloChallenge() {
        byte[] socketSecret = new byte[32];
        Curve25519.curve(socketSecret, mDeviceKey, mServerPublicKey);

        //generate the public key matching the device key
        final byte[] publicKey = new byte[32];
        // The public half of mDeviceKey, sent as SourceKey.
        Curve25519.keygen(publicKey, null, mDeviceKey);

        LDHelloChallengeRequest helloChallengeRequest = new LDHelloChallengeRequest();
        helloChallengeRequest.SourceKey = publicKey;
        helloChallengeRequest.ApiKey = mAppKeyId;

        final byte[] challengeBytes = new byte[32];
        // A new challenge per socket, so a proof recorded on an earlier socket does not match.
        mSecureRandom.nextBytes(challengeBytes);
        helloChallengeRequest.DestinationChallenge = challengeBytes;
        callCore(helloChallengeRequest, LDHelloChallengeResponse.class, new OnRpcResponse<LDHelloChallengeResponse>() {
            @Override
            public void onResponse(LDHelloChallengeResponse response) {
                if(mDisposed) {
                    OMLog.d(TAG, "This connection was disposed. Stack trace:\n" + Thread.currentThread().getStackTrace());
                    return;
                }

                byte[] serverChallenge = response.SourceChallenge;
                // The server's challenge must be at least as long as ours (32 bytes); longer ones
                // are accepted and hashed whole.
                if(serverChallenge.length < challengeBytes.length) {
                    doChallengeFailure(new SecurityException("Challenge too small"));
                    return;
                }

                //the server must answer SHA-256(0x01 | shared secret | our challenge)
                byte[] toHash = new byte[socketSecret.length + challengeBytes.length + 1];
                // Layout: byte 0 is the prefix, the next 32 bytes the secret, the last 32 our
                // challenge, 65 bytes in all.
                toHash[0] = SERVER_SIDE_RESPONSE_TO_CHALLENGE;
                System.arraycopy(socketSecret, 0, toHash, 1, socketSecret.length);
                System.arraycopy(challengeBytes, 0, toHash, 1 + socketSecret.length, challengeBytes.length);

                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch(NoSuchAlgorithmException e) {
                    doChallengeFailure(e);
                    return;
                }

                byte[] expected = digest.digest(toHash);
                // Arrays.equals compares contents; a null or mismatched DestinationResponse fails
                // the handshake before any client proof is sent.
                if(!Arrays.equals(expected, response.DestinationResponse)) {
                    OMLog.e(TAG, "AUTHERROR - expected: " + expected + " got: " + response.DestinationResponse);
                    doChallengeFailure(new SecurityException("BadAuthentication"));
                    return;
                }

                //our answer is SHA-256(0x02 | shared secret | server challenge)
                toHash = new byte[socketSecret.length + serverChallenge.length + 1];
                // Same layout with the other prefix and the server's challenge; for a 48-byte
                // server challenge the input is 1 + 32 + 48 = 81 bytes.
                toHash[0] = CLIENT_SIDE_RESPONSE_TO_CHALLENGE;
                System.arraycopy(socketSecret, 0, toHash, 1, socketSecret.length);
                System.arraycopy(serverChallenge, 0, toHash, 1 + socketSecret.length, serverChallenge.length);
                digest.reset();

                expected = digest.digest(toHash);
                LDCompleteChallengeRequest completeChallengeReq = new LDCompleteChallengeRequest();
                completeChallengeReq.SourceResponse = expected;
                // With an app key id configured, the app secret is proven too: SHA-256 over the
                // secret bytes followed by the server challenge, with no prefix byte.
                // mAppKeySecret must be non-null whenever mAppKeyId is.
                if(mAppKeyId != null) {
                    digest.reset();
                    toHash = new byte[serverChallenge.length + mAppKeySecret.length];
                    System.arraycopy(mAppKeySecret, 0, toHash, 0, mAppKeySecret.length);
                    System.arraycopy(serverChallenge, 0, toHash, mAppKeySecret.length, serverChallenge.length);
                    completeChallengeReq.AppChallengeResponse = digest.digest(toHash);
                }

                // Device and client version details ride along on the completing request.
                populateDeviceProperties(completeChallengeReq);

                callCore(completeChallengeReq, LDCompleteChallengeResponse.class, new OnRpcResponse<LDCompleteChallengeResponse>() {
                    @Override
                    public void onResponse(LDCompleteChallengeResponse response) {
                        // AUTHENTICATED is set and the connected callback queued before the
                        // cluster callback is queued.
                        doAuthenticationComplete();
                        // The listener is read once, so the queued task uses the same one that was
                        // checked.
                        final OnClosestClusterListener ccl = mClosestClusterListener;
                        if(ccl != null) {
                            mCallbackExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ccl.onClosestCluster(response.LocationIndicator);
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(LongdanException e) {
                        OMLog.w(TAG, "Hello challenge failed with exception", e);
                        doChallengeFailure(e);
                    }
                });
            }

            @Override
            public void onException(LongdanException e) {
                doChallengeFailure(e);
            }

            void doChallengeFailure(Exception e) {
                OMLog.w(TAG, "Failed to complete challenge/response", e);
                disconnect();
            }
        });
    }

    /**
     * Copies the client description fields from mClientVersionInfo into the completing request;
     * Type is a fixed string.
     */
    void populateDeviceProperties(LDCompleteChallengeRequest req) {
        req.Type = "Android-Omlib";
        req.PackageVersion = mClientVersionInfo.PackageVersion;
        req.OmlibVersion = mClientVersionInfo.OmlibVersion;
        req.Model = mClientVersionInfo.Model;
        req.OsVersion = mClientVersionInfo.OsVersion;
        req.Manufacturer = mClientVersionInfo.Manufacturer;
        req.Locale = mClientVersionInfo.Locale;
        req.PackageId = mClientVersionInfo.PackageId;
    }

    /**
     * True from socket open until cleanup, so it can be true before authentication; read without
     * the lock.
     */
    public boolean isConnected() {
        return mSocket != null;
    }

    /**
     * Sends a handshake-level request that may go out while UNAUTHENTICATED. The payload is
     * placed, in a fresh container, in the LDRequestContainerBase field whose declared type is
     * exactly its class. It does not touch interest, so it never opens or keeps the socket by
     * itself. The internal handler forwards both outcomes to responseCallback on the executor.
     */
    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> void callCore(final TRpcRequest request, final Class<TRpcResponse> responseType, final OnRpcResponse<TRpcResponse> responseCallback) {
        TRequest instance;
        try {
            instance = (TRequest) mEncoder.encodeCoreRequest(request, requestClass);
            callInternal(instance, new OnInternalRpcResponse<TRpcResponse>() {
                @Override
                public Class<TRpcResponse> getResponseType() {
                    return responseType;
                }

                @Override
                public void onResponse(TRpcResponse response) {
                    responseCallback.onResponse(response);
                }

                @Override
                public void onException(LongdanException e) {
                    responseCallback.onException(e);
                }
            }, true);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget: the request is sent only when AUTHENTICATED with a socket and consumes a
     * sequence number, but registers no handler, so any reply to it is logged as unsolicited.
     * Encoding and send errors are only logged.
     */
    public <TRpcRequest extends LDJSONLoggable> void callForSubscribe(final TRpcRequest request) throws LongdanException {
        TRequest instance;
        try {
            instance = mEncoder.encodeRequest(request);
        } catch (Exception e) {
            OMLog.e(TAG, "Error encoding subscribe", e);
            return ;
        }

        if(OMLog.LOG_LEVEL <= 2) OMLog.v(TAG, "posting subscribe raw: " + request);


        final TRequest finalInstance = instance;
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sending while holding mStateLock keeps cleanupConnection from clearing mSocket
                // between the check and the send.
                synchronized (mStateLock) {
                    if (!isValidSendState(false) || mSocket == null) {
                        OMLog.e(TAG, "subscribe could not be sent because socket is not in valid state: " + request);
                        return;
                    }
                    RpcWrapper wrapper = new RpcWrapper();
                    finalInstance.SequenceNumber = mCurrentRequestId++;
                    wrapper.request = finalInstance;

                    String wrapperString = SerializationUtils.toJsonString(wrapper);
                    if (OMLog.LOG_LEVEL <= 2)
                        OMLog.v(TAG, "sending subscribe string: " + wrapperString + " with class: "
                                + finalInstance.getClass().getSimpleName());
                    try {
                        mSocket.sendMessage(RequestBody.create(WebSocket.TEXT, wrapperString));
                    } catch (Exception e) {
                        OMLog.e(TAG, "Subscribe failed, socket no longer valid.");
                    }
                }

            }
        });



    }

    /**
     * Ordinary request allowed only after authentication. Interest goes up before sending, which
     * starts a connect if needed, and comes down exactly once in whichever of onResponse or
     * onException runs. The send does not wait: if callInternal runs before AUTHENTICATED, the
     * callback gets a LongdanNetworkException. A null responseCallback is allowed.
     */
    public <TRpcRequest extends LDJSONLoggable, TRpcResponse extends LDJSONLoggable> void call(final TRpcRequest request, final Class<TRpcResponse> responseType, final OnRpcResponse<TRpcResponse> responseCallback) {
        TRequest instance;
        try {
            instance = mEncoder.encodeRequest(request);
        } catch (Exception e) {
            // Encoding failures are reported before interest is raised, so the count stays
            // balanced.
            postException(responseCallback, new LongdanClientException("Error encoding request", e));
            return;
        }

        if(OMLog.LOG_LEVEL <= 2) OMLog.v(TAG, "sending normal request of class: " + request.getClass());
        incrementInterest();
        callInternal(instance, new OnInternalRpcResponse<TRpcResponse>() {
            @Override
            public Class<TRpcResponse> getResponseType() {
                return responseType;
            }

            @Override
            public void onResponse(TRpcResponse o) {
                decrementInterest();
                if (responseCallback != null) {
                    responseCallback.onResponse(o);
                }
            }

            @Override
            public void onException(LongdanException e) {
                decrementInterest();
                if (responseCallback != null) {
                    responseCallback.onException(e);
                }
            }
        }, false);
    }

    /**
     * With force, sets the immediate flag and either closes the open socket, whose onClose then
     * schedules the retry, or schedules one directly; the delay is the current backoff, 1 s after
     * any successful open. Without force it connects at once, dropping any queued retry, but only
     * if interest is positive; with zero interest it does nothing.
     */
    public void reconnect(boolean force) {
        if(mDisposed) {
            OMLog.d(TAG, "This connection was disposed. Stack trace:\n" + Thread.currentThread().getStackTrace());
            return;
        }

        if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "issuing reconnect from state " + mState + ", force=" + force + ", interest=" + mInterest);
        if (force) {
            // disconnect is called with mStateLock held and takes the same lock again, which Java
            // monitors allow.
            synchronized (mStateLock) {
                mReconnectImmediate = true;
                if (mSocket != null) {
                    disconnect();
                } else {
                    scheduleReconnect();
                }
            }
        } else if (mInterest.intValue() > 0) {
            synchronized (mStateLock) {
                if(mBackoffRetryTask != null) {
                    mBackoffRetryTask.cancel();
                    mBackoffRetryTask = null;
                }
            }
            connect();
        }
    }

    public WebSocket getSocket() {
        return mSocket;
    }

    /**
     * Any positive count cancels a pending idle close and calls connect, which returns at once if
     * a socket is already open or opening. A non-positive result means the count had gone
     * negative.
     */
    public void incrementInterest() {
        boolean needsConnect = false;
        synchronized (this) {
            if (mInterest.incrementAndGet() > 0) {
                if(mCloseSocketTask != null) {
                    mCloseSocketTask.cancel();
                    mCloseSocketTask = null;
                }

                needsConnect = true;
            }
        }

        if(needsConnect) {
            connect();
        } else {
            OMLog.e(TAG, "synchronization error, interest somehow became negative");
        }

        if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "incremented interest to : " + mInterest);
    }

    /**
     * Holds interest for timeout ms, then releases it and runs callback on mTimer's thread.
     * Example: timeout 5000 keeps the socket wanted for 5 s, after which the 15 s idle close may
     * start.
     */
    public void incrementInterest(long timeout, final Runnable callback) {
        TimerTask decrement = new TimerTask() {
            @Override
            public void run() {
                decrementInterest();
                if (callback != null) {
                    callback.run();
                }
            }
        };
        incrementInterest();
        mTimer.schedule(decrement, timeout);
    }

    /**
     * When the count falls below one with a socket open, schedules a close 15 s later unless one
     * is already pending. A count below zero is logged and reset to 0, so the next increment
     * starts from 1.
     */
    public void decrementInterest() {
        synchronized(this) {
            int interest = mInterest.decrementAndGet();
            if (!mDisposed && mSocket != null && interest < 1) {
                if(mCloseSocketTask != null) {
                    OMLog.w(TAG, "Connection timeout already pending...");
                } else {
                    if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "Scheduling socket close because interest is less than 1, interest: " + interest);
                    mCloseSocketTask = new CloseSocketTask();
                    mTimer.schedule(mCloseSocketTask, SOCKET_EXPIRATION_MS);
                }
            }
            if(OMLog.LOG_LEVEL <= 3) OMLog.d(TAG, "decremented interest to : " + interest);

            if(interest < 0) {
                OMLog.e(TAG, "Critical error, interest dropped below 0! Resetting to 0.", new Exception());
                mInterest.set(0);
            }

        }
    }

    /**
     * Runs on the callback executor. Under mStateLock it checks the state, takes a sequence number
     * and registers the handler before sending, so a quick reply always finds its handler. The
     * send happens outside the lock on the captured socket; core decides whether UNAUTHENTICATED
     * counts as sendable.
     */
    private void callInternal(final TRequest request, final OnInternalRpcResponse responseCallback, final boolean core) {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WebSocket socket = null;
                long requestId = -1;
                synchronized (mStateLock) {
                    // Invalid keys give a LongdanPermanentException, distinct from the
                    // LongdanNetworkException for a closed socket.
                    if(mState == State.INVALID_KEYS) {
                        postException(responseCallback, new LongdanPermanentException("Invalid Api key/secret"));
                    } else if (!isValidSendState(core) || mSocket == null) {
                        postException(responseCallback, new LongdanNetworkException("Socket is closed"));
                        OMLog.e(TAG, "request could not be sent because socket is not in valid state: " + request);
                    } else {
                        socket = mSocket;
                        requestId = mCurrentRequestId++;
                        synchronized (mResponseHandlerLock) {
                            mResponseHandlerMap.put(requestId, responseCallback);
                        }
                    }
                }

                if (socket != null) {
                    try {
                        RpcWrapper wrapper = new RpcWrapper();
                        wrapper.request = request;
                        request.SequenceNumber = requestId;
                        String wrapperString = SerializationUtils.toJsonString(wrapper);
                        if (OMLog.LOG_LEVEL <= 2) OMLog.v(TAG, "sending request raw: " + wrapperString);
                        socket.sendMessage(RequestBody.create(WebSocket.TEXT, wrapperString));
                    } catch(Exception e) {
                        // If the send throws, the handler is removed and failed; if
                        // cleanupConnection already took it, it was failed there and nothing more
                        // is posted.
                        OnInternalRpcResponse c;
                        synchronized (mResponseHandlerLock) {
                            c = mResponseHandlerMap.remove(requestId);
                        }

                        if(c != null) {
                            postException(c, new LongdanNetworkException("Invalid socket", e));
                        }
                    }
                }
            }
        });
    }

    /**
     * AUTHENTICATED allows every request, UNAUTHENTICATED allows only core requests, and every
     * other state allows none.
     */
    private boolean isValidSendState(boolean core) {
        return (mState == State.AUTHENTICATED ||
                (core && mState == State.UNAUTHENTICATED));
    }

    /**
     * Matches a reply to its handler by SequenceNumber and removes it, so a duplicate reply is
     * treated as unsolicited. Any ErrorCode or ErrorDetail makes it a LongdanApiException. A null
     * response type delivers null; otherwise the Encoder pulls the expected payload class out of
     * the container, and a decode failure becomes a LongdanClientException.
     */
    void onResponseReceived(LDResponseContainerBase responseContainer) {
        OnInternalRpcResponse callback;
        synchronized (mResponseHandlerLock) {
            callback = mResponseHandlerMap.remove(responseContainer.SequenceNumber);
        }

        if (callback == null) {
            OMLog.w(TAG, "Received unsolicited rpc response");
            return;
        }

        if(responseContainer.ErrorCode != null || responseContainer.ErrorDetail != null) {
            postException(callback, new LongdanApiException(responseContainer.ErrorCode, responseContainer.ErrorDetail));
        } else {
            Object decoded;
            if (callback.getResponseType() == null) {
                postResponse(callback, null);
            } else {
                try {
                    decoded = mEncoder.decodeResponse(responseContainer, callback.getResponseType());
                    if (OMLog.LOG_LEVEL <= 2) OMLog.v(TAG, "got rpc response " + decoded.getClass());
                } catch (Exception e) {
                    postException(callback, new LongdanClientException("Failed to decode response into class: " + callback.getResponseType(), e));
                    return;
                }

                postResponse(callback, (LDJSONLoggable) decoded);
            }
        }
    }

    /**
     * Runs on the socket's message thread with the listener read once; pushes are dropped when no
     * listener is set.
     */
    void onServerPushReceived(LDRequestContainerBase requestContainer) {
        OnPushReceivedListener l = mPushReceivedListener;
        if(l != null) {
            LDJSONLoggable request = mEncoder.extractServerRequest(requestContainer);
            if(request == null) {
                OMLog.w(TAG, "received empty server push!");
            } else {
                l.onPushReceived(request);
            }
        }
    }

    /**
     * Handler stored per pending request; getResponseType tells onResponseReceived which payload
     * class to extract.
     */
    private interface OnInternalRpcResponse<TResponse> {
        Class<TResponse> getResponseType();
        void onResponse(TResponse response);
        void onException(LongdanException e);
    }

    /**
     * Public callback for call and callCore, also used for pings and the handshake; delivered on
     * the callback executor.
     */
    public interface OnRpcResponse<T extends LDJSONLoggable> {
        void onResponse(T response);
        void onException(LongdanException e);
    }


    /**
     * Reflective index over the container classes, built once in the constructor. Requests map a
     * payload class to the place it must be put; responses map a payload class to every place it
     * may appear.
     */
    class Encoder {
        /**
         * Payload class to the LDRequestContainerBase field of exactly that type;
         * normalRequestFieldMap maps to a (protocol field, payload field) pair; allResponseMap
         * maps to every (protocol field or null, payload field) location.
         */
        Map<Class<LDJSONLoggable>, Field> coreRequestFieldMap = new HashMap<>();
        Map<Class<LDJSONLoggable>, FieldPair> normalRequestFieldMap;
        Map<Class<LDJSONLoggable>, List<FieldPair>> allResponseMap = new HashMap<>();

        public Encoder(Class<TRequest> requestContainer, Class<TResponse> responseContainer) {
            normalRequestFieldMap = new HashMap<>();

            // getFields returns all public fields, so every public field of the base gets an entry
            // keyed by its type; lookups only ever use payload classes, and a later field of the
            // same type overwrites an earlier one.
            for(Field f : LDRequestContainerBase.class.getFields()) {
                coreRequestFieldMap.put((Class<LDJSONLoggable>)f.getType(), f);
            }

            // Base response fields sit directly on the container, hence a null root field.
            for(Field f : LDResponseContainerBase.class.getFields()) {
                List<FieldPair> existing = allResponseMap.get(f.getType());
                if(existing == null) {
                    allResponseMap.put((Class<LDJSONLoggable>)f.getType(), existing = new ArrayList<FieldPair>());
                }

                existing.add(new FieldPair(null, f));
            }

            // Fields whose type is an LDResponseProtocolBase are indexed one level down; any other
            // field is indexed as a direct payload. getFields includes the inherited base fields,
            // so those are listed a second time; decodeResponse simply reaches the duplicate after
            // the first.
            for(Field f : responseContainer.getFields()) {
                if(LDResponseProtocolBase.class.isAssignableFrom(f.getType())) {
                    for (Field g : f.getType().getFields()) {
                        List<FieldPair> existing = allResponseMap.get(g.getType());
                        if(existing == null) {
                            allResponseMap.put((Class<LDJSONLoggable>)g.getType(), existing = new ArrayList<FieldPair>());
                        }

                        existing.add(new FieldPair(f, g));
                    }
                } else {
                    List<FieldPair> existing = allResponseMap.get(f.getType());
                    if(existing == null) {
                        allResponseMap.put((Class<LDJSONLoggable>)f.getType(), existing = new ArrayList<FieldPair>());
                    }
                    existing.add(new FieldPair(null, f));
                }
            }

            // Every public field of the request container is treated as a protocol group; if two
            // groups hold a field of the same type, the last one visited wins, and getFields order
            // is unspecified.
            for(Field f : requestContainer.getFields()) {
                for(Field g : f.getType().getFields()) {
                    normalRequestFieldMap.put((Class<LDJSONLoggable>)g.getType(), new FieldPair(f, g));
                }
            }
        }

        /**
         * Tries each known location in list order and returns the first non-null payload, skipping
         * absent groups. Example: if class P appears in groups A and B and only B is set in the
         * reply, A is skipped and B's P is returned. Throws ClassNotFoundException when the class
         * is unknown or no location holds a value.
         */
        public LDJSONLoggable decodeResponse(LDResponseContainerBase fullResponse, Class<LDJSONLoggable> responseClass)
                throws ClassNotFoundException, IllegalAccessException {
            List<FieldPair> pairs = allResponseMap.get(responseClass);
            if(pairs == null) {
                throw new ClassNotFoundException("Missing protocol for " + responseClass.getName());
            }

            for(FieldPair pair : pairs) {
                Field protocolField = pair.getRootField();
                Object protocolObj;
                LDJSONLoggable result;
                if(protocolField != null) {
                    protocolObj = protocolField.get(fullResponse);
                    if (protocolObj == null) {
                        continue;
                    }

                    result = (LDJSONLoggable) pair.getChildField().get(protocolObj);
                } else {
                    result = (LDJSONLoggable) pair.getChildField().get(fullResponse);
                }

                if(result == null) {
                    continue;
                }

                return result;
            }

            throw new ClassNotFoundException("Response not found. " + responseClass);
        }

        /**
         * Scans the runtime class's public fields for the first non-null LDRequestProtocolBase and
         * returns its first non-null LDJSONLoggable field; a reflection error on one field is
         * logged and the scan goes on. Returns null when nothing is set.
         */
        public LDJSONLoggable extractServerRequest(LDRequestContainerBase fullRequest) {
            for(Field f : fullRequest.getClass().getFields()) {
                try {
                    Object p = f.get(fullRequest);
                    if(p == null || !(p instanceof LDRequestProtocolBase)) {
                        continue;
                    }

                    for(Field g : p.getClass().getFields()) {
                        Object o = g.get(p);
                        if(o != null && o instanceof LDJSONLoggable) {
                            return (LDJSONLoggable)o;
                        }
                    }
                } catch(Exception e) {
                    OMLog.e(TAG, "Error getting field from server push", e);
                }
            }
            return null;
        }

        /**
         * TRequest here is the method's own type parameter, shadowing the class's. The container
         * comes from its no-arg constructor; an IllegalAccessException is rethrown as
         * InstantiationException so callCore handles one type.
         */
        public <TRequest> TRequest encodeCoreRequest(LDJSONLoggable objToEncode, Class<TRequest> requestClass)
                throws InstantiationException {
            try {
                TRequest instance = requestClass.newInstance();
                coreRequestFieldMap.get(objToEncode.getClass()).set(instance, objToEncode);
                return instance;
            } catch (IllegalAccessException e) {
                throw new InstantiationException(e.getMessage());
            }
        }

        /**
         * Builds container, then protocol object, then payload: a new container, a new instance of
         * the protocol field's type set into it, and the payload set into that. Both types need
         * public no-arg constructors; unknown payload classes throw ClassNotFoundException.
         */
        public TRequest encodeRequest(LDJSONLoggable request) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            FieldPair pair = normalRequestFieldMap.get(request.getClass());
            if(pair == null) {
                throw new ClassNotFoundException("Missing protocol for " + request.getClass());
            }

            TRequest container = requestClass.newInstance();
            Object protocolObj = pair.rootField.getType().newInstance();
            pair.rootField.set(container, protocolObj);
            pair.childField.set(protocolObj, request);
            return container;
        }
    }

    /**
     * Location of a payload: rootField is the protocol group on the container, or null when the
     * payload field sits on the container itself.
     */
    class FieldPair {
        public final Field rootField;
        public final Field childField;

        public FieldPair(Field rootField, Field childField) {
            this.rootField = rootField;
            this.childField = childField;
        }

        public  Field getRootField() {
            return rootField;
        }


        public Field getChildField() {
            return childField;
        }
    }


    // Builds the RpcWrapper<TRequest, TResponse> type used to deserialize incoming messages
    private ParameterizedType getParametrizedRpcWrapper(final Class<TRequest> requestClass, final Class<TResponse> responseClass) {
        // The concrete container classes become the type arguments, so wrapper.request and
        // wrapper.response come back as TRequest and TResponse rather than their bases; no owner
        // type is reported.
        return new ParameterizedType() {
            @Override public Type[] getActualTypeArguments() {
                return new Type[] { requestClass, responseClass };
            }

            @Override public Type getOwnerType() {
                return null;
            }

            @Override public Type getRawType() {
                return RpcWrapper.class;
            }
        };
    }
}
