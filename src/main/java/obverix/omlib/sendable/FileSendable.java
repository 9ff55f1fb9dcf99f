package obverix.omlib.sendable;

import android.net.Uri;

/**
 * Used for sharing generic files.
 */
public class FileSendable extends JsonSendable {
    /**
     * @param fileUri the local uri of the file to send.
     * @param mimeType the mime type of the file. e.g. "audio/mpeg"
     */
    public FileSendable(Uri fileUri, String mimeType) {
        super(ObjTypes.FILE);
        try {
            // A null fileUri becomes IllegalArgumentException. A null mimeType is skipped, so the
            // key is absent.
            mBody.putOpt("fileUrl", fileUri.toString());
            mBody.putOpt("mimeType", mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
