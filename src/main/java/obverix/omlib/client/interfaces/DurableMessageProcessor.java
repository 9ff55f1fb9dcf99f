/*
 * Declares a message processor with batch hooks (beginBatch and endBatch) and per-message hooks
 * for received messages and deletes. Each hook receives the client and the database helper, and
 * every hook except beginBatch also gets a PostCommit.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;

public interface DurableMessageProcessor {
    /**
     * A mutable holder that is passed to the per-message hooks as prototypeReceipt. Its id fields
     * are boxed Longs, so they may be null.
     */
    public static class ProcessedMessageReceipt {
        public OMMessage databaseRecord;
        
        /**
         * Object id of the processed message.
         */
        public Long localObjectId;
        public Long hashForSend;
        public boolean pushed;
    }
    
    public static final String TAG = "Omlib-processor";

    public void beginBatch(LongdanClient client, OMSQLiteHelper dbHelper);
    public void processMessage(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit, OMFeed feed, OMAccount identity, LDProtocols.LDMessage canonicalMessage, ProcessedMessageReceipt prototypeReceipt);
    public void processDelete(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage canonicalMessage, ProcessedMessageReceipt prototypeReceipt);
    public void endBatch(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit);
}
