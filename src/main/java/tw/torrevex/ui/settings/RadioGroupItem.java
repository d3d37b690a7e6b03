/*
 * Shows the options as radio buttons stacked in a see-through vertical panel, and one ButtonGroup
 * lets only one be chosen. Each button goes through part() so setEnabled reaches it. A button
 * starts selected when its text equals the key's current value, and a click records its text as
 * the change.
 */
package tw.torrevex.ui.settings;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * One of several options, one radio button under another; the key's value is the chosen option.
 */
public final class RadioGroupItem extends Item<RadioGroupItem> {
  private final String[] options;

  public RadioGroupItem(final String label, final String key, final String... options) {
    super(label, key);
    this.options = options;
  }

  @Override
  protected JComponent create() {
    final JPanel group = new JPanel();
    group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
    group.setOpaque(false);
    final ButtonGroup buttons = new ButtonGroup();
    for (String option : options) {
      // If the stored value is null or matches no option, no button starts selected.
      final JRadioButton button = part(new JRadioButton(option, option.equals(value())));
      button.addActionListener(e -> change(option));
      buttons.add(button);
      group.add(button);
    }
    return group;
  }
}
