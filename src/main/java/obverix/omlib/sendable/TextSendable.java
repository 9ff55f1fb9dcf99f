/*
 * Wraps a string as a "text" message, keeping the raw string for getText beside the JSON body.
 */
package obverix.omlib.sendable;

import org.json.JSONException;

/**
 * A simple utility class for sending text.
 */
public class TextSendable extends JsonSendable  {
    public static final String TYPE = ObjTypes.TEXT;
    private String mText;

    TextSendable(String text) {
        super(TYPE);
        mText = text;
        try {
            // A null text leaves out the "text" key, since putOpt skips null values.
            mBody.putOpt("text", text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getText() {
        return mText;
    }
}
