/*
 * Wraps one RSA key pair, or a public key alone, and uses it to encrypt and decrypt byte arrays of
 * any length in padded blocks, sign and verify with SHA-1, and persist the pair. The key material
 * comes from one of three sources: the sizing constructor generates a fresh pair, initWithData
 * restores a pair from the binary layout that exportToData writes, and initWithDERCertificate
 * takes only the public key from an X.509 certificate. On success each source sets keySize,
 * blockSize and maxPlainLen, and the block methods rely on those fields to split and check data.
 * generatePublicKeyCertificateBytes splices the current public key into a fixed certificate
 * template for its key size. Failures are logged or swallowed and reported as null rather than
 * thrown.
 */
package net.evledex.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;

public class RSACryptography {

    /**
     * Log tag for every error and debug message written by this class.
     */
    static final String RSA_TAG = "AsymmetricAlgorithmRSA";
    
    /**
     * Key used by encryptBlock and verify; null until the sizing constructor, initWithData or
     * initWithDERCertificate supplies one.
     */
    public RSAPublicKey publicKey = null;
    /**
     * Key used by decryptBlock and sign, and written by exportToData; it stays null when only a
     * certificate was loaded, so those calls then return null.
     */
    private RSAPrivateKey privateKey = null;
    
    /**
     * Named size matching the key; it is Undefined when no key is loaded or the modulus is not
     * 512, 1024 or 2048 bits, and generatePublicKeyCertificateBytes then returns null.
     */
    public RSACryptographyKeySize keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
    /**
     * Bytes per RSA ciphertext block, the modulus bits divided by 8, so 2048 gives 256;
     * decryptBlock accepts only inputs of exactly this length.
     */
    public int blockSize = 0;
    /**
     * Largest plaintext per block, blockSize minus 12, so 256 - 12 = 244; the 12 bytes leave room
     * for PKCS#1 v1.5 padding, which needs at least 11.
     */
    public int maxPlainLen = 0;

    /**
     * Persisted as bit 0 of the flags byte by exportToData; initWithData reads any nonzero flags
     * byte back as true.
     */
    public Boolean hasBeenSubmittedToServer = false;
    
    /**
     * Fixed 8-byte marker written after the length fields; initWithData refuses data whose bytes
     * at that position differ.
     */
    private static final byte[] RSAKeyPairMagicBytes = {0x14, 0x48, (byte)0xf1, 0x44, (byte)0x92, (byte)0xa0, (byte)0xbe, 0x12};
    
    /**
     * Supported modulus sizes in bits, with Undefined carrying 0.
     */
    public enum RSACryptographyKeySize {
        RSACryptographyKeySizeUndefined (0), 
        RSACryptographyKeySize2048 (2048),
        RSACryptographyKeySize1024 (1024),
        RSACryptographyKeySize512(512);
        
        private int type;
        
        RSACryptographyKeySize(int type) {
            this.type = type;
        }
        
        /**
         * Bit count used for key generation and block-size arithmetic; 0 for Undefined.
         */
        public int toInt() {
            return type;
        }
        
        public void fromInt(int type_) {
            type = type_;
        }
        
        /**
         * Maps an exact bit count to its constant; any other value, such as 3072 or 0, yields
         * Undefined rather than failing.
         */
        public static RSACryptographyKeySize fromNumericType(int i) {
            switch (i) {
            case 512:
                return RSACryptographyKeySize.RSACryptographyKeySize512;
            case 1024:
                return RSACryptographyKeySize.RSACryptographyKeySize1024;
            case 2048:
                return RSACryptographyKeySize.RSACryptographyKeySize2048;
            default:
                break;
            }

            return RSACryptographyKeySizeUndefined;
        }
    };
    
    /**
     * Creates an empty holder with no keys; call initWithData or initWithDERCertificate before any
     * cryptographic method.
     */
    public RSACryptography() {
        keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
        publicKey = null ;
        privateKey = null;
        blockSize = 0;
        maxPlainLen = 0;    
    }
    
