package obverix.omlib;

import static obverix.omlib.FeedsTest.rows;
import static obverix.omlib.FeedsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import obverix.longdan.LDProtocols.LDDeleteMessageRequest;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletMessagingApi;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener.SyncState;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.sendable.SendUtils;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.Feeds;
import standin.server.StandinServer;

/** L5: this device and a peer that the server side drives exchange messages in a chat. */
public class MessagingTest extends StandinTestBase {
    @Test
    public void sendReceiveLikeAndDeleteMessagesWithAPeer() throws Exception {
        OmletApi api = FeedsTest.signIn("player1");
        OmletMessagingApi messaging = api.messaging();
        List<SyncState> states = new CopyOnWriteArrayList<>();
        messaging.registerSyncStateListener(states::add);
        List<Long> sent = new CopyOnWriteArrayList<>();
        messaging.registerDeliveryListener(new Delivery(sent));
        Account bob = Feeds.peer("bob");
        Uri chat = api.feeds().getOrCreateFeedWithAccounts(new ArrayList<>(List.of(bob.id)));
        Feeds.Feed onServer = FeedsTest.waitForFeed(chat);
        waitFor("bob in the chat", () -> onServer.isMember(bob.id));

        JsonSendable comment = new JsonSendable("comment");
        comment.getBodyAsJson().put("text", "gg");
        comment.setJsonMetadata(new JSONObject("{\"round\":2}"));
        Sendable story = messaging.storyForUrl(Uri.parse(StandinServer.BASE_URL + "/guides/raid"));
        Sendable[] all = {
                SendUtils.createText("hello bob"),
                SendUtils.createRdl().setNoun("quest").setDisplayTitle("Dragon").setWebCallback("http://127.0.0.1/quest")
                        .setJsonMetadata(new JSONObject("{\"level\":3}")),
                SendUtils.createCustom("+score").setText("9000").setJsonMetadata(new JSONObject("{\"mode\":\"duo\"}"))
                        .setPayload(new byte[] {1, 2, 3}),
                comment, story};
        for (Sendable s : all) {
            messaging.send(chat, s);
        }
        waitFor("every object sent", () -> sent.size() == all.length);
        List<LDMessage> mine = new ArrayList<>(onServer.messages());
        mine.removeIf(m -> !api.auth().getAccount().equals(m.Owner) || m.Id.Type.startsWith("!"));
        assertEquals(List.of("text", "rdl", "+score", "comment", "rdl"), types(mine));
        for (LDMessage m : mine) {
            write(bob, onServer.key, m.Id.Type, new String(m.Body, "UTF-8"));
        }
        waitFor("bob's copies", () -> fromBob(bob).size() == all.length);
        List<ContentValues> got = fromBob(bob);
        assertEquals("hello bob", got.get(0).getAsString("text"));
        assertEquals("{\"level\":3}", got.get(1).getAsString("json"));
        assertEquals("http://127.0.0.1/quest", got.get(1).getAsString("webcallback"));
        assertEquals("9000", got.get(2).getAsString("text"));
        assertEquals("{\"mode\":\"duo\"}", got.get(2).getAsString("json"));
        assertArrayEquals(new byte[] {1, 2, 3}, got.get(2).getAsByteArray("payload"));
        assertEquals("{\"round\":2}", got.get(3).getAsString("json"));
        assertEquals("127.0.0.1", got.get(4).getAsString("displaytitle"));
        assertTrue(states.contains(SyncState.Finished));

        long myText = rows(OmletModel.ObjectsWithSender.getUri(FeedsTest.app()), "type='text' AND senderOwned=1").get(0).getAsLong("_id");
        long bobsText = got.get(0).getAsLong("_id");
        messaging.like(bobsText);
        waitFor("the like on the server", () -> likeOf(onServer, api.auth().getAccount()).contains("\"Tally\":1"));
        messaging.resetLikes(bobsText);
        waitFor("the like reset", () -> likeOf(onServer, api.auth().getAccount()).contains("\"Tally\":0"));
        LDMessage like = new LDMessage();
        like.Owner = bob.id;
        like.Id = mine.get(0).Id;
        write(bob, onServer.key, "like", "{\"Tally\":2}", SerializationUtils.toJson(like));
        waitFor("bob's like", () -> "2".equals(object(myText).getAsString("likecount")));

        assertTrue(messaging.delete(myText, true));
        waitFor("our text deleted for all", () -> Boolean.TRUE.equals(onServer.get(mine.get(0).Id).Deleted));
        assertTrue(messaging.delete(got.get(2).getAsLong("_id"), false));
        assertTrue(rows(OmletModel.Objects.getUri(FeedsTest.app()), "_id=" + got.get(2).getAsLong("_id")).isEmpty());
        LDDeleteMessageRequest gone = new LDDeleteMessageRequest();
        gone.Feed = onServer.key;
        gone.Id = last(onServer, "rdl", bob.id).Id;
        Feeds.act(bob, gone);
        waitFor("bob's story gone", () -> fromBob(bob).size() == all.length - 2);
        assertEquals(got.get(3).getAsString("_id"), rows(chat).get(0).getAsString("renderableid"));
    }

    private static List<String> types(List<LDMessage> messages) {
        List<String> types = new ArrayList<>();
        for (LDMessage m : messages) {
            types.add(m.Id.Type);
        }
        return types;
    }

    private static List<ContentValues> fromBob(Account bob) {
        return rows(OmletModel.ObjectsWithSender.getUri(FeedsTest.app()), "senderAccount=? AND type NOT LIKE '!%'", bob.id);
    }

    private static ContentValues object(long id) {
        return rows(OmletModel.Objects.getUri(FeedsTest.app()), "_id=" + id).get(0);
    }

    private static String likeOf(Feeds.Feed f, String account) {
        for (LDMessage m : f.messages()) {
            if ("like".equals(m.Id.Type) && account.equals(m.Owner)) {
                return new String(m.Body);
            }
        }
        return "";
    }

    private static LDMessage last(Feeds.Feed f, String type, String owner) {
        LDMessage last = null;
        for (LDMessage m : f.messages()) {
            if (type.equals(m.Id.Type) && owner.equals(m.Owner)) {
                last = m;
            }
        }
        return last;
    }

    /** Collects the objects reported sent. */
    private static final class Delivery implements MessageDeliveryListener {
        final List<Long> sent;

        Delivery(List<Long> sent) {
            this.sent = sent;
        }

        @Override
        public void onObjectSent(long id) {
            sent.add(id);
        }

        @Override
        public void onDeliveryComplete(long id) {
        }

        @Override
        public void onObjectDeliveryScheduled(long id, int attempt) {
        }

        @Override
        public void onAttachmentTransferBegin(long id, int idx, int count) {
        }

        @Override
        public void onAttachmentTransferComplete(long id, int idx, int count) {
        }

        @Override
        public void onAttachmentTransferFailed(long id, int idx, int count) {
        }

        @Override
        public void onAttachmentProgress(long id, int idx, int count, long sent, long total, long start, long time) {
        }
    }
}
