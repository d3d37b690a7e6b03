package tw.torrevex.macos.qrcode.image;

import java.awt.image.BufferedImage;

/** The format a QR code is drawn for, with the kind of image it is drawn into. */
public enum ImageFormat {
  PNG(BufferedImage.TYPE_INT_ARGB);

  private final int imageType;

  ImageFormat(final int imageType) {
    this.imageType = imageType;
  }

  public int imageType() {
    return imageType;
  }
}
