package com.pelviza.xctung.xbee.utils;

import com.pelviza.xbee.utils.HexUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import sun.security.ec.SunEC;

/**
 * Static helpers for 256-bit EC keys, PEM files and SHA256withECDSA. A missing algorithm is
 * printed and reported as null or false rather than thrown.
 */
public class ECDSAUtils {

	//------------------------------------------------------------------------------------------------------------------
	// CONSTANTS
	//------------------------------------------------------------------------------------------------------------------
	private static final String BEGIN_PEM = "-----BEGIN %s-----";
	private static final String END_PEM = "-----END %s-----";
	private static final String PUBLIC_KEY = "PUBLIC KEY";
	private static final String PRIVATE_KEY = "PRIVATE KEY";

	/**
	 * The optional (EC\s) group lets both "PRIVATE KEY" and "EC PRIVATE KEY" markers match.
	 */
	private static final String PEM_PRIVATE_KEY_PATTERN = "(-{5})(BEGIN|END)\\s(EC\\s)?PRIVATE\\sKEY(-{5})";
	private static final String PEM_PUBLIC_KEY_PATTERN = "(-{5})(BEGIN|END)\\s(EC\\s)?PUBLIC\\sKEY(-{5})";
	private static final String PEM_PARAMS_PATTERN = "(-{5})(BEGIN|END)\\s(EC\\s)?PARAMETERS(-{5})";
	/**
	 * This only works after line breaks are removed, since '.' does not match line terminators by
	 * default. The greedy .* removes everything from the first parameters marker to the last one.
	 */
	private static final String PEM_PARAMS_CONTENT_PATTERN = "(-{5})(BEGIN|END)\\s(EC\\s)?PARAMETERS(-{5})(.*)(-{5})(BEGIN|END)\\s(EC\\s)?PARAMETERS(-{5})";
	/**
	 * Used to split Base64 output into 64-character lines for PEM files.
	 */
	private static final String PATTERN_64_CHARS = "(.{64})";
	
	private static final String ECDSA_ALGORITHM = "EC";
	private static final String SECURE_RANDOM_NAME = "SHA1PRNG";
	private static final String SIGNATURE_NAME = "SHA256withECDSA";
	private static final String ASN1_START = "#034200";
	
	public static final String EXTENSION_PEM = ".pem";
	public static final String FILTER_PEM = "*.pem";
	
	// Default ECDSA X509 public key starts with 3059301306072a8648ce3d020106082a8648ce3d030107034200
	private static final byte[] PUBLIC_KEY_HEADER = 
			HexUtils.hexStringToByteArray("3059301306072a8648ce3d020106082a8648ce3d030107034200");

