// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.ActionLink
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.reflect.KMutableProperty0

sealed class AlignX {
  object FILL : AlignX()
}

sealed class AlignY {
  object TOP : AlignY()
}

enum class RightGap { SMALL, COLUMNS }

/** A value that can be read and written. */
interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = this@toMutableProperty.get()
  override fun set(value: T) = this@toMutableProperty.set(value)
}

/** Builds a panel of rows: each row a label in the first column, then its cells left to right. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(GridBagLayout())
  Panel(dialogPanel).init()
  return dialogPanel
}

class Panel internal constructor(private val dialogPanel: DialogPanel) {
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(dialogPanel, rows++)
    if (label != null) row.place(JLabel(label), false)
    else row.column = 1
    row.init()
    return row
  }
}

class Row internal constructor(internal val dialogPanel: DialogPanel, private val index: Int) {
  internal var column = 0

  internal fun place(component: JComponent, fill: Boolean) {
    dialogPanel.add(component, GridBagConstraints().apply {
      gridx = column++
      gridy = index
      anchor = GridBagConstraints.WEST
      insets = Insets(4, 4, 4, 4)
      if (fill) {
        this.fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
      }
    })
  }

  internal fun relayout(old: JComponent, new: JComponent, fill: Boolean) {
    val constraints = (dialogPanel.layout as GridBagLayout).getConstraints(old)
    dialogPanel.remove(old)
    if (fill) {
      constraints.fill = GridBagConstraints.HORIZONTAL
      constraints.weightx = 1.0
    }
    dialogPanel.add(new, constraints)
  }

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(this, component).also {
    // A text field made without columns gets a usable width.
    if (component is JTextField && component.columns == 0) component.columns = 20
    place(component, false)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun textFieldWithBrowseButton(browseDialogTitle: String? = null): Cell<TextFieldWithBrowseButton> = cell(TextFieldWithBrowseButton(browseDialogTitle))

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener { action(it) } })

  fun icon(icon: Icon?): Cell<JLabel> = cell(JLabel(icon))

  fun comment(text: String): Cell<JLabel> = cell(commentLabel(text))
}

internal fun commentLabel(text: String) = JLabel("<html>" + text + "</html>").apply {
  foreground = Color.GRAY
  font = font.deriveFont(font.size2D - 1)
}

class Cell<T : JComponent> internal constructor(private val row: Row, val component: T) {
  private var shown: JComponent = component
  private var fill = false

  fun align(align: AlignX): Cell<T> {
    fill = true
    row.relayout(shown, shown, true)
    return this
  }

  /**
   * This is ignored here, while the platform aligns the cell to the top of its row.
   */
  fun align(align: AlignY): Cell<T> = this

  fun resizableColumn(): Cell<T> = align(AlignX.FILL)

  /**
   * This is ignored here, while the platform adds the chosen gap to the cell's right.
   */
  fun gap(gap: RightGap): Cell<T> = this

  /** Shows the text under the component. */
  fun comment(text: String): Cell<T> {
    val box = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    // The box takes the component's place first: moving the component into it drops its constraints.
    row.relayout(shown, box, fill)
    box.add(component.apply { alignmentX = 0f })
    box.add(commentLabel(text).apply { alignmentX = 0f })
    shown = box
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  /** Binds the component to the property: reset reads it, apply writes it. */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> {
    row.dialogPanel.registerBinding(
      apply = { prop.set(componentGet(component)) },
      reset = { componentSet(component, prop.get()) },
      isModified = { componentGet(component) != prop.get() })
    return this
  }
}

fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> =
  bind({ it.text }, { c, v -> c.text = v }, prop.toMutableProperty())
