package obverix.omlib.sendable;

import android.net.Uri;

/**
 * Used for playing back audio files shared on Omlet.
 */
public class AudioSendable extends JsonSendable {
    /**
     * @param fileUri the local uri of the file to send.
     * @param mimeType the mime type of the file. e.g. "audio/mpeg"
     */
    public AudioSendable(Uri fileUri, String mimeType) {
        super(ObjTypes.AUDIO);
        try {
            // A null fileUri fails inside the try and surfaces as IllegalArgumentException; a null
            // mimeType is left out by putOpt.
            mBody.putOpt("fileUrl", fileUri.toString());
            mBody.putOpt("mimeType", mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
