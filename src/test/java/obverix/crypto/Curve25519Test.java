/*
 * Checks Curve25519 key agreement and key generation. Two random clamped private keys must reach
 * the same shared secret from each other's public keys, and keygen must reproduce a published RFC
 * test vector.
 */
package obverix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class Curve25519Test {

    /**
     * Random 32 bytes are shaped in place by clamp, as X25519 private keys require, before being
     * used.
     */
    private static byte[] privateKey(SecureRandom random) {
        byte[] k = new byte[32];
        random.nextBytes(k);
        Curve25519.clamp(k);
        return k;
    }

    /** The handshake relies on both sides reaching the same secret from each other's public key. */
    @Test
    public void twoKeyPairsAgreeOnTheSharedSecret() {
        SecureRandom random = new SecureRandom();
        byte[] a = privateKey(random), b = privateKey(random);
        byte[] pa = new byte[32], pb = new byte[32];
        // The middle argument is passed as null; keygen writes the public key into the first
        // array.
        Curve25519.keygen(pa, null, a);
        Curve25519.keygen(pb, null, b);
        byte[] za = new byte[32], zb = new byte[32];
        Curve25519.curve(za, a, pb);
        Curve25519.curve(zb, b, pa);
        assertArrayEquals(za, zb);
        // Distinct public keys show the two private keys really differ, so the matching secrets
        // are not the same key reused on both sides.
        assertFalse(Arrays.equals(pa, pb));
    }

    /** RFC 7748 section 6.1: Alice's public key from her private key. */
    @Test
    public void keygenMatchesRfc7748() {
        byte[] k = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
        byte[] p = new byte[32];
        Curve25519.keygen(p, null, k);
        assertArrayEquals(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"), p);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
