/*
 * Turns a Base64 or PEM public key into a PublicKey, then encrypts short UTF-8 strings with it.
 * The result is raw ciphertext bytes for the caller to encode as needed.
 */
package helper;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** Encrypts card fields with the gateway's RSA public key (PKCS#1 v1.5 padding). */
public class RsaHelper {

    /** Reads an X.509 public key given in Base64, with or without PEM armour. */
    public static PublicKey loadPublicKey(String key) throws GeneralSecurityException, IOException {
        // The regex removes armour lines such as "-----BEGIN PUBLIC KEY-----", and then all
        // whitespace is removed so that line breaks do not reach the decoder.
        String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("The public key is not Base64", e);
        }
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo; other key encodings make
        // generatePublic throw.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public byte[] RSAEncrypt(String plain, PublicKey key) throws GeneralSecurityException {
        // PKCS#1 v1.5 padding caps the input at the key size in bytes minus 11, for example 245
        // bytes with a 2048-bit key, and longer input throws. The padding is random, so the same
        // input gives a different result each time.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    }
}
