/*
 * Declares sending Sendable payloads to feeds identified by Uri, deleting and liking objects by
 * id, tracking sync state and delivery through registered listeners, and hooks for when a
 * messaging screen resumes or pauses.
 */
package obverix.omlib.api;

import android.net.Uri;

import java.io.IOException;

import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener;

public interface OmletMessagingApi {

    public void send(Uri feedUri, /* Omlet feed uri */ Sendable payload);

    /**
     * Works like the two-argument send, plus a listener for this one message's delivery.
     */
    public void send(Uri feedUri, /* Omlet feed uri */ Sendable payload, MessageDeliveryListener deliveryListener);

    public boolean delete(long objId, boolean deleteForAllMembers);

    public void like(long objId);

    public void resetLikes(long objId);

    public void registerSyncStateListener(SyncStateListener listener);

    public void unregisterSyncStateListener(SyncStateListener listener);

    public SyncStateListener.SyncState getCurrentSyncState();

    public void registerDeliveryListener(MessageDeliveryListener deliveryListener);

    public void unregisterDeliveryListener(MessageDeliveryListener deliveryListener);

    /**
     * Paired with onMessagingActivityPaused, so callers report both halves of a screen's
     * lifecycle.
     */
    void onMessagingActivityResumed();

    void onMessagingActivityPaused();

    Sendable storyForUrl(Uri url) throws IOException;

}
