/*
 * Signs in with an e-mail identity and tests out-of-band messaging to another person's e-mail
 * address. Availability is checked before and after opting in. A text goes out with a delivery
 * acknowledgement, and the test checks the server message and then the local tables the content
 * provider exposes. signIn and count are also used by IdentityTest.
 */
package obverix.omlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.LDProtocols.LDGetProfileDetailsRequest;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDSetSmsParticipationRequest;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletOobApi;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.JsonSendable;
import standin.server.Accounts;
import standin.server.Contacts;
import standin.server.Feeds;
import standin.server.StandinServer;

/** L7: out-of-band messaging to another person's e-mail identity through OmletApi.oob(). */
public class OobTest extends StandinTestBase {
    /** Signs in with a service token and waits until the client's signed-in socket is in use. */
    static void signIn(OmletApi api, String type, String key) {
        // A one-element array lets the anonymous listener record the connection for the waiting
        // condition.
        boolean[] connected = new boolean[1];
        api.auth().authenticateWithServiceToken(type, key, new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
                connected[0] = true;
            }

            @Override
            public void onException(LongdanException e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the account", () -> connected[0]);
        // Waits for the server to receive a profile details request as well, so later calls find
        // the client fully signed in.
        waitFor("the own profile fetched", () -> !StandinServer.received(LDGetProfileDetailsRequest.class).isEmpty());
    }

    /** The text message in the person's feeds on the server, or null. */
    private static LDMessage text(Accounts.Account person) {
        // Returns the first text message across all of the person's feeds on the server.
        for (Feeds.Feed f : Feeds.of(person)) {
            for (LDMessage m : f.messages()) {
                if ("text".equals(m.Id.Type)) {
                    return m;
                }
            }
        }
        return null;
    }

    static int count(ContentResolver cr, Uri uri, String selection) {
        // Counts the rows the query returns; the cursor is closed by try-with-resources.
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void optInLookUpAndSendADirectMessage() throws Exception {
        OmletApi api = connect();
        signIn(api, "email", "me@example.com");
        Accounts.Account friend = Contacts.person("email", "friend@example.com", "Friend");
        OmletOobApi oob = api.oob();
        // The address is in mixed case, while the friend registered it in lower case.
        String[] to = {"Friend@Example.com"};

        assertTrue(oob.isIdentityAvailableForSending("me@example.com"));
        assertFalse(oob.getSmsParticipation());
        // Before opting in, the local user counts as opted out even though the recipient exists.
        assertEquals(MessagingStatus.LocalUserOptedOut, oob.isMessagingAvailable("me@example.com", to, true, null));
        oob.setSmsParticipation(true);
        assertTrue(oob.getSmsParticipation());
        // Exactly one participation request reaches the server.
        waitFor("the opt-in", () -> StandinServer.received(LDSetSmsParticipationRequest.class).size() == 1);
        assertEquals(MessagingStatus.RemoteUserNotAvailable,
                oob.isMessagingAvailable("me@example.com", new String[] {"nobody@example.com"}, true, null));
        assertEquals(MessagingStatus.Available, oob.isMessagingAvailable("me@example.com", to, true, null));

        JsonSendable hello = new JsonSendable("text");
        hello.getBodyAsJson().put("text", "hello");
        // The send takes a caller-chosen id and JSON metadata, and returns true.
        assertTrue(oob.send("me@example.com", to, hello, "sms-1", new JSONObject().put("app", "game")));
        waitFor("the message on the server", () -> text(friend) != null);
        LDMessage m = text(friend);
        assertEquals(api.auth().getAccount(), m.Owner);
        JSONObject body = new JSONObject(new String(m.Body, "UTF-8"));
        assertEquals("hello", body.getString("text"));
        // The body sent to the server asks for an acknowledgement.
        assertTrue(body.getBoolean("ackRequested"));

        // The caller reads it back through the content provider (L6 tables): delivered, in the one
        // SMS feed the client keyed as the server does.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Context ctx = RuntimeEnvironment.getApplication();
        Uri objects = OmletModel.ObjectsWithSender.getUri(ctx);
        // The status value 2 and the sender's account pick out this one message.
        String sent = "messageStatus=2 AND text='hello' AND senderAccount='" + m.Owner + "'";
        waitFor("the message delivered", () -> count(cr, objects, sent) == 1);
        long feedId;
        try (Cursor o = cr.query(objects, new String[] {"feedId"}, sent, null, null)) {
            assertTrue(o.moveToFirst());
            feedId = o.getLong(0);
        }
        // The feed holding it has kind "s", and it is the only feed row in the local store.
        assertEquals(1, count(cr, OmletModel.Feeds.uriForFeed(ctx, feedId), "kind='s'"));
        assertEquals(1, count(cr, OmletModel.Feeds.getUri(ctx), null));
        assertEquals(1, count(cr, OmletModel.Accounts.getUri(ctx), "account='" + friend.id + "'"));
        assertEquals(1, count(cr, OmletModel.Identities.getUri(ctx), "value='friend@example.com'"));
    }
}
