// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/** Stacks the visible components top to bottom, each as tall as it wants and as wide as the container. */
class VerticalLayout(private val gap: Int) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}
  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container): Dimension {
    var width = 0
    var height = 0
    val shown = parent.components.filter { it.isVisible }
    for (c in shown) {
      val size = c.preferredSize
      width = maxOf(width, size.width)
      height += size.height
    }
    val insets = parent.insets
    return Dimension(width + insets.left + insets.right, height + gap * maxOf(0, shown.size - 1) + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    var y = insets.top
    for (c in parent.components.filter { it.isVisible }) {
      val height = c.preferredSize.height
      c.setBounds(insets.left, y, parent.width - insets.left - insets.right, height)
      y += height + gap
    }
  }
}