    /**
     * Generates a new pair of the requested size and derives the block sizes from the requested
     * size, not from the generated key; if generation fails the keys stay null while blockSize and
     * maxPlainLen are still set.
     */
    public RSACryptography (RSACryptographyKeySize keySize) {
        this.keySize = keySize;
        
        KeyPair pair = generateKeyPair(this.keySize);
        if (pair != null) {
            publicKey = (RSAPublicKey) pair.getPublic();
            privateKey = (RSAPrivateKey) pair.getPrivate();
        }
        
        blockSize = this.keySize.toInt() / 8 ;
        maxPlainLen = blockSize - 12;   
    }
    
    /**
     * Returns a fresh RSA pair of the given bit size from the platform provider, or null after
     * logging if the generator cannot be created or initialised for that size.
     */
    public static KeyPair generateKeyPair(RSACryptographyKeySize keySize) {
        KeyPairGenerator keyPairGenerator;
        
        int numericKeySize = keySize.toInt();
        
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(numericKeySize);
            return keyPairGenerator.genKeyPair();
        } catch (Exception e) {
        }
        Log.e(RSA_TAG,"RSA key pair error");

        return null;
    }
    
    /**
     * Serialises both keys into a self-describing buffer: a 2-byte version (1), one flags byte, a
     * 2-byte blockSize, 2-byte private and public key lengths, the 8 magic bytes, then the PKCS#8
     * private key and X.509 public key encodings, with numbers big-endian as DataOutputStream
     * writes them. Returns null if either key is missing, because getEncoded on a null field
     * throws inside the try.
     */
    public byte[] exportToData() {
        
        try {
            ByteArrayOutputStream boutstream = new ByteArrayOutputStream();
            DataOutputStream  outstream = new DataOutputStream(boutstream);

            byte[] privateKeyBytes = privateKey.getEncoded();
            byte[] publicKeyBytes  = publicKey.getEncoded();
    
            // Write version
            outstream.writeShort(1); 
            
            // Write flags. One byte is enough for this
            short flags = (short) 0;
            // Only bit 0 is used; the other seven bits are written as zero.
            flags = (short) ((hasBeenSubmittedToServer == true? 1:0) | flags);
            
            outstream.writeByte(flags);
            
            // Write blockSize
            outstream.writeShort(blockSize);

            // Write lengths
            outstream.writeShort(privateKeyBytes.length);
            // The lengths precede the magic and key bytes so a reader can size its buffers and
            // check the total before parsing any key.
            outstream.writeShort(publicKeyBytes.length);
            
            // Write Magic 
            outstream.write(RSAKeyPairMagicBytes);
            
            // Write RSA private key 
            outstream.write(privateKeyBytes);
            // Write RSA public key 
            outstream.write(publicKeyBytes);
            
            // Closing flushes the DataOutputStream into the byte buffer before its contents are
            // copied out.
            outstream.close();
            
            byte[] data = boutstream.toByteArray();
            
            return data;
        } catch(Exception e) {}
        
        return null;
    }
    
    /**
     * Builds a DER certificate for this key by decoding a Base64 template chosen by keySize and
     * overwriting its public key bytes with this key's own. Returns null for an Undefined size or
     * when the decoded template is not the expected length; publicKey must be set and match the
     * template's size.
     */
    public byte[] generatePublicKeyCertificateBytes() {
        
        String publicKeyX509 = "null";
        
        int offsetPublicKey = 0;
        
        int totalSize = 0;
        int certSize = 0;
        int pubkeySize = 0;
        
        // Template certificate per key size; this key's public key bytes are spliced in at offsetPublicKey
        switch (keySize) {
        case RSACryptographyKeySize2048: {
            publicKeyX509 = "MIIExzCCA6+gAwIBAgIJAOj9yGPMEJCHMA0GCSqGSIb3DQEBBQUAMIGdMQsw"
                          + "CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz"
                          + "c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh"
                          + "dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w"
                          + "ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQwNDlaFw0xMzEwMTkx"
                          + "MDQwNDlaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw"
                          + "EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR"
                          + "BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq"
                          + "hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDCCASIwDQYJKoZIhvcN"
                          + "AQEBBQADggEPADCCAQoCggEBAJ8Qy+jomK22rtS/QjRMQsKC03HLzKpo3bIh"
                          + "6UYWkIwLsiY8VwPb/m1QfYLXRd6IMso1EDzXCj2tlWmbPBO8pZRip8x9BPlo"
                          + "3KdGvgiSwlBgACqgC2Q046NdvDM/y1MYctUKIOtx2+mvwfSEno3COAnqwwqt"
                          + "8vaZLV1kfQZe3X3NU2cgS9Pj3vCE19cr16dvl7i7lPvO1NGnfv5DiLUhbM3u"
                          + "jRuhYVKXeGGTCtSEp75yGWFGYsh3HnLsCyF06CZUPhyKfpRLpLddf42nLvTu"
                          + "/jp7oCg+nDK1DYuJ2kTdzkCOJk181+NjMwkUVc7gSatH2aknIOQq7tCcc8rA"
                          + "9zjfi7ECAwEAAaOCAQYwggECMB0GA1UdDgQWBBSvNIdYPM87XI+xSo0jGm9w"
                          + "XJn5EjCB0gYDVR0jBIHKMIHHgBSvNIdYPM87XI+xSo0jGm9wXJn5EqGBo6SB"
                          + "oDCBnTELMAkGA1UEBhMCR1IxEjAQBgNVBAgTCU1hY2Vkb25pYTEVMBMGA1UE"
                          + "BxMMVGhlc3NhbG9uaWtpMRMwEQYDVQQKEwpzYm9pbmcubmV0MRMwEQYDVQQL"
                          + "EwpPcGVyYXRpb25zMRMwEQYDVQQDEwpzYm9pbmcubmV0MSQwIgYJKoZIhvcN"
                          + "AQkBFhVvcGVyYXRpb25zQHNib2luZy5uZXSCCQDo/chjzBCQhzAMBgNVHRME"
                          + "BTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQBQHEubPYP/C5spe3sIxpVb1vIq"
                          + "hVtdqdt9TtOnzGB4A0/9CH+rZuyY5b0P7zT3tTUQBBb/cgkihEPii2ZT8wAm"
                          + "bcmF9dRAQwhpuwebyMoXqlFq51DCxI/7mE57LWOPfxuGcrlwuWebRrTebOA2"
                          + "7p9LyjQ1egFgZMaXcdsTHJv2Z6T7T7ztFPkYTZpKDvULwbyKqYFaVHTDgcRg"
                          + "/KqR6QSzRBdlVrduuZB2UDrwhZgp8/t1kLG3YYDlZjbdq8E+VcQRn6hMbxSo"
                          + "mZn4mRMOaRXWbPVdArEYEk0Hm6G9K/mA72uiW3F0AczQ6ElK32cI6BV0MUzO"
                          + "cBuqX34aOg8/rhw8";
            
            // For 2048 bits the template is 1227 bytes and its key portion is the 270 bytes
            // starting at offset 415, so the spliced range runs from 415 to 684.
            offsetPublicKey = 415;
            certSize = 1227;
            pubkeySize = 270;
            break;
        }
        case RSACryptographyKeySize1024: {
            publicKeyX509 = "MIIDwjCCAyugAwIBAgIJAMdZQ4K/UnbKMA0GCSqGSIb3DQEBBQUAMIGdMQsw"
                          + "CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz"
                          + "c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh"
                          + "dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w"
                          + "ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQxMjFaFw0xMzEwMTkx"
                          + "MDQxMjFaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw"
                          + "EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR"
                          + "BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq"
                          + "hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDCBnzANBgkqhkiG9w0B"
                          + "AQEFAAOBjQAwgYkCgYEAttLIw3RUdLHy51iiEpZO27Zgkxt6eoh7H31tZOcY"
                          + "d114TPvg11SOthw079UIDVdrkPNCnkGKjQx1LPK2IMIOHQ+8ASgL+q1pgBYK"
                          + "rtG4vikIR1Jz037f3DpImEQ6Rjw+GtgJM08HF3AfYAQh2I6cK6KtoboXJ5fS"
                          + "kiQQVOht8fcCAwEAAaOCAQYwggECMB0GA1UdDgQWBBQecSpfrUFWeAX+1USC"
                          + "at/5ttUysTCB0gYDVR0jBIHKMIHHgBQecSpfrUFWeAX+1USCat/5ttUysaGB"
                          + "o6SBoDCBnTELMAkGA1UEBhMCR1IxEjAQBgNVBAgTCU1hY2Vkb25pYTEVMBMG"
                          + "A1UEBxMMVGhlc3NhbG9uaWtpMRMwEQYDVQQKEwpzYm9pbmcubmV0MRMwEQYD"
                          + "VQQLEwpPcGVyYXRpb25zMRMwEQYDVQQDEwpzYm9pbmcubmV0MSQwIgYJKoZI"
                          + "hvcNAQkBFhVvcGVyYXRpb25zQHNib2luZy5uZXSCCQDHWUOCv1J2yjAMBgNV"
                          + "HRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBACENOcrmcM9QITKZuyLxUcHq"
                          + "bmm0cLE37MCb9zAqBvQqMnSXhKfEIyuiOL594BKfBMCD/8hXdlfixg2jKBdP"
                          + "jWnWQqpPjmtP+3zHwMWoSN4/P0M/Tph8GeQ/Zpqc3AMQZlkrBNwqM0+rdIfg"
                          + "qnHhq7V+EVqzPb3b7a+mUE9m2gMY";
            
            // For 1024 bits: a 966-byte template whose 140 key bytes start at offset 413.
            offsetPublicKey = 413;
            certSize = 966;
            pubkeySize = 140;
            break;
        }
        case RSACryptographyKeySize512: {
            publicKeyX509 = "MIIDPTCCAuegAwIBAgIJAKUr6/DmrCAmMA0GCSqGSIb3DQEBBQUAMIGdMQsw"
                          + "CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz"
                          + "c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh"
                          + "dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w"
                          + "ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQyMDVaFw0xMzEwMTkx"
                          + "MDQyMDVaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw"
                          + "EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR"
                          + "BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq"
                          + "hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDBcMA0GCSqGSIb3DQEB"
                          + "AQUAA0sAMEgCQQCimG7Hgi8gv+FzNunupsBTUIgLHr3n0A2GjxGUUuisdz3j"
                          + "YD/y/LDQh+UeQMW1u3XSPCEw/0dMCIYnKMfN9PfhAgMBAAGjggEGMIIBAjAd"
                          + "BgNVHQ4EFgQUczZgbJumZl1l2G4o1Tnknq8s6w8wgdIGA1UdIwSByjCBx4AU"
                          + "czZgbJumZl1l2G4o1Tnknq8s6w+hgaOkgaAwgZ0xCzAJBgNVBAYTAkdSMRIw"
                          + "EAYDVQQIEwlNYWNlZG9uaWExFTATBgNVBAcTDFRoZXNzYWxvbmlraTETMBEG"
                          + "A1UEChMKc2JvaW5nLm5ldDETMBEGA1UECxMKT3BlcmF0aW9uczETMBEGA1UE"
                          + "AxMKc2JvaW5nLm5ldDEkMCIGCSqGSIb3DQEJARYVb3BlcmF0aW9uc0BzYm9p"
                          + "bmcubmV0ggkApSvr8OasICYwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUF"
                          + "AANBAH7fixa/JEilWrLlPqePSMALOqemdFnlKrBP41/NxIRWI1w169Vau2q4"
                          + "wMaOUMWl3iuCj4AFx5GeI58TumKG8bY=";
            
            // For 512 bits: an 833-byte template whose 74 key bytes start at offset 411.
            offsetPublicKey = 411;
            certSize = 833;
            pubkeySize = 74;
            break;
        }
        // No template exists for Undefined, so no certificate can be built.
        default:
            return null;
        }
        
        // The fixed offsets below are valid only for these exact template bytes, so a decode of
        // any other length aborts at the check that follows.
        byte[] cert = Base64.decode(publicKeyX509, Base64.DEFAULT);

        // Sanity check
        if (certSize != cert.length) {
            return null;
        }
        
        // Get the actual public key bytes here
        byte[] actualPublicKeybytes = publicKey.getEncoded();
        
        // Compute the actual public key size
        int actualPublicKeySize = actualPublicKeybytes.length;
        
         // Compute the offset
        int actualPublicKeyOffset = actualPublicKeySize - pubkeySize;
        
        // Allocate the buffer
        byte[] pkcert = new byte[certSize];
        
        // Copy certificate header
        System.arraycopy(cert, 0, pkcert, 0, offsetPublicKey);

        // After subtracting, the copy length equals pubkeySize: an encoding of 294 bytes with
        // pubkeySize 270 gives offset 24 and copies only the trailing 270 bytes, skipping the
        // leading bytes of the key's own encoding.
        actualPublicKeySize -= actualPublicKeyOffset;
        
        // Copy public key
        System.arraycopy(actualPublicKeybytes, actualPublicKeyOffset, pkcert, offsetPublicKey, actualPublicKeySize);

        // Copy certificate footer
        totalSize = offsetPublicKey + actualPublicKeySize;
        // The footer starts right after the spliced key, at 415 + 270 = 685 for 2048 bits, and
        // runs to the end of the template, so the result keeps the template's length and
        // everything outside the spliced range comes from the template unchanged.
        System.arraycopy(cert, totalSize, pkcert, totalSize, cert.length - totalSize);
        
        return pkcert;
    }
    
    /**
     * Restores state from a buffer in the exportToData layout. The keys, flag, blockSize and
     * keySize are cleared first, so a wrong version, length mismatch, bad magic or any exception
     * leaves no keys loaded; on success the size fields are recomputed from the restored modulus.
     */
    public void initWithData(byte[] data) {
        // Reset everything
        privateKey = null;
        publicKey = null;
        hasBeenSubmittedToServer = false;
        blockSize = 0;
        keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
        
        try {
            ByteArrayInputStream binstream = new ByteArrayInputStream(data);
            DataInputStream instream = new DataInputStream(binstream);

            // Read format version
            int rsaKeyPairVersion = instream.readShort();
            
            // We currently support only version 1
            if (rsaKeyPairVersion != 1) {
                instream.close();
                return;
            }
            
            // Read flags
            hasBeenSubmittedToServer = (instream.readByte() != 0);
            
            // Read blockSize variable
            blockSize = instream.readShort();

            // Read private and public key lengths
            int privateKeyLen = instream.readShort();
            // The header holds one flags byte, one short for the version, three shorts for
            // blockSize and the two lengths, and 8 magic bytes, so the check below expects 17
            // bytes plus both key lengths; key lengths of 1200 and 294 require exactly 1511 bytes.
            int publicKeyLen =  instream.readShort();
            
            // Sanity check
            if (1 + Short.SIZE / 8 + 3 * Short.SIZE / 8 +  RSAKeyPairMagicBytes.length + privateKeyLen + publicKeyLen != data.length) {
                instream.close();
                return;
            }
                

            // Check for magic header
            byte[] magicBytes = new byte[RSAKeyPairMagicBytes.length];
            // The length check above guarantees the data is long enough to hold the magic bytes at
            // this position.
            instream.read(magicBytes);
            if (!Arrays.equals(magicBytes, RSAKeyPairMagicBytes)) {
                instream.close();
                return;     // Invalid magic header
            }
            
            // Read private and public keys
            byte[] privateKeyBytes = new byte[privateKeyLen];
            byte[] publicKeyBytes = new byte[publicKeyLen];
            
            // The private key bytes come before the public key bytes, matching the write order in
            // exportToData.
            instream.read(privateKeyBytes);
            instream.read(publicKeyBytes);
            
            // Get keys from raw bytes
            PrivateKey privateKey_ = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            // The private key is parsed as PKCS#8 and the public key as X.509
            // SubjectPublicKeyInfo, the formats getEncoded produced on export; a malformed
            // encoding throws and lands in the catch below.
            PublicKey publicKey_ = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            
            privateKey = (RSAPrivateKey) privateKey_;
            publicKey = (RSAPublicKey) publicKey_;

            // The blockSize read from the header is overwritten here: 1024 bits gives blockSize
            // 128, maxPlainLen 116 and Size1024, while a bit length outside the enum still sets
            // blockSize but leaves keySize Undefined.
            int numericKeySize = publicKey.getModulus().bitLength();
            
            blockSize = numericKeySize / 8;
            maxPlainLen = blockSize - 12; 
            keySize = RSACryptographyKeySize.fromNumericType(numericKeySize);
            
            instream.close();
        } catch (Exception e) {
            
            // Reset everything
            privateKey = null;
            publicKey = null;
            hasBeenSubmittedToServer = false;
            
            blockSize = 0;
            keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;       
        }
    }
    
    /**
     * Loads only a public key, from the first certificate the stream yields; privateKey stays
     * null, so decrypt, sign and exportToData return null afterwards. A non-RSA key fails the cast
     * and an unparsable stream throws; both leave the cleared state.
     */
    public void initWithDERCertificate(InputStream inStream) {
        // Reset everything
        privateKey = null;
        publicKey = null;
        hasBeenSubmittedToServer = false;
        blockSize = 0;
        keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
        
        CertificateFactory cf;
        
        try {
            
            cf = CertificateFactory.getInstance("X.509");

            Collection certificates = cf.generateCertificates(inStream);

            // The loop body ends with break, so at most one certificate is used even when the
            // stream holds a chain.
            for (Iterator i = certificates.iterator(); i.hasNext();) {
                Certificate cert = (Certificate) i.next();
                X509Certificate x509cert = (X509Certificate) cert;
                publicKey = (RSAPublicKey) x509cert.getPublicKey();
                publicKey.getAlgorithm();
                publicKey.getFormat();
                
                int numericKeySize = publicKey.getModulus().bitLength();  
                
                blockSize = numericKeySize / 8;
                maxPlainLen = blockSize - 12; 
                keySize = RSACryptographyKeySize.fromNumericType(numericKeySize);
                
                // Process just the first certificate
                break;
            }
        
        } catch (Exception e) {
            
            // Reset everything
            privateKey = null;
            publicKey = null;
            hasBeenSubmittedToServer = false;
            
            blockSize = 0;
            keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;       
        }
    }
        
    /**
     * Logs the key objects at verbose level; what is printed is whatever the provider's toString
     * returns.
     */
    public void DebugPrint() {
        if (privateKey != null) {
            Log.v(RSA_TAG, String.format("Private Key: %s", privateKey.toString()));
        }
        
        if (publicKey != null) {
            Log.v(RSA_TAG, String.format("Public Key: %s", publicKey.toString()));
        }
    }
    
    /**
     * Encrypts one chunk under the public key with PKCS#1 v1.5 padding, producing blockSize bytes.
     * Inputs longer than maxPlainLen are rejected before reaching the cipher; a missing key, null
     * input or cipher failure also returns null after logging.
     */
    public byte[] encryptBlock(byte[] content) {
        if (publicKey == null) {
            Log.e(RSA_TAG, String.format("encryptBlock(): publicKey is null"));
            return null;
        }
        
        if (content == null) {
            Log.e(RSA_TAG, String.format("encryptBlock(): block is null"));
            return null;
        }
        
        int contentLength = content.length;
        
        if (contentLength > maxPlainLen) {
            Log.e(RSA_TAG, String.format("encryptBlock(): content(%d) is too long, must <= %d", contentLength, maxPlainLen));
            return null;
        }
        
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encodeContent = cipher.doFinal(content);
            return encodeContent;
        } catch (Exception e) {
        }
        
        Log.e(RSA_TAG, "RSA encryption error");

        return null;
    }
    
    /**
     * Splits content into maxPlainLen chunks, encrypts each with encryptBlock and concatenates the
     * ciphertexts. For example, 500 bytes with maxPlainLen 244 gives ceil(500/244) = 3 chunks of
     * 244, 244 and 12 bytes and 3 × 256 = 768 output bytes. Empty input gives an empty array, and
     * any failed chunk makes the whole result null; content must not be null.
     */
    public byte[] encrypt(byte[] content) {
        
        ByteArrayOutputStream boutstream = new ByteArrayOutputStream();
        
        int blockCount = 0;
        int count = 0;
        int length = content.length;
        
        blockCount = (int)Math.ceil((double)length/maxPlainLen); 

        byte[] cblock = new byte[maxPlainLen];
        
        for (int i = 0; i < blockCount; ++i) {
            int l = maxPlainLen;
            
            if (count + maxPlainLen > length)
                l = length - count;
            
            // Reallocates only for the shorter final chunk, so encryptBlock sees exactly that
            // chunk's bytes and nothing left over from the previous one.
            if (cblock.length != l) {
                cblock = new byte[l];
            }
            
            System.arraycopy(content, count, cblock, 0, l);
            
            byte[] eblock = encryptBlock(cblock);
            if (eblock == null) {
                return null;
            }
            
            try {
                boutstream.write(eblock);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            count += l;
        }

        byte[] result = boutstream.toByteArray();

        return result;
    }
    
    /**
     * Encodes the text as UTF-8 and encrypts it with the byte-array method.
     */
    public byte[] encrypt(String content) {
        byte[] contentBytes = null;
        
        try {
            contentBytes = content.getBytes("UTF-8");
        } catch ( UnsupportedEncodingException e1 ) {
            contentBytes = null;
        }

        return encrypt(contentBytes);
    }
    
    /**
     * Decrypts one ciphertext block with the private key and strips the PKCS#1 padding, returning
     * up to maxPlainLen bytes. The input must be exactly blockSize bytes; a missing key, null
     * input, wrong length or padding failure returns null after logging.
     */
    public byte[] decryptBlock(byte[] encryptedBytes) {
        if (privateKey == null) {
            Log.e(RSA_TAG, String.format("decryptBlock(): privateKey is null"));
            return null;
        }
        
        if (encryptedBytes == null) {
            Log.e(RSA_TAG, String.format("decryptBlock(): encryptedBytes is null"));
            return null;
        }
        
        int encryptedLength = encryptedBytes.length;
        
        // Check encrypted block length
        if ( encryptedLength != blockSize ) {
            Log.e(RSA_TAG, String.format("decryptBlock(): encryptedBytes(%d) is wrong size, must < %d", encryptedLength, blockSize));
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] content = cipher.doFinal(encryptedBytes);
            return content;
        } catch (Exception e) {
        }

        Log.e(RSA_TAG, "RSA decryption error");

        return null;
    }
    
    /**
     * Reverses encrypt: it requires a length that is an exact multiple of blockSize, decrypts each
     * block in order and concatenates the plaintexts, so 768 bytes at blockSize 256 become three
     * blocks whose outputs rejoin the original message. Any failed block makes the whole result
     * null.
     */
    public byte[] decrypt(byte[] encryptedBytes) {
        ByteArrayOutputStream boutstream = new ByteArrayOutputStream();
        byte[] contentBytes = null;
        int length = encryptedBytes.length;
        int count = 0;
        double blockCount = 0;

        blockCount = Math.ceil(((double)length)/blockSize);

        // Comparing the rounded-up count with the exact quotient rejects partial blocks: 700 / 256
        // ≈ 2.73 rounds up to 3, which differs, so the call fails before decrypting anything.
        if (blockCount != ((double)length)/blockSize) {
            Log.e(RSA_TAG, String.format("decrypt(): invalid data size (%d). Should be multiple of %d.",
                  length, blockSize));
            return null;
        }

        byte[] cblock = new byte[blockSize];
        
        for (int i = 0; i < blockCount; ++i) {
            int l = blockSize;
            if (count + blockSize > length) {
                l = length - count;
            }
            
            if (cblock.length != l) {
                cblock = new byte[l];
            }
            
            System.arraycopy(encryptedBytes, count, cblock, 0, l);

            contentBytes = decryptBlock(cblock);
            if (contentBytes == null) {
                return null;
            }

            try {
                boutstream.write(contentBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }

            count +=  l;
        }

        byte[] result = boutstream.toByteArray();

        return result;
    }
    
    /**
     * Decrypts, then decodes the plaintext as UTF-8, the encoding encrypt(String) uses; returns
     * null when decryption fails.
     */
    public String decryptToString(byte[] encryptedBytes) {
        byte[] bytes = decrypt(encryptedBytes);
        if (bytes == null) {
            return null;
        }
        
        try {
            return new String( bytes, "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
        }

        return null;
    }
    
    /**
     * Produces a SHA1withRSA (PKCS#1 v1.5) signature over data using the private key; returns null
     * if the key or data is missing or the signature engine throws.
     */
    public byte[] sign(byte[] data) {
        if (privateKey == null) {
            Log.e(RSA_TAG, String.format("sign(): privateKey is null"));
            return null;
        }
        
        if (data == null) {
            Log.e(RSA_TAG, String.format("sign(): data is null"));
            return null;
        }

        try {
            Signature signature_ = Signature.getInstance("SHA1withRSA");
            
            signature_.initSign(privateKey);
            signature_.update(data);
            byte[] sig = signature_.sign();
            return sig;
        } catch (Exception e) { }
       
        return null;
    }
    
    /**
     * Signs the UTF-8 bytes of the text, so verify(String, ...) must be given the same text to
     * match.
     */
    public byte[] sign(String data) {
        byte[] dataBytes = null;
        
        try {
            dataBytes = data.getBytes("UTF-8");
        } catch ( UnsupportedEncodingException e1 ) {
            dataBytes = null;
        }
        
        return sign(dataBytes);
    }
    
    /**
     * Checks a SHA1withRSA signature with the public key. The Boolean result has three outcomes:
     * null when the key, data or signature is missing, false when the signature does not match or
     * verification throws, and true only on a match.
     */
    public Boolean verify(byte[] data, byte[] signature) {
        boolean result = false;
        
        if (publicKey == null) {
            Log.e(RSA_TAG, String.format("verify(): publicKey is null"));
            return null;
        }
        
        if (data == null) {
            Log.e(RSA_TAG, String.format("verify(): data is null"));
            return null;
        }
        
        if (signature == null) {
            Log.e(RSA_TAG, String.format("verify(): signature is null"));
            return null;
        }
        
        try {
            Signature signature_ = Signature.getInstance("SHA1withRSA");
            signature_.initVerify(publicKey);
            signature_.update(data);
            result = signature_.verify(signature);
        } catch (Exception e) { 
            result = false;
        }
        
        return result;
    }
    
    /**
     * Verifies against the UTF-8 bytes of the text, the same bytes that sign(String) signs.
     */
    public Boolean verify(String data, byte[] signature) {
        byte[] dataBytes = null;
        
        try {
            dataBytes = data.getBytes("UTF-8");
        } catch ( UnsupportedEncodingException e1 ) {
            dataBytes = null;
        }
        
        return verify(dataBytes, signature);
    }
    
    
}
