package net.evledex.crypto;

/**
 * <p>This class contains a pair of asymmetric key encryption algorithms
 * for encrypting (actually the algorithm of the pair's public key), and signing (actually the algorithm 
 * of the pairs private key).
 * </p>
 */
public class CryptoAlgorithmsPair {
	/**
	 * The encrption algorithm (acutally, public key only).
	 * Use this to encrypt data. The resulting cipher data may ONLY be decrypted 
	 * by the algorithm having the corresponding private key.  
	 * If data has to sent encrypted to the holder of this algorithm, this algorithm's 
	 * public key has to be used to encrypt the data. The holder of the corresponding 
	 * encryptionAlorithm private key will be able to decrypt the data then (only).
	 */
public RSACryptography encryptionAlgorithm;
	
	/**
	 * The signing algorithm (actually, private key only). 
	 * Use this to sign data.
	 * The signed data may be verified ONLY by the algorithm having the 
	 * corresponding public key.
	 * If data should be signed by the holder of this algorithm, this algorithm's
	 * private key has to be used to encrypt (sign) the data. The resulting 
	 * data then holds the signature. Anyone may decrypt the encrypted data
	 * with the corresponding public key of this algorithm to verify the signature.
	 */
public RSACryptography signingAlgorithm;
	
}
