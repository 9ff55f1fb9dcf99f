package obverix.omlib.sendable;

import android.net.Uri;
import android.webkit.URLUtil;

import java.io.IOException;

import obverix.omlib.api.OmletApi;
import obverix.omlib.interfaces.Sendable;

/**
 * Message types defined through this object can be rendered meaningfully in Omlet's chat interface.
 */
public final class SendUtils {
    public static TextSendable createText(String text) {
        return new TextSendable(text);
    }

    /**
     * If the text is a valid URL, this attempts to create an Omlet Story item for it.
     * If that fails, or if the text is not a URL, it is sent as a text message.
     */
    public static Sendable createTextOrStory(OmletApi api, String text) {
        // isValidUrl returns false for null or empty text. Such text goes straight to createText,
        // whose body then has no "text" key.
        if (URLUtil.isValidUrl(text)) {
            try {
                // Only IOException falls back to plain text. Any other exception from storyForUrl
                // propagates to the caller.
                return api.messaging().storyForUrl(Uri.parse(text));
            } catch (IOException e) {
                // fall through
            }
        }
        return createText(text);
    }

    /**
     * Custom sendables maintain their information in a JSON structure stored in the database.
     * Data added to the attachment map as an {@link obverix.longdan.LDObjects.BlobReferenceObj}
     * must be a set of static objects that are processed as a snapshot. To facilitate syncing
     * media or to facilitate relinking media if it is deleted from the app, it is better to
     * use {@link obverix.omlib.client.ClientBlobUtils}.
     */
    public static CustomSendable createCustom(String type) {
        // Throws IllegalArgumentException unless type starts with "+".
        return new CustomSendable(type);
    }

    public static PictureSendable createPicture(Uri imageUri) {
        return new PictureSendable(imageUri);
    }

    public static RdlSendable createRdl() {
        return new RdlSendable();
    }

    public static FileSendable createFile(Uri fileUri, String mimeType) {
        return new FileSendable(fileUri, mimeType);
    }
}
