/*
 * Builds a sticker message from an LDSticker. The sticker's id, size and name go into the body.
 * Its two blob link strings become hashes through the LongdanClient from LongdanClientHelper, so a
 * Context is required. Two PNG references are then added, the thumbnail first and the full size
 * second. A JSONException becomes an IllegalArgumentException.
 */
package obverix.omlib.sendable;

import android.content.Context;
import android.util.Base64;

import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.longdan.LDProtocols.LDSticker;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.service.LongdanClientHelper;

import org.json.JSONException;

public class StickerSendable extends JsonSendable {
    public static final String TYPE = ObjTypes.STICKER;

    /**
     * Takes an LDSticker and attaches its thumbnail and full sized images
     * for posting in a feed.
     */
    public StickerSendable(LDSticker sticker, Context c) {
        super(TYPE);

        try {

            mBody.put("uuid", sticker.Id);
            mBody.put("fullSizeWidth", sticker.Width);
            mBody.put("fullSizeHeight", sticker.Height);
            mBody.put("customName", sticker.Name);

            LongdanClient client = LongdanClientHelper.getInstance(c);

            byte[] thumbnailHash = client.Blob.hashFromLongdanUrl(sticker.ThumbnailBlobLinkString);
            byte[] fullsizeHash = client.Blob.hashFromLongdanUrl(sticker.FullsizeBlobLinkString);

            // Both references are attached as PNG images.
            BlobReferenceObj thumbnailRef = new BlobReferenceObj();
            thumbnailRef.Hash = thumbnailHash;
            thumbnailRef.MimeType = "image/png";
            // Only the thumbnail gets a PushType and the thumbnail category. The full-size
            // reference keeps its default PushType and a null category.
            thumbnailRef.PushType = TYPE;
            thumbnailRef.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
            mAttachments.add(thumbnailRef);

            BlobReferenceObj fullsizeRef = new BlobReferenceObj();
            fullsizeRef.Hash = fullsizeHash;
            fullsizeRef.MimeType = "image/png";
            fullsizeRef.Category = null;
            mAttachments.add(fullsizeRef);

            // These hashes use the same Base64 NO_WRAP form as addAttachment. They are written
            // directly, so the list holds each reference exactly once.
            mBody.put("fullSizeHash", Base64.encodeToString(fullsizeHash, Base64.NO_WRAP));
            mBody.put("thumbnailHash", Base64.encodeToString(thumbnailHash, Base64.NO_WRAP));

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
