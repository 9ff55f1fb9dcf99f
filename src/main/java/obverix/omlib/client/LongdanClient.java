package obverix.omlib.client;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import obverix.crypto.Curve25519;
import obverix.longdan.ClusterIdentities;
import obverix.longdan.LDProtocols;
import obverix.longdan.net.ClientDeviceInfo;
import obverix.longdan.net.ClientVersionInfo;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.service.util.ConfigHelper;
import obverix.util.OMLog;

public class LongdanClient {
    /**
     * Global "lock" for the whole library.
     */
    public static final Object sharedLock = new Object();

    public static final String TAG = "Omlib";

    public static boolean ALLOW_READ_ONLY = true;

    private static final String IDP_DEVICE_ENDPOINT = "/device";
    private static final String MSG_DEVICE_ENDPOINT = "/device";
    private static final String MSG_READONLY_DEVICE_ENDPOINT = "/readonlydevice";

    private final Context mAppContext;
    private final WsRpcConnectionHandler<LDProtocols.LDDeviceToIdpRequestContainer, LDProtocols.LDDeviceToIdpResponseContainer> mIdpConnectionHandler;
    private final WsRpcConnectionHandler<LDProtocols.LDDeviceToClusterRequestContainer, LDProtocols.LDDeviceToClusterResponseContainer> mMsgConnectionHandler;
    private final LongdanMessageProcessor mMessageProcessor;
    private final LongdanMessageConsumer mMessageConsumer;
    private final LongdanBlobDownloadProcessor mBlobDownloadProcessor;
    private final LongdanBlobUploadProcessor mBlobUploadProcessor;
    private final LongdanDurableJobProcessor mDurableJobProcessor;

    private final OMSQLiteHelper mDbHelper;
    private final byte[] mDevicePrivateKey;

    private final PlatformConfiguration mPlatformConfig;
    private String mMsgCluster;
    private long mInitialInstallTime;
    private byte[] mAppId;
    private String[] mScopes;
    private volatile boolean mStarted;
    private boolean mDisposed;
    private NotificationProvider mNotificationProvider;
    private final Executor mCallbackExecutor;
    private final Timer mTimer;

    /**
     * Generally, this constructor shouldn't be called directly. However, it's generally useful for
     * testing purposes to do so.
     * @param context
     * @param config
     * @param versionInfo
     * @param deviceInfo
     * @param notificationProvider
     */
    public LongdanClient(Context context, PlatformConfiguration config,
            ClientVersionInfo versionInfo, ClientDeviceInfo deviceInfo,
            NotificationProvider notificationProvider) {
        mDevicePrivateKey = deviceInfo.devicePrivateKey;
        mPlatformConfig = config;
        mMsgCluster = deviceInfo.cluster;
        mInitialInstallTime = deviceInfo.initialInstallTime;
        mAppId = deviceInfo.appId;
        mScopes = deviceInfo.scopes;

        // A single worker thread runs callbacks one at a time, in the order they are posted.
        mCallbackExecutor = Executors.newSingleThreadExecutor();
        mTimer = new Timer();

        mAppContext = context.getApplicationContext();
        mDbHelper = OMSQLiteHelper.getInstance(mAppContext);
        mIdpConnectionHandler = new WsRpcConnectionHandler<>(
            versionInfo,
            LDProtocols.LDDeviceToIdpRequestContainer.class,
            LDProtocols.LDDeviceToIdpResponseContainer.class);
        mMsgConnectionHandler = new WsRpcConnectionHandler<>(
            versionInfo,
            LDProtocols.LDDeviceToClusterRequestContainer.class,
            LDProtocols.LDDeviceToClusterResponseContainer.class);
        mIdpConnectionHandler.addSessionListener(mIdpAccountDiscoverySessionListener);
        mIdpConnectionHandler.addPushReceiver(
                LDProtocols.LDDeviceRegistrationStateChangedPush.class, mDeviceRegistrationChangedPushReceiver);

        mMessageProcessor = new LongdanMessageProcessor(this);
        mMessageConsumer = new LongdanMessageConsumer(this);
        mBlobDownloadProcessor = new LongdanBlobDownloadProcessor(this);
        mBlobUploadProcessor = new LongdanBlobUploadProcessor(this);
        mDurableJobProcessor = new LongdanDurableJobProcessor(this);

        mNotificationProvider = notificationProvider;
        // The db helper gets the provider exactly as passed, before any stub substitution.
        mDbHelper.setNotificationProvider(notificationProvider);

        // The utility objects must exist before configureIdpConnection, which calls
        // Auth.hexToBytes. The IdP listeners also dereference Auth.
        Auth = new ClientAuthUtils(this, deviceInfo.account);
        Blob = new ClientBlobUtils(this);
        Feed = new ClientFeedUtils(this);
        Identity = new ClientIdentityUtils(this);
        Messaging = new ClientMessagingUtils(this);
        Games = new ClientGameUtils(this);
        Oob = new ClientOobUtils(this);
        Util = new ClientAppUtils(this);

        // The IdP setup runs first because it is where a missing omlet.apikey or omlet.secret is
        // rejected. configureMessageConnection reads the same values without checking them.
        configureIdpConnection();
        configureMessageConnection(deviceInfo.cluster);
        // The blob downloader starts with the client itself, independent of startDataSync.
        mBlobDownloadProcessor.start();
    }

