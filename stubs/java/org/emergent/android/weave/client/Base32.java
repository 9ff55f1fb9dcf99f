// Stand-in for the Base32 class of the weave client library (org.emergent.android.weave.client; no registry serves it): hands on to commons-codec's RFC 4648 Base32.
package org.emergent.android.weave.client;

import java.util.Locale;

/**
 * RFC 4648 Base32. Encoding gives the original form (upper case, '=' padded); decoding also
 * accepts lower case and missing padding.
 */
public class Base32 {

    /** Encodes bytes in upper case with '=' padding. */
    public static String encodeOriginal(byte[] data) {
        return new org.apache.commons.codec.binary.Base32().encodeAsString(data);
    }

    /** Decodes a Base32 string, upper or lower case, padded or not. */
    public static byte[] decode(String encoded) {
        return new org.apache.commons.codec.binary.Base32().decode(encoded.toUpperCase(Locale.US));
    }
}
