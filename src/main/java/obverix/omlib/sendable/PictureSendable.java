package obverix.omlib.sendable;

import android.net.Uri;

import org.json.JSONException;

/**
 * A convenience class to share pictures.
 */
public class PictureSendable extends JsonSendable {
    public static final String TYPE = ObjTypes.PICTURE;

    /**
     * Package-private, so outside code creates pictures through SendUtils.createPicture.
     */
    PictureSendable(Uri imageUri) {
        super(TYPE);
        // Only JSONException is caught, so a null imageUri escapes as NullPointerException. The
        // body holds the uri string under "_imageUrl".
        try {
            // FIXME: this is a hack. should not reference by url!!
            // or if so, should explicitly piggyback on blob servers
            mBody.putOpt("_imageUrl", imageUri.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
