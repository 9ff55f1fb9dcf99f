/*
 * Decides whether the local user can message a set of recipients through a direct feed, and sends
 * messages through that feed. isMessagingAvailable resolves every party to an account, using the
 * local database and optionally the server, and records the matching feed in mAvailableFeed. send
 * runs a local-only lookup under this object's lock, reads that field, and hands a direct-message
 * job to the durable job processor. The SMS opt-in flag is stored as a local setting, and changing
 * it also schedules a control message to the server.
 */
package obverix.omlib.client;

import android.os.CancellationSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetContactProfileResponse;
import obverix.longdan.LDProtocols.LDGetDirectFeedRequest;
import obverix.longdan.LDProtocols.LDGetDirectFeedResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDSendDirectMessageRequest;
import obverix.longdan.LDProtocols.LDSetSmsParticipationRequest;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.DirectMessageOverwriteJobHandler;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.sendable.JsonSendable;
import obverix.util.OMLog;

public class ClientOobUtils {
    final static String TAG = "Omlib-oob";
    private final LongdanClient mClient;

	/**
	 * Boolean setting key written by setSmsAvailability and read by getSmsAvailability.
	 */
	public static final String SETTING_SMS_AVAILABLE = "sms_available";

    // Set by isMessagingAvailable; read by send while holding this object's lock.
    private OMFeed mAvailableFeed;

    ClientOobUtils(LongdanClient client) {
        mClient = client;
    }


    /**
     * Sends a Sendable to the given recipients through the direct feed found by
     * isMessagingAvailable. Returns false if no such feed is known locally.
     */
    public boolean send(Sendable obj, RawIdentity naiveUs, Collection<RawIdentity> recipients, OmletFeedApi.FeedKind feedKind, MessageDeliveryListener listener) {
        LDIdentity us = naiveUs.asLdIdentity();
        List<LDIdentity> them = new ArrayList<LDIdentity>(recipients.size());
        for (RawIdentity r : recipients) them.add(r.asLdIdentity());

        try {
            // JSON sendables are rebuilt through the messaging API from their type and JSON body,
            // so the body sent below comes from that rebuilt object.
            if (obj instanceof JsonSendable) {
                obj = mClient.Messaging.sendableForTypedDictionary(obj.getType(), ((JsonSendable) obj).getBodyAsJson());
            }
        } catch (IOException e) {
            OMLog.e(TAG, "Error creating sendable object", e);
            return false;
        }


        final OMFeed feed;
        // The lookup and the read of mAvailableFeed happen under the same lock, so a concurrent
        // lookup cannot replace the field in between; isMessagingAvailable is synchronized on this
        // same object, and Java locks are reentrant.
        synchronized (this) {
            isMessagingAvailable(naiveUs, recipients, feedKind, false, null);
            feed = mAvailableFeed;
        }
        // With allowNetwork false, a null feed means the local database holds no feed for every
        // account involved.
        if (feed == null) return false;

        LDSendDirectMessageRequest req = new LDSendDirectMessageRequest();
        req.Body = obj.getBody();
        req.Id = new LDTypedId();
        req.Id.Type = obj.getType();
        req.Id.Id = obj.getId();
        req.Sender = us;
        req.Recipients = them;
        // The kind comes from the feed that was found, not directly from the feedKind argument.
        req.FeedKind = feed.getLdFeed().Kind;

        DirectMessageOverwriteJobHandler cmd = new DirectMessageOverwriteJobHandler(mClient, req);
        cmd.attachments = obj.getAttachments();
        cmd.deliveryListener = listener;
        // True only means the job was scheduled; delivery is reported later through the listener.
        mClient.getDurableJobProcessor().scheduleJob(cmd);
        return true;
    }