	//------------------------------------------------------------------------------------------------------------------
	// METHODS
	//------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Generates a new ECDSA (256) key pair.
	 * 
	 * @return New ECDSA key pair.
	 */
	public static KeyPair generateKeys() {
		
		// Add the SunEC provider if it is not registered.
		if (Security.getProvider("SunEC") == null)  
			Security.addProvider(new SunEC());
		
		KeyPairGenerator keyGenerator = null;
		
		// SunEC is registered before the lookup so that "EC" can resolve. Returns null if EC or
		// SHA1PRNG is unavailable.
		try {
			
			keyGenerator = KeyPairGenerator.getInstance(ECDSA_ALGORITHM);
			
	        SecureRandom secureRandom = SecureRandom.getInstance(SECURE_RANDOM_NAME);
	        
	        // 256-bit key size.
	        keyGenerator.initialize(256, secureRandom);
	        
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
		return keyGenerator.generateKeyPair();
	}
	
	/**
	 * Retrieves the key factory for ECDSA algorithm.
	 * 
	 * @return The configured key factory (null if an error occurred).
	 */
	private static KeyFactory getECDSAKeyFactory() {
		
		// Add the SunEC provider if it is not registered.
		if (Security.getProvider("SunEC") == null)  
			Security.addProvider(new SunEC());
		
		// Returns null if no provider supplies EC.
		KeyFactory kf = null;
		
		try {
			kf = KeyFactory.getInstance(ECDSA_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return kf;
	}
	
	/**
	 * Converts the content of the provided file to String.
	 * 
	 * @param f The file to get the string from.
	 * 
	 * @return The file content in String format.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	private static String getKeyStringFromFile(File f) throws IOException {
		String result = "";
		
		BufferedReader br = new BufferedReader(new FileReader(f));
		
		String line;
		// Lines are rejoined with "\n" whatever the file's own line endings were; formatKey strips
		// them again.
		while ((line = br.readLine()) != null)  
			result += line + "\n";
		
		br.close();
		
		return result;
	}
	
	/**
	 * Formats the key (format: PEM) provided discarding the starting, ending, and EC PARAMETERS sections.
	 * @param keyData Key data to format.
	 * @param isPublic Defines if input key is a public key.
	 * @return Formatted key (null if the key markers are not found).
	 */
	private static String formatKey(String keyData, boolean isPublic) {

		// Newlines must be removed before the parameters pattern runs, so that its .* can span a
		// multi-line parameters block.
		String originalKey = keyData.replaceAll("\n", "").replaceAll("\r", "").replaceAll(PEM_PARAMS_CONTENT_PATTERN, "");
		String keyResult = originalKey.replaceAll(isPublic ? PEM_PUBLIC_KEY_PATTERN : PEM_PRIVATE_KEY_PATTERN, "");
		
		// If no marker of the requested kind was removed, null is returned. For example, a public
		// key file read as a private key yields null.
		if (originalKey.equals(keyResult))
			return null;
		
		return keyResult;
	}
	
	/**
	 * Wraps a SEC1 EC private key structure into a PKCS#8 structure. Other data is returned as is.
	 * 
	 * @param encoded DER encoded private key.
	 * 
	 * @return PKCS#8 encoded private key.
	 * 
	 * @throws IOException if the structure cannot be encoded.
	 */
	private static byte[] sec1ToPkcs8(byte[] encoded) throws IOException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
			if (seq == null || seq.size() < 2 || !(seq.getObjectAt(1) instanceof ASN1OctetString))
				return encoded;
			ECPrivateKey ecKey = ECPrivateKey.getInstance(seq);
			return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecKey.getParametersObject()), ecKey).getEncoded();
		} catch (IllegalArgumentException e) {
			return encoded;
		}
	}
	
	/**
	 * Gets the private key from a file with the PEM format (PKCS#8 or SEC1 structure).
	 * 
	 * @param pemFile The PEM file to get the private key from.
	 * 
	 * @return The private key (null if an error occurred parsing the file content).
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	public static PrivateKey getPrivateKeyFromFile(File pemFile) throws IOException {
		String keyData = formatKey(getKeyStringFromFile(pemFile), false);
		
		if (keyData == null)
			return null;
		
		// Base64 decode the data
		byte[] encoded = null;
		// Invalid Base64 yields null, while Base64 that decodes to a malformed key becomes an
		// IOException below.
		try {
			encoded = Base64.getDecoder().decode(keyData);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		
		KeyFactory kf = getECDSAKeyFactory();
		
		PrivateKey key = null;

	    // PKCS8 decode the encoded EC private key
	    encoded = sec1ToPkcs8(encoded);
	    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
	    try {
			key = kf.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	    
		return key;
	}
	
	/**
	 * Gets the public key from a file with the PEM format (X.509 structure).
	 * 
	 * @param pemFile The PEM file to get the public key from.
	 * 
	 * @return The public key (null if an error occurred parsing the file content).
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	public static PublicKey getPublicKeyFromFile(File pemFile) throws IOException {
		String keyData = formatKey(getKeyStringFromFile(pemFile), true);

		if (keyData == null)
			return null;
		
		// Base64 decode the data
		byte[] encoded = null;
		try {
			encoded = Base64.getDecoder().decode(keyData);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		
		KeyFactory kf = getECDSAKeyFactory();
		
		PublicKey key = null;

	    // X509 decode the encoded EC public key
	    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
	    try {
			key = kf.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	    
		return key;
	}
	
	/**
	 * Gets the given private key in a readable format (Base64 encoded).
	 * 
	 * @param privateKey The private key to get in readable format.
	 * 
	 * @return String representation of the private key (null if the given key is null).
	 */
	public static String getReadablePrivateKey(PrivateKey privateKey) {
		if (privateKey == null)
			return null;
		
		return new String(Base64.getEncoder().encode(privateKey.getEncoded()));
	}
	
	/**
	 * Gets the the given public key as a String representation in readable format (Base64 
	 * encoded X.509).
	 * 
	 * @param publicKey The public key to get in readable format.
	 * 
	 * @return String representation of the public key (null if the given key is null).
	 */
	public static String getReadablePublicKey(PublicKey publicKey) {
		if (publicKey == null)
			return null;
		
		return new String(Base64.getEncoder().encode(publicKey.getEncoded()));
	}
	
	/**
	 * Gets the given public key in HEX string.
	 * 
	 * @param publicKey The public key to get in HEX.
	 * 
	 * @return The public key content as HEX string.
	 */
	public static String getPublicKeyInHex(PublicKey publicKey) {
		if (publicKey == null)
			return null;
		
		ASN1Primitive primitive = null;
		
		ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(publicKey.getEncoded()));
		try {
			// If the encoding cannot be read, primitive stays null and the method returns null
			// after printing the error.
			primitive = is.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (primitive == null)
			return null;
		
		Enumeration<?> en = ASN1Sequence.getInstance(primitive).getObjects();
		while (en.hasMoreElements()) {
			String item = ((ASN1Primitive)en.nextElement()).toString();
			// Returns the string form of the first top-level element that starts with ASN1_START,
			// with that prefix removed. Returns null if none matches.
			if (item.startsWith(ASN1_START))
				return item.replaceFirst(ASN1_START, "");
		}
		
		return null;
	}
	
	/**
	 * Gets a public key from the given byte array.
	 * 
	 * @param encoded Byte array with the public key data.
	 * 
	 * @return Public key from the given array of bytes.
	 * 
	 * @throws IOException if there is any IO error during the operation.
	 */
	public static PublicKey getPublicKeyFromFK(byte[] encoded) throws IOException {
		// encoded must be exactly the bytes that follow PUBLIC_KEY_HEADER in an X.509 encoding.
		// Header plus encoded is parsed as X.509, and a rejection becomes an IOException.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(PUBLIC_KEY_HEADER);
		baos.write(encoded);
		
		KeyFactory kf = getECDSAKeyFactory();
		
		PublicKey key = null;

	    // X509 decode the encoded EC public key
	    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(baos.toByteArray());
	    try {
			key = kf.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	    
		return key;
	}
	
	/**
	 * Writes the given ECDSA private key in PEM format to the given file.
	 * 
	 * @param key Private key to write.
	 * @param pemFile File to write the key to.
	 * 
	 * @throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public static void writePrivateKeyToPEMFile(PrivateKey key, File pemFile) throws FileNotFoundException {
		try (PrintWriter out = new PrintWriter(new FileOutputStream(pemFile))) {
		    out.println(String.format(BEGIN_PEM, PRIVATE_KEY));
		    // Inserts CRLF after every full 64-character run. For example, a 92-character Base64
		    // string becomes 64 characters, CRLF, then 28 characters.
		    out.println(new String(Base64.getEncoder().encode(key.getEncoded())).replaceAll(PATTERN_64_CHARS, "$1\r\n"));
		    out.println(String.format(END_PEM, PRIVATE_KEY));
		}
	}
	
	/**
	 * Writes the given ECDSA public key in PEM format (X.509 structure) to the given file.
	 * 
	 * @param key Public key to write.
	 * @param pemFile File to write the key to.
	 * 
	 * @throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public static void writePublicKeyToPEMFile(PublicKey key, File pemFile) throws FileNotFoundException {
		try (PrintWriter out = new PrintWriter(new FileOutputStream(pemFile))) {
		    out.println(String.format(BEGIN_PEM, PUBLIC_KEY));
		    out.println(new String(Base64.getEncoder().encode(key.getEncoded())).replaceAll(PATTERN_64_CHARS, "$1\r\n"));
		    out.println(String.format(END_PEM, PUBLIC_KEY));
		}
	}
	
	/**
	 * Generates a SHA-256 with ECDSA signature for the given data using the provided private key.
	 * 
	 * @param data Data to generate the signature for.
	 * @param privateKey Private key used to generate the signature.
	 * 
	 * @return Generated signature for the given data in an array of bytes.
	 * 
	 * @throws InvalidKeyException if the given key is not a valid one.
	 * @throws SignatureException if the signature operation cannot be performed due to any error. 
	 */
	public static byte[] sign(byte[] data, PrivateKey privateKey) throws InvalidKeyException, SignatureException {
		Signature signature = null;
		
		try {
			signature = Signature.getInstance(SIGNATURE_NAME);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Callers must handle a null result when the algorithm is missing.
			return null;
		}
		
		signature.initSign(privateKey);
		signature.update(data);
		
		return signature.sign();
	}
	
	/**
	 * Verifies the given signature with the given data and public key.
	 * 
	 * @param data Signed data to check its signature.
	 * @param publicKey Public key to use in signature verification.
	 * @param rawSignature Provided signature to check for the given data.
	 * 
	 * @return True if the signature is verified, false otherwise.
	 * 
	 * @throws InvalidKeyException if the given key is not a valid one.
	 * @throws SignatureException if the signature operation cannot be performed due to any error. 
	 */
	public static boolean verifySignature(byte[] data, PublicKey publicKey, byte[] rawSignature) throws InvalidKeyException, SignatureException {
		Signature sig = null;
		try {
			sig = Signature.getInstance(SIGNATURE_NAME);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// false means either that the signature does not match or that the algorithm is
			// missing.
			return false;
		}
		
		sig.initVerify(publicKey);
		sig.update(data);
		
		return sig.verify(rawSignature);
	}
}
