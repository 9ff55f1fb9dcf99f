/*
 * Turns chat messages into stored OMObject rows and keeps the feed's summary fields current.
 * processMessage parses the body and flags the sender's profile for refresh when the message
 * carries a newer profile version. It then fills in the server-derived fields and lets the
 * processObject hook decide whether to store the object. A stored object updates or inserts its
 * row, then updates the feed's newest renderable object, unread count and notifications.
 * processDelete removes the object through DeleteProcessor.performDelete.
 */
package obverix.omlib.processors;

import android.util.Log;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.ClientMessagingUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

public class ChatObjectProcessor implements DurableMessageProcessor {

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                               OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt receipt) {
        final ClientMessagingUtils.ExtendedOMObject omo = SerializationUtils.fromJson(msg.Body,
                ClientMessagingUtils.ExtendedOMObject.class);
        if (omo.profileVersion != null) {
            // Clearing upToDate flags the sender for a profile refresh; nothing is fetched here.
            if (sender.profileVersion < omo.profileVersion) {
                // Sender's profile changed; mark it for refresh
                sender.upToDate = false;
                dbh.updateObject(sender);
            }
        }

        // A zero timestamp with no local object yet means there is no server time, so one is
        // estimated. Local clock plus server delta is used, but never earlier than one past
        // renderableTime. For example, renderableTime 1000 and an estimate of 900 gives 1001, so
        // the object sorts last.
        if (msg.Timestamp == 0 && receipt.localObjectId == null) {
            long currentTime = System.currentTimeMillis();
            currentTime += client.msgClient().getServerTimeDelta();
            omo.serverTimestamp = Math.max(currentTime, feed.renderableTime+1);
        } else {
            // Server timestamps are divided by 1000 before being stored and compared with
            // renderableTime.
            omo.serverTimestamp = msg.Timestamp / 1000;
        }

        omo.senderId = sender.id;
        omo.feedId = feed.id;
        omo.type = msg.Id.Type;
        omo.messageId = receipt.databaseRecord.id;
        // No send hash means an incoming object with status 0. Otherwise it is outgoing, with
        // status 1 and outgoingId set to the record id.
        if (receipt.hashForSend == null) {
            omo.messageStatus = 0;
        } else {
            omo.messageStatus = 1;
            omo.outgoingId = receipt.databaseRecord.id;
        }

        if (processObject(client, dbh, omo, feed, sender, msg)) {
            // Object rows are keyed by the message record id. Reprocessing the same message
            // updates the row and does not raise the sender's message count again.
            OMObject existing = dbh.getObjectByKey(OMObject.class, receipt.databaseRecord.id);
            if (existing != null) {
                if (OMLog.LOG_LEVEL <= Log.DEBUG) {
                    OMLog.d("Omlib-processor", "Updating duplicate object " + msg.Id.Type);
                }
                omo.id = existing.id;
                dbh.updateObject(omo);
            } else {
                // A null count starts at 1.
                long msgCount = 1;
                if (sender.messageCount != null) {
                    msgCount = sender.messageCount + 1;
                }
                sender.messageCount = msgCount;
                dbh.insertObject(omo);
                dbh.updateObject(sender);
            }

            boolean feedUpdated = false;
            // Only a strictly newer object replaces the feed's renderable object.
            if (omo.serverTimestamp > feed.renderableTime) {
                feed.renderableObjId = omo.id;
                feed.renderableTime = omo.serverTimestamp;
                feedUpdated = true;
            }

            long lastReadTime = feed.lastReadTime;
            // A lastReadTime of 0 means never read, so install time stands in and earlier history
            // is not counted as unread.
            if (lastReadTime == 0) {
                lastReadTime = client.getInitialInstallTime();
            }
            // Messages from owned accounts and silent ones skip notification. A notify list
            // overrides both, notifying only when this client's account is in it.
            boolean skipNotify = Boolean.TRUE.equals(sender.owned) || Boolean.TRUE.equals(omo.silent);
            if (omo.notify != null) {
                // if there's a notify array, send notifications IFF we're in it
                skipNotify = !omo.notify.contains(client.Auth.getAccount());
            }

            if (!skipNotify) {
                // Objects no newer than install time raise no push event but can still count as
                // unread.
                if (omo.serverTimestamp > client.getInitialInstallTime()) {
                    client.getNotificationProvider().queueObjectPushedEvent(omo);
                }
                if (omo.serverTimestamp > lastReadTime) {
                    // An active feed is marked read at once instead of having its unread count
                    // raised.
                    if (client.Feed.isFeedActive(feed.id)) {
                        client.Feed.markFeedReadFromProcessorThread(feed, dbh, postCommit);
                    } else {
                        feed.numUnread++;
                        feedUpdated = true;
                    }
                }
            }

            if (feedUpdated) {
                dbh.updateObject(feed);
            }
        }
        // Set even when processObject rejects the object; omo.id then keeps whatever value it had
        // after parsing.
        receipt.localObjectId = omo.id;
    }

    /** override in subclasses **/
    protected boolean processObject(LongdanClient client, OMSQLiteHelper dbh, OMObject obj, OMFeed feed,
                                    OMAccount sender, LDProtocols.LDMessage msg) {
        // The default stores every object; subclasses return false to skip storage and feed
        // updates.
        return true;
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                              LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Looked up by the record id, the same key processMessage uses for the object row.
        OMObject o = dbh.getObjectByKey(OMObject.class, record.databaseRecord.id);
        if (o != null) {
            DeleteProcessor.performDelete(dbh, postCommit, feed, o);
        }
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }

}