    /**
     * Returns at the first failing check, in this order: cancellation, SMS opt-out, sender
     * ownership, then a server lookup (if allowed) or a local feed lookup. mAvailableFeed stays
     * non-null only when Available is returned.
     */
    public synchronized MessagingStatus isMessagingAvailable(RawIdentity sender, Collection<RawIdentity> recipients, OmletFeedApi.FeedKind feedKind, boolean allowNetwork, CancellationSignal cancelSignal) {
        // Cleared first so a failed lookup never leaves a feed from an earlier call.
        mAvailableFeed = null;
        // A fresh signal is never cancelled, so a null argument means the lookup cannot be
        // cancelled.
        if (cancelSignal == null) {
            cancelSignal = new CancellationSignal();
        }
        if (cancelSignal.isCanceled()) {
            return MessagingStatus.LookupCancelled;
        }
        MessagingStatus status = MessagingStatus.Available;
        final LDGetDirectFeedResponse resp;

        if (cancelSignal.isCanceled()) {
            return MessagingStatus.LookupCancelled;
        }

        // getSmsAvailability defaults to false, so SMS lookups fail here until
        // setSmsAvailability(true) has been called.
        if (feedKind == OmletFeedApi.FeedKind.SMS && !getSmsAvailability()) {
            return MessagingStatus.LocalUserOptedOut;
        }

        if (!isIdentityAvailableForSending(sender)) {
            return MessagingStatus.LocalUserNotAuthenticated;
        }

        if (cancelSignal.isCanceled()) {
            return MessagingStatus.LookupCancelled;
        }
        LDIdentity us = sender.asLdIdentity();
        List<LDIdentity> them = new ArrayList<LDIdentity>(recipients.size());
        List<String> allAccounts = new ArrayList<String>(recipients.size() + 1);
        List<RawIdentity> missingAccounts = new ArrayList<RawIdentity>(recipients.size());

        // The local account goes first, so a fully resolved list has recipients.size() + 1
        // entries. That order is also the order the canonical feed key is built from below.
        allAccounts.add(mClient.Auth.getAccount());
        OMSQLiteHelper db = mClient.getDbHelper();
        for (RawIdentity r : recipients) {
            them.add(r.asLdIdentity());

            OMIdentity match = db.getObjectByKey(OMIdentity.class, r.asKey());
            // A recipient with no stored identity, or with an identity whose account row is
            // missing, is left for the server profile lookup.
            if (match == null) {
                missingAccounts.add(r);
            } else {
                OMAccount accountForIdentity = db.getObjectById(OMAccount.class, match.accountId);
                if (accountForIdentity == null) {
                    missingAccounts.add(r);
                } else {
                    allAccounts.add(accountForIdentity.account);
                }
            }
        }

        if (cancelSignal.isCanceled()) {
            return MessagingStatus.LookupCancelled;
        }
        if (allowNetwork) {
            // Message the server
            try {
                // Accounts found here are added to allAccounts. If a later server call throws, the
                // local check below can still succeed using them.
                for (RawIdentity r : missingAccounts) {
                    LDGetContactProfileResponse p = mClient.Identity.lookupProfileForIdentity(r);
                    if (p != null && p.Account != null) allAccounts.add(p.Account);
                }

                LDGetDirectFeedRequest req = new LDGetDirectFeedRequest();
                req.FeedKind = feedKind.getValue();
                req.Sender = us;
                req.Recipients = them;
                resp = (LDGetDirectFeedResponse)mClient.msgClient().callSynchronous(req, LDGetDirectFeedResponse.class);
                // Any opt-out list ends the lookup. It is reported as the local user's opt-out if
                // our identity string is in it, and otherwise as a remote opt-out.
                if (resp.OptOutIdentities != null) {
                    String me = us.toString();
                    for (LDIdentity o : resp.OptOutIdentities) {
                        if (me.equals(o.toString())) {
                            return MessagingStatus.LocalUserOptedOut;
                        }
                    }
                    return MessagingStatus.RemoteUserOptedOut;
                }

                if (resp.UnmappedIdentities != null) {
                    return MessagingStatus.RemoteUserNotAvailable;
                }
                // Stores each recipient's account and identity, then gets or creates the canonical
                // feed. mAvailableFeed is assigned inside this runnable, not on the calling
                // thread.
                mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                    public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                        assert(resp.Accounts.size() == (recipients.size() + 1));
                        // The first account is the local user's; recipients follow in order
                        int accountIdx = 1;
                        for (LDIdentity ld : them) {
                            String acc = resp.Accounts.get(accountIdx++);
                            RawIdentity raw = RawIdentity.create(ld);
                            OMAccount account = mClient.Identity.ensureAccountInTransaction(acc, dbHelper, postCommit, true);
                            mClient.Identity.ensureIdentity(dbHelper, postCommit, raw, account);
                        }

                        LDFeed canonical = mClient.Feed.makeCanonicalFeedKey(resp.Accounts, feedKind.getValue());
                        mAvailableFeed = mClient.Feed.getOrCreateFeed(dbHelper, postCommit, canonical);
                    }
                });
                return status;
            } catch (LongdanException e) {
                // Fall back to the local database below
            }
        }
        // Check the db ourselves
        if (cancelSignal.isCanceled()) {
            return MessagingStatus.LookupCancelled;
        }

        // The key is only tried when every recipient resolved. Example: with two recipients and
        // one unknown, allAccounts has 2 entries rather than 3, so no local feed is looked up.
        if (allAccounts.size() == recipients.size() + 1) {
            LDFeed ldKey = mClient.Feed.makeCanonicalFeedKey(allAccounts, feedKind.getValue());
            String key = ldKey.toString();
            OMFeed f = db.getObjectByKey(OMFeed.class, key);
            if (f != null) {
                mAvailableFeed = f;
                return MessagingStatus.Available;
            }
        }

        // Reaching this point with the network allowed means the server call threw; without the
        // network, the caller should retry with allowNetwork true.
        if (allowNetwork) {
            return MessagingStatus.NetworkException;
        } else {
            return MessagingStatus.RequiresNetworkTest;
        }
    }

    /**
     * True only when the identity is stored locally and maps to an existing account row flagged as
     * owned. A null identity or any missing row gives false.
     */
    public boolean isIdentityAvailableForSending(RawIdentity identity) {
        if (identity == null) {
            return false;
        }
        OMIdentity id = mClient.getDbHelper().getObjectByKey(OMIdentity.class, identity.asKey());
        if (id == null) {
            return false;
        }

        OMAccount account = mClient.getDbHelper().getObjectById(OMAccount.class, id.accountId);
        if (account == null || !account.owned) {
            return false;
        }

        return true;
    }

    /**
     * Writes the setting and schedules the opt-out control message in one database runnable, so
     * both use the same dbHelper and postCommit.
     */
    public void setSmsAvailability(final boolean available) {
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                mClient.Util.setSettingOnDbThread(dbHelper, postCommit, SETTING_SMS_AVAILABLE, available);
                LDSetSmsParticipationRequest req = new LDSetSmsParticipationRequest();
                // The request carries the inverse flag: available true sends OptOut false.
                req.OptOut = !available;
                ControlMessageJobHandler job = new ControlMessageJobHandler(req);
                mClient.getDurableJobProcessor().scheduleFromDbThread(job, dbHelper, postCommit);
            }
        });
    }

    /**
     * An unset setting reads as false.
     */
    public boolean getSmsAvailability() {
        return mClient.Util.getBooleanSetting(SETTING_SMS_AVAILABLE, false);
    }
}
