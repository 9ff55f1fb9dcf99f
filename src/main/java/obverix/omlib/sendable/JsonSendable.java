/*
 * Holds one outgoing message as a type string, a JSON body, a list of blob references and a
 * message id. Each constructor gets a new id from ClientMessagingUtils.generateMessageId(), which
 * setId can later replace. Subclasses write body keys and add to mAttachments directly; getBody
 * turns the JSON into bytes only when it is called.
 */
package obverix.omlib.sendable;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.omlib.client.ClientMessagingUtils;
import obverix.omlib.interfaces.Sendable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSendable implements Sendable {
    public static final String SENDABLE = "Sendable";
    public static final String KEY_NOTIFY = "notify";
    public static final String KEY_SILENT = "silent";

    protected final String mType;
    protected final JSONObject mBody;
    protected final List<BlobReferenceObj> mAttachments;
    protected byte[] mMsgId;

    public JsonSendable(String type) {
        mType = type;
        mBody = new JSONObject();
        // The initial capacity of 5 is only a starting size, and the list grows past it.
        mAttachments = new ArrayList<BlobReferenceObj>(5);
        mMsgId = ClientMessagingUtils.generateMessageId();
    }

    public JsonSendable(String type, JSONObject body) {
        mType = type;
        // The caller's JSONObject is kept, not copied, so later setter calls also change the
        // caller's object.
        mBody = body;
        mAttachments = new ArrayList<BlobReferenceObj>(5);
        mMsgId = ClientMessagingUtils.generateMessageId();
    }

    public String getType() {
        return mType;
    }

    public byte[] getId() {
        return mMsgId;
    }

    public void setId(byte[] id) {
        mMsgId = id;
    }

    public byte[] getBody() {
        // String.getBytes() with no argument encodes with the platform default charset.
        return mBody.toString().getBytes();
    }

    public List<BlobReferenceObj> getAttachments() {
        return mAttachments;
    }

    /**
     * Each call appends to the list, so reusing a key keeps both references in the list while the
     * body holds only the newest hash.
     */
    public void addAttachment(String key, BlobReferenceObj attachmentHash) {
        try {
            mAttachments.add(attachmentHash);
            String b64Hash = Base64.encodeToString(attachmentHash.Hash, Base64.NO_WRAP);
            if (mBody.has(key)) {
                mBody.remove(key);
            }
            mBody.put(key, b64Hash);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getBodyAsJson() {
        return mBody;
    }

    /**
     * Set domain-specific metadata to be displayed by the host.
     */
    public JsonSendable setJsonMetadata(JSONObject json) {
        try {
            // A null json removes the "json" key. Any other value is stored as its string.
            if (json == null) {
                mBody.remove("json");
            } else {
                mBody.putOpt("json", json.toString());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
