package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import tw.torrevex.dictionary.InputHost;

/**
 * The input method's context in the settings program: its preferences, account and license state,
 * kept in the data folder (preferences.json, account.json, socks_proxy.json).
 */
public final class InputContext implements InputHost {

  private static final InputContext INSTANCE = new InputContext();
  private static final Gson GSON =
      new GsonBuilder().registerTypeAdapterFactory(new JsonAdapters()).setPrettyPrinting().create();
  private static final String PREFERENCES = "preferences.json";
  private static final String ACCOUNT = "account.json";
  private static final String SOCKS = "socks_proxy.json";

  private Prefs prefs = new Prefs();
  private Account account;

  /** The preferences as kept; the initial values are the defaults. */
  private static final class Prefs {
    String themeName = "system";
    String fontName = "PingFang TC";
    int fontStyle = Font.PLAIN;
    int fontSize = 18;
    int dimensionPercentage = 60;
    int candidateLines = 1;
    int keyboardLayout = 1;
    boolean shiftKeyToMoveSelectedCandidate;
    boolean shiftKjhlLayout;
    boolean shiftIkjlLayout;
    boolean outputFullShapePunctuation = true;
    boolean inputInFullForm;
    boolean showModeIcon = true;
    boolean disableShiftSpace;
    ModeSwitchingKey modeSwitchingKey = ModeSwitchingKey.SHIFT;
    LanguageMode languageMode = LanguageMode.REMEMBER_SHARED;
  }

  /** The signed-in account (null: none), its license state and trial start, the machine id. */
  private static final class Account {
    String account;
    int licenseState;
    Date startDate;
    UUID machineId;
  }

  private InputContext() {
  }

  public static InputContext getInstance() {
    return INSTANCE;
  }

  private static File file(final String name) {
    return new File(TorrevexService.getInstance().dataDirectory(), name);
  }

