/*
 * Computes the lowercase hex form of a text's SHA-256 digest; toHex is package-visible so
 * MsgScrambler can print its key, IV and ciphertext in the same form.
 */
package com.galleza.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MessageDigestEngine {

    private MessageDigestEngine() {
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes of text.
     */
    public static String sha256AsHex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform ships SHA-256
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        // Each byte becomes exactly two hex characters, so the builder is sized to the final
        // length.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that >> copies from a negative byte, e.g. byte -1
            // (0xFF) gives high nibble 15, written 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
