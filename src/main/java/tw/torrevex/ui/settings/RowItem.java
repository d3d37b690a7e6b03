/*
 * Lays its child items left to right with no gaps between them. Each child is built with this
 * row's window, so a child bound to a key registers with the window just as an item on a page
 * does.
 */
package tw.torrevex.ui.settings;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Items side by side.
 */
public final class RowItem extends Item<RowItem> {
  private final List<Item<?>> items = new ArrayList<>();

  public RowItem() {
    super(null, null);
  }

  public void add(final Item<?> item) {
    items.add(item);
  }

  @Override
  protected JComponent create() {
    final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    row.setOpaque(false);
    for (Item<?> item : items) {
      // build() sets window before it calls create(), so every child shares it.
      row.add(item.build(window));
    }
    return row;
  }
}
