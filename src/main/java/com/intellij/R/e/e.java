/*
 * Holds a table of DES-encrypted strings and hands them out by index, decrypting each on first
 * request and caching it. The static initializer decrypts embedded chunks into b using a key
 * derived from a, and each of those entries is itself ciphertext. R combines a with the caller's
 * discriminator and a per-index constant, then passes the result to a(int, long). That method uses
 * the value both to choose a slot and as that slot's DES key. It stores the plaintext in c and
 * keeps per-thread cipher objects in d.
 */
package com.intellij.R.e;

import com.intellij.ide.Y.h.c_;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class e {
  private static final long a = c_.a(7898552335605338689L, -8865989142863703422L, null).a(13063877756853L);
  private static final String[] b;
  private static final String[] c;
  /**
   * Per-thread cipher tools keyed by thread id; each value is an Object[3] of Cipher,
   * SecretKeyFactory and IV spec.
   */
  private static final Map d = new HashMap(13);

  static {
    try {
      long key = a ^ 0x629720c33838L;
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; ++i) {
        keyBytes[i] = (byte) (((key << (i * Byte.SIZE)) >>> 56));
      }
      Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
      SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
      decipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));
      String[] definiteStrings = new String[9];
      int definiteStringCount = 0;
      // Each chunk after the first is preceded by a char holding its length
      String encryptedStrings = "";
      int encryptedStringsLength = encryptedStrings.length();
      char chunkLength = '\u0018';
      // offset starts at -1 so the increment at the top of each pass lands on 0 first and later
      // steps past the length char. For example, a 24-char first chunk spans 0-23, char 24 holds
      // the next length L, and the next chunk spans 25 to 24+L.
      int offset = -1;
      while (true) {
        offset++;
        definiteStrings[definiteStringCount++] =
          a(decipher.doFinal(encryptedStrings.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
        if ((offset += chunkLength) >= encryptedStringsLength) {
          break;
        }
        chunkLength = encryptedStrings.charAt(offset);
      }

      encryptedStrings = "";
      encryptedStringsLength = encryptedStrings.length();
      chunkLength = ' ';
      offset = -1;
      while (true) {
        offset++;
        definiteStrings[definiteStringCount++] =
          a(decipher.doFinal(encryptedStrings.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
        if ((offset += chunkLength) >= encryptedStringsLength) {
          break;
        }
        chunkLength = encryptedStrings.charAt(offset);
      }
      b = definiteStrings;
      c = new String[9];
    } catch (Throwable throwable) { throw rethrow(throwable); }
  }

  public static String R(int index, long discriminator) {
    long key = a ^ discriminator;
    try {
      // Each public index maps to a fixed internal index and constant. XORing the constant with
      // the combined key gives the value that picks the slot and keys its decryption, so a
      // different discriminator gives a different slot or key.
      switch (index) {
      case 0:
        return a(19233, 0x33f258254029f71eL ^ key);
      case 1:
        return a(21114, 0x14fd4caba1ae6e46L ^ key);
      case 2:
        return a(20606, 0x51d06ee65cf76c45L ^ key);
      case 3:
        return a(7039, 0x17e64b3e13962741L ^ key);
      case 4:
        return a(18083, 0x2482fee2eb127a99L ^ key);
      case 5:
        return a(10533, 0x1798b10ac1509518L ^ key);
      case 6:
        return a(6278, 0xd4cb83f2995a4bfL ^ key);
      case 7:
        return a(11657, 0x6512999660e011b1L ^ key);

      default:
        throw new IllegalArgumentException(a(17876, 0x18df6cfa47f979e3L ^ key) + index);
      }
    } catch (IllegalArgumentException ex) {throw a(ex); }
  }

  private static IllegalArgumentException a(IllegalArgumentException ex) {
    return ex;
  }

  // Decodes modified UTF-8 bytes into a string
  private static String a(byte[] data) {
    char[] chars = new char[data.length];
    int n = 0;
    for (int i = 0; i < data.length; ++i) {
      int b = data[i] & 0xFF;
      if (b < 0xC0) {
        chars[n++] = (char) b;
      } else if (b < 0xE0) {
        chars[n++] = (char) (((b & 0x1F) << 6) | (data[++i] & 0x3F));
      } else if (i < data.length - 2) {
        chars[n++] = (char) (((b & 0x0F) << 12) | ((data[++i] & 0x3F) << 6) | (data[++i] & 0x3F));
      }
    }
    return new String(chars, 0, n);
  }

  // Decrypts and caches the string at the slot derived from index and key
  private static String a(int index, long discriminator) {
    try {
      // XOR of the index, the low 15 bits of the key and a constant; the result indexes b and c,
      // so it has to fall in 0-8.
      int slot = index ^ (int) (discriminator & 0x7FFF) ^ 0xd4d;
      if (c[slot] != null) {
        return c[slot];
      }
      Object[] tools;
      try {
        // Keying by thread id gives each thread its own Cipher, which is initialised again with
        // this slot's key on every cache miss.
        Long threadId = Thread.currentThread().getId();
        tools = (Object[]) d.get(threadId);
        if (tools == null) {
          tools = new Object[3];
          tools[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
          tools[1] = SecretKeyFactory.getInstance("DES");
          tools[2] = new IvParameterSpec(new byte[8]);
          d.put(threadId, tools);
        }
      } catch (Exception ex) {
        throw new RuntimeException("", ex);
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (discriminator >>> 56);
      for (int i = 1; i < keyBytes.length; ++i) {
        keyBytes[i] = (byte) (((discriminator << (i * Byte.SIZE)) >>> 56));
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey sk = ((SecretKeyFactory) tools[1]).generateSecret(keySpec);
      ((Cipher) tools[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) tools[2]);
      byte[] data = b[slot].getBytes("ISO-8859-1");
      // Stores the value before returning it, so later calls for this slot skip decryption and
      // ignore the key.
      return (c[slot] = a(((Cipher) tools[0]).doFinal(data)));
    } catch (Throwable throwable) { throw rethrow(throwable); }
  }

  /**
   * The unchecked cast to T is erased, so any Throwable, checked or not, propagates without a
   * throws clause; the RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
