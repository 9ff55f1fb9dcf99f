package obverix.omlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import obverix.longdan.LDProtocols.LDCompleteChallengeRequest;
import obverix.longdan.LDProtocols.LDPingRequest;
import obverix.omlib.api.OmletApi;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.service.OmlibService;
import standin.server.Games;
import standin.server.StandinServer;

/** L1: connect boots the client, which keeps an authenticated socket alive and reconnects it. */
public class ConnectTest extends StandinTestBase {
    @Test
    public void connectOpensAnAuthenticatedSocketThatPingsAndReconnects() throws Exception {
        OmletApi api = connect();
        LongdanClient client = ((OmlibService) api).getLdClient();
        api.messaging().onMessagingActivityResumed();
        // The zero delta makes the comparison exact.
        assertEquals(Games.MAX_VIDEO_MINUTES, client.Games.getStandardPostTags().MaxVideoLength, 0);

        waitFor("a ping answered", () -> client.msgClient().getLastServerTimestamp() > 0);
        // Taken before the drop, so that only a handshake made after it can satisfy the next wait.
        int handshakes = StandinServer.received(LDCompleteChallengeRequest.class).size();
        StandinServer.dropConnections();
        waitFor("a new handshake", () -> StandinServer.received(LDCompleteChallengeRequest.class).size() > handshakes);
        // Exactly one ping request may reach the server over the whole test, so a second ping sent
        // by the time the reconnect handshake lands fails here.
        assertEquals(1, StandinServer.received(LDPingRequest.class).size());
    }
}
