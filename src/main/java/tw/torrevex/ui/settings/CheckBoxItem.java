/*
 * Shows a Boolean setting as a check box and passes each click's new state to change.
 */
package tw.torrevex.ui.settings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box; the key's value is a Boolean.
 */
public final class CheckBoxItem extends Item<CheckBoxItem> {
  private final String text;

  public CheckBoxItem(final String text, final String key) {
    super(null, key);
    this.text = text;
  }

  @Override
  protected JComponent create() {
    // The key's value must be a non-null Boolean, because unboxing it for the check box fails on
    // null.
    final JCheckBox box = part(new JCheckBox(text, (Boolean) value()));
    box.addActionListener(e -> change(box.isSelected()));
    return box;
  }
}
