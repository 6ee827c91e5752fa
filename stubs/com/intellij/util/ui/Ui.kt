// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

/** A busy indicator; this stand-in shows a plain label. */
class AsyncProcessIcon(name: String) : JLabel("…") {
  init {
    this.name = name
  }
}

object JBUI {
  object Borders {
    @JvmStatic
    fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    /**
     * The platform scales this inset for screen density; this stub uses it as given.
     */
    @JvmStatic
    fun emptyTop(top: Int): Border = EmptyBorder(top, 0, 0, 0)
  }
}

object StartupUiUtil {
  @JvmStatic
  fun getLabelFont(): Font = UIManager.getFont("Label.font")
}

object UIUtil {
  enum class FontColor { NORMAL, BRIGHTER }
  enum class ComponentStyle { REGULAR, SMALL }

  @JvmStatic
  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
}