    public void addSyncListener(SyncStateListener l) {
        mMessageConsumer.addSyncStateListener(l);
    }

    public void removeSyncListener(SyncStateListener l) {
        mMessageConsumer.removeSyncStateListener(l);
    }

    public SyncStateListener.SyncState getCurrentSyncState() {
        return mMessageConsumer.getSyncState();
    }

    public void startDataSync() {
        // sharedLock makes start and stop mutually exclusive. A repeated call returns without
        // effect.
        synchronized(sharedLock) {
            if (mStarted)
                return;
            
            mStarted = true;

            mBlobUploadProcessor.start();
            mMessageProcessor.start();
            mDurableJobProcessor.start();
            mMessageConsumer.start();
        }
    }

    public void stopDataSync() {
        OMLog.w(TAG, "Halting client data sync.");
        synchronized(sharedLock) {
            if (!mStarted)
                return;

            mStarted = false;
            // The stop order differs from the start order. Durable jobs and the consumer stop
            // before the message processor.
            mDurableJobProcessor.stop();
            mMessageConsumer.stop();
            mMessageProcessor.stop();
            mBlobDownloadProcessor.stop();
            mBlobUploadProcessor.stop();
        }

    }

    public boolean isDataSyncRunning() {
        return mStarted;
    }
    
    public void clearUserData() {
        // Clearing user data requires sync to be stopped.
        if (mStarted)
            throw new IllegalStateException("Cant clear data while client is running");

        // Just drop the entire main database and then create we'll create it again on the next connection
        if (!getApplicationContext().deleteDatabase("omlib.db")) {
            // TODO Uh oh, we failed to delete the database
            OMLog.d(TAG, "Error deleting database");
        }

        getBlobDownloader().purgeBlobs();

        OMSQLiteHelper.getInstance(getApplicationContext()).close();
    }

