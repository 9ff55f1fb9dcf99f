package obverix.omlib.sendable;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

/**
 * A custom sendable is an object type defined in user code where the app requires
 * no host support for displaying or interpreting the message.
 */
public class CustomSendable extends JsonSendable {
    /**
     * Same value as ObjTypes.PREFIX_USER. Every custom type string must start with it.
     */
    public static final String PREFIX = "+";

    /**
     * @param type the name of the type of object being sent. e.g. "+com.example.postcard"
     */
    public CustomSendable(String type) {
        super(type);
        // This check can only run after super(type). A null type throws NullPointerException here,
        // not IllegalArgumentException.
        if (!type.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Custom type must have prefix '+'.");
        }
    }

    /**
     * Each setter returns this, so calls can be chained.
     */
    public CustomSendable setText(String text) {
        try {
            mBody.putOpt("text", text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public CustomSendable setJsonMetadata(JSONObject json) {
        try {
            // Stored as its string, as OMObject.json reads it. A null json changes nothing.
            mBody.putOpt("json", json == null ? null : json.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CustomSendable setPayload(byte[] payload) {
        try {
            // Base64.DEFAULT inserts line breaks into long payloads. A null payload fails inside
            // the try and becomes IllegalArgumentException.
            mBody.put("payload", Base64.encodeToString(payload, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CustomSendable setMimeType(String mimeType) {
        try {
            mBody.putOpt("mimeType", mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CustomSendable setCallback(String callback) {
        try {
            mBody.putOpt("callback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param attachmentUri media to attach to the protocol definiton that can be given to an app
     *                      on receipt using {@link obverix.omlib.client.ClientBlobUtils}.
     */
    public CustomSendable setAttachmentUri(Uri attachmentUri) {
        try {
            // Uses the same "fileUrl" key as FileSendable and AudioSendable.
            mBody.putOpt("fileUrl", attachmentUri.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public CustomSendable setThumbnailUrl(String thumbnailUrl) {
        // Null removes the key. The other setters use putOpt, which leaves an earlier value
        // untouched on null.
        if (thumbnailUrl == null) {
            mBody.remove("thumbnailUrl");
        } else {
            try {
                mBody.putOpt("thumbnailUrl", thumbnailUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return this;
    }
}
