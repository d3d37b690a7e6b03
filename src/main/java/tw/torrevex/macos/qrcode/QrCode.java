package tw.torrevex.macos.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import tw.torrevex.macos.AppLog;
import tw.torrevex.macos.qrcode.content.AccountCard;
import tw.torrevex.macos.qrcode.image.ImageFormat;

/** A QR code of a card's text, drawn by ZXing with the hints given. */
public final class QrCode {

  private final String text;
  private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
  private ImageFormat format;
  private int width;
  private int height;

  private QrCode(final String text) {
    this.text = text;
  }

  public static QrCode of(final AccountCard card) {
    return new QrCode(card.toString());
  }

  public QrCode hint(final EncodeHintType type, final Object value) {
    hints.put(type, value);
    return this;
  }

  public QrCode format(final ImageFormat format) {
    this.format = format;
    return this;
  }

  public QrCode size(final int width, final int height) {
    this.width = width;
    this.height = height;
    return this;
  }

  /**
   * The code drawn black on white, or null when ZXing refuses the text or a hint (it throws
   * WriterException, or IllegalArgumentException for a character set it cannot name).
   */
  public BufferedImage toImage() {
    final BitMatrix matrix;
    try {
      matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
    } catch (WriterException | IllegalArgumentException e) {
      AppLog.error("Cannot make the QR code", e);
      return null;
    }
    final BufferedImage image =
        new BufferedImage(matrix.getWidth(), matrix.getHeight(), format.imageType());
    for (int y = 0; y < matrix.getHeight(); y++) {
      for (int x = 0; x < matrix.getWidth(); x++) {
        image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
      }
    }
    return image;
  }
}