    public void dispose() {
        // Dispose runs once and releases only the two connection handlers. Data sync is stopped
        // separately through stopDataSync.
        if (!mDisposed) {
            mDisposed = true;
            mIdpConnectionHandler.dispose();
            mMsgConnectionHandler.dispose();
        }
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public void postNetworkConnectivityChange(final boolean connected) {
        // Connectivity changes are handled on the callback executor, so they apply in the order
        // they were posted.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Reconnecting and restarting waiting jobs happen only while data sync runs. The
                // blob downloader is told about every change either way.
                if (connected && isDataSyncRunning()) {
                    msgClient().reconnect(false);
                    idpClient().reconnect(false);
                    getDurableJobProcessor().restartWaitingJobs();
                }
                getBlobDownloader().onNetworkConnectivityChanged(connected);
            }
        });
    }

    protected Executor getCallbackExecutor() {
        return mCallbackExecutor;
    }

    protected Timer getTimer() {
        return mTimer;
    }

    public long getInitialInstallTime() {
        return mInitialInstallTime;
    }

    private WsRpcConnectionHandler getConnectionHandler(ConnectionType connType) {
        // A null connType throws NullPointerException from the switch. The default branch is
        // reached only by enum values not listed here.
        switch (connType) {
        case Idp:
            return mIdpConnectionHandler;
        case Msg:
            return mMsgConnectionHandler;
        default:
            throw new IllegalArgumentException("Invalid connection type "+connType);
        }
    }

    /**
     * Increment the number of clients interested in this connection.
     * This connection will not be closed while interest > 0 .
     * @param conn
     */
    public void incrementInterestForConnection(ConnectionType conn) {
        getConnectionHandler(conn).incrementInterest();
    }
    public void incrementInterestForConnection(ConnectionType conn, long timeout, Runnable runnable) {
        getConnectionHandler(conn).incrementInterest(timeout, runnable);
    }

    /**
     * Decrement the number of clients interested in this connection.
     * This connection will be closed once interest == 0 .
     * @param conn
     */
    public void decrementInterestForConnection(ConnectionType conn) {
        getConnectionHandler(conn).decrementInterest();
    }

    public NotificationProvider getNotificationProvider() {
        // Callers always get a non-null provider; a missing one is replaced lazily by a no-op
        // stub. The db helper keeps whatever was passed to the constructor, which may be null.
        if (mNotificationProvider == null) {
            mNotificationProvider = new StubNotificationProvider();
        }
        return mNotificationProvider;
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    public OMSQLiteHelper getDbHelper() {
        return OMSQLiteHelper.getInstance(getApplicationContext());
    }

    private final WsRpcConnectionHandler.SessionListener mIdpAccountDiscoverySessionListener = new WsRpcConnectionHandler.SessionListener() {
        @Override
        public void onSessionEstablished(WsRpcConnectionHandler conn) {
            // The account is fetched when a session opens only if none is stored yet.
            if (Auth.getAccount() == null) {
                // We have no account listed in the database
                Auth.refreshAccountDetails();
            }
        }

        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler conn) { }
    };

    private final WsRpcConnectionHandler.OnPushListener<LDProtocols.LDDeviceRegistrationStateChangedPush> mDeviceRegistrationChangedPushReceiver = new WsRpcConnectionHandler.OnPushListener<LDProtocols.LDDeviceRegistrationStateChangedPush>() {
        @Override
        public void onPushReceived(LDProtocols.LDDeviceRegistrationStateChangedPush request) {
            // Any registration-state push triggers an account refresh, whatever its content.
            Auth.refreshAccountDetails();
        }
    };

    void configureIdpConnection() {
        ClusterIdentities ci = ClusterIdentities.getConfiguration(mAppContext);
        final Random rand = new Random();
        // A random endpoint spreads devices across the IdP servers. An empty idpEndpoints list
        // makes nextInt(0) throw IllegalArgumentException.
        final String idpEndpoint = ci.idpEndpoints.get(rand.nextInt(ci.idpEndpoints.size()));

        ConfigHelper.ConfigProvider provider = ConfigHelper.getProvider(mAppContext);
        String keyString = provider.getString("omlet.apikey");
        String secretString = provider.getString("omlet.secret");

        if (keyString == null || secretString == null) {
            throw new IllegalStateException(
                    "Must specify omlet.apikey and omlet.secret in application metadata");
        }

        byte[] apiKey = Auth.hexToBytes(keyString);
        byte[] apiSecret = Auth.hexToBytes(secretString);

        mIdpConnectionHandler.setup(
                idpEndpoint+IDP_DEVICE_ENDPOINT, ci.idpKey, mDevicePrivateKey, apiKey, apiSecret);
    }

    void updateDeviceInfo(OMDevice device) {
        mInitialInstallTime = device.initialInstallTime;
        mAppId = device.appId;
        if (device.scopes != null) {
            // Scopes are stored comma-separated and are not trimmed. "read,write" gives
            // ["read","write"], but "read, write" gives " write", which hasScope("write") does not
            // match. A null scopes value keeps the previous array.
            mScopes = device.scopes.split(",");
        }
        configureMessageConnection(device.cluster);
    }

    void configureMessageConnection(String clusterId) {
        ClusterIdentities ci = ClusterIdentities.getConfiguration(mAppContext);
        String clusterEndpoint = null;
        byte[] clusterKey = null;

        // With no cluster the device gets a random read-only endpoint, but only when
        // ALLOW_READ_ONLY is set and such endpoints exist. mMsgCluster keeps its previous value in
        // this case.
        if (clusterId == null) {
            if (ALLOW_READ_ONLY && ci.readOnlyEndpoints != null && ci.readOnlyEndpoints.size() > 0) {
                final Random rand = new Random();
                clusterEndpoint = ci.readOnlyEndpoints.get(rand.nextInt(ci.readOnlyEndpoints.size()));
                clusterEndpoint += MSG_READONLY_DEVICE_ENDPOINT;
                clusterKey = ci.readOnlyKey;
            }
        } else {
            mMsgCluster = clusterId;
            // clusterId must be a key of ci.clusterEndpoints that maps to a non-empty list. An
            // unknown id gives a null list, and an empty list makes nextInt(0) throw.
            List<String> clusterEndpoints = ci.clusterEndpoints.get(clusterId);
            final Random rand = new Random();
            clusterEndpoint = clusterEndpoints.get(rand.nextInt(clusterEndpoints.size()));
            clusterEndpoint += MSG_DEVICE_ENDPOINT;
            clusterKey = ci.clusterKeys.get(clusterId);
        }

        // When no endpoint was chosen, the message handler is left as it was and never set up
        // here.
        if (clusterEndpoint == null) {
            return;
        }

        ConfigHelper.ConfigProvider provider = ConfigHelper.getProvider(mAppContext);
        byte[] apiKey = Auth.hexToBytes(provider.getString("omlet.apikey"));
        byte[] apiSecret = Auth.hexToBytes(provider.getString("omlet.secret"));

        mMsgConnectionHandler.setup(clusterEndpoint, clusterKey, mDevicePrivateKey, apiKey, apiSecret);
    }

    public String getClusterId() {
        return mMsgCluster;
    }

    synchronized public WsRpcConnectionHandler<LDProtocols.LDDeviceToIdpRequestContainer, LDProtocols.LDDeviceToIdpResponseContainer> idpClient() {
        return mIdpConnectionHandler;
    }

    synchronized public WsRpcConnectionHandler<LDProtocols.LDDeviceToClusterRequestContainer, LDProtocols.LDDeviceToClusterResponseContainer> msgClient() {
        return mMsgConnectionHandler;
    }

    public void runOnDbThread(DatabaseRunnable action) {
        mMessageProcessor.processDatabaseAction(action);
    }

    /**
     * Runs an action on the db processor thread and waits until it has
     * been committed. If this is executed from the db processor thread,
     * however, the action is only queued and this returns without waiting.
     *
     * @param action
     */
    public void runOnDbThreadAndWait(final DatabaseRunnable action) {
        // On the processor thread the action is only queued and this returns at once. Blocking
        // there on the latch would stall the thread that has to run the action and its post-commit
        // hook, so the latch would never open.
        if (getMessageProcessor().isProcessorThread()) {
            OMLog.w(TAG, "runOnDbThreadAndWait called from the db thread!\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            mMessageProcessor.processDatabaseAction(action);
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            mMessageProcessor.processDatabaseAction(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    // The latch opens from a post-commit hook, so the caller resumes only once the
                    // transaction has committed, not merely when the action returns. The hook is
                    // registered before the action runs.
                    postCommit.add(new Runnable() {
                        @Override
                        public void run() {
                            latch.countDown();
                        }
                    });
                    action.run(dbHelper, postCommit);
                }
            });
            // An interrupt is logged and waiting continues until the action has committed. The
            // thread's interrupt flag is then restored.
            boolean interrupted = false;
            while (true) {
                try {
                    latch.await();
                    break;
                } catch (InterruptedException e) {
                    OMLog.e(TAG, "run on db thread interrupted", e);
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs an action on the db processor thread and waits for it to be returned.
     * If this is executed from the db processor thread, however, it runs
     * the action immediately without waiting.
     *
     * @param action
     */
    public <TResult> TResult callOnDbThreadAndWait(final DatabaseCallable<TResult> action) {
        try {
            // On the processor thread the action runs inline. Blocking on result.get() there would
            // wait on a task queued behind the current one.
            if (getMessageProcessor().isProcessorThread()) {
                return action.call(getDbHelper());
            }

            final Future<TResult> result = mMessageProcessor.processDatabaseActionAsync(
                new DatabaseCallable<TResult>() {
                    @Override
                    public TResult call(OMSQLiteHelper dbHelper) throws Exception {
                        return action.call(dbHelper);
                    }
                });
            return result.get();

        } catch (Exception e) {
            // Every failure is rethrown unchecked. Off the processor thread the action's own
            // exception arrives wrapped in an ExecutionException inside this
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public LongdanMessageProcessor getMessageProcessor() {
        return mMessageProcessor;
    }

    public LongdanMessageConsumer getMessageConsumer() {
        return mMessageConsumer;
    }

    public LongdanBlobDownloadProcessor getBlobDownloader() {
        return mBlobDownloadProcessor;
    }

    public LongdanBlobUploadProcessor getBlobUploader() {
        return mBlobUploadProcessor;
    }

    public LongdanDurableJobProcessor getDurableJobProcessor() {
        return mDurableJobProcessor;
    }

    public PlatformConfiguration getPlatformConfiguration() {
        return mPlatformConfig;
    }

    /**
     * Returns the public key derived from this device's private key.
     *
     * @return the public key corresponding to this device.
     */
    public byte[] getDevicePublicKey() {
        // The Curve25519 public key is 32 bytes. It is recomputed from the private key on each
        // call and returned in a fresh array.
        byte[] publicKey = new byte[32];
        Curve25519.keygen(publicKey, null, mDevicePrivateKey);
        return publicKey;
    }

    /**
     * Returns the local application id for this app.
     *
     * NB: Unlike most ID's this is NOT a globally unique identifier;
     * it's just a convenient way for apps to store few different sets
     * of data within a single Account.
     *
     * @return the id for this app.
     */
    public byte[] getAppId() {
        return mAppId;
    }

    /**
     * Returns true if this account has the specified scope.
     *
     * A scope is a case-insensitive string that identifies
     * certain local capabilities of an account.
     *
     * @param scope
     * @return true if scope has been added for this account.
     */
    public boolean hasScope(String scope) {
        if (mScopes == null) {
            return false;
        }

        // Each scope is compared whole and case-insensitively, so "READ" matches "read" but "rea"
        // does not.
        for (String s : mScopes) {
            if (s.equalsIgnoreCase(scope)) {
                return true;
            }
        }

        return false;
    }

    public enum ConnectionType {
        Idp,
        Msg,
    }

    /**
     * A no-op provider, used when none was given, so notification calls need no null checks.
     */
    private class StubNotificationProvider implements NotificationProvider {
        @Override
        public void beginNotificationBatch() { }
        @Override
        public void releaseNotifications() { }
        @Override
        public void queueFeedChangedEvent(OMFeed feed) { }
        @Override
        public void queueFeedMemberChangedEvent(OMFeedMember feed) { }
        @Override
        public void queueAccountChangedEvent(OMAccount feed) { }
        @Override
        public void queueObjectChangedEvent() { }
        @Override
        public void queueObjectPushedEvent(OMObject obj) { }
    }

    /**
     * IdP Client - Handles communications with the IdP.
     *
     * All functions should be safe to execute on the calling thread. As such,
     * they should be non-blocking (asynchronous).
     */
    public final ClientAuthUtils Auth;

    /**
     * Msg Client - Handles sending messages to others.
     *
     * All functions should be safe to execute on the calling thread. As such,
     * they should be non-blocking (asynchronous).
     */
    public final ClientMessagingUtils Messaging;

    /**
     * Feed Client - Handles client-specific communications for adding to and
     * editing a feed.
     *
     * All functions should be safe to execute on the calling thread. As such,
     * they should be non-blocking (asynchronous).
     */
    public final ClientFeedUtils Feed;

    /**
     * Identity Client - Handles communications between the client and the
     * UDHT servers, specifically for setting and claiming identities.
     *
     * All functions should be safe to execute on the calling thread. As such,
     * they should be non-blocking (asynchronous).
     */
    public final ClientIdentityUtils Identity;

    /**
     * Blob Client - Handles blob downloading and uploading.
     *
     * All functions should be safe to execute on the calling thread. As such,
     * they should be non-blocking (asynchronous).
     */
    public final ClientBlobUtils Blob;

    /**
     * Game client - Some easier interfaces for dealing with games
     */
    public final ClientGameUtils Games;

    /**
     * Out of band client - For getting config out of tho app in special cases...
     */
    public final ClientOobUtils Oob;

    /**
     * Utils for doing general operations between client and service
     */
    public final ClientAppUtils Util;
}
