/*
 * Tests the shared InputContext against files kept under a temporary user.home. Before each test,
 * user.home points at a fresh JUnit temp directory and the context reloads from there; after it,
 * the real home comes back. One test shows that a malformed preferences file makes load throw and
 * leaves the theme at its default. The other walks the license-state calls through saving,
 * reloading and switching accounts.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class InputContextTest {

  @TempDir
  File home;
  private String userHome;
  /**
   * The same instance serves every test; useTempHome reloads it from that test's own home.
   */
  private final InputContext ic = InputContext.getInstance();

  @BeforeEach
  void useTempHome() throws IOException {
    // The real home is saved first so restoreHome can put it back. The data directory that the
    // test resolves afterwards then lies under the temp directory.
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
    ic.load();
  }

  @AfterEach
  void restoreHome() {
    System.setProperty("user.home", userHome);
  }

  @Test
  void unreadablePreferencesFailToLoadAndLeaveTheDefaults() throws IOException {
    final File file = new File(TorrevexService.getInstance().dataDirectory(), "preferences.json");
    file.getParentFile().mkdirs();
    // The JSON parses, but fontSize is a string, so load must reject the whole file rather than
    // keep the valid themeName.
    Files.writeString(file.toPath(), "{\"themeName\": \"dark\", \"fontSize\": \"big\"}");
    assertThrows(IOException.class, ic::load);
    // The file said "dark", yet the theme stays "system", so nothing from the rejected file was
    // applied.
    assertEquals("system", ic.themeName());
  }

  @Test
  void licenseStateRules() {
    final Date start = new Date(1_700_000_000_000L);
    // An account with no saved state starts at 0 and is not signed in.
    assertEquals(0, ic.initLicenseState("a@example.com", start));
    assertFalse(ic.isSignedIn());
    ic.saveLicenseState("a@example.com", null, 1);
    assertEquals(1, ic.licenseState());
    // licenseMessage formats the start date passed to initLicenseState as yyyy-MM-dd, so that
    // earlier call must have stored it.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start), ic.licenseMessage());
    assertFalse(ic.isSignedIn());
    // State 3 with a date reads as signed in once loadAccount rereads it; state 1 did not.
    ic.saveLicenseState("a@example.com", start, 3);
    ic.loadAccount();
    assertTrue(ic.isSignedIn());
    // The same account gets its saved 3 back, while another account gets 0 and signs the context
    // out.
    assertEquals(3, ic.initLicenseState("a@example.com", new Date()));
    assertEquals(0, ic.initLicenseState("b@example.com", new Date()));
    assertFalse(ic.isSignedIn());
    // A null account clears the account even though the state given is 3.
    ic.saveLicenseState(null, null, 3);
    assertNull(ic.account());
    assertFalse(ic.isSignedIn());
  }
}
