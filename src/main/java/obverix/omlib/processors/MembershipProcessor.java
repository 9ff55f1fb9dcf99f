/*
 * Applies feed membership additions and removals to local state. processMessage and processDelete
 * ensure or remove the member, insert a localized notice object, and adjust memberCount and write
 * access. Both also collect feed ids into two per-batch sets. beginBatch creates those sets, and
 * endBatch hands them to work queued on postCommit and then nulls the fields, so each batch must
 * open with beginBatch before any message is processed. The queued work regenerates feed details
 * on the database thread and enqueues for fetching the feeds whose write access was restored.
 */
package obverix.omlib.processors;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;
import obverix.util.ResUtil;

/**
 * Processes group membership changes.
 *
 */
public class MembershipProcessor implements DurableMessageProcessor {

    /**
     * Ids of feeds where an owned member regained write access; these are enqueued for fetch once
     * the batch ends.
     */
    Set<Long> mFeedsNeedingSync;
    /**
     * Ids of feeds whose details must be regenerated after the batch.
     */
    Set<Long> mFeedsNeedingNaming;

    public MembershipProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    	mFeedsNeedingSync = new HashSet<Long>();
    	mFeedsNeedingNaming = new HashSet<Long>();
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        MembershipACL membership = SerializationUtils.fromJson(msg.Body, MembershipACL.class);
        // The message id bytes, turned into a String, are the client id of the account being
        // added.
        String accountClientId = new String(msg.Id.Id);
        if (OMLog.LOG_LEVEL <= Log.VERBOSE) {
        	OMLog.v("Omlib", "Processing member " + accountClientId + " from " +
        		membership.adderAccount);
        }

        // A body without adderAccount stops here, before any account, member or feed change.
        if (membership.adderAccount == null)
        	return;

        client.Identity.ensureAccountInTransaction(
                membership.adderAccount, dbh, postCommit,
                false);
        OMAccount person = client.Identity.ensureAccountInTransaction(accountClientId, dbh, postCommit, false);
        // When ensureFeedMember returns false, no notice is inserted and memberCount is left
        // unchanged.
        if (!client.Feed.ensureFeedMember(dbh, postCommit, feed, person))
            return;

        // A notice object is inserted only for accounts with a known name. Its text differs for an
        // owned account; otherwise it includes the person's name.
        if (person.name != null) {
            Context ctx = client.getApplicationContext();
            long whenAddedToFeed = msg.Timestamp / 1000;
            OMObject membershipAdd = new OMObject();
            membershipAdd.type = "!member";
            membershipAdd.feedId = feed.id;
            membershipAdd.senderId = person.id;
            membershipAdd.text = person.owned ?
                ctx.getResources().getString(
                        ResUtil.getString(ctx, "oml_you_were_added")) :
                ctx.getResources().getString(
                        ResUtil.getString(ctx, "oml_was_added"), person.name);
            membershipAdd.serverTimestamp = whenAddedToFeed;
            dbh.insertObject(membershipAdd);

            // Only show the membership notice as the feed preview if it is under two weeks old
            if (feed.renderableObjId == 0 && (System.currentTimeMillis() -
                    whenAddedToFeed) < 1209600000L) {
                // The notice becomes the feed preview only if the feed has none yet
                // (renderableObjId 0) and the time check above passes.
                feed.renderableObjId = membershipAdd.id;
                feed.renderableTime = membershipAdd.serverTimestamp;
                dbh.updateObject(feed);
            }
        }

        feed.memberCount++;
        // Adding an owned account to an expired or read-only feed restores write access, sets bit
        // 1 of syncMask and queues the feed for a fetch in endBatch.
        if (Boolean.TRUE.equals(person.owned) &&
                (feed.expired || !feed.hasWriteAccess)) {
            feed.expired = false;
            feed.hasWriteAccess = true;
            feed.syncMask |= 1;
            mFeedsNeedingSync.add(feed.id);
        }

        // A feed with a null or empty specifiedName is queued for detail regeneration after the
        // batch.
        if (feed.specifiedName == null || feed.specifiedName.isEmpty()) {
        	mFeedsNeedingNaming.add(feed.id);
        }

