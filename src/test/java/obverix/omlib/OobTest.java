package obverix.omlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetProfileDetailsRequest;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDSetSmsParticipationRequest;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletOobApi;
import obverix.omlib.api.OmletOobApi.MessagingStatus;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.service.OmlibService;
import standin.server.Accounts;
import standin.server.Contacts;
import standin.server.StandinServer;

/** L7: out-of-band messaging to another person's e-mail identity through OmletApi.oob(). */
public class OobTest extends StandinTestBase {
    /** Signs in with a service token and waits until the client's signed-in socket is in use. */
    static void signIn(OmletApi api, String type, String key) {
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
        waitFor("the own profile fetched", () -> !StandinServer.received(LDGetProfileDetailsRequest.class).isEmpty());
    }

    @Test
    public void optInLookUpAndSendADirectMessage() throws Exception {
        OmletApi api = connect();
        signIn(api, "email", "me@example.com");
        Accounts.Account friend = Contacts.person("email", "friend@example.com", "Friend");
        OmletOobApi oob = api.oob();
        String[] to = {"Friend@Example.com"};

        assertTrue(oob.isIdentityAvailableForSending("me@example.com"));
        assertFalse(oob.getSmsParticipation());
        assertEquals(MessagingStatus.LocalUserOptedOut, oob.isMessagingAvailable("me@example.com", to, true, null));
        oob.setSmsParticipation(true);
        assertTrue(oob.getSmsParticipation());
        waitFor("the opt-in", () -> StandinServer.received(LDSetSmsParticipationRequest.class).size() == 1);
        assertEquals(MessagingStatus.RemoteUserNotAvailable,
                oob.isMessagingAvailable("me@example.com", new String[] {"nobody@example.com"}, true, null));
        assertEquals(MessagingStatus.Available, oob.isMessagingAvailable("me@example.com", to, true, null));

        JsonSendable hello = new JsonSendable("text");
        hello.getBodyAsJson().put("text", "hello");
        assertTrue(oob.send("me@example.com", to, hello, "sms-1", new JSONObject().put("app", "game")));
        waitFor("the message on the server", () -> Contacts.directMessages().size() == 1);
        LDMessage m = Contacts.directMessages().get(0);
        assertEquals(api.auth().getAccount(), m.Owner);
        JSONObject body = new JSONObject(new String(m.Body, "UTF-8"));
        assertEquals("hello", body.getString("text"));
        assertTrue(body.getBoolean("ackRequested"));
        LongdanClient client = ((OmlibService) api).getLdClient();
        LDFeed local = client.Feed.makeCanonicalFeedKey(new ArrayList<>(Arrays.asList(m.Owner, friend.id)), m.Feed.Kind);
        assertArrayEquals(local.Key, m.Feed.Key);
    }
}
