package obverix.omlib.sendable;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Builder for renderable data (ObjTypes.RDL). Every setter returns this for chaining.
 */
public class RdlSendable extends JsonSendable {
    public RdlSendable() {
        super(ObjTypes.RDL);
    }

    /**
     * The semantic name for this object type.
     */
    public RdlSendable setNoun(String noun) {
        try {
            // putOpt skips null values. Calling a setter with null does not clear a value set
            // earlier; only setDisplayThumbnailUrl removes on null.
            mBody.putOpt("noun", noun);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public RdlSendable setDisplayTitle(String title) {
        try {
            mBody.putOpt("displayTitle", title);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public RdlSendable setDisplayText(String text) {
        try {
            mBody.putOpt("displayText", text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public RdlSendable setDisplayCaption(String caption) {
        try {
            mBody.putOpt("displayCaption", caption);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public RdlSendable setJsonMetadata(JSONObject json) {
        try {
            // Stored as its string, as OMObject.json reads it. A null json changes nothing.
            mBody.putOpt("json", json == null ? null : json.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * @param payload private data that may be manipulated by the application owning the
     *                {@link obverix.omlib.ui.util.viewhandler.RdlViewHandler}.
     */
    public RdlSendable setPayload(byte[] payload) {
        try {
            // put, not putOpt. A null payload fails in Base64 and becomes
            // IllegalArgumentException. DEFAULT encoding may contain line breaks.
            mBody.put("payload", Base64.encodeToString(payload, Base64.DEFAULT));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * A URI string to send in a resource request
     * for the data where this object came from.
     */
    public RdlSendable setCallback(String callback) {
        try {
            mBody.putOpt("callback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
    /**
     * Written under "webCallback", separate from the "callback" key.
     */
    public RdlSendable setWebCallback(String callback) {
        try {
            mBody.putOpt("webCallback", callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public RdlSendable setDisplayThumbnailUrl(String displayThumbnailUrl) {
        // Null removes the key so that a cleared thumbnail is not sent.
        if (displayThumbnailUrl == null) {
            mBody.remove("displayThumbnailUrl");
        } else {
            try {
                mBody.putOpt("displayThumbnailUrl", displayThumbnailUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return this;
    }
}
