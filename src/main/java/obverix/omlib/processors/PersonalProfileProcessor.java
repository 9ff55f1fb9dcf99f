/*
 * Applies profile details carried by messages on the user's own feed. processMessage ignores feeds
 * that have no LDFeed or that isMeFeed rejects. It parses the body as a ProfileObj and passes
 * non-null ProfileDetails to the identity layer with the same database helper and postCommit.
 * Deletions and batch callbacks do nothing.
 */
package obverix.omlib.processors;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.SerializationUtils;

/**
 * Processes personal profile updates.
 *
 */
public class PersonalProfileProcessor implements DurableMessageProcessor {

    public PersonalProfileProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {}

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        LDProtocols.LDFeed ldfeed = feed.getLdFeed();
        // Profile messages on any other feed are dropped, so only the user's own feed can change
        // stored profile details.
        if (ldfeed == null || !client.Feed.isMeFeed(ldfeed))
            return;

        LDObjects.ProfileObj profile = SerializationUtils.fromJson(msg.Body, LDObjects.ProfileObj.class);
        if (profile.ProfileDetails == null)
            return;

        client.Identity.applyProfileDetails(dbh, postCommit, profile.ProfileDetails);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }
}
