/*
 * Paints its image stretched into a square of 32 points, which UIScale scales, so all tab icons
 * have one size whatever the pixel size of their images.
 */
package tw.torrevex.ui.settings;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * A tab's picture, drawn 32 points square.
 */
public final class TabIcon implements Icon {
  private final Image image;

  public TabIcon(final Image image) {
    this.image = image;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    // c is passed as the image observer, so an image that is still loading repaints the tab when
    // it is ready.
    g.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
  }

  @Override
  public int getIconWidth() {
    return UIScale.scale(32);
  }

  @Override
  public int getIconHeight() {
    return UIScale.scale(32);
  }
}
