/*
 * Encrypts and decrypts byte streams and files with Triple DES in CBC mode with PKCS5 padding,
 * under a key derived once in the constructor from a passphrase. The constructor fills the key and
 * IV fields, which every later call reads. Each stream method builds its own Cipher, so one
 * instance can serve several calls in turn. The File overloads open the streams, hand them to the
 * stream overloads and close both files, while the stream overloads leave closing to the caller.
 */
package com.pelviza.xctung.xbee.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDESEncrypt {

	private static final String UNICODE_FORMAT = "UTF-8";
	private static final String SHA1_ALGORITHM = "SHA-1";
	private static final String DESEDE_ENCRYPTION_SCHEME = "DESede/CBC/PKCS5Padding";
	private static final String DESEDE_ENCRYPTION_ALGORITHM = "DESede";
    private static final int BUFFER_SIZE = 1024;

	private SecretKey secretKey;
	private byte[] initializationVector;

	/**
	 * If UTF-8 or SHA-1 is unavailable, the stack trace is printed and both fields stay null, so
	 * the object is still built but later encrypt or decrypt calls fail.
	 */
	public TripleDESEncrypt(final String key) {
		try {
			// The 24-byte key is digest bytes 0-7, 8-15 and again 0-7; the IV is the first 8 key bytes.
			final byte[] keySeed = MessageDigest.getInstance(SHA1_ALGORITHM).digest(key.getBytes(UNICODE_FORMAT));
			// A SHA-1 digest is 20 bytes, so the two 8-byte copies from offsets 0 and 8 always
			// fit, and digest bytes 16 to 19 go unused.
			final byte[] keyBuffer = new byte[24];
			System.arraycopy(keySeed, 0, keyBuffer, 0, 8);
			System.arraycopy(keySeed, 8, keyBuffer, 8, 8);
			System.arraycopy(keySeed, 0, keyBuffer, 16, 8);

			secretKey = new SecretKeySpec(keyBuffer, DESEDE_ENCRYPTION_ALGORITHM);
			initializationVector = new byte[8];
			System.arraycopy(keyBuffer, 0, initializationVector, 0, 8);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

    public void encryptFile(final File in, final File out)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, FileNotFoundException, IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // The input is opened first, so a missing input file throws before the output file is
            // created or truncated.
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);

            encryptFile(fis, fos);
        } catch (FileNotFoundException fnfe) {
            // Rethrown as a new exception that carries only the message, with no cause attached.
            throw new FileNotFoundException(fnfe.getMessage());
        } finally {
            try {
                if(fis != null) fis.close();
                // Close failures are ignored, and if closing the input throws, the output is not
                // closed here.
                if(fos != null) fos.close();
            } catch (IOException e) { }
        }
    }
    
    public void encryptFile(final InputStream in, final OutputStream out)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
        final Cipher tripledes = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        final IvParameterSpec iv = new IvParameterSpec(initializationVector);
        tripledes.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        int nread;
        final byte[] ibuf = new byte[BUFFER_SIZE];
        while ((nread = in.read(ibuf)) != -1) {
            // update may return an empty array while it holds back a partial 8-byte block, and
            // those bytes come out in doFinal.
            out.write(tripledes.update(ibuf, 0, nread));
        }
        // doFinal pads to a whole block, so output is rounded up to the next multiple of 8, with a
        // full block added when the input is already aligned: 1024 bytes in gives 1032 out, and 0
        // bytes in gives 8.
        out.write(tripledes.doFinal());
    }

    public void decryptFile(final File in, final File out)
            throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, FileNotFoundException, IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);

            decryptFile(fis, fos);
        } catch (FileNotFoundException fnfe) {
            throw new FileNotFoundException(fnfe.getMessage());
        } finally {
            try {
                if(fis != null) fis.close();
                if(fos != null) fos.close();
            } catch (IOException e) { }
        }
    }
    
    public void decryptFile(final InputStream in, final OutputStream out)
            throws NoSuchAlgorithmException, InvalidKeyException, IOException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        final Cipher tripledes = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        final IvParameterSpec iv = new IvParameterSpec(initializationVector);
        tripledes.init(Cipher.DECRYPT_MODE, secretKey, iv);
        int nread;
        final byte[] ibuf = new byte[BUFFER_SIZE];
        while ((nread = in.read(ibuf)) != -1) {
            out.write(tripledes.update(ibuf, 0, nread));
        }
        // Here doFinal checks and strips the padding, so a wrong key or a truncated ciphertext
        // surfaces from this call, typically as BadPaddingException or IllegalBlockSizeException.
        out.write(tripledes.doFinal());
    }
}
