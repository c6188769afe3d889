/*
 * Derives a Triple-DES key and IV from a password, then streams ciphertext from an input stream
 * through a CBC cipher to an output stream. Each decrypt call builds a fresh cipher, so one
 * instance can decrypt several streams.
 */
package com.pelviza.xctung.xbee.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesEdeDecryptor
{
  private SecretKey key;
  private byte[] iv;

  public DesEdeDecryptor (String password)
  {
    try
    {
      final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // SHA-1 yields 20 bytes, so only bytes 0-15 feed the 24-byte key.
      final byte[] key1 = sha1.digest(password.getBytes("UTF-8"));
      // 24-byte key: digest bytes 0-7, 8-15, then 0-7 again
      byte key2[] = new byte[24];
      System.arraycopy(key1, 0, key2, 0, 8);
      System.arraycopy(key1, 8, key2, 8, 8);
      System.arraycopy(key1, 0, key2, 16, 8);
      key = new SecretKeySpec(key2, "DESede");
      iv = new byte[8];
      // The IV equals digest bytes 0-7.
      System.arraycopy(key2, 0, iv, 0, 8);
    }
    catch (final UnsupportedEncodingException e)
    {
      // Key and iv then stay null, so a later decrypt call fails.
      e.printStackTrace();
    }
    catch (final NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
  }

  public final void decrypt (final InputStream in, final OutputStream out)
      throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException
  {
    final Cipher dcipher =
        Cipher.getInstance("DESede/CBC/PKCS5Padding");
    final IvParameterSpec paramSpec = new IvParameterSpec(iv);
    dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

    final byte[] buf = new byte[1024];
    int numRead = 0;
    while ((numRead = in.read(buf)) != -1)
    {
      // Bytes of an incomplete block are held back until the next update or doFinal.
      byte[] b = dcipher.update(buf, 0, numRead);
      out.write(b);
    }
    // Removes PKCS5 padding from the last block; a wrong password or truncated input raises
    // BadPaddingException or IllegalBlockSizeException. Neither stream is closed here.
    out.write(dcipher.doFinal());
  }
}
