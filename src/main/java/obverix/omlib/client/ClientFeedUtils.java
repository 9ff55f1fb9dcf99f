/*
 * Manages a client's feeds: creating them, finding them by membership, changing members, names and
 * images, tracking read and active state, and relaying realtime status indicators. Changes are
 * written to the local database first, on the client's database thread. The matching server
 * request is then queued on the durable job processor as a ControlMessageJobHandler, or sent
 * directly for realtime and public-chat calls. Realtime state lives in maps keyed by feed id, each
 * guarded by synchronizing on the map itself. A Timer prunes expired statuses, and callbacks are
 * always delivered on the main thread. Canonical feed keys are MD5 digests of the sorted member
 * accounts, so the same members always yield the same key.
 */
package obverix.omlib.client;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.longdan.LDProtocols;
import obverix.longdan.LDProtocols.LDAddMemberRequest;
import obverix.longdan.LDProtocols.LDCreateFeedRequest;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetDirectFeedRequest;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkRequest;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkResponse;
import obverix.longdan.LDProtocols.LDGetPublicChatRequest;
import obverix.longdan.LDProtocols.LDGetPublicChatResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDJoinPublicChatRequest;
import obverix.longdan.LDProtocols.LDLeavePublicChatRequest;
import obverix.longdan.LDProtocols.LDRemoveMemberRequest;
import obverix.longdan.LDProtocols.LDSendRealtimeRequest;
import obverix.longdan.LDProtocols.LDSetFeedAcceptanceRequest;
import obverix.longdan.LDProtocols.LDSetFeedNameRequest;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDSubscribeFeedRealtimeRequest;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.longdan.net.WsRpcConnectionHandler.SessionListener;
import obverix.omlib.api.OmletFeedApi.FeedKind;
import obverix.omlib.api.OmletFeedApi.StatusIndicator;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.RealtimeCallback;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.UploadFeedProfilePictureJob;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.JsonSendable;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;
import obverix.util.PlatformUtils;
import obverix.util.ResUtil;

import org.json.JSONException;

/**
 * Each instance belongs to one LongdanClient and reaches auth, the database helper, the job
 * processor and the message connection through mClient.
 */
public class ClientFeedUtils {

    /**
     * Null rather than a code, so test it with == or by calling equals on the other string;
     * calling equals on this constant throws NullPointerException.
     */
    public static final String FEED_KIND_CHAT = null;
    public static final String FEED_KIND_SMS = "s";
    public static final String FEED_KIND_CONTROL = "c";
    /**
     * Alias of FEED_KIND_CONTROL; both hold the same string.
     */
    public static final String FEED_KIND_ = FEED_KIND_CONTROL;

    // Length of time between status indicator transmissions.
	static final long STATUS_INDICATOR_REPEAT_DELAY = 5 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Written as the d field of every RealtimeUpdate built in sendActiveStatusIndicator.
     */
    public static final int DEFAULT_REALTIME_DURATION = 15;
    /**
     * Compared with Arrays.equals, so only the contents matter, not the array instance; isMeFeed
     * and shouldFullSync pair it with the control kind.
     */
    public static final byte[] ME_FEED = new byte[0];
    /**
     * Control-feed keys that shouldFullSync returns true for, compared by content with
     * Arrays.equals. getBytes uses the platform default charset.
     */
    public static final byte[] CONTACTS = "contacts".getBytes();
    public static final byte[] GAME_ACHIEVEMENTS = "gachievements".getBytes();
    public static final byte[] FEATURES = "features".getBytes();

    private static final String TAG = "ClientFeedUtils";
    /**
     * Backed by a ConcurrentHashMap, so markFeedActive, markFeedInactive and isFeedActive can add,
     * remove and test ids without holding a lock.
     */
    private final Set<Long> mActiveFeeds = Collections.newSetFromMap(
            new ConcurrentHashMap<Long,Boolean>());
    private final LongdanClient mClient;

    /**
     * Wire strings for the Acceptance values. getAcceptanceFromString matches them
     * case-insensitively and getStringFromAcceptance returns them exactly as written.
     */
    static final String PROVISIONAL_STRING = "No";
    static final String ACCEPTED_STRING = "Yes";
    static final String PUSH_ENABLED_STRING = "Push";
    static final String REMOVED_STRING = "Removed";
    static final String RESTRICTED_STRING = "Restricted";
    static final String RESTRICTED_PUSH_STRING = "RestrictedPush";
    static final String BLOCKED_STRING = "Blocked";


    /**
     * Stored in OMFeed.acceptance by ordinal, and enablePushNotifications reads it back through
     * values()[ordinal]. Reordering or inserting constants changes what already-stored numbers
     * mean.
     */
    public enum Acceptance {
        Provisional,
        Accepted,
        PushEnabled,
        Removed,
        Restricted,
        RestrictedPush,
        Blocked
    }

    ClientFeedUtils(LongdanClient client) {
        mClient = client;
    }
    
    
    /**
     * Picks a random key that no local feed already uses for this account and kind, then hands it
     * to the keyed overload. The loop repeats only when getObjectByKey finds a collision, so it
     * normally runs once.
     */
    public OMFeed createFeed(FeedKind kind, OMSQLiteHelper dbHelper) {
    	LDFeed feed = new LDFeed();
        feed.Account = mClient.Auth.getAccount();
        OMFeed dbfeed;
        do {
        	// A fresh id on each pass; the account and kind do not change between passes, so only
        	// the key varies in the lookup.
        	byte[] feedKeyRandom= ClientMessagingUtils.generateMessageId();
        	feed.Key = feedKeyRandom;
            feed.Kind = kind.getValue();
            dbfeed = dbHelper.getObjectByKey(OMFeed.class, feed);
        } while (dbfeed != null);
        return createFeed(kind,feed.Key,dbHelper);
    }
    
    /**
     * Inserts or finds the local row first and returns it at once. The create request reaches the
     * server later through the durable job, so callers get a usable OMFeed before the server knows
     * about it. If a row with this key already exists, that row is returned and a create job is
     * still scheduled.
     */
    public OMFeed createFeed(FeedKind kind, byte[] key, OMSQLiteHelper dbHelper) {
        final LDCreateFeedRequest createFeedRequest = new LDCreateFeedRequest();
        final LDFeed newFeed = new LDFeed();
        newFeed.Kind = kind.getValue();
        newFeed.Account = mClient.Auth.getAccount();
        newFeed.Key = key;
        // Passing null for postCommit works here because getOrCreateFeed does not touch that
        // argument.
        OMFeed createdFeed = mClient.Feed.getOrCreateFeed(dbHelper,null,newFeed);
        createFeedRequest.Feed = newFeed;        
        ControlMessageJobHandler messageJobHandler = new ControlMessageJobHandler(createFeedRequest,newFeed);
        mClient.getDurableJobProcessor().scheduleJob(messageJobHandler);
        return createdFeed;
    }

