package tw.torrevex.ui.settings;

import com.formdev.flatlaf.util.UIScale;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * One row of a settings page: an optional label, then the control that create() builds. margin is
 * the row's indent, width and height the control's size (0: its own). An item bound to a key starts
 * from the window's value of that key and hands the user's changes back to the window.
 */
public abstract class Item<T extends Item<T>> {
  private final String label;
  private final String key;
  private final List<JComponent> parts = new ArrayList<>();
  private boolean enabled = true;
  SettingsWindow window;
  int margin;
  int width;
  int height;
  // the control takes the row's whole width
  boolean fill;

  protected Item(final String label, final String key) {
    this.label = label;
    this.key = key;
  }

  @SuppressWarnings("unchecked")
  public T margin(final int margin) {
    this.margin = margin;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T width(final int width) {
    this.width = width;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T height(final int height) {
    this.height = height;
    return (T) this;
  }

  /** Whether the user can change the item. */
  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
    for (JComponent part : parts) {
      part.setEnabled(enabled);
    }
  }

  /** Builds the item's control, once it is on a page of a window. */
  protected abstract JComponent create();

  /** A part of the control that setEnabled enables and disables. */
  protected final <C extends JComponent> C part(final C component) {
    component.setEnabled(enabled);
    parts.add(component);
    return component;
  }

  /** The value of the item's key: the user's change, else the window's values map's. */
  protected final Object value() {
    return window.getValue(key);
  }

  /** The user changed the item's value. */
  protected final void change(final Object value) {
    window.changes.put(key, value);
  }

  final JComponent build(final SettingsWindow window) {
    this.window = window;
    if (key != null) {
      window.items.put(key, this);
    }
    final JComponent control = create();
    if (width > 0) {
      // wrapped text works out its height for this width
      control.setSize(width, Short.MAX_VALUE);
    }
    if (width > 0 || height > 0) {
      final Dimension size = control.getPreferredSize();
      final View html = (View) control.getClientProperty(BasicHTML.propertyKey);
      if (html != null && width > 0) {
        // HTML text wraps at this width
        final Insets insets = control.getInsets();
        html.setSize(width - insets.left - insets.right, 0);
        size.height = Math.max(size.height, insets.top + insets.bottom
            + (int) Math.ceil(html.getPreferredSpan(View.Y_AXIS)));
      }
      control.setPreferredSize(new Dimension(width > 0 ? width : size.width,
                                             height > 0 ? height : size.height));
    }
    final JPanel row = new JPanel(
        fill ? new BorderLayout() : new FlowLayout(FlowLayout.LEADING, 0, 0));
    row.setOpaque(false);
    row.setBorder(BorderFactory.createEmptyBorder(UIScale.scale(4), margin, 0, 0));
    if (label != null && !label.isEmpty()) {
      final JLabel text = new JLabel(label);
      text.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, UIScale.scale(6)));
      row.add(text, BorderLayout.WEST);
    }
    row.add(control, BorderLayout.CENTER);
    return row;
  }
}
