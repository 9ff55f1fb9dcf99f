/*
 * Creates local accounts from contact messages. It parses a ContactObj and asks the identity
 * component to ensure the named account exists, using the batch's own database helper and
 * postCommit. Contacts without an account are skipped; nothing is batched and deletes are ignored.
 */
package obverix.omlib.processors;

import android.util.Log;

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
 * Accounts are created when contact objects are received.
 */
public class ContactProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                               OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        LDObjects.ContactObj contact = SerializationUtils.fromJson(msg.Body, LDObjects.ContactObj.class);
        // Details is read here and below without a check, so every contact body must carry it.
        if (OMLog.LOG_LEVEL <= Log.DEBUG) {
            OMLog.d("Omlib", "Processing contact " + contact.Details.Name);
        }

        // A contact with no account identifier creates nothing.
        if (contact.Details.Account == null) {
            return;
        }

        // Runs within the batch's work, passing its dbh and postCommit through.
        client.Identity.ensureAccountInTransaction(contact.Details.Account, dbh, postCommit, true);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                              LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Do nothing on delete
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }
}
