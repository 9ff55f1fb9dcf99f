/*
 * Serialises a map from long to long into a byte array and reads it back. The layout is a
 * big-endian long count followed by that many key/value pairs of longs, so encode and decode must
 * keep the same order of fields.
 */
package obverix.omlib.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LikeEncoder {
    public static byte[] encode(Map<Long, Long> likeMap) {
        // A null or empty map encodes to null, and decode turns null back into an empty map.
        if(likeMap == null || likeMap.isEmpty()) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * (likeMap.size() + 1));
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Example: {5→7} encodes to 24 bytes: the count 1, then 5, then 7, each as an 8-byte
            // long.
            dos.writeLong(likeMap.size());
            for(Map.Entry<Long, Long> entry : likeMap.entrySet()) {
                dos.writeLong(entry.getKey());
                dos.writeLong(entry.getValue());
            }
            dos.close();
        } catch (IOException e) {
            // We only catch IOExceptions because our bytearray based implementation
            // can't otherwise throw errors.  If that changes, we should too.
            throw new IllegalStateException(e);
        }
        return baos.toByteArray();
    }

    public static Map<Long, Long> decode(byte[] b) {
        if(b == null) return new HashMap<Long, Long>();
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bis);

        try {
            long size = dis.readLong();
            // The count is cast to int to size the map; input cut short makes readLong throw,
            // which is reported as IllegalArgumentException.
            HashMap<Long, Long> map = new HashMap<Long, Long>((int)size);
            for(int i=0; i<size; i++) {
                long key = dis.readLong();
                long value = dis.readLong();
                map.put(key, value);
            }
            return map;
        } catch(IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
