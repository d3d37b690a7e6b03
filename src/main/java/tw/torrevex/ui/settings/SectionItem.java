/*
 * Draws the head of a section: a bold title above a horizontal separator, or the separator alone
 * when the title is null. UIScale scales the 8-point gap above it to the screen's scaling.
 */
package tw.torrevex.ui.settings;

import com.formdev.flatlaf.util.UIScale;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The head of a section: its title in bold over a line, or only the line.
 */
public final class SectionItem extends Item<SectionItem> {
  private final String title;

  public SectionItem() {
    this(null);
  }

  public SectionItem(final String title) {
    super(null, null);
    this.title = title;
    // fill gives the head a BorderLayout row, so the separator stretches across the whole width of
    // the tab.
    fill = true;
  }

  @Override
  protected JComponent create() {
    // The 2-point vertical gap keeps the title off the line below it.
    final JPanel head = new JPanel(new BorderLayout(0, UIScale.scale(2)));
    head.setOpaque(false);
    head.setBorder(BorderFactory.createEmptyBorder(UIScale.scale(8), 0, 0, 0));
    if (title != null) {
      final JLabel label = new JLabel(title);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      head.add(label, BorderLayout.NORTH);
    }
    head.add(new JSeparator(), BorderLayout.CENTER);
    return head;
  }
}
