package tw.torrevex.macos;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * What is written to it goes to AppLog.logger line by line (UTF-8): SettingsApp sends System.out
 * and System.err here.
 */
public final class LogOutputStream extends OutputStream {

  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  @Override
  public synchronized void write(final int b) {
    if (b == '\n') {
      AppLog.logger.info("System", line.toString(StandardCharsets.UTF_8).replace("\r", ""));
      line.reset();
    } else {
      line.write(b);
    }
  }
}
