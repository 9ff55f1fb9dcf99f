/*
 * Hashes values for key lookups, using content-based hashing for byte arrays instead of identity
 * hashing.
 */
package obverix.omlib.db.util;

import java.util.Arrays;

public class OMBase {
    public static long safeHashCode(Object value) {
        if(value instanceof byte[]) {
            return Arrays.hashCode((byte[])value);
        } else {
            return value.hashCode();
        }
    }
}
