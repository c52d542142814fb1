/*
 * Encrypts and decrypts byte arrays with AES-128 in CBC mode with PKCS5 padding. The key is either
 * given raw or derived from a password with PBKDF2-HMAC-SHA1. Each encryption draws a fresh random
 * 16-byte IV, plus a fresh 8-byte salt in the password case, and appends them after the
 * ciphertext. The matching decrypt method cuts them back off the tail by these fixed sizes. A
 * failure in the cipher step returns null instead of throwing.
 */
package net.evledex.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptography {
	final static int kPBKDFSaltSize = 8;
	final static int kPBKDFRounds = 10000;
	
	final static int kAlgorithmIVSize = 16;
	final static int kAlgorithmBlockSize = 16;
	final static int kAlgorithmKeySize = 16;
	final static int kCCKeySizeAES128 = kAlgorithmKeySize;
	final static int kCCBlockSizeAES128 = kAlgorithmBlockSize;
	
	
	/**
	 * Returns len bytes from a SHA1PRNG SecureRandom. Callers use it for the 8-byte salt and the
	 * 16-byte IV, so every encryption gets new values.
	 */
	public static byte[] randomDataOfLength(int len)
	{
		byte[] randomData = new byte[len]; 
		Arrays.fill(randomData, (byte)0);	
		
		// Generate a set of random bytes using SHA1 PRNG algorithm
		try {
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			secureRandom.nextBytes(randomData);
		}
		catch (Exception e) {
			
		}
		
		return randomData;
	}

	
	/**
	 * Derives a 16-byte key over 10000 rounds. The same password and salt always give the same
	 * key, which is why the salt travels with the ciphertext.
	 */
	public static byte[] AESKeyForPassword(String password, byte[] salt)
	{
		byte[] key = new byte[kAlgorithmKeySize];
		Arrays.fill(key, (byte)0);

		char[] aPassword = password.toCharArray();
		
		SecretKeyFactory factory = null;
		try {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		} catch (NoSuchAlgorithmException ex) {
			return key;
		}
		if (factory==null) return key;
		
		KeySpec spec;
		spec = new PBEKeySpec(aPassword, salt, kPBKDFRounds, kAlgorithmKeySize*8); // kAlgorithmKeySize (in bits: 8 bits per byte)
		SecretKey secret;
		try {
			secret = factory.generateSecret(spec);
			key = secret.getEncoded();
		} catch (InvalidKeySpecException e) {
		}
		
		return key;
	}	
	
	
	public static byte[] encryptedDataForData(byte[] data, byte[] key) {
		// The IV length equals the AES block size of 16 bytes, as CBC requires.
		byte[] initialVector = randomDataOfLength(kCCBlockSizeAES128);
		IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
		SecretKeySpec secret = new SecretKeySpec(key, "AES");
        
		byte[] encryptedData = null;

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);

            byte[] cipherData = cipher.doFinal(data);
                        
            // Output is the ciphertext followed by the IV. For example, 20 data bytes pad to 32
            // ciphertext bytes, giving 48 bytes in all.
            encryptedData = new byte[ cipherData.length + initialVector.length ]; // Note: We append the IV in the result encrypted data
            System.arraycopy(cipherData, 0, encryptedData, 0, cipherData.length);         // Cipher data
            System.arraycopy(initialVector, 0, encryptedData, cipherData.length, initialVector.length); // Initial vector      
		} 
		catch (Exception e) 
		{
		}    
		
		return encryptedData;
	}
	
	
	/**
	 * Expects the raw-key layout, where the last 16 bytes are the IV. Input shorter than 16 bytes
	 * gives a negative array size and throws before the try. A padding failure from a wrong key or
	 * altered data returns null.
	 */
	public static byte[] decryptedDataForData(byte[] encryptedData, byte[] key) {
            
		int cipherDataLength = encryptedData.length - kCCBlockSizeAES128;
		byte[] cipherData = new byte[cipherDataLength];
		System.arraycopy(encryptedData, 0, cipherData, 0, cipherDataLength);
		
		byte[] initialVector = new byte[kCCBlockSizeAES128]; // Note: We append the IV in the result encrypted data
		System.arraycopy(encryptedData, cipherDataLength, initialVector, 0, initialVector.length);     
		
		IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
		SecretKeySpec secret = new SecretKeySpec(key, "AES");
		
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
            byte[] data = cipher.doFinal(cipherData);
            return data;
		} 
		catch (Exception e) 
		{
			return null;
		}    
	}

	
	public static byte[] encryptedDataForData(byte[] data, String password) {
		// Because the salt is new on each call, encrypting the same data with the same password
		// twice gives different output.
		byte[] salt = randomDataOfLength(kPBKDFSaltSize);
		
		byte[] key = AESKeyForPassword(password, salt);

		byte[] initialVector = randomDataOfLength(kCCBlockSizeAES128);
		IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
		SecretKeySpec secret = new SecretKeySpec(key, "AES");
        
		byte[] encryptedData = null;

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);

            byte[] cipherData = cipher.doFinal(data);
                        
            // Layout is ciphertext, then the 8-byte salt, then the 16-byte IV, so the 20-byte
            // example becomes 32 + 8 + 16 = 56 bytes.
            encryptedData = new byte[ cipherData.length + salt.length + initialVector.length ]; // Note: We append the salt and IV in the result encrypted data
            System.arraycopy(cipherData, 0, encryptedData, 0, cipherData.length);         // Cipher data
            System.arraycopy(salt, 0, encryptedData, cipherData.length, salt.length);     // Salt
            System.arraycopy(initialVector, 0, encryptedData, cipherData.length+salt.length, initialVector.length); // Initial vector      
		} 
		catch (Exception e) 
		{
		}    
		
		return encryptedData;
	}

	
	public static byte[] decryptedDataForData(byte[] encryptedData, String password) {
		int dataTotalLength = encryptedData.length;
		
		// Trace for 56 bytes: 56 - 8 - 16 = 32 ciphertext bytes, with the salt at offsets 32-39
		// and the IV at 40-55.
		int cipherDataLength = dataTotalLength - kPBKDFSaltSize - kCCBlockSizeAES128;
		byte[] cipherData = new byte[cipherDataLength];
		System.arraycopy(encryptedData, 0, cipherData, 0, cipherDataLength);
		
		byte[] salt = new byte[kPBKDFSaltSize];
		System.arraycopy(encryptedData, cipherDataLength, salt, 0, salt.length);
		
		byte[] initialVector = new byte[kCCBlockSizeAES128]; // Note: We append the salt and IV in the result encrypted data
		System.arraycopy(encryptedData, dataTotalLength-kCCBlockSizeAES128, initialVector, 0, initialVector.length);     
		
		byte[] key = AESKeyForPassword(password, salt);

		IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
		SecretKeySpec secret = new SecretKeySpec(key, "AES");
		
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
            byte[] data = cipher.doFinal(cipherData);
            return data;
		} 
		catch (Exception e) 
		{
			return null;
		}    
	}

	
	/**
	 * Masking with 0xff prints each negative byte as two hex digits, so byte -1 becomes "ff".
	 */
	public static String byteArrayToHex(byte[] a) {
		   StringBuilder sb = new StringBuilder();
		   for(byte b: a)
		      sb.append(String.format("%02x", b&0xff));
		   return sb.toString();
	}
	
	
}