        dbh.updateObject(feed);
    }

    @Override
    public void processDelete(final LongdanClient client, OMSQLiteHelper dbh,
    	    final PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg,
    	    ProcessedMessageReceipt record) {
        String accountKey = new String(msg.Id.Id);
        // The removed account is looked up by the id bytes as a String key. An unknown account
        // leaves the feed untouched.
        OMAccount person = dbh.getObjectByKey(OMAccount.class, accountKey);
        if (person == null)
            return;

        // Removal notices follow the same rule as additions: only named accounts get one, and
        // owned accounts get the owned-account text.
        if (person.name != null) {
	        Context ctx = client.getApplicationContext();
	        OMObject membershipAdd = new OMObject();
	        membershipAdd.type = ":removal";
	        membershipAdd.feedId = feed.id;
	        membershipAdd.senderId = person.id;
	        membershipAdd.text = person.owned ?
	        	ctx.getResources().getString(
	        	        ResUtil.getString(ctx, "oml_you_were_removed")) :
	            ctx.getResources().getString(
	                    ResUtil.getString(ctx, "oml_was_removed"), person.name);
	        membershipAdd.serverTimestamp = msg.Timestamp / 1000;
	        dbh.insertObject(membershipAdd);
        }

        // memberCount drops only when removeFeedMemberLocal reports a removal.
        if (client.Feed.removeFeedMemberLocal(dbh, postCommit, feed, person))
            feed.memberCount--;
        // Removing an owned account takes away write access to the feed.
        if (Boolean.TRUE.equals(person.owned))
            feed.hasWriteAccess = false;

        if (client.Feed.feedNeedsDetailGenerated(feed)) {
            mFeedsNeedingNaming.add(feed.id);
        }

        dbh.updateObject(feed);
    }

    @Override
    public void endBatch(final LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    	// The sets are captured in locals and the fields cleared. This lets the queued runnable
    	// keep this batch's ids while the next beginBatch starts fresh sets.
    	final Set<Long> feedsNeedingNaming = mFeedsNeedingNaming;
    	final Set<Long> feedsToSync = mFeedsNeedingSync;
    	mFeedsNeedingNaming = null;
    	mFeedsNeedingSync = null;
    	postCommit.add(new Runnable() {
			public void run() {
				refreshFeedNames(client, feedsNeedingNaming);
	        	// Feed renaming is scheduled first. An exception while enqueuing syncs is logged
	        	// and skips the remaining feeds.
	        	try {
        			OMSQLiteHelper dbh = client.getDbHelper();
			        for (long feedId : feedsToSync) {
			        	OMFeed feed = dbh.getObjectById(OMFeed.class, feedId);
			            client.getMessageConsumer().enqueueFeedForFetch(feed, false);
			        }
	        	} catch (Exception e) {
	        		OMLog.e("Omlib-processor", "Error finalizing memberships", e);
	        	}
			}
    	});
    }

    /**
     * Schedules detail regeneration on the database thread, using that thread's own helper and
     * postCommit. Each feed is reloaded by id, regenerated and saved. An exception is logged and
     * abandons the remaining feeds.
     */
    private void refreshFeedNames(final LongdanClient client, final Set<Long> feedsNeedingNaming) {
    	client.runOnDbThread(new DatabaseRunnable() {
			public void run(OMSQLiteHelper dbh, PostCommit postCommit) {
				try {
			        for (long feedId : feedsNeedingNaming) {
			        	OMFeed feed = dbh.getObjectById(OMFeed.class, feedId);
			        	client.Feed.generateDetailsForFeed(dbh, postCommit, feed);
			            dbh.updateObject(feed);
			        }
				} catch (Exception e) {
					OMLog.e("Omlib-processor", "Error refreshing feeds", e);
				}
			}
    	});
    }

    /**
     * Message body shape for membership changes; only the adding account's id is read.
     */
    public static class MembershipACL {
        @SerializedName("adderAccount")
        public String adderAccount;
    }
}
