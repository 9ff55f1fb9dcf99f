// Stand-in for the backend's app store (plain stand-in): sticker packs, handed to accounts by "!itemId"
// messages from "system" in their own control feed, and looked up by LDGetItemInfoRequest; kept in memory.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetItemInfoRequest;
import obverix.longdan.LDProtocols.LDGetItemInfoResponse;
import obverix.longdan.LDProtocols.LDItemId;
import obverix.longdan.LDProtocols.LDItemInfoContainer;
import obverix.longdan.LDProtocols.LDItemInfoUserMutableContainer;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDSticker;
import obverix.longdan.LDProtocols.LDStickerPackInfo;
import obverix.longdan.LDProtocols.LDStickerPackInfoUserMutable;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.StandinServer.Fault;

public final class StoreItems {
    private static final Map<String, LDStickerPackInfo> PACKS = new ConcurrentHashMap<>();

    private StoreItems() {}

    static void install() {
        StandinServer.onReset(PACKS::clear);
        Feeds.as(LDGetItemInfoRequest.class, (who, s, q) -> {
            LDStickerPackInfo pack = q.ItemId == null ? null : PACKS.get(q.ItemId.toString());
            if (pack == null) {
                throw new Fault("ItemNotFound", String.valueOf(q.ItemId));
            }
            LDGetItemInfoResponse r = new LDGetItemInfoResponse();
            r.ItemInfoContainer = new LDItemInfoContainer();
            r.ItemInfoContainer.StickerPackInfo = pack;
            return r;
        });
    }

    /** Publishes a sticker pack (its stickers' blobs already stored) and returns its item id. */
    public static LDItemId publishStickerPack(String creator, String name, List<LDSticker> stickers, List<String> tags) {
        LDItemId id = new LDItemId();
        id.ItemType = "StickerPack";
        id.Creator = creator;
        id.GivenId = name;
        LDStickerPackInfo pack = new LDStickerPackInfo();
        pack.UserMutableContainer = new LDItemInfoUserMutableContainer();
        pack.UserMutableContainer.StickerPackInfoUserMutable = new LDStickerPackInfoUserMutable();
        pack.UserMutableContainer.StickerPackInfoUserMutable.Name = name;
        pack.UserMutableContainer.StickerPackInfoUserMutable.Stickers = new ArrayList<>(stickers);
        pack.UserMutableContainer.StickerPackInfoUserMutable.Tags = tags;
        PACKS.put(id.toString(), pack);
        return id;
    }

    /** Gives the item to the account: "system" writes its id into the account's own control feed. */
    public static void grant(Account a, LDItemId id) throws Fault {
        LDFeed me = new LDFeed();
        me.Account = a.id;
        me.Kind = "c";
        me.Key = new byte[0];
        synchronized (Feeds.FEEDS) {
            Feeds.Feed f = Feeds.FEEDS.computeIfAbsent(Feeds.id(me), k -> new Feeds.Feed(me));
            f.members.put(a.id, Feeds.PUSH);
            LDMessage m = Feeds.write(f, "system", Feeds.typedId("!itemId", SerializationUtils.toJson(id)), "{}".getBytes(), null);
            Feeds.deliver(null, f.members.keySet(), m);
        }
    }
}
