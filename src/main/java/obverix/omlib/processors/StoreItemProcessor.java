/*
 * Turns store-item messages from the system into sticker pack refresh jobs. processMessage parses
 * the message id bytes as an LDItemId and rejects, with a warning, ids that fail to parse and
 * messages whose owner is not system. For the StickerPack item type, it schedules a
 * StoreItemRefreshJobHandler through the durable job processor, using the current database helper
 * and postCommit. Other item types, deletions and batch callbacks do nothing.
 */
package obverix.omlib.processors;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.jobs.StoreItemRefreshJobHandler;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 * Schedules a refresh of sticker packs announced by
 * store item messages from the system.
 *
 */
public class StoreItemProcessor implements DurableMessageProcessor {
    public StoreItemProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) 
    { }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh,
        PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg,
       ProcessedMessageReceipt record) 
    {
        byte[] itemIdKey = msg.Id.Id;
        // The item identity comes from the message id, not the body. A null parse result is logged
        // and skipped.
        LDProtocols.LDItemId itemId = SerializationUtils.fromJson(msg.Id.Id, LDProtocols.LDItemId.class);

        if(itemId == null){
            OMLog.w("Omlib-processor", "Received StoreItem message with invalid id: " + msg.toString());
            return;
        }
        // Messages whose Owner is anything other than the literal system are logged and ignored
        // before any job is scheduled.
        if(!msg.Owner.equals("system")){
            OMLog.w("Omlib-processor", "Not processing StoreItem Message because owner is not system: " + msg.toString());
            return;
        }

        if ("StickerPack".equals(itemId.ItemType)) {
            StoreItemRefreshJobHandler refreshSticker = new StoreItemRefreshJobHandler(itemId);
            // The job is scheduled from inside the database thread's work, passing dbh and
            // postCommit through.
            client.getDurableJobProcessor().scheduleFromDbThread(refreshSticker, false, dbh, postCommit);
        }

    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh,
            PostCommit postCommit) 
    { }

    private class ItemIdObj{
        public boolean userRemoved;
    }
}
