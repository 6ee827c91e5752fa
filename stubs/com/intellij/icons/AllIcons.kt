// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.UIManager

object AllIcons {
  object General {
    /**
     * From the Swing look and feel here, so it may be null.
     */
    @JvmField
    val Information: Icon? = UIManager.getIcon("OptionPane.informationIcon")
  }
}
