/*
 * Edits a Font setting with a family list and a size spinner laid side by side. Each edit builds a
 * new Font from both controls and the original style, and passes it to change.
 */
package tw.torrevex.ui.settings;

import com.formdev.flatlaf.util.UIScale;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A font: its family and size; the key's value is a Font of the style it started with.
 */
public final class FontItem extends Item<FontItem> {

  public FontItem(final String label, final String key) {
    super(label, key);
  }

  @Override
  protected JComponent create() {
    final Font font = (Font) value();
    final JComboBox<String> family = part(new JComboBox<>(
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
    // On a non-editable combo box, setSelectedItem leaves the selection as it was when the family
    // is not installed. The check below catches that and puts the name first so it stays chosen.
    family.setSelectedItem(font.getName());
    if (!font.getName().equals(family.getSelectedItem())) {
      family.insertItemAt(font.getName(), 0);
      family.setSelectedIndex(0);
    }
    // The size spins from 6 to 72 in steps of 1; SpinnerNumberModel throws
    // IllegalArgumentException when the current size lies outside that range.
    final JSpinner size = part(new JSpinner(new SpinnerNumberModel(font.getSize(), 6, 72, 1)));
    final Runnable changed = () -> change(
        new Font((String) family.getSelectedItem(), font.getStyle(), (Integer) size.getValue()));
    family.addActionListener(e -> changed.run());
    size.addChangeListener(e -> changed.run());
    final JPanel control = new JPanel(new FlowLayout(FlowLayout.LEADING, UIScale.scale(6), 0));
    control.setOpaque(false);
    control.add(family);
    control.add(size);
    return control;
  }
}
