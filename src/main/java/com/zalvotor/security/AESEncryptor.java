/*
 * Generates one random AES-256 key and seals data with it, drawing a new random IV on each call
 * and putting it in front of the output so the receiver can decrypt. generateKey must run before
 * getKey or encrypt.
 */
package com.zalvotor.security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * AES-256 in GCM mode with a key generated here; a ciphertext is the 12-byte IV followed by the
 * encrypted bytes and their 128-bit tag.
 */
public class AESEncryptor {

    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12;
    public static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    public void generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey();
    }

    public byte[] getKey() {
        return key.getEncoded();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // A new IV on every call, because GCM must never reuse an IV with the same key.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        // For example, 20 bytes of data give 12 + 20 + 16 = 48 bytes here, since GCM appends the
        // 16-byte tag to the ciphertext.
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }
}
