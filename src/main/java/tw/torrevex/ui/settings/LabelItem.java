/*
 * Builds a read-only text row. By default it is a word-wrapping JTextArea that can't take focus
 * and paints no background or border, so it blends into the page; with wrap(false) it is a JLabel
 * placed by align. Call wrap and align before the item is added to a page, since create() reads
 * them, and width, only then.
 */
package tw.torrevex.ui.settings;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * A text in a font style (Font.PLAIN, BOLD, ITALIC), wrapped to the width it is given unless
 * wrap(false); align (a SwingConstants value) places unwrapped text.
 */
public final class LabelItem extends Item<LabelItem> {
  private final String text;
  private final int style;
  private boolean wrap = true;
  private int align = SwingConstants.LEADING;

  public LabelItem(final String text) {
    // The byte cast selects the two-argument constructor; Font.PLAIN fits in a byte.
    this(text, (byte) Font.PLAIN);
  }

  public LabelItem(final String text, final byte style) {
    super(null, null);
    this.text = text;
    this.style = style;
  }

  public LabelItem wrap(final boolean wrap) {
    this.wrap = wrap;
    return this;
  }

  public LabelItem align(final int align) {
    this.align = align;
    return this;
  }

  @Override
  protected JComponent create() {
    final JComponent label;
    if (wrap) {
      final JTextArea area = new JTextArea(text);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setEditable(false);
      area.setFocusable(false);
      area.setOpaque(false);
      area.setBorder(BorderFactory.createEmptyBorder());
      label = area;
      // build() reads fill only after create() returns, so it can be set here. With no fixed
      // width, the area gets a BorderLayout row and wraps at the tab's width; with a width,
      // build() sizes it instead.
      fill = width == 0;
    } else {
      label = new JLabel(text, align);
    }
    // Font.PLAIN is 0, so plain text keeps the look's own font.
    if (style != Font.PLAIN) {
      label.setFont(label.getFont().deriveFont(style));
    }
    return label;
  }
}
