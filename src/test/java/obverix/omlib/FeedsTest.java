package obverix.omlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.LDProtocols.LDCreateFeedRequest;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkRequest;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkResponse;
import obverix.longdan.LDProtocols.LDJoinFeedRequest;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDOverwriteMessageRequest;
import obverix.longdan.LDProtocols.LDSendRealtimeRequest;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmletFeedApi.FeedKind;
import obverix.omlib.client.ClientMessagingUtils;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RealtimePushObject;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.Feeds;

/** L4: feeds between this device's account and peers that the server side drives. */
public class FeedsTest extends StandinTestBase {
    @Test
    public void createShareNameReadMuteAndWatchFeedsWithPeers() throws Exception {
        OmletApi api = signIn("player1");
        OmletFeedApi feeds = api.feeds();
        Account bob = Feeds.peer("bob");
        Account cy = Feeds.peer("cy");

        // The server copy is looked up by deserialising the local row's identifier column (see
        // ldFeed and waitForFeed).
        Uri chat = feeds.createFeed(FeedKind.Chat);
        feeds.addAccountsToFeed(chat, bob.id);
        Feeds.Feed onServer = waitForFeed(chat);
        // Two members, this account and bob, once the add has reached both the server and the
        // local feed row.
        waitFor("bob in the chat", () -> onServer.isMember(bob.id) && "2".equals(feed(chat).getAsString("membercount")));
        // Asking for a feed with just bob must return the existing chat rather than create a new
        // one.
        assertEquals(chat, feeds.getOrCreateFeedWithAccounts(new ArrayList<>(List.of(bob.id))));
        feeds.setFeedName(chat, "Raid");
        waitFor("the name", () -> "Raid".equals(feed(chat).getAsString("name")));
        Uri image = feeds.setFeedImage(chat, new ByteArrayInputStream("raid banner".getBytes()));
        waitFor("the image", () -> feed(chat).getAsByteArray("specifiedthumbnailhash") != null);
        // The returned URI must be the blob URI built from the hash stored on the feed row.
        assertEquals(image, OmletModel.Blobs.uriForBlob(app(), feed(chat).getAsByteArray("specifiedthumbnailhash")));

        Uri link = feeds.getFeedInvitationLink(chat);
        // Cy joins through the invitation link's feed and pin query parameters, as built by
        // join().
        Feeds.act(cy, join(link));
        // The server's removal notice names cy, so it waits for cy's profile as well as the join.
        waitFor("cy joined", () -> rows(OmletModel.FeedMembers.uriForFeed(app(), id(chat))).size() == 3
                && !rows(OmletModel.Accounts.getUri(app()), "account=? AND name IS NOT NULL", cy.id).isEmpty());
        // Three member rows before removal, so the removal must bring the count back to two.
        feeds.removeMemberFromFeed(chat, cy.id);
        waitFor("cy removed", () -> !onServer.isMember(cy.id));
        // Waits for a local object of type ":removal" in this feed before checking the counts.
        waitFor("the server's removal", () -> !rows(OmletModel.Objects.getUri(app()), "feedId=? AND type=?", Long.toString(id(chat)), ":removal").isEmpty());
        assertEquals(2, rows(OmletModel.FeedMembers.uriForFeed(app(), id(chat))).size());
        assertEquals("2", feed(chat).getAsString("membercount"));
        // After cy leaves, the member set is again just bob, so the same lookup still resolves to
        // this chat.
        assertEquals(chat, feeds.getOrCreateFeedWithAccounts(new ArrayList<>(List.of(bob.id))));

        LDFeed bobs = new LDFeed();
        bobs.Account = bob.id;
        // A new message id serves as the key that makes bob's feed unique on the server.
        bobs.Key = ClientMessagingUtils.generateMessageId();
        LDCreateFeedRequest create = new LDCreateFeedRequest();
        create.Feed = bobs;
        Feeds.act(bob, create);
        LDGetJoinFeedLinkRequest share = new LDGetJoinFeedLinkRequest();
        share.Feed = bobs;
        // The join link's URL carries the feed and pin as query parameters, which
        // acceptInvitationForFeed takes separately.
        Uri bobsLink = Uri.parse(((LDGetJoinFeedLinkResponse) Feeds.act(bob, share)).JoinLink.Url);
        Uri joined = feeds.acceptInvitationForFeed(bobsLink.getQueryParameter("feed"), bobsLink.getQueryParameter("pin"));
        // Checked right after the call returns, without polling.
        assertTrue(Feeds.find(bobs).isMember(api.auth().getAccount()));
        waitFor("the joined feed's members", () -> "2".equals(feed(joined).getAsString("membercount")));

        // A fixed-membership feed with bob; the wait confirms the server created it and holds both
        // accounts.
        Uri direct = feeds.getFixedMembershipFeed(Collections.singletonList(bob.id));
        waitFor("the direct feed", () -> Feeds.find(ldFeed(direct)) != null);
        assertTrue(Feeds.find(ldFeed(direct)).isMember(api.auth().getAccount()) && Feeds.find(ldFeed(direct)).isMember(bob.id));

        write(bob, onServer.key, "text", "{\"text\":\"ready?\"}");
        // Unread count, stored as the string "1", after bob writes one text message.
        waitFor("an unread message", () -> "1".equals(feed(chat).getAsString("numunread")));
        feeds.markFeedRead(chat);
        assertEquals("0", feed(chat).getAsString("numunread"));
        // markFeedRead must also produce a "lastRead" message owned by this account on the server.
        waitFor("lastRead on the server", () -> lastRead(onServer, api) != null);
        // Kept so the next step can tell whether the active feed wrote a newer lastRead on its
        // own.
        String firstRead = lastRead(onServer, api);
        feeds.markFeedActive(chat);
        write(bob, onServer.key, "text", "{\"text\":\"go\"}");
        // While the feed is marked active, a new message from bob updates lastRead without another
        // markFeedRead, and the unread count stays at 0.
        waitFor("read while active", () -> !firstRead.equals(lastRead(onServer, api)));
        assertEquals("0", feed(chat).getAsString("numunread"));

        feeds.enablePushNotifications(chat, false);
        // The server keeps a per-member value for this account, "Yes" after push is turned off and
        // "Push" after it is turned back on.
        waitFor("push off", () -> "Yes".equals(onServer.members.get(api.auth().getAccount())));
        feeds.enablePushNotifications(chat, true);
        waitFor("push on", () -> "Push".equals(onServer.members.get(api.auth().getAccount())));

        List<RealtimePushObject> seen = new ArrayList<>();
        // The subscriber callback appends every batch of realtime objects it receives.
        feeds.subscribeForRealtime(chat, seen::addAll);
        feeds.sendActiveStatusIndicator(chat, OmletFeedApi.StatusIndicator.TYPING);
        waitFor("our status on the server", () -> onServer.realtime.containsKey(api.auth().getAccount()));
        assertTrue(new String(onServer.realtime.get(api.auth().getAccount()).Body).contains("\"typing\""));
        LDSendRealtimeRequest typing = new LDSendRealtimeRequest();
        typing.Feed = onServer.key;
        typing.Type = "feedActivity";
        typing.Body = "{\"a\":\"recording audio\",\"d\":15}".getBytes();
        // Bob's status is sent again on each poll until the subscription delivers something, so a
        // send that arrives before the subscription is live does not stall the test.
        waitFor("bob's status", () -> {
            if (seen.isEmpty()) {
                Feeds.act(bob, typing);
            }
            return !seen.isEmpty();
        });
        // The action field comes from the "a" key of the body bob sent.
        assertEquals("recording audio", seen.get(0).action);
        feeds.markFeedInactive(chat);
        // After markFeedInactive, the server's latest realtime body for this account must no
        // longer mention typing.
        waitFor("our status cleared", () -> !new String(onServer.realtime.get(api.auth().getAccount()).Body).contains("typing"));
    }

