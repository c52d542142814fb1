package net.evledex.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCrypto {

	public static byte[] sha256(byte[] bytes) {
		
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		digest.update(bytes);
		byte[] hashBytes = digest.digest();
		return hashBytes;
	}

	public static byte[] sha256(String string) {
		
		byte[] b;
		try {
			b = string.getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
		return sha256(b);
	}

	// Custom HMAC with pure SHA256 (not actual HMAC); uses the first 32 bytes of prefix and key
	public static byte[] hmac_sha256(byte[] data, byte[] prefix, byte[] key) {
    
    	int sbLen = 32 + data.length;
    	byte[] sb = new byte[sbLen];
    	System.arraycopy(prefix, 0, sb, 0, 32);
    	System.arraycopy(data, 0, sb, 32, data.length);
		byte[] sbHash = sha256(sb);
		
		int skLen = 64;
		byte[] sk = new byte[skLen];
		System.arraycopy(key, 0, sk, 0, 32);
		System.arraycopy(sbHash, 0, sk, 32, 32);
		byte[] skHash = sha256(sk);
		
		return skHash;	
	}

	// Custom HMAC with pure SHA256 using a fixed system device id prefix and key
	public static byte[] systemIdHmac(byte[] data) {
		byte[] prefix;
		byte[] key;

		try {
			prefix = "-ACMECO.-ACMECO.-ACMECO.-ACMECO.".getBytes("UTF-8");
			key = "-SYSTEMDEVICEID.-SYSTEMDEVICEID.".getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
		
		return hmac_sha256(data, prefix, key);
	}
	
	// Create HRS (human-recognizeable string) of the given length, taking every step-th byte (wrapping around)
	public static String getHRS(byte[] data, int length, int step) {
		int l = data.length;
		String s = "";
		int i = 0;
		int n = 0;
		while (i<length) {
			int intValue = data[n%l] & 0xFF;
			s += byteToHRChar(intValue%59);
			i++;
			n = n + step;
		}
		return s;		
	}

	// Maps 0-58 to digits and letters without ambiguity (no digit "0", capital or lowercase "o")
	public static char byteToHRChar(int byteValue) {
		char result;
		if (byteValue<0) return '?'; // This should absolutely never happen
		if (byteValue<9) {result = (char) ('1' + byteValue); return result;} // 1-9 (49-57)
		if (byteValue<23) {result = (char) ('A' + byteValue - 9); return result;} // A-N
		if (byteValue<34) {result = (char) ('P' + byteValue - 23); return result;} // P-Z
		if (byteValue<48) {result = (char) ('a' + byteValue - 34); return result;} // a-n
		if (byteValue<59) {result = (char) ('p' + byteValue - 48); return result;} // p-z
		return '?'; // This should absolutely never happen 
	}
	
	
}
