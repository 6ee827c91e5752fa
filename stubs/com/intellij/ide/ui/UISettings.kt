// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.ide.ui

object UISettings {
  /** The default font size, in points. */
  const val defFontSize: Float = 13f
}
