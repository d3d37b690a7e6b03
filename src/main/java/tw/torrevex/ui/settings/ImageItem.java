package tw.torrevex.ui.settings;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An image at its own size; no image leaves the row empty.
 */
public final class ImageItem extends Item<ImageItem> {
  private final Image image;

  public ImageItem(final Image image) {
    super(null, null);
    this.image = image;
  }

  @Override
  protected JComponent create() {
    return image == null ? new JLabel() : new JLabel(new ImageIcon(image));
  }
}
