/*
 * Declares a sink for change events; OMSQLiteHelper.notifyChange queues feed, account, feed-member
 * and object events here, with begin and release methods for batching.
 */
package obverix.omlib.client.interfaces;

import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;

public interface NotificationProvider {
    public void beginNotificationBatch();

    public void queueAccountChangedEvent(OMAccount acct);
    public void queueFeedMemberChangedEvent(OMFeedMember member);
    public void queueFeedChangedEvent(OMFeed feed);
    public void queueObjectChangedEvent();
    public void queueObjectPushedEvent(OMObject newObject);
    
    public void releaseNotifications();
}
