package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SettingsApp.isAlreadyRunning: the second start is refused and wakes the first up. */
final class SingleInstanceTest {

  @Test
  void secondLockIsRefusedAndItsMessageReachesTheFirst(@TempDir final File home) throws Exception {
    final String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
    final String id = "settings-" + UUID.randomUUID();
    JUnique.acquireLock(id, message -> "got " + message);
    assertThrows(AlreadyLockedException.class, () -> JUnique.acquireLock(id, message -> null));
    assertEquals("got showUp", JUnique.sendMessage(id, "showUp"));
    System.setProperty("user.home", userHome);
  }
}