  /** The kept value; none when the file is absent or empty. */
  private static <T> T read(final String name, final Class<T> type, final T none)
      throws IOException {
    final File file = file(name);
    if (!file.exists()) {
      return none;
    }
    try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      final T value = GSON.fromJson(in, type);
      return value == null ? none : value;
    } catch (JsonParseException e) {
      throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
    }
  }

  private static void write(final String name, final Object value) {
    try {
      file(name).getParentFile().mkdirs();
      Files.writeString(file(name).toPath(), GSON.toJson(value), StandardCharsets.UTF_8);
    } catch (IOException e) {
      AppLog.error("Cannot save " + name, e);
    }
  }

  /** Reads the account and the preferences: the defaults when none are kept. */
  public synchronized void load() throws IOException {
    loadAccount();
    prefs = new Prefs();
    prefs = read(PREFERENCES, Prefs.class, prefs);
  }

  public synchronized void save(final String themeName, final int dimensionPercentage,
      final String fontName, final int fontSize, final int fontStyle, final int candidateLines,
      final int keyboardLayout, final boolean shiftKeyToMoveSelectedCandidate,
      final boolean shiftKjhlLayout, final boolean shiftIkjlLayout,
      final boolean outputFullShapePunctuation, final boolean inputInFullForm,
      final boolean showModeIcon, final ModeSwitchingKey modeSwitchingKey,
      final boolean disableShiftSpace, final LanguageMode languageMode) {
    final Prefs p = new Prefs();
    p.themeName = themeName;
    p.dimensionPercentage = dimensionPercentage;
    p.fontName = fontName;
    p.fontSize = fontSize;
    p.fontStyle = fontStyle;
    p.candidateLines = candidateLines;
    p.keyboardLayout = keyboardLayout;
    p.shiftKeyToMoveSelectedCandidate = shiftKeyToMoveSelectedCandidate;
    p.shiftKjhlLayout = shiftKjhlLayout;
    p.shiftIkjlLayout = shiftIkjlLayout;
    p.outputFullShapePunctuation = outputFullShapePunctuation;
    p.inputInFullForm = inputInFullForm;
    p.showModeIcon = showModeIcon;
    p.modeSwitchingKey = modeSwitchingKey;
    p.disableShiftSpace = disableShiftSpace;
    p.languageMode = languageMode;
    prefs = p;
    write(PREFERENCES, p);
  }

  public synchronized String themeName() {
    return prefs.themeName;
  }

  public synchronized String fontName() {
    return prefs.fontName;
  }

  public synchronized int fontStyle() {
    return prefs.fontStyle;
  }

  public synchronized int fontSize() {
    return prefs.fontSize;
  }

  public synchronized int dimensionPercentage() {
    return prefs.dimensionPercentage;
  }

  public synchronized int candidateLines() {
    return prefs.candidateLines;
  }

  public synchronized int keyboardLayout() {
    return prefs.keyboardLayout;
  }

  public synchronized boolean shiftKeyToMoveSelectedCandidate() {
    return prefs.shiftKeyToMoveSelectedCandidate;
  }

  public synchronized boolean shiftKjhlLayout() {
    return prefs.shiftKjhlLayout;
  }

  public synchronized boolean shiftIkjlLayout() {
    return prefs.shiftIkjlLayout;
  }

  public synchronized boolean outputFullShapePunctuation() {
    return prefs.outputFullShapePunctuation;
  }

  public synchronized boolean inputInFullForm() {
    return prefs.inputInFullForm;
  }

  public synchronized boolean showModeIcon() {
    return prefs.showModeIcon;
  }

  public synchronized boolean disableShiftSpace() {
    return prefs.disableShiftSpace;
  }

  public synchronized ModeSwitchingKey modeSwitchingKey() {
    return prefs.modeSwitchingKey;
  }

  public synchronized LanguageMode languageMode() {
    return prefs.languageMode;
  }

  /** Reads the kept account and license state again. */
  public synchronized void loadAccount() {
    try {
      account = read(ACCOUNT, Account.class, new Account());
    } catch (IOException e) {
      AppLog.error("Cannot read the account", e);
      account = new Account();
    }
  }

  private Account state() {
    if (account == null) {
      loadAccount();
    }
    return account;
  }

  /** The signed-in account, null when there is none. */
  public synchronized String account() {
    return state().account;
  }

  /** An account is kept and licensed (state 3). */
  public synchronized boolean isSignedIn() {
    return state().account != null && state().licenseState == 3;
  }

  /**
   * The license state of email, which becomes the kept account: 0 for an account new here, whose
   * trial starts now.
   */
  public synchronized int initLicenseState(final String email, final Date now) {
    final Account a = state();
    if (!email.equals(a.account)) {
      a.account = email;
      a.licenseState = 0;
      a.startDate = now;
      write(ACCOUNT, a);
    }
    return a.licenseState;
  }

  /**
   * Keeps account with its license state (1 trial, 2 trial expired, 3 licensed) and start date
   * (null: the one kept for this account). A null account clears the kept one.
   */
  public synchronized void saveLicenseState(final String account, final Date startDate,
      final int state) {
    final Account a = state();
    if (startDate != null || account == null || !account.equals(a.account)) {
      a.startDate = startDate;
    }
    a.account = account;
    a.licenseState = account == null ? 0 : state;
    write(ACCOUNT, a);
  }

  public synchronized int licenseState() {
    return state().licenseState;
  }

  /** The start date of the account's trial period (yyyy-MM-dd), null when there is none. */
  public synchronized String licenseMessage() {
    final Date start = state().startDate;
    return start == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(start);
  }

  /** This machine's id, made the first time and kept from then on. */
  public synchronized UUID machineId() {
    final Account a = state();
    if (a.machineId == null) {
      a.machineId = UUID.randomUUID();
      write(ACCOUNT, a);
    }
    return a.machineId;
  }

  /** The id in groups of four upper-case digits, for reading out and typing. */
  public static String displayMachineId(final String id) {
    return id.replace("-", "").toUpperCase(Locale.ROOT).replaceAll("(.{4})(?=.)", "$1 ");
  }

  /** The kept network settings; the defaults when none are kept or they cannot be read. */
  public SocksProxySettings socksProxySettings() {
    try {
      return read(SOCKS, SocksProxySettings.class, new SocksProxySettings());
    } catch (IOException e) {
      AppLog.error("Cannot read the network settings", e);
      return new SocksProxySettings();
    }
  }

  public void saveSocksProxySettings(final SocksProxySettings settings) {
    write(SOCKS, settings);
  }

  /** Sets the JVM's SOCKS proxy from settings, or clears it when the proxy is off. */
  public static void applySocksProxy(final SocksProxySettings settings) {
    if (settings.isSocksProxyEnabled()) {
      System.setProperty("socksProxyHost", settings.getSocksProxyHost());
      System.setProperty("socksProxyPort", settings.getSocksProxyPort());
    } else {
      System.clearProperty("socksProxyHost");
      System.clearProperty("socksProxyPort");
    }
  }
}
