/*
 * Round-trips an AccountCard through a QR image and back with ZXing's reader, and checks that an
 * unusable character set hint gives null instead of an image.
 */
package tw.torrevex.macos.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import tw.torrevex.macos.qrcode.content.AccountCard;
import tw.torrevex.macos.qrcode.image.ImageFormat;

class QrCodeTest {

  private static BufferedImage image(AccountCard card, String charset) {
    return QrCode.of(card).hint(EncodeHintType.CHARACTER_SET, charset)
        .format(ImageFormat.PNG).size(180, 180).toImage();
  }

  @Test
  void imageReadsBackAsTheCardsTextOrIsNullWhenZxingRefuses() throws Exception {
    final AccountCard card = new AccountCard("王小明").account("macos|wang@example.com")
        .machineId("0123-4567");
    final BufferedImage image = image(card, "UTF-8");
    // The ARGB pixels feed RGBLuminanceSource, and HybridBinarizer turns them to black and white
    // before QRCodeReader decodes them.
    final int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
        image.getWidth());
    final String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    // The name holds non-ASCII characters, so equality also shows the UTF-8 hint carried them
    // intact.
    assertEquals(card.toString(), text);
    // The width passed to size is the width of the image returned.
    assertEquals(180, image.getWidth());

    // a character set ZXing cannot name gives no image (and is logged)
    assertNull(image(card, ""));
  }
}
