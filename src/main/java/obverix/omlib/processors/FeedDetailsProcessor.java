/*
 * Applies feed-details messages. It sets the feed's name and thumbnail from the message and
 * registers the thumbnail link as a blob source. Generated details fill in when the name is
 * missing, the link is missing, or no hash can be found. The feed row is written once at the end.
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
import obverix.util.OMLog;

/**
 * Feed details objects can set a feed's name and picture.
 */
public class FeedDetailsProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit,
                               OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        LDObjects.FeedDetailsObj details = SerializationUtils.fromJson(msg.Body, LDObjects.FeedDetailsObj.class);
        boolean needsGeneratedDetails = false;

        if (details.Name != null && !details.Name.isEmpty()) {
            // Sets both the displayed and specified name; a null or empty name clears only
            // specifiedName.
            feed.name = feed.specifiedName = details.Name;
        } else {
            feed.specifiedName = null;
            needsGeneratedDetails = true;
        }

        if (details.ThumbnailLink != null) {
            final byte[] hash = client.Blob.hashFromLongdanUrl(details.ThumbnailLink);
            // DeHash is preferred; the hash parsed from the link is used only when DeHash is null.
            feed.thumbnailHash = feed.specifiedThumbnailHash = details.DeHash != null ? details.DeHash : hash;
            if (feed.thumbnailHash != null) {
                // Registers the link as an image/jpeg source for that hash, with no feed id.
                client.Blob.ensureBlobSource(dbh, postCommit, feed.thumbnailHash, details.ThumbnailLink,
                        System.currentTimeMillis(), "image/jpeg", null, null, null, null);
            } else {
                OMLog.w("Omlib-processor", "got a null hash for feed: " + feed.identifier);
                needsGeneratedDetails = true;
            }
        } else {
            needsGeneratedDetails = true;
        }

        // Called before the final updateObject, so that write includes every field set above.
        if (needsGeneratedDetails) {
            client.Feed.generateDetailsForFeed(dbh, postCommit, feed);
        }

        dbh.updateObject(feed);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                              LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }
}