    /**
     * Only Direct feeds are accepted, and SMS gets its own error message. The key comes from the
     * sorted member list including the caller, so the same set of people always maps to the same
     * feed. An existing local row is returned without any database-thread work or server call;
     * otherwise the row is created and a direct-feed request is queued.
     */
    public OMFeed getFixedMembershipFeed(FeedKind feedKind, List<String> givenAccounts) {
        if (feedKind == FeedKind.SMS) {
            throw new IllegalArgumentException("Must use oob apis for sms feeds");
        }
        if (feedKind != FeedKind.Direct) {
            throw new IllegalArgumentException("Fixed membership feeds must have kind 'Direct'");
        }
        final String myAccount = mClient.Auth.getAccount();
        if (myAccount == null) {
            throw new IllegalStateException("User not authenticated");
        }
        // Sized one larger so the caller's own account can be appended without growing the list.
        List<String> allAccounts = new ArrayList<String>(givenAccounts.size() + 1);
        final List<LDIdentity> ldRecipients = new ArrayList<LDIdentity>(givenAccounts.size() + 1);
        // ldRecipients holds exactly the given accounts, while allAccounts also gets the caller's
        // account below. For example, given ["bob"] with self "alice", the key is built from
        // ["alice","bob"] but only bob is sent as a recipient.
        for (final String a : givenAccounts) {
            allAccounts.add(a);
            LDIdentity ld = new LDIdentity();
            ld.Type = "account";
            ld.Principal = a;
            ldRecipients.add(ld);
        }
        if (!allAccounts.contains(myAccount)) {
            allAccounts.add(myAccount);
        }
        // makeCanonicalFeedKey sorts allAccounts in place, so its order changes after this call.
        final LDProtocols.LDFeed canonical = mClient.Feed.makeCanonicalFeedKey(allAccounts, feedKind.getValue());

        // This lookup runs on the calling thread; only the creation path below moves onto the
        // database thread.
        OMFeed feed = mClient.getDbHelper().getObjectByKey(OMFeed.class, canonical);
        if (feed != null) {
            return feed;
        }
        // A one-slot array lets the anonymous runnable hand back its result. runOnDbThreadAndWait
        // blocks, so the slot is filled before it is read on return.
        final OMFeed[] res = new OMFeed[1];
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                for (LDIdentity ld : ldRecipients) {
                    final String acc = ld.Principal;
                    // Each recipient needs a local account row before the feed and its job are set
                    // up in the same transaction.
                    mClient.Identity.ensureAccountInTransaction(acc, dbHelper, postCommit, true);
                }
                res[0] = mClient.Feed.getOrCreateFeed(dbHelper, postCommit, canonical);

                LDGetDirectFeedRequest req = new LDGetDirectFeedRequest();
                req.Recipients = ldRecipients;
                req.Sender = new LDIdentity();
                req.Sender.Type = "account";
                req.Sender.Principal = myAccount;
                req.FeedKind = feedKind.getValue();
                ControlMessageJobHandler job = new ControlMessageJobHandler(req, canonical);
                // Scheduled through the database-thread variant with this transaction's helper and
                // postCommit, rather than scheduleJob.
                mClient.getDurableJobProcessor().scheduleFromDbThread(job, dbHelper, postCommit);
            }
        });
        return res[0];
    }

    /**
     * Looks up a writable feed of the given kind whose members are exactly the given accounts plus
     * the caller, and creates one if none is found. A single account and several accounts are
     * matched in different ways. Null or empty input throws before any database work.
     */
    public OMFeed getOrCreateFeedWithAccounts(final FeedKind feedKind, final List<String> givenAccounts) {
        if(givenAccounts == null || givenAccounts.isEmpty())
            throw new IllegalArgumentException("Can't provide no accounts to this method");
        OMFeed feed = mClient.callOnDbThreadAndWait(new DatabaseCallable<OMFeed>() {
            public OMFeed call(OMSQLiteHelper dbHelper) throws Exception {
                // Check for existing feed with given members.
                List<String> accounts = new ArrayList<String>(givenAccounts);
                String myAccount = mClient.Auth.getAccount();
                // With one account the expected member count is 1 if that account is the caller's,
                // else 2 (caller plus them). For example, "bob" with self "alice" needs
                // memberCount 2.
                if (accounts.size() == 1) {
                    String account = accounts.get(0);
                    int requiredMemberCount = 1;
                    if (!myAccount.equals(account)) {
                        requiredMemberCount++;
                    }
                    OMAccount omAccount = dbHelper.getObjectByKey(OMAccount.class, account);
                    if (omAccount != null) {
                        String query = "accountId=?";
                        String[] queryArgs = new String[] {Long.toString(omAccount.id)};
                        // Every membership row of that single account; each is a candidate feed
                        // checked on kind, write access and exact member count.
                        List<OMFeedMember> feedMembers = dbHelper.getObjectsByQuery(OMFeedMember.class, query, queryArgs);
                        if (feedMembers != null) {
                            OMFeed match = null;
                            for (OMFeedMember feedMember : feedMembers) {
                                OMFeed feed = dbHelper.getObjectById(OMFeed.class, feedMember.feedId);
                                // Among matches, the one with the larger renderableTime wins. With
                                // candidates at renderableTime 100 and 250, the one at 250 is
                                // returned.
                                if (feed != null && feed.hasWriteAccess && feedKind.equals(feed.kind)
                                        && feed.memberCount == requiredMemberCount
                                        && (match == null || feed.renderableTime > match.renderableTime)) {
                                    match = feed;
                                }
                            }
                            if (match != null) {
                                return match;
                            }
                        }
                    }
                    /*
                     * If the only given account is mine, create a feed with just me,
                     * else create one and add the other account
                     */
                    if(myAccount.equals(accounts.get(0))) {
                        // Only the caller is involved, so a plain new feed is created with no
                        // members added.
                        return createFeed(feedKind,dbHelper);
                    } else {
                        //No feed found, making up one
                        return createFeedWithAccounts(feedKind,new String[]{account},dbHelper);
                    }
                } else {
                    // Check for existing feed with those accounts.
                    accounts.remove(myAccount);
                    int numOtherAccounts = accounts.size();
                    // Account ids are resolved in order. The first unknown account sets
                    // missingAccount and stops the loop, which skips the membership search and
                    // goes straight to creation.
                    long[] accountIds = new long[numOtherAccounts];
                    boolean missingAccount = false;
                    for (int i = 0; i < numOtherAccounts; i++) {
                        OMAccount account = dbHelper.getObjectByKey(OMAccount.class, accounts.get(i));
                        if (account == null) {
                            accountIds[i] = -1;
                            missingAccount = true;
                            break;
                        } else {
                            accountIds[i] = account.id;
                        }
                    }

                    // Feeds containing the first other account are the candidates; each is then
                    // confirmed by checking the remaining accounts' member rows.
                    long firstAccountId = accountIds[0];
                    List<OMFeedMember> feedMembers = dbHelper.getObjectsByQuery(OMFeedMember.class, "accountId=?",
                            new String[] {Long.toString(firstAccountId)});
                    if (!missingAccount && feedMembers != null && feedMembers.size() > 0) {
                        for (OMFeedMember feedMember : feedMembers) {
                            boolean allInFeed = true;
                            long feedid = feedMember.feedId;
                            OMFeed thisFeed = dbHelper.getObjectById(OMFeed.class, feedid);
                            // The member count must be the other accounts plus the caller. With
                            // others [bob, carol], a candidate needs memberCount 3, and carol's
                            // row is looked up in each of bob's feeds.
                            if (thisFeed != null && thisFeed.memberCount == numOtherAccounts + 1 && feedKind.equals(thisFeed.kind)
                                    && thisFeed.hasWriteAccess) {
                                // Starts at index 1 because index 0 is the account the candidates
                                // were drawn from.
                                for (int i = 1; i < numOtherAccounts; i++) {
                                    long accountId = accountIds[i];
                                    OMFeedMember memberToCheck = dbHelper.getObjectByKey(OMFeedMember.class, ClientFeedUtils.getFeedMemberRowKey(accountId, feedid));
                                    if (memberToCheck == null) {
                                        allInFeed = false;
                                        break;
                                    }
                                }
                                if (allInFeed) {
                                    return thisFeed;
                                }
                            }
                        }
                    }
                    // FIXME: check for missing accounts when creating feed.
                    return createFeedWithAccounts(feedKind, accounts.toArray(new String[accounts.size()]), dbHelper);
                }
            }
        });
        return feed;
    }
    
    /**
     * Creates the feed and schedules its create job, then queues one add-member job per account in
     * array order. No local member rows are written here.
     */
    OMFeed createFeedWithAccounts(FeedKind kind, String[] accounts, OMSQLiteHelper dbHelper) {
    	OMFeed feed = createFeed(kind,dbHelper);
        for (String account : accounts)
            addAccountToFeed(account, feed);
        return feed;
    }

    /**
     * Returns quietly if the feed or account is not stored locally. Another member cannot remove
     * the feed's creator: that case shows a toast and sends nothing. Removing oneself deletes the
     * feed and its contents locally, while removing someone else deletes only that member row and
     * lowers the feed's member count. The server request is scheduled before the local delete.
     */
    public void removeMemberFromFeed(long feedId, final String account) {
		final OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        final OMAccount omAccount = mClient.getDbHelper().getObjectByKey(OMAccount.class, account);
        String meAccount = mClient.Auth.getAccount();
        if (feed == null || omAccount == null)
            return;
        // The decoded feed's Account is the one compared with the member being removed to spot the
        // creator.
        LDFeed decodedFeed = feed.getLdFeed();
        // Blocks only when someone other than the creator tries to remove the creator. The creator
        // removing themselves passes, because meAccount equals account.
        if(decodedFeed.Account.equals(account) && !meAccount.equals(account)) {
            PlatformUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Context c = mClient.getApplicationContext();
                    Toast.makeText(c, ResUtil.getString(c, "oml_feed_remove_error"), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // The same request type covers both leaving the feed and removing another member; only
        // Member differs.
        LDRemoveMemberRequest removeSelfRequest = new LDRemoveMemberRequest();
        removeSelfRequest.Feed = decodedFeed;
        removeSelfRequest.Member = account;
        mClient.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(removeSelfRequest, decodedFeed));
        if(meAccount.equals(account)) {
            // Children are deleted before the feed row: messages, objects, member rows, then the
            // feed by _id.
            mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    String[] feedIdArg = new String[]{Long.toString(feed.id)};
                    dbHelper.deleteObjectsByQuery(OMMessage.class, "feedId=?", feedIdArg);
                    dbHelper.deleteObjectsByQuery(OMObject.class, "feedId=?", feedIdArg);
                    dbHelper.deleteObjectsByQuery(OMFeedMember.class, "feedId=?", feedIdArg);
                    dbHelper.deleteObjectsByQuery(OMFeed.class, "_id=?", feedIdArg);
                }
            });
        } else {
            mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    // Re-reads the row on the database thread so the decrement applies to the
                    // stored count, not the copy loaded before. The count drops only when a member
                    // row was actually deleted, so a repeated call does not lower it twice.
                    OMFeed current = dbHelper.getObjectById(OMFeed.class, feed.id);
                    if (current != null && removeFeedMemberLocal(dbHelper, postCommit, current, omAccount)) {
                        current.memberCount--;
                        dbHelper.updateObject(current);
                    }
                }
            });
        }

    }


    /**
     * Inserts the membership row keyed by getFeedMemberRowKey if it is missing. Returns true only
     * when a row was inserted, so callers can tell a new member from one already present.
     */
    public boolean ensureFeedMember(OMSQLiteHelper dbHelper, PostCommit postCommit, OMFeed feed, OMAccount account) {
        byte[] key = getFeedMemberRowKey(account.id, feed.id);
        OMFeedMember fm = dbHelper.getObjectByKey(OMFeedMember.class, key);
        if(fm == null) {
            fm= new OMFeedMember();
            fm.accountId = account.id;
            fm.feedId = feed.id;
            fm.AccountFeed= key;
            dbHelper.insertObject(fm);
            return true;
        }
        return false;
    }

    /**
     * Finds the feed by its LDFeed key or inserts a new row and queues it for fetching.
     * newestFromService starts two weeks before now, in milliseconds multiplied by 1000. For
     * example, now = 2,000,000,000 ms gives (2,000,000,000 − 1,209,600,000) × 1000 =
     * 790,400,000,000. An existing row is returned unchanged and nothing is queued.
     */
    public OMFeed getOrCreateFeed(OMSQLiteHelper dbHelper, PostCommit postCommit, final LDFeed feedKey) {
        OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, feedKey);
        if (feed == null) {
            feed = new OMFeed();
            feed.identifier = feedKey.toString();
            feed.kind = feedKey.Kind;
            feed.syncMask = 0x1f;
            feed.newestFromService= (System.currentTimeMillis() - 2 * DateUtils.WEEK_IN_MILLIS) * 1000;

            dbHelper.insertObject(feed);
            mClient.getMessageConsumer().enqueueFeedForFetch(feed, false);
        }
        return feed;
    }

    /**
     * Only queues the server request; the local member row and member count are not touched here.
     */
    public void addAccountToFeed(String account, OMFeed feed) {
        LDAddMemberRequest addMemberRequest = new LDAddMemberRequest();
        addMemberRequest.Feed = feed.getLdFeed();
        addMemberRequest.Member = account;
        ControlMessageJobHandler messageJobHandler = new ControlMessageJobHandler(addMemberRequest,feed.getLdFeed());
        mClient.getDurableJobProcessor().scheduleJob(messageJobHandler);
    }

    /**
     * Deletes the account's member row for this feed, if one exists. Returns deleteObject's
     * result, or false when there was no row, so the caller knows whether to lower memberCount.
     */
    public boolean removeFeedMemberLocal(OMSQLiteHelper dbHelper, PostCommit postCommit, OMFeed feed, OMAccount account) {
        byte[] key = getFeedMemberRowKey(account.id, feed.id);
        OMFeedMember fm = dbHelper.getObjectByKey(OMFeedMember.class, key);
        if(fm!=null) {
            return dbHelper.deleteObject(fm);
        }
        return false;
    }
    
    /**
     * Makes a blocking server call for the lobby's feed, so it must not run on a thread that
     * cannot wait; a server failure surfaces as LongdanException. The returned key is then looked
     * up locally and inserted if absent, with newestFromService set two weeks back as in
     * getOrCreateFeed.
     */
    public OMFeed getPublicChat(String name) throws LongdanException {
        LDGetPublicChatRequest req = new LDGetPublicChatRequest();
        req.LobbyName = name;
        LDGetPublicChatResponse resp = mClient.msgClient().callSynchronous(req,
                LDGetPublicChatResponse.class);
        final LDFeed feedKey = resp.Feed;
        final OMFeed[] feed = new OMFeed[1];
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                feed[0] = mClient.getDbHelper().getObjectByKey(OMFeed.class, feedKey);
                if (feed[0] == null) {
                    feed[0] = new OMFeed();
                    feed[0].identifier = feedKey.toString();
                    feed[0].kind = feedKey.Kind;
                    feed[0].newestFromService = (System.currentTimeMillis() - 2 * DateUtils.WEEK_IN_MILLIS) * 1000;
                    dbHelper.insertObject(feed[0]);
                }
            }
        });
        return feed[0];
    }

    /**
     * One subscriber per feed id, guarded by synchronizing on the map. It keeps join idempotent
     * and pairs each incrementInterest with exactly one decrementInterest.
     */
    final Map<Long, PublicChatSubscriber> mPublicChatSubscriptions = new HashMap<Long, PublicChatSubscriber>();

    /**
     * Registers a session listener; the join request itself is sent from onSessionEstablished. A
     * second join for a feed already in the map does nothing.
     */
    public void joinPublicChat(OMFeed feed) {
        synchronized (mPublicChatSubscriptions) {
            if (!mPublicChatSubscriptions.containsKey(feed.id)) {
                PublicChatSubscriber p = new PublicChatSubscriber(feed.getLdFeed());
                mPublicChatSubscriptions.put(feed.id, p);

                mClient.msgClient().incrementInterest();
                mClient.msgClient().addSessionListener(p);
            }
        }
    }

    /**
     * Interest is decremented only if this feed had a subscriber, keeping the counter balanced.
     * The leave request is still sent every time, asynchronously and with no callback.
     */
    public void leavePublicChat(OMFeed feed) {
        synchronized (mPublicChatSubscriptions) {
            PublicChatSubscriber p = mPublicChatSubscriptions.remove(feed.id);
            if (p != null) {
                mClient.msgClient().removeSessionListener(p);
                mClient.msgClient().decrementInterest();
            }
        }

        LDLeavePublicChatRequest req = new LDLeavePublicChatRequest();
        req.Feed = feed.getLdFeed();
        mClient.msgClient().call(req, LDSimpleResponse.class, null);
    }

    /**
     * Sends the join-public-chat request each time a session is established, so the subscription
     * is restored after a reconnect.
     */
    private class PublicChatSubscriber implements SessionListener {
        final LDFeed mFeed;

        public PublicChatSubscriber(LDFeed feed) {
            mFeed = feed;
        }

        @Override
        public void onSessionEstablished(WsRpcConnectionHandler conn) {
            try {
                LDJoinPublicChatRequest req = new LDJoinPublicChatRequest();
                req.Feed = mFeed;
                conn.callForSubscribe(req);
            } catch (LongdanException e) {
                // A failed join is only logged; the next established session tries again.
                OMLog.w(TAG, "Public chat subscription failed", e);
            }
        }

        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler conn) {
        }
    }

    /**
     * Packs account id then feed id as two 8-byte values into a 16-byte key; ByteBuffer writes
     * big-endian by default. accountId 1 and feedId 2 give seven zero bytes, 01, seven zero bytes,
     * 02. Swapping the arguments gives a different key.
     */
    public static byte[] getFeedMemberRowKey(long accountId, long feedId) {
        ByteBuffer bb = ByteBuffer.allocate(2*Long.SIZE/8);
        bb.putLong(accountId);
        bb.putLong(feedId);
        return bb.array();
    }



    /**
     * Selects the accounts whose ids appear in feedMembers rows for the bound feed id.
     */
    final String ACCOUNT_LOOKUP_QUERY= "_id IN (SELECT accountId FROM feedMembers WHERE feedId=?)";
    /**
     * Recomputes name and thumbnailHash on the passed object without saving it; the caller must
     * call updateObject. Specified values win. Members are queried only when one of the two is
     * still missing, and the missing one is derived from non-owned members.
     */
    public void generateDetailsForFeed(OMSQLiteHelper dbHelper, PostCommit postCommit, OMFeed feed) {
        feed.name= null;
        feed.thumbnailHash= null;
        if (feed.specifiedName != null) {
            feed.name= feed.specifiedName;
        }
        if (feed.specifiedThumbnailHash != null) {
            feed.thumbnailHash= feed.specifiedThumbnailHash;
        }
        if(feed.name != null && feed.thumbnailHash != null) {
            return;
        }
        List<OMAccount> accounts= dbHelper.getObjectsByQuery(OMAccount.class, ACCOUNT_LOOKUP_QUERY, new String[]{Long.toString(feed.id)});
        if(feed.name == null) {
            feed.name= generateFeedNameForMembers(accounts);
        }
        if(feed.thumbnailHash == null) {
            feed.thumbnailHash= generateFeedThumbnailHashForMembers(accounts);
        }
    }

    /**
     * Owned accounts are left out. No others gives "You", one gives that member's name, and
     * several are joined with commas and a final " & ". For three names A, B, C: i=1 appends ", ",
     * i=2 equals count−1 and appends " & ", i=3 appends nothing, giving "A, B & C". Two names give
     * "A & B".
     */
    String generateFeedNameForMembers(List<OMAccount> accounts) {
        int count= 0;
        for (OMAccount a : accounts) {
            if (!a.owned) ++count;
        }
        // The count == 1 branch always returns inside its loop, because exactly one non-owned
        // account exists; only counts of two or more reach the builder.
        if (count == 0) {
            return "You";
        } else if (count == 1) {
            for (OMAccount a : accounts) {
                if (!a.owned) {
                    return nameForAccount(a);
                }
            }
        }
        StringBuilder b = new StringBuilder(50);
        int i = 0;
        for (OMAccount a : accounts) {
            if (a.owned) continue;
            b.append(nameForAccount(a));
            ++i;
            if (i == count - 1) {
                b.append(" & ");
            } else if (i < count) {
                b.append(", ");
            }
        }
        return b.toString();
    }

    /**
     * With only owned accounts, the first account's hash is used. With one other member, that
     * member's hash is used if set. Every other case, including groups, yields null.
     */
    byte[] generateFeedThumbnailHashForMembers(List<OMAccount> accounts) {
        int count = 0;
        for (OMAccount a : accounts) {
            if (!a.owned) ++count;
        }
        if (count == 0 && !accounts.isEmpty()) {
            // Show only account pic?
            OMAccount me = accounts.get(0);
            if (me.thumbnailHash != null) {
                return me.thumbnailHash;
            }
        } else if (count == 1) {
            for (OMAccount a : accounts) {
                if (!a.owned && a.thumbnailHash != null) {
                    return a.thumbnailHash;
                }
            }
        }
        // TODO: generate group feed thumbnails.
        return null;
    }

    /**
     * True when the specified name is null or empty, or when no specified thumbnail exists.
     */
    public boolean feedNeedsDetailGenerated(OMFeed feed) {
        return feed.specifiedName == null || feed.specifiedName.isEmpty() ||
               feed.specifiedThumbnailHash == null;
    }
    
    /**
     * Gathers each distinct feed that any of the given accounts belongs to, so a feed shared by
     * several of them is loaded once. Each feed that still needs details is then regenerated and
     * saved.
     */
    public void generateFeedNamesWithMembers(OMSQLiteHelper dbHelper, PostCommit postCommit, Set<Long> accounts){
        Map<Long, OMFeed> feedsToRefresh = new HashMap<Long, OMFeed>();
        for(OMFeedMember fm : getFeedsHavingAnyAccount(dbHelper, postCommit, accounts)){
            // Skips member rows whose feed was already loaded through another account.
            if (feedsToRefresh.containsKey(fm.feedId)) {
                continue;
            }
            OMFeed f= dbHelper.getObjectById(OMFeed.class, fm.feedId);
            if (f != null) {
                feedsToRefresh.put(f.id, f);
            }
        }
        for (OMFeed f : feedsToRefresh.values()) {
            if (feedNeedsDetailGenerated(f)) {
                generateDetailsForFeed(dbHelper, postCommit, f);
                dbHelper.updateObject(f);
            }
        }
    }

    /**
     * Builds an IN clause by inlining the numeric ids. For {4, 7} the builder holds ",4,7)",
     * substring(1) drops the leading comma, and the query becomes "accountId IN (4,7)".
     */
    private List<OMFeedMember> getFeedsHavingAnyAccount(OMSQLiteHelper dbHelper,
            PostCommit postCommit, Collection<Long> accounts) {
        StringBuilder clause = new StringBuilder(accounts.size()*3+10);
        for(Long a : accounts) {
            clause.append(',');
            clause.append(a);
        }
        clause.append(')');
        return dbHelper.getObjectsByQuery(OMFeedMember.class, "accountId IN ("+clause.substring(1));
    }

    /**
     * Fallback used when an account has no name, so the joined feed name never contains "null".
     */
    private String nameForAccount(OMAccount a) {
        return a.name == null ? "Someone" : a.name;
    }
    
    /**
     * Both kind and key must match; a control feed with any other key is not the me feed.
     */
    public boolean isMeFeed(LDFeed feed) {
    	return FEED_KIND_CONTROL.equals(feed.Kind) && Arrays.equals(feed.Key, ME_FEED);
    }

    public boolean isFeaturesFeed(LDFeed feed) {
    	return FEED_KIND_CONTROL.equals(feed.Kind) && Arrays.equals(feed.Key, FEATURES);
    }
    
	/**
	 * Makes a blocking server call and parses the returned URL. A server error and a malformed URL
	 * are both rethrown as NetworkException, so callers handle one type.
	 */
	public URI getFeedSharingLink(OMFeed feed) throws NetworkException {
        LDGetJoinFeedLinkResponse resp;
        try {
            LDGetJoinFeedLinkRequest req = new LDGetJoinFeedLinkRequest();
            req.Feed = feed.getLdFeed();
            resp = mClient.msgClient().callSynchronous(req, LDGetJoinFeedLinkResponse.class);
            return new URI(resp.JoinLink.Url);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        } catch (URISyntaxException e) {
            throw new NetworkException(e);
        }
    }
    
    /**
     * Loads the feed on the database thread and waits; a missing feed is ignored.
     */
    public void markFeedRead(long feedId) {
        mClient.runOnDbThreadAndWait( new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                OMFeed feed = dbHelper.getObjectById(OMFeed.class, feedId);
                if (feed == null) {
                    return;
                }

                markFeedReadFromProcessorThread(feed, dbHelper, postCommit);
            }
        });
    }

    /**
     * Must run on the database thread with that transaction's postCommit. Nothing happens if the
     * feed was never rendered or was already read up to its renderableTime. For example,
     * renderableTime 500 and lastReadTime 300 set lastReadTime to 500 and numUnread to 0, and a
     * repeat call returns early.
     */
    public void markFeedReadFromProcessorThread(OMFeed feed, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (feed == null) {
            return;
        }
        if (feed.renderableTime <= 0) {
            return;
        }
        final long timestamp = feed.renderableTime;
        if (feed.lastReadTime >= timestamp) {
            return;
        }
        feed.lastReadTime = timestamp;
        feed.numUnread = 0;
        dbHelper.updateObject(feed);

        // The lastRead message is built and sent only after the transaction commits, so a
        // rolled-back update is never announced. A JSON failure is rethrown unchecked.
        postCommit.add(new Runnable() {
            @Override
            public void run() {
                JsonSendable sendable = new JsonSendable("lastRead");
                sendable.setId(mClient.Auth.getAccount().getBytes());
                try {
                    sendable.getBodyAsJson().put("lastReadTime", timestamp);
                } catch (JSONException e) {
                    throw new IllegalStateException("Json exception", e);
                }
                mClient.Messaging.send(feed.getLdFeed(), sendable);
            }
        });
    }

    /**
     * Marks the feed active, clears its unread state, and joins it as a public chat when its kind
     * is Public. The public join happens after markFeedRead returns.
     */
    public void markFeedActive(long feedId) {
    	mActiveFeeds.add(feedId);
    	markFeedRead(feedId);
        OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
    	if (feed != null && FeedKind.Public.equals(feed.kind)) {
    	    joinPublicChat(feed);
    	}
    }

    /**
     * Reverses markFeedActive: drops the realtime callback and sends a NOTHING status, which also
     * clears the caller's stored status for the feed, then leaves the public chat for Public
     * feeds.
     */
    public void markFeedInactive(long feedId) {
        mActiveFeeds.remove(feedId);
        unsubscribeForRealtime(feedId);
        sendActiveStatusIndicator(feedId, StatusIndicator.NOTHING);
        OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed != null && FeedKind.Public.equals(feed.kind)) {
            leavePublicChat(feed);
        }

    }
    
    public boolean isFeedActive(long feedId) {
    	return mActiveFeeds.contains(feedId);
    }
    
    /**
     * Restricted feeds switch only between Restricted and RestrictedPush. Every other state
     * becomes Accepted or PushEnabled. For example, Blocked with enabled=false becomes Accepted.
     * The row is saved and a request queued only when the value actually changes.
     */
    public void enablePushNotifications(long feedId, final boolean enabled) {
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            public void run(final OMSQLiteHelper dbHelper, final PostCommit postCommit) {
                final OMFeed feed = dbHelper.getObjectById(OMFeed.class, feedId);
                if (feed == null) {
                    return;
                }

                // TODO: do we want to notify a feed of mute?
                long previousAcceptance = feed.acceptance;

                if (feed.acceptance == Acceptance.RestrictedPush.ordinal() ||
                    feed.acceptance == Acceptance.Restricted.ordinal()) {
                    feed.acceptance = enabled ? Acceptance.RestrictedPush.ordinal() : 
                            Acceptance.Restricted.ordinal();
                } else {
                    feed.acceptance = enabled ? Acceptance.PushEnabled.ordinal() : 
                            Acceptance.Accepted.ordinal();
                }

                if (previousAcceptance != feed.acceptance) {
                    dbHelper.updateObject(feed);

                    LDSetFeedAcceptanceRequest req = new LDSetFeedAcceptanceRequest();
                    req.Feed = feed.getLdFeed();
                    // Maps the stored ordinal back to its enum and then to its wire string; this
                    // depends on the constant order of Acceptance.
                    req.Acceptance = getStringFromAcceptance(Acceptance.values()[(int)feed.acceptance]);

                    ControlMessageJobHandler job = new ControlMessageJobHandler(req, req.Feed);
                    mClient.getDurableJobProcessor().scheduleFromDbThread(job, false, dbHelper, postCommit);
                }
            }
        });
    }

    /**
     * Only control-kind feeds with one of the four fixed keys return true; feeds of any other
     * kind, or with no decoded LDFeed, return false.
     */
    boolean shouldFullSync(OMFeed feed) {
        LDFeed ldfeed = feed.getLdFeed();
        if (ldfeed == null) {
            return false;
        }

        if (!FEED_KIND_CONTROL.equals(feed.kind)) {
            return false;
        }

        if (Arrays.equals(ldfeed.Key, ME_FEED)) {
            return true;
        }

        if (Arrays.equals(ldfeed.Key, CONTACTS)) {
            return true;
        }

        if (Arrays.equals(ldfeed.Key, GAME_ACHIEVEMENTS)) {
            return true;
        }

        if (Arrays.equals(ldfeed.Key, FEATURES)) {
            return true;
        }

        return false;
    }

    /**
     * Rejects unknown feeds and Direct or SMS feeds. Otherwise the stream is saved and hashed as a
     * blob, then handed to the blob layer together with an upload job for this feed. The hash is
     * returned before that upload completes.
     */
    public byte[] setFeedImage(long feedId, InputStream imageStream) throws IOException {
        OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            throw new IllegalArgumentException("Invalid feed");
        }

        if (FeedKind.Direct.equals(feed.kind) || FeedKind.SMS.equals(feed.kind)) {
            throw new IllegalArgumentException("Cannot set picture for direct feeds");
        }

        BlobReferenceObj obj = mClient.Blob.saveAndHashBlob(imageStream);
        UploadFeedProfilePictureJob feedJob = new UploadFeedProfilePictureJob();
        feedJob.feed = feed.getLdFeed();
        mClient.Blob.ensureBlobSentToFeed(obj, feed.getLdFeed(), feedJob, null);
        return obj.Hash;
    }
    
    /**
     * Applies the same checks as setFeedImage, then only queues the rename request; the local name
     * fields are not changed here.
     */
    public void setFeedName(long feedId, String name){
        OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            throw new IllegalArgumentException("Invalid feed");
        }
        if (FeedKind.Direct.equals(feed.kind) || FeedKind.SMS.equals(feed.kind)) {
            throw new IllegalArgumentException("Cannot set name for direct feeds");
        }
        LDFeed ldFeed = feed.getLdFeed();
        LDSetFeedNameRequest req = new LDSetFeedNameRequest();
        req.Feed = ldFeed;
        req.Name = name;
        ControlMessageJobHandler ctrl = new ControlMessageJobHandler(req, ldFeed);
        mClient.getDurableJobProcessor().scheduleJob(ctrl);
    }


    /*
        Record that a person is currently doing an action in this feed for a certain amount of time,
        notify the feed's realtime callback and schedule the expiration of the status.
     */
    public void notifyFeedStatus(long accountId, RealtimePushObject pushObject) {
        synchronized (mFeedStatusIndicators) {
            // Statuses are stored per feed and keyed by account id, so a newer status from the
            // same account replaces the older one.
            Map<Long, RealtimePushObject> usersToStatus = mFeedStatusIndicators.get(pushObject.feedId);
            if (usersToStatus == null) {
                usersToStatus = new HashMap<Long, RealtimePushObject>();
                mFeedStatusIndicators.put(pushObject.feedId, usersToStatus);
            }

            usersToStatus.put(accountId, pushObject);

            final long feedId = pushObject.feedId;
            RealtimeCallback cb;
            // The callback map is locked inside the status lock, the same nesting
            // RealtimeNotifyTask uses.
            synchronized (mRealtimeCallbacks) {
                cb = mRealtimeCallbacks.get(feedId);
            }
            if (cb != null) {
                // A copy taken under the lock, so the main-thread callback never iterates a map
                // other threads may change.
                final List<RealtimePushObject> realtimePushObjects = new ArrayList<RealtimePushObject>(usersToStatus.values());
                PlatformUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up again on the main thread, so an unsubscribe that happens after
                        // posting stops the delivery.
                        RealtimeCallback cb;
                        synchronized (mRealtimeCallbacks) {
                            cb = mRealtimeCallbacks.get(feedId);
                        }
                        if (cb != null) {
                            cb.onRealtimeMessage(realtimePushObjects);
                        }
                    }
                });
            }
        }

        // One expiry task per status. A status that expires 3000 ms from now is pruned after 3000
        // ms; one already 200 ms past is clamped to 0 and runs at once.
        mRealtimeExpirationTimer.schedule(new RealtimeNotifyTask(pushObject.feedId),
                Math.max(0L, pushObject.expiration - System.currentTimeMillis()));
    }

    /**
     * Holds back repeats: the same action sent again before its record expires
     * (STATUS_INDICATOR_REPEAT_DELAY) is dropped. For example, an action sent at t=0 is stored
     * with expiration 5000; the same action at t=2000 returns early, and at t=6000 it is sent
     * again. NOTHING removes the record and is always sent.
     */
    public void sendActiveStatusIndicator(long feedId, StatusIndicator action) {
        OMFeed feedToSendTo = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feedToSendTo == null) {
            OMLog.w(TAG, "Trying to update mFeed activity on a mFeed that hasn't been sycned yet");
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (mUserStatusIndicators) {
            RealtimePushObject rpo = mUserStatusIndicators.get(feedId);
            if (rpo != null && now < rpo.expiration &&
                    rpo.action.equals(action.toString()) && now < rpo.expiration) {
                return;
            } else if (action == StatusIndicator.NOTHING) {
                mUserStatusIndicators.remove(feedId);
            } else {
                rpo = new RealtimePushObject();
                rpo.expiration = now + STATUS_INDICATOR_REPEAT_DELAY;
                rpo.action = action.toString();
                mUserStatusIndicators.put(feedId, rpo);
            }
        }

        LDSendRealtimeRequest sendRealtimeRequest = new LDSendRealtimeRequest();
        RealtimeUpdate realtimeUpdate = new RealtimeUpdate();
        realtimeUpdate.activity = action != null ? action.toString() : null;
        realtimeUpdate.duration = DEFAULT_REALTIME_DURATION;
        // Gson serializes the update with the short keys a and d.
        sendRealtimeRequest.Body = SerializationUtils.toJson(realtimeUpdate);
        sendRealtimeRequest.Feed = feedToSendTo.getLdFeed();
        sendRealtimeRequest.Type = "feedActivity";
        // Sent asynchronously; a failure is only logged and the stored record is kept.
        mClient.msgClient().call(sendRealtimeRequest, LDSimpleResponse.class, new WsRpcConnection.OnRpcResponse() {
            @Override
            public void onResponse(LDJSONLoggable response) {

            }

            @Override
            public void onException(LongdanException e) {
                OMLog.w(TAG, "Sending realtime update failed", e);
            }
        });
    }

    /**
     * Body of the feedActivity realtime request; the short serialized names keep the payload
     * small.
     */
    private class RealtimeUpdate {
        @SerializedName("a")
        String activity;

        @SerializedName("d")
        long duration;
    }

    /**
     * Subscribes to the feed's realtime stream whenever a session is established and tracks
     * whether that subscription is live.
     */
    class RealtimeSessionListener implements SessionListener {

        private final LDFeed mFeed;
        private boolean mConnected;

        public RealtimeSessionListener(OMFeed feed) {
            mFeed = feed.getLdFeed();
        }

        @Override
        public void onSessionEstablished(WsRpcConnectionHandler conn) {
            LDSubscribeFeedRealtimeRequest subscribeFeedRealtimeRequest = new LDSubscribeFeedRealtimeRequest();
            subscribeFeedRealtimeRequest.Feed = mFeed;
            try {
                // Blocks the session callback until the server answers the subscribe request.
                mClient.msgClient().callSynchronous(subscribeFeedRealtimeRequest);
                mConnected = true;
            } catch (LongdanException e) {
                // The server reporting an existing subscription counts as connected, so a repeated
                // subscribe after a reconnect is not treated as a failure.
                if (e.getMessage().contains("AlreadySubscribed")) {
                    mConnected = true;
                } else {
                    mConnected = false;
                    OMLog.w(TAG, "Session established but connection not available", e);
                }

            }
        }

        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler conn) {
            mConnected = false;
        }

        public boolean isConnected() {
            return mConnected;
        }

        public LDFeed getFeed() {
            return mFeed;
        }

    }

    /**
     * A java.util.Timer runs its tasks one after another on a single background thread, so expiry
     * tasks never overlap each other.
     */
    private Timer mRealtimeExpirationTimer = new Timer();
    /**
     * Only one feed's realtime listener is registered at a time; subscribeForRealtime replaces it.
     */
    private RealtimeSessionListener mCurrentRealtimeListener;
    /**
     * Feed id to (account id to status), guarded by synchronizing on the outer map.
     */
    private Map<Long, Map<Long, RealtimePushObject>> mFeedStatusIndicators = new HashMap<Long, Map<Long,RealtimePushObject>>();
    /**
     * The caller's own last sent status per feed, used to hold back repeats; guarded by
     * synchronizing on itself.
     */
    private Map<Long, RealtimePushObject> mUserStatusIndicators = new HashMap<Long, RealtimePushObject>();
    /**
     * At most one callback per feed; a new subscription for the same feed replaces the old one.
     */
    private final Map<Long, RealtimeCallback> mRealtimeCallbacks = new HashMap<Long, RealtimeCallback>();

    /**
     * Removes statuses whose expiration has passed and sends the remaining list to the feed's
     * callback, even when nothing was removed.
     */
    class RealtimeNotifyTask extends TimerTask {

        final long mFeedId;

        public RealtimeNotifyTask(long feedId) {
            mFeedId = feedId;
        }
        @Override
        public void run() {
            long currTime = System.currentTimeMillis();
            synchronized (mFeedStatusIndicators) {
                Map<Long, RealtimePushObject> mapForThisFeed = mFeedStatusIndicators.get(mFeedId);
                if (mapForThisFeed != null) {
                    Iterator<Map.Entry<Long,RealtimePushObject>> entrySetIter = mapForThisFeed.entrySet().iterator();
                    while (entrySetIter.hasNext()) {
                        Map.Entry<Long, RealtimePushObject> pushObjectEntry = entrySetIter.next();
                        // Reads through the map by key; this gives the same object as
                        // pushObjectEntry.getValue().
                        RealtimePushObject obj = mapForThisFeed.get(pushObjectEntry.getKey());
                        if (obj.expiration <= currTime) {
                            entrySetIter.remove();
                        }
                    }
                    final List<RealtimePushObject> currentObjects = new ArrayList<RealtimePushObject>(mapForThisFeed.values());
                    RealtimeCallback cb;
                    synchronized (mRealtimeCallbacks) {
                        cb = mRealtimeCallbacks.get(mFeedId);
                    }
                    if(cb != null) {
                        PlatformUtils.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                // Delivers through the callback found when the task ran, with a
                                // snapshot taken under the lock.
                                cb.onRealtimeMessage(currentObjects);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Moves the single realtime listener to this feed and registers the callback. Any statuses
     * still live are replayed to it at once. The listener is added at the end even when
     * realtimeCallback is null. Deleted feeds are logged and ignored.
     */
    public void subscribeForRealtime(long feedId, RealtimeCallback realtimeCallback) {
        OMFeed feed = mClient.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            Log.w(TAG, "Trying to subscribe to a mFeed that has been deleted");
            return;
        }
        // Removing the old listener first keeps only one feed subscribed through this listener at
        // a time.
        if (mCurrentRealtimeListener != null) {
            mClient.msgClient().removeSessionListener(mCurrentRealtimeListener);
        }
        mCurrentRealtimeListener = new RealtimeSessionListener(feed);
        if (realtimeCallback != null) {
            synchronized (mRealtimeCallbacks) {
                mRealtimeCallbacks.put(feedId, realtimeCallback);
            }
            synchronized (mFeedStatusIndicators) {
                Map<Long, RealtimePushObject> pushObjectMap = mFeedStatusIndicators.get(feedId);
                if (pushObjectMap != null && !pushObjectMap.isEmpty()) {
                    long currTime = System.currentTimeMillis();
                    Iterator<Map.Entry<Long, RealtimePushObject>> entrySetIter = pushObjectMap.entrySet().iterator();
                    while (entrySetIter.hasNext()) {
                        Map.Entry<Long, RealtimePushObject> realtimePushObjectEntry = entrySetIter.next();
                        RealtimePushObject obj = pushObjectMap.get(realtimePushObjectEntry.getKey());
                        // Expired entries are dropped. Each live one gets its own expiry task, so
                        // two live statuses schedule two tasks.
                        if (obj.expiration <= currTime) {
                            entrySetIter.remove();
                        } else {
                            mRealtimeExpirationTimer.schedule(new RealtimeNotifyTask(feedId),
                                    obj.expiration - currTime);
                        }
                    }
                    final List<RealtimePushObject> currentObjects = new ArrayList<RealtimePushObject>(pushObjectMap.values());
                    PlatformUtils.runOnMainThread(new Runnable() {
                        public void run() {
                            RealtimeCallback c;
                            synchronized (mRealtimeCallbacks) {
                                c = mRealtimeCallbacks.get(feedId);
                            }
                            if (c != null) {
                                c.onRealtimeMessage(currentObjects);
                            }
                        }
                    });
                }
            }
        }
        mClient.msgClient().addSessionListener(mCurrentRealtimeListener);
    }

    private void unsubscribeForRealtime(long feedId) {
        // We leave the realtime listener in place but remove the callback to prevent subsequent receipt.
        synchronized (mRealtimeCallbacks) {
            mRealtimeCallbacks.remove(feedId);
        }
    }

    /**
     * Deletes the feed's rows from objects by raw SQL, then the feed row. feed.id is a long, so
     * the concatenated query holds only a number. Member and message rows are not touched here.
     */
    public void deleteFeedAndContents(OMSQLiteHelper dbh, PostCommit postCommit, final OMFeed feed) {
        dbh.getWritableDatabase().execSQL("DELETE FROM objects WHERE feedId = " + feed.id);
        dbh.deleteObject(feed);
    }

    /**
     * Matching ignores case, so "restrictedpush" gives RestrictedPush. Both null and any
     * unrecognized string fall back to PushEnabled.
     */
    public Acceptance getAcceptanceFromString(String acceptance) {
        if (acceptance == null) {
            // Edge case, treat null as accepted.
            return Acceptance.PushEnabled;
        } else if (PROVISIONAL_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.Provisional;
        } else if (ACCEPTED_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.Accepted;
        } else if (PUSH_ENABLED_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.PushEnabled;
        } else if (REMOVED_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.Removed;
        } else if (RESTRICTED_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.Restricted;
        } else if (RESTRICTED_PUSH_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.RestrictedPush;
        } else if (BLOCKED_STRING.equalsIgnoreCase(acceptance)) {
            return Acceptance.Blocked;
        } else {
            // Unknown, treat as accepted.
            return Acceptance.PushEnabled;
        }
    }
    
    /**
     * The inverse of getAcceptanceFromString: each constant's string parses back to the same
     * constant. The default branch gives the switch a final path and is never reached with the
     * current constants.
     */
    public String getStringFromAcceptance(Acceptance acceptance) {
        switch (acceptance) {
            case Provisional:
                return PROVISIONAL_STRING;
            case Accepted:
                return ACCEPTED_STRING;
            case PushEnabled:
                return PUSH_ENABLED_STRING;
            case Removed:
                return REMOVED_STRING;
            case Restricted:
                return RESTRICTED_STRING;
            case RestrictedPush:
                return RESTRICTED_PUSH_STRING;
            case Blocked:
                return BLOCKED_STRING;
            default:
                throw new IllegalArgumentException("Missing enum value");
        }
    }

    /**
     * Resolves the sender and every recipient to accounts and returns null as soon as any cannot
     * be resolved. The sender is always part of the key.
     */
    public LDFeed makeCanonicalFeedKey(LDIdentity sender,
            List<LDIdentity> recipients, String feedKind) {
        List<String> combined = new ArrayList<String>(recipients.size() + 1);
        String me = mClient.Identity.accountForLdIdentity(sender);
        if (me == null) {
            return null;
        }
        combined.add(me);
        for (LDIdentity r : recipients) {
            final String a = mClient.Identity.accountForLdIdentity(r);
            if (a == null) {
                return null;
            }
            combined.add(a);
        }
        return makeCanonicalFeedKey(combined, feedKind);
    }
    
    /**
     * Sorts the given list in place, so the caller's list is reordered. Account strings are
     * digested with MD5, concatenated with no separator after an optional prefix. SMS uses the
     * prefix "sms"; a client without the OmletChat scope uses its app id; otherwise there is none.
     * For example, ["carol","alice"] digests "alicecarol" with Account "alice". An empty list
     * throws at get(0).
     */
    public LDFeed makeCanonicalFeedKey(List<String> accounts, String feedKind) {        
        Collections.sort(accounts);
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }        
        byte[] prefix = null;
        if (FeedKind.SMS.equals(feedKind)) {
            prefix = "sms".getBytes();
        } else if (!mClient.hasScope("OmletChat")) {
        	prefix = mClient.getAppId();
        }
        if (prefix != null) {
            md5.update(prefix);
        }
        for (String account : accounts) {
            final byte[] acc = account.getBytes();
            md5.update(acc, 0, acc.length);
        }
        byte[] key = md5.digest();
        LDFeed feed = new LDProtocols.LDFeed();
        feed.Account = accounts.get(0);
        feed.Key = key;
        feed.Kind = feedKind;
        return feed;
    }

    // A feed and typed id pair, serialized to json with short field names.
    public static class FeedIdTypedId {
        @SerializedName("f")
        public LDFeed feed;

        @SerializedName("i")
        public LDTypedId id;
    }

    /**
     * Parses the whole JSON pair but returns only its id.
     */
    public static LDTypedId decodeTypedIdFromMessageKey(byte[] encodedFeedIdTypedId) {
        return SerializationUtils.fromJson(encodedFeedIdTypedId, FeedIdTypedId.class).id;
    }

    /**
     * Inverse of makeFeedIdTypedId: decodes the JSON bytes back into both fields.
     */
    public static FeedIdTypedId decodeMessageKey(byte[] encodedFeedIdTypedId) {
        return SerializationUtils.fromJson(encodedFeedIdTypedId, FeedIdTypedId.class);
    }

    /**
     * Encodes the pair as JSON bytes under the keys f and i; decodeMessageKey and
     * decodeTypedIdFromMessageKey read this format.
     */
    public byte[] makeFeedIdTypedId(LDFeed feed, LDTypedId id) {
        FeedIdTypedId fid = new FeedIdTypedId();
        fid.feed = feed;
        fid.id = id;
        return SerializationUtils.toJson(fid);
    }
}
