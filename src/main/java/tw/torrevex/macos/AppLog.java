/*
 * Writes timestamped log lines to standard error until init switches the shared writer to
 * settings.log in a given folder, appending across runs. Every Logger level funnels into one
 * static synchronized write, and init takes the same class lock. Lines from different threads
 * therefore never interleave, and the writer cannot be swapped mid-line. Each line, with any stack
 * trace, is flushed at once.
 */
package tw.torrevex.macos;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.torrevex.core.Logger;

/**
 * The program's log: a file in the data folder once init is called, the process's own standard
 * error before that. It never writes to System.out or System.err, which SettingsApp sends here.
 */
public final class AppLog {

  public static final Logger logger = new FileLogger();

  /**
   * An auto-flushing UTF-8 writer opened on descriptor 2 itself, not on System.err.
   */
  private static PrintWriter out = new PrintWriter(new OutputStreamWriter(
      new FileOutputStream(FileDescriptor.err), StandardCharsets.UTF_8), true);

  private AppLog() {
  }

  public static synchronized void init(final File dir) {
    try {
      // The result of mkdirs is ignored; if the folder still doesn't exist, the FileOutputStream
      // throws and the previous writer stays in use.
      dir.mkdirs();
      out = new PrintWriter(new OutputStreamWriter(
          new FileOutputStream(new File(dir, "settings.log"), true), StandardCharsets.UTF_8), true);
    } catch (IOException e) {
      // Logged through the writer still in place, which is standard error on a first call.
      error("Cannot open the log file", e);
    }
  }

  public static void error(final String msg, final Throwable th) {
    logger.error("AppLog", msg, th);
  }

  private static synchronized void write(final String level, final String tag, final String msg,
                                         final Throwable th) {
    // A new SimpleDateFormat on each call, because that class is not thread-safe; a line reads as
    // the time, level, tag and message, such as "… ERROR AppLog: Cannot open the log file".
    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level
        + " " + tag + ": " + msg);
    if (th != null) {
      th.printStackTrace(out);
    }
    out.flush();
  }

  private static final class FileLogger implements Logger {
    @Override
    public void trace(final String tag, final String msg) {
      write("TRACE", tag, msg, null);
    }

    @Override
    public void debug(final String tag, final String msg) {
      write("DEBUG", tag, msg, null);
    }

    @Override
    public void info(final String tag, final String msg) {
      write("INFO", tag, msg, null);
    }

    @Override
    public void info(final String tag, final String msg, final Throwable th) {
      write("INFO", tag, msg, th);
    }

    @Override
    public void warn(final String tag, final String msg) {
      write("WARN", tag, msg, null);
    }

    @Override
    public void error(final String tag, final String msg, final Throwable th) {
      write("ERROR", tag, msg, th);
    }
  }
}
