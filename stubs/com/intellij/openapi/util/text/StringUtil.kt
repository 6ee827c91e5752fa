// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.util.text

object StringUtil {
  /** Drops the quote character at both ends, when the text starts and ends with it. */
  @JvmStatic
  fun unquoteString(s: String, quotationChar: Char): String =
    if (s.length >= 2 && s[0] == quotationChar && s[s.length - 1] == quotationChar) s.substring(1, s.length - 1) else s
}