    /** Connects, signs in with a service token as an outside caller does, and keeps the messaging socket up. */
    static OmletApi signIn(String who) {
        OmletApi api = connect();
        // A failed sign-in throws from the listener, failing the test.
        api.auth().authenticateWithServiceToken("omlet", who, new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
            }

            @Override
            public void onException(LongdanException e) {
                throw new AssertionError(e);
            }
        });
        // Waits until the client reports an account, not until onAccountConnected runs; the
        // listener records nothing.
        waitFor("the account", () -> api.auth().getAccount() != null);
        // Without this the messaging socket is not resumed, and later waits on server pushes would
        // time out.
        api.messaging().onMessagingActivityResumed();
        return api;
    }

    static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The rows the content provider gives for the URI, keyed by lower-case column names. */
    static List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        // Rows are sorted by _id, so callers can index them in insertion order.
        try (Cursor c = app().getContentResolver().query(uri, null, selection, args, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                ContentValues lower = new ContentValues();
                for (String key : row.keySet()) {
                    // Column names are lowered so that tests can look up, for example,
                    // "membercount" whatever case the provider uses.
                    lower.putObject(key.toLowerCase(Locale.ROOT), row.get(key));
                }
                rows.add(lower);
            }
        }
        return rows;
    }

    static List<ContentValues> rows(Uri uri) {
        // A null selection with no arguments returns every row the URI covers.
        return rows(uri, null);
    }

    static ContentValues feed(Uri feedUri) {
        // For a feed URI, the first row is that feed's own row; throws if the provider returns
        // none.
        return rows(feedUri).get(0);
    }

    static LDFeed ldFeed(Uri feedUri) {
        // The identifier column holds the feed as JSON, which maps back to the server's LDFeed
        // key.
        return SerializationUtils.fromJson(feed(feedUri).getAsString("identifier"), LDFeed.class);
    }

    static Feeds.Feed waitForFeed(Uri feedUri) {
        // Polls until the server has the feed, then looks it up once more to return it.
        waitFor("the feed on the server", () -> Feeds.find(ldFeed(feedUri)) != null);
        return Feeds.find(ldFeed(feedUri));
    }

    /** The peer writes a message of this type and body into the feed. */
    static void write(Account who, LDFeed feed, String type, String body) throws Exception {
        // A fresh message id, so each call adds a new message instead of overwriting an earlier
        // one.
        write(who, feed, type, body, ClientMessagingUtils.generateMessageId());
    }

    static void write(Account who, LDFeed feed, String type, String body, byte[] id) throws Exception {
        LDOverwriteMessageRequest q = new LDOverwriteMessageRequest();
        q.Feed = feed;
        q.Id = new LDTypedId();
        q.Id.Type = type;
        q.Id.Id = id;
        // Overwriting a message with a given type and id either creates it or replaces the one
        // that has that id.
        q.Body = body.getBytes("UTF-8");
        Feeds.act(who, q);
    }

    /** The body of the account's own "lastRead" message in the feed on the server. */
    private static String lastRead(Feeds.Feed f, OmletApi api) {
        for (LDMessage m : f.messages()) {
            // The lastRead message is keyed by the account id, stored as the message id bytes.
            if ("lastRead".equals(m.Id.Type) && api.auth().getAccount().equals(new String(m.Id.Id))) {
                return new String(m.Body);
            }
        }
        return null;
    }

    private static LDJoinFeedRequest join(Uri link) {
        LDJoinFeedRequest q = new LDJoinFeedRequest();
        // The feed parameter of the invitation link is the feed's JSON.
        q.Feed = SerializationUtils.fromJson(link.getQueryParameter("feed"), LDFeed.class);
        q.Pin = link.getQueryParameter("pin");
        return q;
    }
}
