/*
 * Signs in, opens a chat with peer bob, then sends one of each sendable kind and checks what
 * reaches the server in the order sent. Bob writes copies of the same messages back, and the test
 * checks what the content provider stores for each. It then covers likes in both directions,
 * deleting for everyone, deleting only locally, and a delete by the peer. Sync states and
 * sent-object ids are collected by listeners and read inside waitFor conditions. The helpers scan
 * the server's copy of the feed.
 */
package obverix.omlib;

import static obverix.omlib.FeedsTest.rows;
import static obverix.omlib.FeedsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.longdan.LDProtocols.LDDeleteMessageRequest;
import obverix.longdan.LDProtocols.LDSticker;
import obverix.longdan.LDProtocols.LDStickerPackInfo;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletMessagingApi;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.interfaces.SyncStateListener.SyncState;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.AudioSendable;
import obverix.omlib.sendable.JsonSendable;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.sendable.StickerSendable;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.Blobs;
import standin.server.Feeds;
import standin.server.StandinServer;
import standin.server.StoreItems;

/** L5: this device and a peer that the server side drives exchange every kind of message in a chat. */
public class MessagingTest extends StandinTestBase {
    @Test
    public void sendReceiveLikeAndDeleteEveryKindOfMessageWithAPeer() throws Exception {
        OmletApi api = FeedsTest.signIn("player1");
        OmletMessagingApi messaging = api.messaging();
        // These lists allow appending while waitFor conditions iterate them.
        List<SyncState> states = new CopyOnWriteArrayList<>();
        messaging.registerSyncStateListener(states::add);
        List<Long> sent = new CopyOnWriteArrayList<>();
        messaging.registerDeliveryListener(new Delivery(sent));
        Account bob = Feeds.peer("bob");
        Uri chat = api.feeds().getOrCreateFeedWithAccounts(new ArrayList<>(List.of(bob.id)));
        Feeds.Feed onServer = FeedsTest.waitForFeed(chat);
        File dir = FeedsTest.app().getCacheDir();
        File png = new File(dir, "cat.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File notes = Files.write(new File(dir, "notes.txt").toPath(), "raid at 9".getBytes()).toFile();
        File voice = Files.write(new File(dir, "voice.amr").toPath(), new byte[] {'#', '!', 'A', 'M', 'R', 10, 1, 2}).toFile();

        LDSticker cat = new LDSticker();
        cat.Id = "cat";
        cat.Name = "Cat";
        // One uploaded blob is used for both the thumbnail and the full-size sticker image.
        cat.ThumbnailBlobLinkString = cat.FullsizeBlobLinkString = api.blobs().uploadBlobWithProgress(png, new BlobsTest.Upload(), "image/png", null).blobLinkString;
        // The pack is published and granted to this account on the server, and then has to arrive
        // as a local stickers row.
        StoreItems.grant(Feeds.account(api.auth().getAccount()), StoreItems.publishStickerPack("system", "Cats", List.of(cat), List.of("chattable")));
        waitFor("the sticker pack", () -> !rows(OmletModel.Stickers.getUri(FeedsTest.app())).isEmpty());
        LDStickerPackInfo pack = SerializationUtils.fromJson(
                rows(OmletModel.Stickers.getUri(FeedsTest.app())).get(0).getAsString("json"), LDStickerPackInfo.class);
        // The sticker is taken from the synced pack, not from the local LDSticker, so that its
        // blob link is the one the client stores.
        LDSticker sticker = pack.UserMutableContainer.StickerPackInfoUserMutable.Stickers.get(0);
        try (InputStream in = FeedsTest.app().getContentResolver().openInputStream(
                OmletModel.Blobs.uriForBlobLink(FeedsTest.app(), sticker.FullsizeBlobLinkString))) {
            // The blob the client serves for the sticker's link must hold the same bytes as the
            // PNG file.
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }

        JsonSendable comment = new JsonSendable("comment");
        comment.getBodyAsJson().put("text", "gg");
        comment.setJsonMetadata(new JSONObject("{\"round\":2}"));
        // Nine sendables. storyForUrl yields an "rdl" message, which is why "rdl" appears twice in
        // the type list below.
        Sendable[] all = {
                SendUtils.createText("hello bob"),
                SendUtils.createRdl().setNoun("quest").setDisplayTitle("Dragon").setWebCallback("http://127.0.0.1/quest")
                        .setJsonMetadata(new JSONObject("{\"level\":3}")),
                SendUtils.createCustom("+score").setText("9000").setJsonMetadata(new JSONObject("{\"mode\":\"duo\"}"))
                        .setPayload(new byte[] {1, 2, 3}),
                comment, messaging.storyForUrl(Uri.parse(StandinServer.BASE_URL + "/guides/raid")),
                SendUtils.createPicture(Uri.fromFile(png)), SendUtils.createFile(Uri.fromFile(notes), "text/plain"),
                new AudioSendable(Uri.fromFile(voice), "audio/amr"), new StickerSendable(sticker, FeedsTest.app())};
        for (Sendable s : all) {
            messaging.send(chat, s);
        }
        // Each of the nine must be reported through onObjectSent.
        waitFor("every object sent", () -> sent.size() == all.length);
        List<LDMessage> mine = onServer.messages();
        // Keeps only messages owned by this account, dropping "ref" messages and types that start
        // with "!", so the list matches the nine sends in order.
        mine.removeIf(m -> !api.auth().getAccount().equals(m.Owner) || m.Id.Type.startsWith("!") || m.Id.Type.equals("ref"));
        assertEquals(List.of("text", "rdl", "+score", "comment", "rdl", "picture", "file", "audio", "sticker"), types(mine));
        // The blob references on the server must name four distinct sources once every upload has
        // finished.
        waitFor("a reference for each blob", () -> refs(onServer).stream().map(r -> r.Source).distinct().count() == 4);
        // One of those blobs holds the text file's contents.
        assertTrue(refs(onServer).stream().anyMatch(r -> new String(Blobs.get(r.Source).bytes).equals("raid at 9")));
        for (LDMessage m : mine) {
            // Bob writes back each message with the same type and body, creating nine objects in
            // the local store whose sender is bob.
            write(bob, onServer.key, m.Id.Type, new String(m.Body, "UTF-8"));
        }
        waitFor("bob's copies", () -> fromBob(bob).size() == all.length);
        // Rows are in _id order: 0 text, 1 rdl, 2 +score, 3 comment, 4 story, 5 picture, 6 file, 7
        // audio, 8 sticker.
        List<ContentValues> got = fromBob(bob);
        assertEquals("hello bob", got.get(0).getAsString("text"));
        assertEquals("{\"level\":3}", got.get(1).getAsString("json"));
        assertEquals("http://127.0.0.1/quest", got.get(1).getAsString("webcallback"));
        assertEquals("{\"mode\":\"duo\"}", got.get(2).getAsString("json"));
        assertArrayEquals(new byte[] {1, 2, 3}, got.get(2).getAsByteArray("payload"));
        assertEquals("{\"round\":2}", got.get(3).getAsString("json"));
        assertEquals("127.0.0.1", got.get(4).getAsString("displaytitle"));
        // Width of the 64 by 48 PNG sent as a picture.
        assertEquals(64, (int) got.get(5).getAsInteger("fullsizewidth"));
        try (InputStream in = FeedsTest.app().getContentResolver().openInputStream(
                OmletModel.Blobs.uriForBlob(FeedsTest.app(), got.get(6).getAsByteArray("filehash")))) {
            assertEquals("raid at 9", new String(in.readAllBytes()));
        }
        assertEquals("audio/amr", got.get(7).getAsString("mimetype"));
        assertEquals("Cat", got.get(8).getAsString("customname"));
        assertTrue(states.contains(SyncState.Finished));

        // This account's own text message, the first row with type text that it sent.
        long myText = rows(OmletModel.ObjectsWithSender.getUri(FeedsTest.app()), "type='text' AND senderOwned=1").get(0).getAsLong("_id");
        long bobsText = got.get(0).getAsLong("_id");
        messaging.like(bobsText);
        // A like sets this account's tally on the server to 1, and resetLikes puts it back to 0.
        waitFor("the like on the server", () -> likeOf(onServer, api.auth().getAccount()).contains("\"Tally\":1"));
        messaging.resetLikes(bobsText);
        waitFor("the like reset", () -> likeOf(onServer, api.auth().getAccount()).contains("\"Tally\":0"));
        LDMessage like = new LDMessage();
        like.Owner = bob.id;
        like.Id = mine.get(0).Id;
        // Bob's like is keyed by the JSON of an LDMessage holding bob as owner and the id of our
        // first text, so a tally of 2 lands on that text.
        write(bob, onServer.key, "like", "{\"Tally\":2}", SerializationUtils.toJson(like));
        waitFor("bob's like", () -> "2".equals(object(myText).getAsString("likecount")));

        // Deleting with true removes the message for all, which the server marks as Deleted.
        assertTrue(messaging.delete(myText, true));
        waitFor("our text deleted for all", () -> Boolean.TRUE.equals(onServer.get(mine.get(0).Id).Deleted));
        // Deleting with false removes only the local row of bob's +score copy, which the next line
        // checks.
        assertTrue(messaging.delete(got.get(2).getAsLong("_id"), false));
        assertTrue(rows(OmletModel.Objects.getUri(FeedsTest.app()), "_id=" + got.get(2).getAsLong("_id")).isEmpty());
        LDDeleteMessageRequest gone = new LDDeleteMessageRequest();
        gone.Feed = onServer.key;
        // The last sticker bob owns on the server is the one he deletes.
        gone.Id = last(onServer, "sticker", bob.id).Id;
        Feeds.act(bob, gone);
        // Nine minus two: the +score removed locally and the sticker bob deleted.
        waitFor("bob's sticker gone", () -> fromBob(bob).size() == all.length - 2);
        // With the sticker gone, the chat row's renderable object is bob's audio copy, row 7.
        assertEquals(got.get(7).getAsString("_id"), rows(chat).get(0).getAsString("renderableid"));
    }

    /**
     * Collects every "ref" message body in the server feed as a blob reference.
     */
    private static List<BlobReferenceObj> refs(Feeds.Feed f) {
        List<BlobReferenceObj> refs = new ArrayList<>();
        for (LDMessage m : f.messages()) {
            if ("ref".equals(m.Id.Type)) {
                refs.add(SerializationUtils.fromJson(m.Body, BlobReferenceObj.class));
            }
        }
        return refs;
    }

    private static List<String> types(List<LDMessage> messages) {
        List<String> types = new ArrayList<>();
        for (LDMessage m : messages) {
            types.add(m.Id.Type);
        }
        return types;
    }

    /**
     * Objects sent by bob, leaving out types that start with "!", in _id order through rows().
     */
    private static List<ContentValues> fromBob(Account bob) {
        return rows(OmletModel.ObjectsWithSender.getUri(FeedsTest.app()), "senderAccount=? AND type NOT LIKE '!%'", bob.id);
    }

    private static ContentValues object(long id) {
        return rows(OmletModel.Objects.getUri(FeedsTest.app()), "_id=" + id).get(0);
    }

    /**
     * Gives an empty string instead of null when there is no like, so callers can call contains()
     * straight away.
     */
    private static String likeOf(Feeds.Feed f, String account) {
        for (LDMessage m : f.messages()) {
            if ("like".equals(m.Id.Type) && account.equals(m.Owner)) {
                return new String(m.Body);
            }
        }
        return "";
    }

    /**
     * Scans the whole feed and keeps the final match, or returns null if nothing matches.
     */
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
        /**
         * Ids passed to onObjectSent; every other callback is ignored.
         */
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
