package tw.torrevex.ui.settings;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * One tab of the settings window: its items top down, scrolled when they are taller than the tab.
 */
public final class SettingsPage {
  private final SettingsWindow window;
  private final JPanel items = new Items();
  final JScrollPane scroll = new JScrollPane(items);

  SettingsPage(final SettingsWindow window) {
    this.window = window;
    scroll.setBorder(BorderFactory.createEmptyBorder());
    items.setBorder(BorderFactory.createEmptyBorder(
        UIScale.scale(8), UIScale.scale(12), UIScale.scale(12), UIScale.scale(12)));
    // wrapped text is as tall as the width it is given
    items.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        items.revalidate();
      }
    });
  }

  public void add(final Item<?> item) {
    items.add(item.build(window));
  }

  public void clear() {
    items.removeAll();
  }

  /** Shows the items added or removed since. */
  public void refresh() {
    items.revalidate();
    items.repaint();
  }

  // as wide as the tab, as tall as its items
  private static final class Items extends JPanel implements Scrollable {
    Items() {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(final Rectangle visible, final int orientation,
                                          final int direction) {
      return UIScale.scale(16);
    }

    @Override
    public int getScrollableBlockIncrement(final Rectangle visible, final int orientation,
                                           final int direction) {
      return visible.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
