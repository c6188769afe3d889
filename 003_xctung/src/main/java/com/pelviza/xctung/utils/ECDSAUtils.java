package com.pelviza.xctung.utils;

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

public class ECDSAUtils {
	
	public static final String EXTENSION_PEM = ".pem";
	public static final String FILTER_PEM = "*" + EXTENSION_PEM;
	
	/**
	 * Prepended to the raw point bytes in getPublicKeyFromFK to build an X.509-encoded key. A
	 * point whose length does not fit this prefix fails key creation with an IOException.
	 */
	private static final byte[] x509Prefix = HexUtils.hexStringToByteArray("3059301306072a8648ce3d020106082a8648ce3d030107034200");
	
	/**
	 * Generates an ECDSA P-256 key pair.
	 * 
	 * @return Generated ECDSA P-256 {@code KeyPair}. {@code null} if the key pair could not be generated.
	 */
	public static KeyPair generateKeys() {
		// Initialize SunEC provider if it is not...
		if (Security.getProvider("SunEC") == null)
			Security.addProvider(new SunEC());
		
		// SunEC is registered first so the "EC" lookup can resolve. A lookup failure is printed
		// and null is returned rather than thrown.
		try {
			// Generate the ellipctic curve key pair generator 
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			// Initialize it to use P-256... 
			g.initialize(256, SecureRandom.getInstance("SHA1PRNG"));

			// Generate key pair
			return g.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns null if no "EC" key factory is available. SunEC is registered first, as in
	 * generateKeys.
	 */
	private static KeyFactory getKeyFactory() {
		// Initialize SunEC provider if it is not...
		if (Security.getProvider("SunEC") == null)
			Security.addProvider(new SunEC());
		
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance("EC");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return kf;
	}
	
	/**
	 * Appends "\n" after every line, including the last. stripPemArmor removes these again, so the
	 * file's line-ending style does not matter.
	 */
	private static String readFileToString(File f) throws IOException {
		String content = "";
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line;
		while ((line = br.readLine()) != null)
			content += line + "\n";
		br.close();
		return content;
	}
	
	/**
	 * Returns the Base64 body with newlines, carriage returns and the matching BEGIN/END tags
	 * removed. Returns null when no tag of the requested kind is present. Both "PRIVATE KEY" and
	 * "EC PRIVATE KEY" tags match.
	 */
	private static String stripPemArmor(String keyString, boolean isPublic) {
		// Line breaks go first so the ".*" in the parameters pattern, which does not cross
		// newlines, can span the whole block. It also gives the Base64 decoder one unbroken
		// string, since the decoder rejects line breaks.
		String key = keyString.replaceAll("\n", "");
		key = key.replaceAll("\r", "");
		
		// The greedy ".*" removes everything from the first parameters BEGIN tag to the last
		// parameters END tag.
		String withoutParameters = key.replaceAll("(-{5})(BEGIN|END)\\s(EC\\s)?PARAMETERS(-{5})(.*)(-{5})(BEGIN|END)\\s(EC\\s)?PARAMETERS(-{5})", "");
		String unarmored = withoutParameters.replaceAll(isPublic 
				? "(-{5})(BEGIN|END)\\s(EC\\s)?PUBLIC\\sKEY(-{5})" 
				: "(-{5})(BEGIN|END)\\s(EC\\s)?PRIVATE\\sKEY(-{5})", "");
		
		// return null if the key does not have the begin and end certificate tag
		if (unarmored.equals(withoutParameters))
			return null;
		
		return unarmored;
	}
	
	/**
	 * Wraps a SEC1 EC private key structure ("EC PRIVATE KEY") into a PKCS#8 structure. Other data
	 * is returned as is.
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
	 * Creates the private key from the given file.
	 * 
	 * @param f The PEM file containing the private key.
	 * @return The private key, or {@code null} if the file does not contain a valid PEM armored private key.
	 * @throws IOException
	 */
	public static PrivateKey getPrivateKeyFromFile(File f) throws IOException {
		String content = readFileToString(f);
		String unarmoredKey = stripPemArmor(content, false);
		// if the file does not contain a valid PEM armored private key, return null
		if (unarmoredKey == null)
			return null;
		
		// Decode the Base64 key
		byte[] decodedKey = null;
		try {
			// Any non-Base64 character left after stripping, such as a space or tab, makes
			// decoding fail and the method return null.
			decodedKey = Base64.getDecoder().decode(unarmoredKey);
		} catch (IllegalArgumentException e) {
			return null;
		}
		
		// Generate private key instance
		KeyFactory keyFactory = getKeyFactory();
		// PKCS#8 and SEC1 content is accepted. A body that decodes but is not a valid key spec
		// throws IOException instead of returning null.
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(sec1ToPkcs8(decodedKey));
		try {
			return keyFactory.generatePrivate(privateKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Creates a public key from the given file.
	 * 
	 * @param f The PEM file containing the public key.
	 * @return The public key, or {@code null} if the file does not contain a valid PEM armored public key.
	 * @throws IOException
	 */
	public static PublicKey getPublicKeyFromFile(File f) throws IOException {
		String content = readFileToString(f);
		String unarmoredKey = stripPemArmor(content, true);
		// if the file does not contain a valid PEM armored public key, return null
		if (unarmoredKey == null)
			return null;
		
		// Decode the Base64 key
		byte[] decodedKey = null;
		try {
			decodedKey = Base64.getDecoder().decode(unarmoredKey);
		} catch (IllegalArgumentException e) {
			return null;
		}
		
		// Generate public key instance
		KeyFactory keyFactory = getKeyFactory();
		// Only X.509 content is accepted. A body that decodes but is not a valid key spec throws
		// IOException instead of returning null.
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decodedKey);
		try {
			return keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Obtains the readable version of the private key.
	 * 
	 * @param privateKey The private key.
	 * 
	 * @return The readable private key.
	 */
	public static String getReadablePrivateKey(PrivateKey privateKey) {
		if (privateKey == null)
			return null;
		
		return new String(Base64.getEncoder().encode(privateKey.getEncoded()));
	}
	
	/**
	 * Obtains the readable version of the public key.
	 * 
	 * @param publicKey The public key.
	 * 
	 * @return The readable public key.
	 */
	public static String getReadablePublicKey(PublicKey publicKey) {
		if (publicKey == null)
			return null;
		
		return new String(Base64.getEncoder().encode(publicKey.getEncoded()));
	}
	
	/**
	 * Obtains the point of the public key in hex string.
	 * 
	 * @param publicKey The public key.
	 * 
	 * @return The hex string of the public key point, or {@code null} if it could not be found.
	 */
	public static String getPublicKeyInHex(PublicKey publicKey) {
		if (publicKey == null)
			return null;
		
		// Walks the top-level elements of the key's X.509 encoding. Returns the hex after the
		// "#034200" marker of the first element whose string form begins with it. A parse failure
		// is printed and yields null.
		ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(publicKey.getEncoded()));
        ASN1Primitive derObject = null;

        try{
            derObject = bIn.readObject();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
        	try {
        		bIn.close();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
        
        if (derObject != null) {
        	ASN1Sequence asne = ASN1Sequence.getInstance(derObject);
            Enumeration<?> enu = asne.getObjects();
            
            while (enu.hasMoreElements()) {
            	ASN1Primitive derObjectTmp = (ASN1Primitive) enu.nextElement();
            	String hexString = derObjectTmp.toString();
            	
            	if (hexString.startsWith("#034200"))
            		return hexString.replaceFirst("#034200", "");
            }
        }
        
        return null;
	}
	
	/**
	 * Obtains the public key from the x and y coordinates in a byte array.
	 * 
	 * @param point The X and Y coordinates of the public key.
	 * 
	 * @return The public key.
	 * 
	 * @throws IOException
	 * @throws NullPointerException
	 */
	public static PublicKey getPublicKeyFromFK(byte[] point) throws IOException {
		// A null point throws NullPointerException here, before any key work.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(x509Prefix);
		bos.write(point);
		
		KeyFactory keyFactory = getKeyFactory();
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(bos.toByteArray());
		try {
			return keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Writes the private key into the selected PEM file.
	 * 
	 * @param key The private key.
	 * @param file The PEM file to save the private key.
	 * @throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public static void writePrivateKeyToPEMFile(PrivateKey key, File file) throws FileNotFoundException {
		// open fileoutputstream to write key to pem file
		try (PrintWriter printWriter = new PrintWriter(new FileOutputStream(file))) {
            printWriter.println(String.format("-----BEGIN %s-----", "PRIVATE KEY"));
            String base64 = new String(Base64.getEncoder().encode(key.getEncoded()));
            // Breaks the Base64 text with CRLF every 64 characters. When the length is an exact
            // multiple of 64, that CRLF plus println's separator leaves a blank line, which
            // stripPemArmor tolerates.
            printWriter.println(base64.replaceAll("(.{64})", "$1\r\n"));
            printWriter.println(String.format("-----END %s-----", "PRIVATE KEY"));
        } 
	}
	
	/**
	 * Writes the public key into the selected PEM file.
	 * 
	 * @param key The public key
	 * @param file The PEM file to save the public key.
	 * @throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public static void writePublicKeyToPEMFile(PublicKey key, File file) throws FileNotFoundException {
		// Same layout as writePrivateKeyToPEMFile but with PUBLIC KEY tags, which
		// getPublicKeyFromFile reads back.
		try (PrintWriter printWriter = new PrintWriter(new FileOutputStream(file))) {
            printWriter.println(String.format("-----BEGIN %s-----", "PUBLIC KEY"));
            String base64 = new String(Base64.getEncoder().encode(key.getEncoded()));
            printWriter.println(base64.replaceAll("(.{64})", "$1\r\n"));
            printWriter.println(String.format("-----END %s-----", "PUBLIC KEY"));
        } 
	}
	
	/**
	 * Returns the SHA256withECDSA signature of data, or null when the algorithm is unavailable. A
	 * key of the wrong type throws InvalidKeyException.
	 */
	public static byte[] sign(byte[] data, PrivateKey key) throws InvalidKeyException, SignatureException {
		Signature ecdsaSign;
		try {
			ecdsaSign = Signature.getInstance("SHA256withECDSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
		ecdsaSign.initSign(key);
		ecdsaSign.update(data);
		
		return ecdsaSign.sign();
	}
	
	/**
	 * Returns false, not an exception, when the algorithm is unavailable, so false does not always
	 * mean a bad signature.
	 */
	public static boolean verifySignature(byte[] data, PublicKey key, byte[] signature) throws InvalidKeyException, SignatureException {
		Signature ecdsaVerify;
		try {
			ecdsaVerify = Signature.getInstance("SHA256withECDSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		
		ecdsaVerify.initVerify(key);
		ecdsaVerify.update(data);
		
		return ecdsaVerify.verify(signature);
	}
	
}
