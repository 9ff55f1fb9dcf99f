package obverix.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * X25519 (RFC 7748) over 32-byte little-endian keys, using BouncyCastle.
 */
public class Curve25519 {

    /**
     * Writes into P the public key of the private key k. The signing-key output s is not
     * produced and may be null.
     */
    public static void keygen(byte[] P, byte[] s, byte[] k) {
        X25519.scalarMultBase(k, 0, P, 0);
    }

    /** Writes into Z the shared secret X25519(k, P). */
    public static void curve(byte[] Z, byte[] k, byte[] P) {
        X25519.scalarMult(k, 0, P, 0, Z, 0);
    }

    /** Clamps a private key in place. */
    public static void clamp(byte[] k) {
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
    }
}
