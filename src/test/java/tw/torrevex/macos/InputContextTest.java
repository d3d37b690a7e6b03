package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class InputContextTest {

  @TempDir
  File home;
  private String userHome;
  private final InputContext ic = InputContext.getInstance();

  @BeforeEach
  void useTempHome() throws IOException {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
    ic.load();
  }

  @AfterEach
  void restoreHome() {
    System.setProperty("user.home", userHome);
    System.clearProperty("socksProxyHost");
    System.clearProperty("socksProxyPort");
  }

  @Test
  void preferencesSavedAreLoadedAgain() throws IOException {
    ic.save("dark", 70, "Serif", 20, Font.BOLD, 3, 2, true, false, true, false, true, false,
        ModeSwitchingKey.fromString("Caps Lock"), true, LanguageMode.fromString("預設英文模式"));
    ic.load();
    assertEquals(List.of("dark", 70, "Serif", 20, Font.BOLD, 3, 2, true, false, true, false, true,
        false, ModeSwitchingKey.CAPS_LOCK, true, LanguageMode.DEFAULT_ENGLISH),
        List.of(ic.themeName(), ic.dimensionPercentage(), ic.fontName(), ic.fontSize(),
            ic.fontStyle(), ic.candidateLines(), ic.keyboardLayout(),
            ic.shiftKeyToMoveSelectedCandidate(), ic.shiftKjhlLayout(), ic.shiftIkjlLayout(),
            ic.outputFullShapePunctuation(), ic.inputInFullForm(), ic.showModeIcon(),
            ic.modeSwitchingKey(), ic.disableShiftSpace(), ic.languageMode()));
  }

  @Test
  void unreadablePreferencesFailToLoadAndLeaveTheDefaults() throws IOException {
    final File file = new File(TorrevexService.getInstance().dataDirectory(), "preferences.json");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "{\"themeName\": \"dark\", \"fontSize\": \"big\"}");
    assertThrows(IOException.class, ic::load);
    assertEquals("system", ic.themeName());
  }

  @Test
  void licenseStateRules() {
    final Date start = new Date(1_700_000_000_000L);
    assertEquals(0, ic.initLicenseState("a@example.com", start));
    assertFalse(ic.isSignedIn());
    ic.saveLicenseState("a@example.com", null, 1);
    assertEquals(1, ic.licenseState());
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(start), ic.licenseMessage());
    assertFalse(ic.isSignedIn());
    ic.saveLicenseState("a@example.com", start, 3);
    ic.loadAccount();
    assertTrue(ic.isSignedIn());
    assertEquals(3, ic.initLicenseState("a@example.com", new Date()));
    assertEquals(0, ic.initLicenseState("b@example.com", new Date()));
    assertFalse(ic.isSignedIn());
    ic.saveLicenseState(null, null, 3);
    assertNull(ic.account());
    assertFalse(ic.isSignedIn());
  }

  @Test
  void machineIdIsMadeOnceAndKept() {
    final UUID id = ic.machineId();
    ic.saveLicenseState(null, null, 0);
    ic.loadAccount();
    assertEquals(id, ic.machineId());
  }

  @Test
  void socksProxySettingsAreKeptAndApplied() {
    final SocksProxySettings settings = ic.socksProxySettings();
    settings.setSocksProxyEnabled(true);
    settings.setSocksProxyHost("localhost");
    settings.setSocksProxyPort("1080");
    ic.saveSocksProxySettings(settings);
    InputContext.applySocksProxy(ic.socksProxySettings());
    assertEquals("localhost:1080",
        System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
    settings.setSocksProxyEnabled(false);
    InputContext.applySocksProxy(settings);
    assertNull(System.getProperty("socksProxyHost"));
  }
}
