package com.zalvotor.security;

import javax.crypto.Cipher;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Encrypts with a service's RSA public key (Base64 X.509 text); the key id tells the service which
 * of its private keys to decrypt with.
 */
public class RSAEncryptor {

    public static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private PublicKey publicKey;
    private int keyID;

    public void initPublicKey(String key) throws GeneralSecurityException {
        // Bad Base64 throws IllegalArgumentException; bytes that are no X.509 RSA key throw
        // InvalidKeySpecException.
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    public int getKeyID() {
        return keyID;
    }

    public void setKeyID(int keyID) {
        this.keyID = keyID;
    }

    /**
     * OAEP with SHA-256 limits the data to the key size minus 66 bytes, e.g. 190 bytes for a
     * 2048-bit key.
     */
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
