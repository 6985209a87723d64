package com.galleza.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts a message for the login request: AES/CBC/PKCS5Padding with the first 16 bytes of
 * SHA-256(seed) as key and a random 16-byte IV. IV, key and ciphertext are given as lowercase hex.
 */
public final class MsgScrambler {

    public static class MessageHolder {
        public final String IV;
        public final String Key;
        public final String Scrambled;

        MessageHolder(String iv, String key, String scrambled) {
            this.IV = iv;
            this.Key = key;
            this.Scrambled = scrambled;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private MsgScrambler() {
    }

    /**
     * Returns null when the platform refuses the cipher.
     */
    public static MessageHolder scramble(String seed, String plain) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] scrambled = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            return new MessageHolder(MessageDigestEngine.toHex(iv), MessageDigestEngine.toHex(key),
                    MessageDigestEngine.toHex(scrambled));
        } catch (GeneralSecurityException e) {
            Timber.e(e);
            return null;
        }
    }
}
