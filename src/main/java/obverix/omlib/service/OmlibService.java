/*
 * Android service that exposes the Omlet auth, identity, feed, messaging, out-of-band SMS and blob
 * APIs by passing each call to the shared LongdanClient from LongdanClientHelper. onCreate starts
 * a background thread that attaches the account-connected and closest-cluster listeners to the
 * client and starts data sync, then releases a latch that blockUntilClientIsInitialized waits on.
 * Connectivity broadcasts are forwarded to the client. Start intents drive push: GCM refresh and
 * push-key submission schedule durable jobs, and a push message is either processed directly or
 * triggers a short connection. Logout replaces the client, re-attaches the listeners and replays
 * the messaging interest count kept in mSocketInterest.
 */
package obverix.omlib.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.omlib.api.OmletAuthApi;
import obverix.omlib.api.OmletBlobApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmletIdentityApi;
import obverix.omlib.api.OmletMessagingApi;
import obverix.omlib.api.OmletOobApi;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.interfaces.RealtimeCallback;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.jobs.GcmRegistrationJobHandler;
import obverix.omlib.jobs.PushRegistrationJobHandler;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.service.baidu.OmlibBaiduPushReceiver;
import obverix.omlib.service.gcm.OmlibGcmListenerService;
import obverix.omlib.service.util.ConfigHelper;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;
import obverix.util.PlatformUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBind hands clients mBinder, and the accessor methods near the end return the six API objects
 * defined as fields below; each object resolves the client anew through getLdClient on every call.
 */
public class OmlibService extends BaseOmletApiService {
    public static final String TAG = "OmlibService";

    /**
     * Start actions handled by onStartCommand. ACTION_REFRESH_GCM is also sent by this service to
     * itself from enablePushNotifications.
     */
    public static final String ACTION_REFRESH_GCM = "obverix.omlib.action.REFRESH_GCM";
    public static final String ACTION_ACCEPT_PUSH_MESSAGE = "obverix.omlib.action.ACCEPT_PUSH_MSG";
    public static final String ACTION_SUBMIT_PUSH_KEY = "obverix.omlib.action.SUBMIT_PUSH_KEY";

    /**
     * Extras read from start intents: the wake lock id and message text by handlePushMessage, the
     * push key and type by the ACTION_SUBMIT_PUSH_KEY branch.
     */
    public static final String EXTRA_WAKE_LOCK_ID = "obverix.omlib.extra.WAKE_LOCK_ID";
    public static final String EXTRA_MESSAGE_TEXT = "obverix.omlib.extra.MSG_TEXT";
    public static final String EXTRA_PUSH_KEY = "obverix.omlib.extra.PUSH_KEY";
    public static final String EXTRA_PUSH_TYPE = "obverix.omlib.extra.PUSH_TYPE";

    /**
     * Created in onCreate and counted down once by the init thread, after listener registration
     * and startDataSync have returned.
     */
    private CountDownLatch mClientInitialized;
    /**
     * Set after any push registration attempt so later account connections don't repeat it. Logout
     * clears it so the next connection on the new client registers again. The cluster listener
     * also reads it.
     */
    private boolean mPushEnabled;
    /**
     * Last cluster reported to mClosestClusterListener; stays null until the first report.
     */
    private String mClosestCluster;
    /**
     * Net count of resumed minus paused messaging activities, changed under the service monitor.
     * Logout replays it onto the replacement client.
     */
    private int mSocketInterest = 0;

    /**
     * Attached to the client in onCreate and to each replacement client in logout. Passing false
     * means it does nothing once mPushEnabled is set.
     */
    private final OnAccountConnectedListener mEnablePushRegistrationListener =
            new OnAccountConnectedListener() {
        public void onAccountConnected(String account) {
            // Register for push once an account is connected.
            enablePushNotifications(false);
        }
    };

