/*
 * Round-trips a UTF-8 login query string through AESCryptography with a freshly generated 16-byte
 * key. The test checks that the ciphertext differs from the input and that decrypting it restores
 * every byte.
 */
package net.evledex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The web-service envelope rests on AES-128-CBC with a random key: what is encrypted decrypts back.
@RunWith(RobolectricTestRunner.class)
public class AESCryptographyTest {
    @Test
    public void encryptedDataDecryptsToTheSameBytes() {
        byte[] key = AESCryptography.randomDataOfLength(16);
        byte[] plain = "verb=LOGIN&email=a@b.example".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AESCryptography.encryptedDataForData(plain, key);
        // Catches an encrypt call that hands back its input unchanged, which would let the
        // round-trip check below pass trivially.
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, AESCryptography.decryptedDataForData(encrypted, key));
    }
}
