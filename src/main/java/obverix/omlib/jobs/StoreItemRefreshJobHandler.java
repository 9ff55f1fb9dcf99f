/*
 * Job that fetches a store item's info from the server and, for sticker packs, caches the pack
 * locally. requestComplete first ensures the pack's thumbnail, preview and sticker images are kept
 * as permanent blob sources. It then inserts or updates an OMSticker row keyed by the item id's
 * JSON. Other item types are fetched, but nothing is stored for them.
 */
package obverix.omlib.jobs;

import java.util.Arrays;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMSticker;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

public class StoreItemRefreshJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "STORE_ITEM";

    /**
     * The item to fetch; its ItemType decides the slice and its JSON form becomes the OMSticker
     * key.
     */
    private LDProtocols.LDItemId mItemId;

    public StoreItemRefreshJobHandler(LDProtocols.LDItemId itemId) {
        mItemId = itemId;
    }

    @Override
    public long getSlice() {
        // Jobs for the same item type share a slice value; a null ItemType would throw here.
        return mItemId.ItemType.hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) { }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        LDProtocols.LDGetItemInfoRequest getItemInfoRequest = new LDProtocols.LDGetItemInfoRequest();
        getItemInfoRequest.ItemId = mItemId;
        return client.msgClient().callSynchronous(getItemInfoRequest, LDProtocols.LDGetItemInfoResponse.class);
    }

    @Override
    public void requestComplete(LongdanClient client, Object o, OMSQLiteHelper dbHelper,
                                PostCommit postCommit) {
        LDProtocols.LDGetItemInfoResponse response = (LDProtocols.LDGetItemInfoResponse) o;

        // Assigned only inside the try; since the catch returns, it is always set where it is read
        // below.
        byte[] thumbnailHash;
        if ("StickerPack".equals(mItemId.ItemType)) {
            // The item id's JSON bytes serve as the database key for the sticker row.
            byte[] key = SerializationUtils.toJson(mItemId);
            OMSticker dbSticker = dbHelper.getObjectByKey(OMSticker.class, key);
            LDProtocols.LDStickerPackInfo stickerPackInfo = response.ItemInfoContainer.StickerPackInfo;
            // The pack info as a JSON string, stored on the row and compared later to detect
            // changes.
            String stickerJson = SerializationUtils.toJsonString(stickerPackInfo);
            try {
                LDProtocols.LDStickerPackInfoUserMutable info =
                        stickerPackInfo.UserMutableContainer.StickerPackInfoUserMutable;
                // The first sticker's thumbnail becomes the pack thumbnail; an empty Stickers list
                // throws, is caught below, and the row is left untouched.
                LDProtocols.LDSticker sticker = info.Stickers.get(0);
                thumbnailHash = client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                        sticker.ThumbnailBlobLinkString, sticker.ThumbnailDecryptedHash,
                        "image/png", null);

                if (info.PortraitPreviewPackLink != null) {
                    client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                            info.PortraitPreviewPackLink, info.PortraitEncryptedPreviewHash,
                            "image/png", null);
                }
                if (info.LandscapePreviewPackLink != null) {
                    client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                            info.LandscapePreviewPackLink, info.LandscapeEncryptedPreviewHash,
                            "image/png", null);
                }

                // Each sticker's thumbnail and full-size image are kept as permanent sources only
                // when their link is present.
                for (LDProtocols.LDSticker s : info.Stickers) {
                    if (s.ThumbnailBlobLinkString != null) {
                        client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                                s.ThumbnailBlobLinkString, s.ThumbnailDecryptedHash,
                                "image/png", null);
                    }
                    if (s.FullsizeBlobLinkString != null) {
                        client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                                s.FullsizeBlobLinkString, s.FullsizeDecryptedHash,
                                "image/png", null);
                    }
                }
            } catch (Exception e) {
                OMLog.w("Omlib-job", "Failed to get sticker in pack", e);
                return;
            }

            if (dbSticker == null) {
                dbSticker = new OMSticker();
                dbSticker.itemId = key;
                dbSticker.thumbnailHash = thumbnailHash;
                setInfo(stickerPackInfo, dbSticker, stickerJson);
                dbHelper.insertObject(dbSticker);
            } else if (!Arrays.equals(thumbnailHash, dbSticker.thumbnailHash)
                    || !dbSticker.json.equals(stickerJson)) {
                dbSticker.thumbnailHash = thumbnailHash;
                setInfo(stickerPackInfo, dbSticker, stickerJson);
                dbHelper.updateObject(dbSticker);
            }
        }
    }

    /**
     * Copies the JSON and derives the flags from tags; flags are only ever set to true here, and
     * tags other than the two names are ignored.
     */
    private void setInfo(LDProtocols.LDStickerPackInfo stickerPackInfo, OMSticker sticker, String stickerJson) {
        sticker.json = stickerJson;
        List<String> tags = stickerPackInfo.UserMutableContainer.StickerPackInfoUserMutable.Tags;
        if (tags != null) {
            for (String tag : tags) {
                if ("chattable".equals(tag)) {
                    sticker.chattable = true;
                } else if ("placeable".equals(tag)) {
                    sticker.placeable = true;
                }
            }
        } else {
            // Without tags the sticker is usable in all contexts.
            sticker.chattable = true;
            sticker.placeable = true;
        }
    }
}
