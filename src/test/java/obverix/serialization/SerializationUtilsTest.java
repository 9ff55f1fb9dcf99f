/*
 * Checks SerializationUtils against LDProtocols classes under Robolectric, which supplies
 * android.util.Base64. One test pins the exact JSON of a request and parses it back. The other
 * feeds base64 with line breaks and checks that a feed survives a toString-then-parse round trip.
 */
package obverix.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LDProtocols;

@RunWith(RobolectricTestRunner.class)
public class SerializationUtilsTest {

    /** Requests go on the wire under their serialized names, with byte[] as base64 and nulls left out. */
    @Test
    public void requestWireJsonUsesSerializedNamesAndBase64() {
        LDProtocols.LDGetUploadTicketRequest req = new LDProtocols.LDGetUploadTicketRequest();
        req.Account = "acc";
        req.Metadata = new LDProtocols.LDBlobMetadata();
        // These three bytes encode to "+/8+", so the expected string holds both '+' and '/' and
        // would not match if the URL-safe base64 alphabet were written.
        req.Metadata.Hash = new byte[] {(byte) 0xfb, (byte) 0xff, 0x3e};
        req.Metadata.Size = 3;
        req.Metadata.MimeType = "image/png";
        String json = SerializationUtils.toJsonString(req);
        assertEquals("{\"a\":\"acc\",\"m\":{\"h\":\"+/8+\",\"s\":3,\"m\":\"image/png\"},\"p\":false,\"e\":false}", json);
        assertEquals(req, SerializationUtils.fromJson(json, LDProtocols.LDGetUploadTicketRequest.class));
    }

    /** Payloads written with Base64.DEFAULT carry line breaks and must still read back. */
    @Test
    public void readsWrappedBase64AndKeepsFeedKeysStable() {
        byte[] key = new byte[80];
        // 80 bytes give 108 base64 characters, past the 76 at which Base64.DEFAULT breaks a line,
        // so the payload carries an embedded newline.
        for (int i = 0; i < key.length; i++) key[i] = (byte) i;
        String wrapped = Base64.encodeToString(key, Base64.DEFAULT);
        LDProtocols.LDFeed feed = SerializationUtils.fromJson(
                "{\"a\":\"x\",\"t\":\"k\",\"k\":\"" + wrapped.replace("\n", "\\n") + "\"}", LDProtocols.LDFeed.class);
        assertArrayEquals(key, feed.Key);
        assertEquals(feed.toString(), SerializationUtils.fromJson(feed.toString(), LDProtocols.LDFeed.class).toString());
    }
}
