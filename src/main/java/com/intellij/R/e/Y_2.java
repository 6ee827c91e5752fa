/*
 * Builds Date values at midnight of a given year, month and day, in a time zone whose ID the
 * static initializer gets by DES-decrypting an embedded string with a key derived from a. The long
 * overload creates a US-locale Calendar in that zone and passes it to the Calendar overload, which
 * resets and fills it. The byte decoder and the rethrow helper serve the initializer.
 */
package com.intellij.R.e;

import com.intellij.ide.Y.h.c_;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Y_2 {

  private static final long a = c_.a(4079340871236199682L, -5887718680285725935L, null).a(23698686338620L);

  private static final String b;

  static {
    try {
      long salt = a ^ 0x2a5aa4551774L;
      // DES key is the big-endian byte form of the salt
      byte[] key = new byte[8];
      key[0] = (byte) (salt >>> 56);
      for (int i = 1; i < key.length; ++i) {
        // Shifting left by i bytes and then right by 56 isolates byte i counting from the top, so
        // a salt of 0x0102030405060708 gives key bytes 01 through 08.
        key[i] = (byte) (((salt << (i * Byte.SIZE)) >>> 56));
      }
      Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      b = a(decipher.doFinal(""
          .getBytes("ISO-8859-1"))).intern();
    } catch (Throwable throwable) { throw rethrow(throwable); }
  }

  public static Date R(int year, int month, int dayOfMonth, long discriminator) {
    long mixedKey = a ^ discriminator;
    return R(year, month, dayOfMonth, Calendar.getInstance(TimeZone.getTimeZone(b), Locale.US));
  }

  /**
   * Calendar.clear resets every field, including hour and milliseconds, so the result is midnight
   * of that day in the calendar's zone; month is zero-based, so 0 means January.
   */
  public static Date R(int year, int month, int dayOfMonth, Calendar calendar) {
    calendar.clear();
    calendar.set(year, month, dayOfMonth);
    return calendar.getTime();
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

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
