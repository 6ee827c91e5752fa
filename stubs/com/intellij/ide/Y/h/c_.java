// Stand-in for the host's key source of the hidden-string classes: it reproduces no key and decodes nothing.
package com.intellij.ide.Y.h;

public final class c_ {

  private c_() {
  }

  /** Hands out the stand-in source; the arguments are not used. */
  public static c_ a(long first, long second, Object context) {
    return new c_();
  }

  /** Gives back the value it is handed, unchanged. */
  public long a(long value) {
    return value;
  }
}
