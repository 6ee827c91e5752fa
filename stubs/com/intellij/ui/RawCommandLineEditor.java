// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/** A one-line editor of command-line arguments. */
public class RawCommandLineEditor extends JPanel {
  private final JTextField textField = new JTextField(30);

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
  }

  public JTextField getTextField() {
    return textField;
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
  }
}
