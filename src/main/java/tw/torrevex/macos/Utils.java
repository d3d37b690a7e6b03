package tw.torrevex.macos;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.formdev.flatlaf.util.UIScale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.IntConsumer;

/**
 * Helpers of the settings program.
 */
public final class Utils {

  private Utils() {
  }

  /** The text as it is: hidden strings are not decoded here. */
  public static String text(final String s) {
    return s;
  }

  /** The license datagrams' key: byte i of a datagram is XORed with KEY[i % KEY.length]. */
  private static final byte[] KEY = {0x5b, 0x2e, (byte) 0xc1, 0x74, (byte) 0x9a, 0x13, 0x66,
      (byte) 0xe8, 0x3d, (byte) 0xb0, 0x47, 0x0f, (byte) 0xd2, 0x59, (byte) 0x8c, 0x21};

  /** A size in points, in pixels for the screen (FlatLaf's user scale). */
  public static int scale(final int size) {
    return UIScale.scale(size);
  }

  /** The HTML page name from the resources' pages folder, "" when there is none. */
  public static String readPage(final String name) {
    if (name.isEmpty()) {
      // the folder itself, not a page
      return "";
    }
    try (InputStream in = Utils.class.getResourceAsStream("/pages/" + name)) {
      return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      AppLog.error("Cannot read page " + name, e);
      return "";
    }
  }

  /** A license datagram: the text's UTF-8 bytes XORed with the key. */
  public static byte[] encrypt(final String text) {
    return xor(text.getBytes(StandardCharsets.UTF_8));
  }

  /** The text of a license datagram; "" for no bytes. */
  public static String decrypt(final byte[] data) {
    return new String(xor(data), StandardCharsets.UTF_8);
  }

  private static byte[] xor(final byte[] data) {
    final byte[] out = data.clone();
    for (int i = 0; i < out.length; i++) {
      out[i] ^= KEY[i % KEY.length];
    }
    return out;
  }

  /** The current time for file names, yyyyMMddHHmmss. */
  public static String timestamp() {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }

  /** Copies from over to; false when it cannot. */
  public static boolean copyFile(final File from, final File to) {
    try {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      AppLog.error("Cannot copy " + from + " to " + to, e);
      return false;
    }
  }

  /** The machine's architecture as Java names it (os.arch). */
  public static String arch() {
    return System.getProperty("os.arch");
  }

  public static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Downloads url into file, telling percent each whole percent of size reached; false when
   * the file got fewer or more bytes than size.
   */
  public static boolean download(final long size, final String url, final File file,
      final IntConsumer percent) throws IOException {
    file.getParentFile().mkdirs();
    long done = 0;
    int told = -1;
    try (InputStream in = URI.create(url).toURL().openStream();
         OutputStream out = new FileOutputStream(file)) {
      final byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
        done += n;
        if (done * 100 / size != told) {
          told = (int) (done * 100 / size);
          percent.accept(told);
        }
      }
    }
    return done == size;
  }

  /**
   * Creates the data folder, copies the six dictionary files into it from the resources' dict
   * folder and creates the empty user dictionary user_words_phrases.db, each only when absent.
   */
  public static void prepareDataDirectory(final File dir) {
    dir.mkdirs();
    for (final String name : new String[] {"phrases.tab", "phrases.idx", "phrases_sug.tab",
        "phrases_sug.idx", "words.tab", "words.idx"}) {
      final File file = new File(dir, name);
      if (!file.exists()) {
        try (InputStream in = Utils.class.getResourceAsStream("/dict/" + name)) {
          Files.copy(in, file.toPath());
        } catch (Exception e) {
          AppLog.error("Cannot copy " + name, e);
        }
      }
    }
    final File db = new File(dir, "user_words_phrases.db");
    if (!db.exists()) {
      final StringBuilder sql = new StringBuilder(
          "CREATE TABLE user_word (word TEXT, icmcvwsn TEXT, time_grid INTEGER, usage_cnt INTEGER);"
          + "CREATE TABLE user_phrase (phrase TEXT, time_grid INTEGER, usage_cnt INTEGER, type TEXT);");
      for (int n = 2; n <= 8; n++) {
        sql.append("CREATE TABLE user_phrase_").append(n)
            .append(" (phrase TEXT, time_grid INTEGER, usage_cnt INTEGER");
        for (int i = 1; i <= n; i++) {
          sql.append(", i").append(i).append(" TEXT, m").append(i).append(" TEXT, v").append(i)
              .append(" TEXT, s").append(i).append(" TEXT");
        }
        sql.append(", type TEXT);");
      }
      TorrevexService.executor().execute(() -> {
        final SQLiteConnection connection = new SQLiteConnection(db);
        try {
          connection.open(true);
          connection.exec(sql.toString());
        } catch (SQLiteException e) {
          AppLog.error("Cannot create " + db, e);
        } finally {
          connection.dispose();
        }
      });
    }
  }
}
