/*
 * Receives messages for the profile-state feature. processMessage deserializes each body into an
 * LDObjects.ProfilePublicState, keeps no reference to it and writes nothing to the database. The
 * batch and delete callbacks have empty bodies, so the processor holds no state between calls.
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
 * Handles messages for the "Profile State" feature.
 *
 */
public class PublicProfileStateProcessor implements DurableMessageProcessor {

    public PublicProfileStateProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {}

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        LDObjects.ProfilePublicState feature = SerializationUtils.fromJson(
                msg.Body, LDObjects.ProfilePublicState.class);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {}
}
