/*
 * Serves a table of doubly DES-encrypted strings by index, decrypting each lazily and caching it.
 * The static initializer fills b with first-layer plaintexts, which are still ciphertext, using a
 * key derived from a. R takes the discriminator first and the index second, XORs a with the
 * discriminator and a per-index constant, and hands the result to a(int, long). That method
 * derives a slot and a DES key from the value, decrypts b[slot] with per-thread tools from d, and
 * caches the plaintext in c.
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

public class y {
  private static final long a = c_.a(-2799467291148441123L, -1056592767299880865L, null).a(267291236803442L);
  private static final String[] b;
  private static final String[] c;
  private static final Map d = new HashMap(13);

  static {
    try {
      long key = a ^ 0x135fdef914d3L;
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; ++i) {
        keyBytes[i] = (byte) (((key << (i * Byte.SIZE)) >>> 56));
      }
      Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
      SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
      decipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));
      // Ten slots, filled in order by the two chunk loops; more than ten chunks would overflow the
      // array.
      String[] definiteStrings = new String[10];
      int definiteStringCount = 0;
      // Each chunk after the first is preceded by a char holding its length
      String encryptedStrings = "";
      int encryptedStringsLength = encryptedStrings.length();
      char chunkLength = '\u0010';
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
      chunkLength = '\u0010';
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
      // Plaintext cache, parallel to b; a slot stays null until its first successful lookup.
      c = new String[10];
    } catch (Throwable throwable) { throw rethrow(throwable); }
  }

  public static String R(long discriminator, int index) {
    long key = a ^ discriminator;
    try {
      // Only indexes 1 and 4 through 11 are mapped; any other index, including 0, 2 and 3, reaches
      // the default branch.
      switch (index) {
      case 1:
        return a(5629, 0x3cf733c4e0ee5fabL ^ key);
      case 4:
        return a(4140, 0x47d716075d31da7bL ^ key);
      case 5:
        return a(13713, 0x1579288aeba7ffc5L ^ key);
      case 6:
        return a(14972, 0x34c003d02b157029L ^ key);
      case 7:
        return a(12283, 0x7842fbbf9956e5a9L ^ key);
      case 8:
        return a(6129, 0x4a58c80727d5dda2L ^ key);
      case 9:
        return a(3715, 0x45a5d907f7b744d3L ^ key);
      case 10:
        return a(14130, 0xf470dad17a0fd63L ^ key);
      case 11:
        return a(29419, 0x5b0b12f7dc8938b5L ^ key);

      default:
        // The message is itself a decrypted table entry, followed by the rejected index.
        throw new IllegalArgumentException(a(30830, 0x48fa12f0f719b231L ^ key) + index);
      }
    } catch (IllegalArgumentException e) {throw a(e); }
  }

  /**
   * Returns the same instance, so R rethrows the original exception unchanged.
   */
  private static IllegalArgumentException a(IllegalArgumentException e) {
    return e;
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
        // A two-byte sequence joins 5 and 6 bits, so C3 A9 gives U+00E9; three bytes join 4+6+6
        // bits, so E2 82 AC gives U+20AC, and a three-byte lead within the last two bytes is
        // skipped.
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
      // The result indexes both b and c, so only values 0-9 are valid; the same index and key
      // always give the same slot, which keeps the cache consistent.
      int slot = index ^ (int) (discriminator & 0x7FFF) ^ (22633);
      if (c[slot] != null) {
        return c[slot];
      }
      Object[] tools;
      try {
        Long threadId = Thread.currentThread().getId();
        tools = (Object[]) d.get(threadId);
        if (tools == null) {
          tools = new Object[3];
          tools[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
          tools[1] = SecretKeyFactory.getInstance("DES");
          tools[2] = new IvParameterSpec(new byte[8]);
          d.put(threadId, tools);
        }
      } catch (Exception e) {
        // A failure to obtain the cipher or key factory is wrapped with the class path as its
        // message.
        throw new RuntimeException("com/intellij/R/e/y", e);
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
      // The cached plaintext is returned on later calls without decrypting again.
      return (c[slot] = a(((Cipher) tools[0]).doFinal(data)));
    } catch (Throwable throwable) { throw rethrow(throwable); }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
