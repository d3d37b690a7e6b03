package tw.torrevex.ui.settings;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An image at its own size.
 */
public final class ImageItem extends Item<ImageItem> {
  private final Image image;

  public ImageItem(final Image image) {
    super(null, null);
    this.image = image;
  }

  @Override
  protected JComponent create() {
    return new JLabel(new ImageIcon(image));
  }
}