    /**
     * Synchronized on the service, the same monitor the cluster listener holds when it calls in. A
     * true config value "omlet.nopush" turns this into a no-op. Otherwise it runs only when push
     * isn't enabled yet or a restart is forced. Example: client cluster "ONE" and closest cluster
     * "THREE" give ignore_push true, so GCM is skipped and Baidu is tried.
     */
    private synchronized void enablePushNotifications(boolean forceRestart) {
        ConfigHelper.ConfigProvider provider = ConfigHelper.getProvider(this);
        Boolean nopush = provider.getBoolean("omlet.nopush");
        // getBoolean returns a boxed Boolean that is null when the key is absent; the null check
        // keeps unboxing from throwing, and absent counts as push allowed.
        if (nopush != null && nopush) return;

        Context c = getApplicationContext();
        if (!mPushEnabled || forceRestart) {
            // GCM is skipped if either the client's own cluster id or the last reported closest
            // cluster is "THREE"; only Baidu is then considered.
            boolean ignore_push = "THREE".equals(getLdClient().getClusterId()) ||
                    "THREE".equals(mClosestCluster);

            if (!ignore_push && isGcmAvailable(c)) {
                // GCM registration isn't done inline. The service starts itself with
                // ACTION_REFRESH_GCM so onStartCommand schedules the durable registration job.
                Intent intent = new Intent(ACTION_REFRESH_GCM);
                intent.setClass(c, OmlibService.class);
                startService(intent);
            } else if (isBaiduPushAvailable(c)) {
                OmlibBaiduPushReceiver.startBaiduPush(c);
            } else {
                OMLog.w(TAG, "No push service available");
            }

            // Set even when no push service was found, so the warning isn't logged again on every
            // account connection until a forced restart or logout.
            mPushEnabled = true;
        }
    }

