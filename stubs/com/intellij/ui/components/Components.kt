// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.UIManager

/** A button drawn as a link. */
class ActionLink(text: String, action: (ActionEvent) -> Unit) : JButton(text) {
  private var autoHideOnDisable = true

  init {
    isBorderPainted = false
    isContentAreaFilled = false
    // The color is fixed here, while the platform takes the link color from the theme.
    foreground = Color(0x2470B3)
    addActionListener { action(it) }
  }

  fun setAutoHideOnDisable(value: Boolean) {
    autoHideOnDisable = value
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    if (autoHideOnDisable) isVisible = enabled
  }
}

class JBLabel(text: String = "") : JLabel(text) {
  fun setFontColor(color: UIUtil.FontColor) {
    foreground = if (color == UIUtil.FontColor.BRIGHTER) Color.GRAY else UIManager.getColor("Label.foreground")
  }

  fun setComponentStyle(style: UIUtil.ComponentStyle) {
    if (style == UIUtil.ComponentStyle.SMALL) font = font.deriveFont(font.size2D - 2)
  }
}

/** A scroll pane whose preferred size stays within a maximum size that is set, so that it scrolls instead of growing. */
class JBScrollPane(view: Component) : JScrollPane(view) {
  override fun getPreferredSize(): Dimension = super.getPreferredSize().apply {
    if (isMaximumSizeSet) setSize(minOf(width, maximumSize.width), minOf(height, maximumSize.height))
  }
}

class JBTextArea : JTextArea()
