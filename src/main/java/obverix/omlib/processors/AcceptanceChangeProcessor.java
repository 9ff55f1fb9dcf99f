/*
 * Applies acceptance-change messages to feeds. Each body is parsed as an LDAcceptanceChange. A
 * Removed state deletes the feed and its contents, and any other state is stored on the feed row
 * as the enum's ordinal. Feeds whose new state is not Blocked are gathered over the batch and
 * handed to the message consumer for fetching through postCommit. beginBatch must run before
 * processMessage, because it creates the list.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.SerializationUtils;

/**
 * Perform actions when a feed's acceptance changes.
 */
public class AcceptanceChangeProcessor implements DurableMessageProcessor {
    /**
     * Feeds gathered in the current batch; null outside a beginBatch to endBatch span.
     */
    List<OMFeed> mFeedsForFetch;

    @Override
    public void beginBatch(final LongdanClient client, OMSQLiteHelper dbh) {
        mFeedsForFetch = new ArrayList<OMFeed>();
    }
    @Override
    public void processMessage(final LongdanClient client,
            final OMSQLiteHelper dbh, final PostCommit postCommit, OMFeed feed, OMAccount sender,
                               LDProtocols.LDMessage msg, final ProcessedMessageReceipt receipt) {
        LDProtocols.LDAcceptanceChange acceptance = SerializationUtils.fromJson(msg.Body,
                LDProtocols.LDAcceptanceChange.class);
        ClientFeedUtils.Acceptance newAcceptance = client.Feed.getAcceptanceFromString(acceptance.Acceptance);
        // Only Blocked is excluded, so a Removed feed is still queued for fetch.
        if(newAcceptance != ClientFeedUtils.Acceptance.Blocked) {
            mFeedsForFetch.add(feed);
        }
        if(newAcceptance == ClientFeedUtils.Acceptance.Removed) {
            client.Feed.deleteFeedAndContents(dbh, postCommit, feed);
        } else {
            // Writes only when the ordinal actually changes, so a repeated message causes no
            // database update.
            if(feed.acceptance != newAcceptance.ordinal()) {
                feed.acceptance = newAcceptance.ordinal();
                dbh.updateObject(feed);
            }
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit,
                              OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Do nothing on delete
    }

    @Override
    public void endBatch(final LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
        // Detaches the list and clears the field, so the runnable owns its own list and the next
        // batch needs a fresh beginBatch.
        final List<OMFeed> feeds = mFeedsForFetch;
        mFeedsForFetch = null;
        // Queued even when the list is empty, unlike BlobRefProcessor, which skips empty batches.
        postCommit.add(new Runnable() {
            public void run() {
                client.getMessageConsumer().enqueueFeedsForFetch(feeds, false);
            }
        });
    }
}
