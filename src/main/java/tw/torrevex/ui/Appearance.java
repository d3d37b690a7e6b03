package tw.torrevex.ui;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * The system's appearance: macOS's light or dark mode and accent colour, read with `defaults`;
 * light with the look's own accent elsewhere. Listeners hear of a switch between light and dark on
 * the event thread, found by asking every two seconds.
 */
public final class Appearance {
  private static final boolean MAC = System.getProperty("os.name", "").startsWith("Mac");
  // AppleAccentColor -1 (graphite) to 6 (pink); none means the default, blue
  private static final int[] ACCENTS =
      {0x8E8E93, 0xFF3B30, 0xFF9500, 0xFFCC00, 0x28CD41, 0x007AFF, 0xAF52DE, 0xFF2D55};
  private static final List<Consumer<Boolean>> LISTENERS = new CopyOnWriteArrayList<>();
  private static ScheduledExecutorService poller;
  private static boolean dark;

  private Appearance() {
  }

  public static boolean isDark() {
    return MAC && "Dark".equals(read("AppleInterfaceStyle"));
  }

  /** The system's accent colour; null for the look's own. */
  public static Color accentColor() {
    final String accent = MAC ? read("AppleAccentColor") : null;
    try {
      final int i = accent == null ? -2 : Integer.parseInt(accent) + 1;
      return i >= 0 && i < ACCENTS.length ? new Color(ACCENTS[i]) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Told true when the system turns dark, false when it turns light. */
  public static synchronized void addListener(final Consumer<Boolean> listener) {
    LISTENERS.add(listener);
    if (MAC && poller == null) {
      dark = isDark();
      poller = Executors.newSingleThreadScheduledExecutor(task -> {
        final Thread thread = new Thread(task, "Appearance");
        thread.setDaemon(true);
        return thread;
      });
      poller.scheduleWithFixedDelay(Appearance::poll, 2, 2, TimeUnit.SECONDS);
    }
  }

  private static void poll() {
    final boolean now = isDark();
    if (now != dark) {
      dark = now;
      SwingUtilities.invokeLater(() -> LISTENERS.forEach(listener -> listener.accept(now)));
    }
  }

  /** Stops watching the system. */
  public static synchronized void shutdown() {
    if (poller != null) {
      poller.shutdownNow();
      poller = null;
    }
  }

  // a global default of macOS, null when it is not set
  private static String read(final String key) {
    try {
      final Process process = new ProcessBuilder("defaults", "read", "-g", key)
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      final String value =
          new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      return process.waitFor() == 0 ? value : null;
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
