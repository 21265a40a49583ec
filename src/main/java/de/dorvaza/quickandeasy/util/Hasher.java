/*
 * Computes MD5 hashes of strings and renders them as lowercase hex through toHex.
 */
package de.dorvaza.quickandeasy.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hasher {

    public final MessageDigest digest;

    public Hasher() {
        try {
            this.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Kein MD5-Algorithmus vorhanden.", ex);
        }
    }

    public static String toHex(byte[] hash) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // %02x pads to two digits and prints a negative byte as unsigned, so byte -1 becomes
            // ff and 5 becomes 05.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public final String hash(String str) {
        // getBytes uses the platform default charset; digest() also resets the shared
        // MessageDigest for the next call.
        final byte[] hash = digest.digest(str.getBytes());
        return toHex(hash);
    }
}