    /**
     * Catching NoClassDefFoundError makes a build without the GCM classes report "unavailable"
     * instead of crashing.
     */
    boolean isGcmAvailable(Context c) {
        try {
            return OmlibGcmListenerService.isGcmAvailable(c);
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Same guard as isGcmAvailable, for a build without the Baidu push classes.
     */
    boolean isBaiduPushAvailable(Context c) {
        try {
            return OmlibBaiduPushReceiver.isBaiduPushAvailable(c);
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    private final WsRpcConnection.OnClosestClusterListener mClosestClusterListener =
            new WsRpcConnection.OnClosestClusterListener() {
        public void onClosestCluster(String cluster) {
            synchronized (OmlibService.this) {
                // A null report never counts as a change, but it still overwrites mClosestCluster
                // with null on the next line.
                boolean changed = cluster != null && !cluster.equals(mClosestCluster);

                mClosestCluster = cluster;

                boolean push_is_china = "THREE".equals(cluster);
                boolean chinese = "THREE".equals(getLdClient().getClusterId());
                // Forces re-registration only when push was already enabled, the cluster really
                // changed, and the new closest cluster's "THREE" status differs from the client's.
                // Example: client "ONE", closest moves from "ONE" to "THREE", so it forces a
                // restart, and ignore_push now steers registration to Baidu.
                if (changed && mPushEnabled && push_is_china != chinese) {
                    // The monitor on OmlibService.this is reentrant, so calling the synchronized
                    // enablePushNotifications while holding it is allowed.
                    enablePushNotifications(true);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The latch is created before the init thread starts, so a waiter after onCreate always
        // finds a latch to block on.
        mClientInitialized = new CountDownLatch(1);
        // Listener wiring and data sync start run on a separate thread, so onCreate returns
        // without waiting for them; code that needs them done calls blockUntilClientIsInitialized.
        new Thread(new Runnable() {
            public void run() {
                getLdClient().Auth.addAccountConnectedListener(mEnablePushRegistrationListener);
                getLdClient().msgClient().addClosestClusterListener(mClosestClusterListener);
                getLdClient().startDataSync();

                mClientInitialized.countDown();
            }
        }).start();
        IntentFilter connectionChanged = new IntentFilter();
        connectionChanged.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; both calls must stay paired, or the
        // unregister in onDestroy fails.
        registerReceiver(mConnectivityChangedReceiver, connectionChanged);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnectivityChangedReceiver);
        getLdClient().Auth.removeAccountConnectedListener(mEnablePushRegistrationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Every branch returns START_NOT_STICKY. Each job callback calls stopSelf(startId) with its
     * own start id, so a finished job stops the service only if no newer start has arrived since.
     */
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Without an action there is nothing to dispatch, and stopSelf isn't called for this
        // start.
        if (intent == null || intent.getAction() == null) {
            OMLog.w(TAG, "Omlib service started with invalid intent!");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_REFRESH_GCM.equals(action)) {
            GcmRegistrationJobHandler job = new GcmRegistrationJobHandler(new Runnable() {
                public void run() {
                    stopSelf(startId);
                }
            });
            getLdClient().getDurableJobProcessor().scheduleJob(job);
            return START_NOT_STICKY;
        } else if (ACTION_SUBMIT_PUSH_KEY.equals(action)) {
            PushRegistrationJobHandler job = new PushRegistrationJobHandler(new Runnable() {
                public void run() {
                    stopSelf(startId);
                }
            });
            // Missing extras come back as null and are stored on the job as they are.
            job.pushType = intent.getStringExtra(OmlibService.EXTRA_PUSH_TYPE);
            job.pushKey = intent.getStringExtra(OmlibService.EXTRA_PUSH_KEY);
            getLdClient().getDurableJobProcessor().scheduleJob(job);
            return START_NOT_STICKY;
        } else if (ACTION_ACCEPT_PUSH_MESSAGE.equals(action)) {
            handlePushMessage(startId, intent);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored, and stopSelf isn't called for them.
        return START_NOT_STICKY;
    }

    /**
     * A wake lock id of 0 means the sender held no wake lock, so both callbacks skip the release.
     * Either path ends with stopSelf(startId).
     */
    private void handlePushMessage(final int startId, Intent intent) {
        final int wl = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        String msg = intent.getStringExtra(EXTRA_MESSAGE_TEXT);
        LDProtocols.LDMessage obj = null;
        try {
            // Missing or empty text skips parsing. A parse failure is only logged, so obj stays
            // null and the fetch path below runs.
            if (!TextUtils.isEmpty(msg)) {
                obj = SerializationUtils.fromJson(msg, LDProtocols.LDMessage.class);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse baidu push", e);
        }
        if (obj == null || obj.Id == null) {
            // No usable message in the push: keep the connection up briefly to fetch it.
            getLdClient().incrementInterestForConnection(LongdanClient.ConnectionType.Msg,
                    10 * DateUtils.SECOND_IN_MILLIS, new Runnable() {
                public void run() {
                    if (wl != 0) PlatformUtils.releaseWakeLock(wl);
                    stopSelf(startId);
                }
            });
        } else {
            // The push already carried a message with an Id, so it is processed directly. The
            // callback releases the wake lock and stops this start id.
            getLdClient().getMessageProcessor().processDurableMessageFromPush(obj,
                    new Runnable() {
                public void run() {
                    if (wl != 0) PlatformUtils.releaseWakeLock(wl);
                    stopSelf(startId);
                }
            });
        }
    }

    /**
     * A null active network counts as disconnected. Exceptions are logged and swallowed so a bad
     * broadcast can't crash the service.
     */
    private BroadcastReceiver mConnectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                        CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                boolean connected = netInfo != null && netInfo.isConnected();
                getLdClient().postNetworkConnectivityChange(connected);
            } catch (Exception e) {
                OMLog.w(TAG, "Error responding to network connectivity chnage", e);
            }
        }
    };

    /**
     * Not cached in a field. Logout swaps the instance through resetInstance, and calls made
     * through here after that reach whatever getInstance then returns.
     */
    public LongdanClient getLdClient() {
        return LongdanClientHelper.getInstance(this);
    }

    final OmletAuthApi mAuth = new OmletAuthApi() {
        // Remembered so setOnAccountConnectedListener can detach the previous listener and logout
        // can attach it to the new client.
        OnAccountConnectedListener mAccountConnectedListener;

        @Override
        public void authenticateWithServiceToken(String serviceTokenType, String serviceToken,
                OnAuthenticationCompleteListener listener) {
            getLdClient().Auth.confirmAuthentication(serviceTokenType, serviceToken, listener);
        }

        @Override
        public String getAccount() {
            return getLdClient().Auth.getAccount();
        }

        @Override
        public final boolean isAuthenticated() {
            // Authenticated means only that the client reports a non-null account.
            return null != getAccount();
        }

        @Override
        public synchronized void setOnAccountConnectedListener(OnAccountConnectedListener listener) {
            if (mAccountConnectedListener != null) {
                getLdClient().Auth.removeAccountConnectedListener(mAccountConnectedListener);
            }
            getLdClient().Auth.addAccountConnectedListener(listener);
            mAccountConnectedListener = listener;
        }

        // Order matters: first the device is deleted remotely, and only on success is local state
        // torn down and the client rebuilt. A failure in either phase is rethrown as
        // AuthenticationException.
        @Override
        public void logout() throws AuthenticationException {
            OMLog.w(TAG, "Logging out..");
            // Cleared first so the push listener attached to the new client registers push again
            // on its next account connection.
            mPushEnabled = false;
            final LongdanClient oldClient = getLdClient();
            // Read before stopDataSync, so the new client restarts sync only if the old one was
            // running.
            final boolean wasRunning = oldClient.isDataSyncRunning();
            try {
                LDProtocols.LDDeleteDeviceRequest req = new LDProtocols.LDDeleteDeviceRequest();
                req.PublicKey = oldClient.getDevicePublicKey();
                // If this remote call fails, the method throws before any local data is cleared.
                oldClient.msgClient().callSynchronous(req);
            } catch (Exception e) {
                OMLog.w(TAG, "Logout, failed to clear device", e);
                throw new AuthenticationException(e);
            }

            OMLog.d(TAG, "Logged out remotely.");
            try {
                // Held for the whole teardown and rebuild. The messaging pause and resume handlers
                // take the same lock, so mSocketInterest can't change between the swap and the
                // replay below.
                synchronized (LongdanClient.sharedLock) {
                    OMLog.d(TAG, "Stopping data sync...");
                    oldClient.stopDataSync();

                    OMLog.d(TAG, "Clearing user data...");
                    oldClient.clearUserData();

                    oldClient.dispose();

                    OMLog.d(TAG, "Resetting network client.");
                    // The listeners are re-attached to the new client, since the old client was
                    // disposed above.
                    LongdanClient newClient = LongdanClientHelper.resetInstance(getApplicationContext());
                    if (mAccountConnectedListener != null) {
                        newClient.Auth.addAccountConnectedListener(mAccountConnectedListener);
                    }
                    newClient.Auth.addAccountConnectedListener(mEnablePushRegistrationListener);
                    if (mClosestClusterListener != null) {
                        newClient.msgClient().addClosestClusterListener(mClosestClusterListener);
                    }
                    if (wasRunning) {
                        newClient.startDataSync();
                    }

                    // Replays the activity count one increment at a time; with two resumed
                    // activities, mSocketInterest is 2 and the new client gets two increments.
                    synchronized (OmlibService.this) {
                        int interest = mSocketInterest;
                        for (int i = 0; i < interest; i++) {
                            newClient.incrementInterestForConnection(
                                    LongdanClient.ConnectionType.Msg);
                        }
                    }
                }
            } catch (Exception e) {
                OMLog.w(TAG, "Failed to reset local user", e);
                throw new AuthenticationException(e);
            }
            OMLog.d(TAG, "Finished logging out.");
        }

        @Override
        public List<RawIdentity> getLinkedIdentities() {
            return getLdClient().Auth.getLinkedIdentities();
        }

        @Override
        public void unlinkIdentity(RawIdentity identity)
                throws AuthenticationException, NetworkException {
            try {
                getLdClient().Auth.unlinkIdentity(identity);
            } catch (LongdanException e) {
                if (e.isNetworkError()) {
                    throw new NetworkException(e);
                }
                throw new AuthenticationException(e);
            }
        }
    };

    final OmletIdentityApi mIdentity = new OmletIdentityApi() {
        @Override
        public void setUserProfileImage(InputStream image) throws IOException {
            getLdClient().Identity.setUserProfileImage(image);
        }

        @Override
        public void setUserNickname(String nickname) {
            getLdClient().Identity.setUserNickname(nickname);
        }

        @Override
        public void uploadAddressBook(CancellationSignal cancellation) {
            PlatformUtils.uploadAddressBook(OmlibService.this, getLdClient(), cancellation);
        }

        @Override
        public Uri getInvitationLink() throws NetworkException {
            // The client returns a java.net.URI; it is turned into an android.net.Uri through its
            // string form.
            return Uri.parse(getLdClient().Identity.getInvitationLink().toString());
        }

        @Override
        public AccountProfile lookupProfile(String account) throws NetworkException {
            // Returns null when no profile is found. Only the name and picture link are copied.
            LDProtocols.LDContactProfile profile =
                    getLdClient().Identity.lookupProfileForAccount(account);
            if (profile != null) {
                AccountProfile res = new AccountProfile();
                res.name = profile.Name;
                res.profilePictureLink = profile.ProfilePictureLink;
                return res;
            }
            return null;
        }

        @Override
        public void addContactWithPin(String account, String pin) throws NetworkException {
            getLdClient().Identity.addContactWithPin(account, pin);
        }
    };

    final OmletFeedApi mFeeds = new OmletFeedApi() {
        @Override
        public Uri createFeed(final FeedKind kind) {
            if (kind != FeedKind.Chat && kind != FeedKind.Control) {
                throw new UnsupportedOperationException("Can only create chats and control feeds");
            }

            return getLdClient().callOnDbThreadAndWait(new DatabaseCallable<Uri>() {
                public Uri call(OMSQLiteHelper dbHelper) {
                    final OMFeed dbfeed = getLdClient().Feed.createFeed(kind, dbHelper);
                    return OmletModel.Feeds.uriForFeed(OmlibService.this, dbfeed.id);
                }
            });
        }

        @Override
        public void addAccountsToFeed(final Uri localUri, final String... accounts) {
            // The feed id comes from the Uri's last path segment. An unknown id does nothing, and
            // Direct or SMS feeds reject membership changes by throwing inside the runnable.
            getLdClient().runOnDbThread(new DatabaseRunnable() {
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    OMFeed existingFeed = dbHelper.getObjectById(OMFeed.class,
                            Long.parseLong(localUri.getLastPathSegment()));
                    if (existingFeed != null) {
                        if (FeedKind.Direct.equals(existingFeed.kind) ||
                           FeedKind.SMS.equals(existingFeed.kind)) {
                            throw new UnsupportedOperationException(
                                    "Cannot change membership of this feed");
                        }
                        for (String account: accounts) {
                            getLdClient().Feed.addAccountToFeed(account, existingFeed);
                        }
                    }
                }
            });
        }

        @Override
        public Uri getOrCreateFeedWithAccounts(List<String> givenAccounts) {
            // A null or empty list is rejected before the client is asked to find or create a Chat
            // feed.
            if (givenAccounts == null || givenAccounts.isEmpty()) {
                throw new IllegalArgumentException("Can't provide no accounts to this method");
            }

            OMFeed feed = getLdClient().Feed.getOrCreateFeedWithAccounts(FeedKind.Chat, givenAccounts);
            return OmletModel.Feeds.uriForFeed(OmlibService.this, feed.id);
        }

        @Override
        public Uri getFixedMembershipFeed(List<String> givenAccounts) {
            if (givenAccounts == null || givenAccounts.isEmpty()) {
                throw new IllegalArgumentException("Can't provide no accounts to this method");
            }
            // Same guard as above, but the client is asked for a fixed-membership feed of kind
            // Direct.
            OMFeed feed = getLdClient().Feed.getFixedMembershipFeed(FeedKind.Direct, givenAccounts);
            return OmletModel.Feeds.uriForFeed(OmlibService.this, feed.id);
        }

        @Override
        public Uri getFeedInvitationLink(Uri feedUri) throws NetworkException {
            // Returns null when no local feed row has this id; otherwise the client's sharing link
            // is converted into an android Uri.
            long id = ContentUris.parseId(feedUri);
            OMFeed feed = getLdClient().getDbHelper().getObjectById(
                    OMFeed.class, id);
            if (feed == null) {
                return null;
            }
            URI uri = getLdClient().Feed.getFeedSharingLink(feed);
            return Uri.parse(uri.toString());
        }

        @Override
        public Uri acceptInvitationForFeed(final String feed, String pin) throws NetworkException {
            try {
                final OMFeed f = new OMFeed();
                f.identifier = feed;
                final LDProtocols.LDJoinFeedRequest req = new LDProtocols.LDJoinFeedRequest();
                req.Pin = pin;
                req.Feed = f.getLdFeed();
                getLdClient().msgClient()
                        .callSynchronous(req, LDProtocols.LDSimpleResponse.class);

                final OMFeed[] result = new OMFeed[1];
                getLdClient().runOnDbThreadAndWait(new DatabaseRunnable() {
                    public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                        result[0] = getLdClient().Feed.getOrCreateFeed(dbHelper, postCommit, req.Feed);
                    }
                });
                // A null from getOrCreateFeed is returned as null instead of a feed Uri.
                if (result[0] == null) {
                    return null;
                }
                return OmletModel.Feeds.uriForFeed(OmlibService.this, result[0].id);
            } catch (LongdanException e) {
                throw new NetworkException(e);
            }
        }

        @Override
        public void sendActiveStatusIndicator(Uri feedUri, StatusIndicator action) {
            getLdClient().Feed.sendActiveStatusIndicator(ContentUris.parseId(feedUri), action);
        }

        @Override
        public void markFeedRead(Uri feedUri) {
            getLdClient().Feed.markFeedRead(ContentUris.parseId(feedUri));
        }

        @Override
        public void markFeedActive(Uri feedUri) {
            getLdClient().Feed.markFeedActive(ContentUris.parseId(feedUri));
        }

        @Override
        public void removeMemberFromFeed(Uri feedUri, String accountInFeed) {
            getLdClient().Feed.removeMemberFromFeed(ContentUris.parseId(feedUri), accountInFeed);
        }

        @Override
        public void subscribeForRealtime(Uri feedUri, RealtimeCallback realtimeCallback) {
            getLdClient().Feed.subscribeForRealtime(ContentUris.parseId(feedUri), realtimeCallback);
        }

        @Override
        public void markFeedInactive(Uri feedUri) {
            getLdClient().Feed.markFeedInactive(ContentUris.parseId(feedUri));
        }

        @Override
        public Uri setFeedImage(Uri feedUri, InputStream image) throws IOException {
            byte[] hash = getLdClient().Feed.setFeedImage(ContentUris.parseId(feedUri), image);
            return OmletModel.Blobs.uriForBlob(OmlibService.this, hash);
        }

        @Override
        public void setFeedName(Uri feedUri, String name) {
            getLdClient().Feed.setFeedName(ContentUris.parseId(feedUri), name);
        }

        @Override
        public void enablePushNotifications(Uri feedUri, boolean doit) {
            getLdClient().Feed.enablePushNotifications(ContentUris.parseId(feedUri), doit);
        }
    };

    final OmletMessagingApi mMessaging = new OmletMessagingApi() {
        @Override
        public void send(Uri feedUri, Sendable obj) {
            send(feedUri, obj, null);
        }

        @Override
        public void send(Uri feedUri, Sendable obj, MessageDeliveryListener l) {
            long feedId = ContentUris.parseId(feedUri);
            OMFeed feed = getLdClient().getDbHelper().getObjectById(
                    OMFeed.class, feedId);
            if (feed == null) {
                OMLog.e(TAG, "Couldn't send message, feed not found: " + feedUri);
                return;
            }
            LDProtocols.LDFeed ldFeed = SerializationUtils.fromJson(feed.identifier, LDProtocols.LDFeed.class);
            getLdClient().Messaging.send(ldFeed, obj, l);
        }

        @Override
        public void registerSyncStateListener(SyncStateListener listener) {
            getLdClient().addSyncListener(listener);
        }

        @Override
        public void unregisterSyncStateListener(SyncStateListener listener) {
            getLdClient().removeSyncListener(listener);
        }

        @Override
        public SyncStateListener.SyncState getCurrentSyncState() {
            return getLdClient().getCurrentSyncState();
        }

        @Override
        public boolean delete(long objectId, boolean deleteForAllMembers) {
            // The flag is inverted on the way down: deleteForAllMembers true passes false to the
            // client, and false passes true.
            return getLdClient().Messaging.delete(objectId, !deleteForAllMembers);
        }

        @Override
        public void like(long objectId) {
            getLdClient().Messaging.like(objectId);
        }

        @Override
        public void resetLikes(long objectId) {
            getLdClient().Messaging.resetLikes(objectId);
        }

        @Override
        public Sendable storyForUrl(Uri url) throws IOException {
            // URI.create throws IllegalArgumentException for a string it can't parse, and that
            // exception isn't caught here.
            return getLdClient().Messaging.fetchStoryForUrl(URI.create(url.toString()));
        }

        // Must be paired with onMessagingActivityPaused. Locks are taken in the same order as in
        // logout, sharedLock then the service, so the counter and the client's interest change
        // together.
        @Override
        public void onMessagingActivityResumed() {
            synchronized (LongdanClient.sharedLock) {
                synchronized (OmlibService.this) {
                    mSocketInterest++;
                    getLdClient().incrementInterestForConnection(LongdanClient.ConnectionType.Msg);
                }
            }
        }

        @Override
        public void onMessagingActivityPaused() {
            synchronized (LongdanClient.sharedLock) {
                synchronized (OmlibService.this) {
                    mSocketInterest--;
                    getLdClient().decrementInterestForConnection(LongdanClient.ConnectionType.Msg);
                }
            }
        }

        @Override
        public void registerDeliveryListener(MessageDeliveryListener listener) {
            getLdClient().Messaging.notification.registerForDeliveryNotifications(listener, MessageDeliveryListener.ANY_OBJECT);
        }

        @Override
        public void unregisterDeliveryListener(MessageDeliveryListener listener) {
            getLdClient().Messaging.notification.unregisterForDeliveryNotifications(listener, MessageDeliveryListener.ANY_OBJECT);
        }
    };

    final OmletOobApi mOob = new OmletOobApi() {
        @Override
        public boolean send(String sender, String[] recipients, JsonSendable sendable,
                String uid, JSONObject appMeta) {
            RawIdentity senderId;
            List<RawIdentity> recipientIds;
            try {
                senderId = RawIdentity.create(sender);
                recipientIds = new ArrayList<>(recipients.length);
                for (String r : recipients) {
                    recipientIds.add(RawIdentity.create(r));
                }
            } catch (Exception e) {
                return false;
            }

            prepareSmsSendable(sendable, uid, appMeta);

            return getLdClient().Oob.send(sendable, senderId, recipientIds,
                    OmletFeedApi.FeedKind.SMS, null);
        }

        // Builds metadata of the form {"smsInfo": {"m": appMeta, "i": uid}}, leaving out "m" when
        // appMeta is null and "i" when uid is null or empty, and sets ackRequested true in the
        // body. A JSONException is only logged, and the send continues with whatever was applied.
        void prepareSmsSendable(JsonSendable sendable, String uid, JSONObject appMeta) {
            try {
                JSONObject meta = new JSONObject();
                JSONObject smsMeta = new JSONObject();
                if (appMeta != null) {
                    smsMeta.put("m", appMeta);
                }
                if (uid != null && uid.length() != 0) {
                    smsMeta.put("i", uid);
                }
                meta.put("smsInfo", smsMeta);

                sendable.getBodyAsJson().put("ackRequested", true);
                sendable.setJsonMetadata(meta);
            } catch (JSONException e) {
                OMLog.e(TAG, "Error updating sms object", e);
            }
        }

        @Override
        public MessagingStatus isMessagingAvailable(String sender, String[] recipients,
                boolean attemptTransportUpdate, CancellationSignal cancellation) {
            RawIdentity senderId;
            List<RawIdentity> recipientIds;
            try {
                // A sender that can't be parsed is reported as LocalUserNotAuthenticated; a bad
                // recipient is reported as RemoteUserNotAvailable below.
                senderId = RawIdentity.create(sender);
            } catch (Exception e) {
                return MessagingStatus.LocalUserNotAuthenticated;
            }

            try {
                recipientIds = new ArrayList<>(recipients.length);
                for (String r : recipients) {
                    recipientIds.add(RawIdentity.create(r));
                }
            } catch (Exception e) {
                return MessagingStatus.RemoteUserNotAvailable;
            }

            return getLdClient().Oob.isMessagingAvailable(senderId, recipientIds, OmletFeedApi.FeedKind.SMS,
                    attemptTransportUpdate, cancellation);
        }

        @Override
        public boolean isIdentityAvailableForSending(String identity) {
            // A null identity is rejected before parsing, and any parse failure also returns
            // false.
            if(identity == null) { return false; }
            RawIdentity id;
            try {
                id = RawIdentity.create(identity);
            } catch (Exception e) {
                return false;
            }
            return getLdClient().Oob.isIdentityAvailableForSending(id);
        }

        @Override
        public void setSmsParticipation(boolean avail) {
            getLdClient().Oob.setSmsAvailability(avail);
        }

        @Override
        public boolean getSmsParticipation() {
            return getLdClient().Oob.getSmsAvailability();
        }
    };

    final OmletBlobApi mBlobs = new OmletBlobApi() {
        // Every exception, including IOException itself, is wrapped in a new IOException.
        public BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(File file,
                BlobUploadListener handler, String contentType, CancellationSignal cancellationSignal) throws IOException {
            try{
                return getLdClient().Blob.uploadBlobWithProgress(file, null, handler, contentType, cancellationSignal);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        // Listener form: hands the request to the client and returns without waiting for the blob.
        public void getBlobForHash(byte[] hash, boolean priority,
                BlobDownloadListener listener, CancellationSignal cancellationSignal) {
            LongdanClient client = LongdanClientHelper.getInstance(OmlibService.this);
            client.Blob.getBlobForHash(hash, priority, listener, cancellationSignal);
        }

        @Override
        public File getBlobForHash(byte[] hash, boolean priority, CancellationSignal cancellationSignal)
                throws FileNotFoundException, NetworkException {
            try {
                LongdanClient client = LongdanClientHelper.getInstance(OmlibService.this);
                File local = client.Blob.getStoragePathForBlobWithHash(hash);
                if (local.isFile()) return local;

                Uri f = OmletModel.Blobs.uriForBlob(OmlibService.this, hash);
                // Reads query parameters of the Uri that OmletModel.Blobs builds for this hash. A
                // "localOnly" value of "true", in any case, ends with FileNotFoundException when
                // the file is absent.
                if ("true".equalsIgnoreCase(f.getQueryParameter("localOnly"))) {
                    throw new FileNotFoundException("Blob not available locally and localOnly requested.");
                }

                Integer timeout;
                String t = f.getQueryParameter("timeout");
                // Uses the "timeout" query value when present and non-empty, otherwise 40. A
                // non-numeric value makes parseInt throw NumberFormatException, which isn't caught
                // here.
                if (t != null && !t.isEmpty()) {
                    timeout = Integer.parseInt(t);
                } else {
                    timeout = 40;
                }

                File file = client.Blob.getBlobForHashAndWait(hash, priority, timeout, cancellationSignal);
                return file;
            } catch (FileNotFoundException e) {
                throw e;
            } catch (LongdanException e) {
                OMLog.w(TAG, "Failed to fetch blob", e);
                throw new NetworkException(e);
            }
        }
    };

    /**
     * Each accessor returns the same API object on every call, created along with the service.
     */
    @Override
    public OmletAuthApi auth() {
        return mAuth;
    }

    @Override
    public OmletFeedApi feeds() {
        return mFeeds;
    }

    @Override
    public OmletMessagingApi messaging() {
        return mMessaging;
    }

    @Override
    public OmletIdentityApi identity() {
        return mIdentity;
    }

    @Override
    public OmletBlobApi blobs() {
        return mBlobs;
    }

    @Override
    public OmletOobApi oob() {
        return mOob;
    }

    /**
     * Waits with no timeout until the init thread counts down. Returns false only if the waiting
     * thread is interrupted.
     */
    public boolean blockUntilClientIsInitialized() {
        try {
            mClientInitialized.await();
            return true;
        } catch (InterruptedException e) {
            OMLog.e(TAG, "Client initialization interrupted", e);
        }
        return false;
    }
}
