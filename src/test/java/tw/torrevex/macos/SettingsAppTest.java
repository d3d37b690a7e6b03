/*
 * Drives SettingsApp end to end: the settings window and its input preferences, the license query
 * and update download, Google sign-in and sign-out, contact import and removal, user-dictionary
 * export, import and rebuild, the SOCKS dialog and the dark switch. A UDP license responder starts
 * once for the class on a free loopback port. Each test gets a temporary user.home, reloads the
 * shared InputContext and points SettingsApp's static server host and port at that responder.
 * restore disposes windows, closes the dictionary, releases preference data, stops the HTTP server
 * and clears the system properties the tests set. Tests that need a display or sqlite4java's
 * native library skip themselves, and the helpers find Swing components by walking the component
 * tree on the event thread.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.formdev.flatlaf.FlatLaf;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.services.oauth2.model.Userinfo;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GoogleStandIn;
import stubs.LicenseStandIn;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.ui.Appearance;
import tw.torrevex.ui.settings.SettingsPage;
import tw.torrevex.ui.settings.SettingsWindow;

/** The settings program's jobs through SettingsApp, against the stand-ins, each in a home of its own. */
final class SettingsAppTest {
  private static final String EMAIL = "wang.xiaoming@example.com";
  /**
   * The installer file the license responder offers; the update test compares the download with it
   * byte for byte.
   */
  private static File offered;
  /**
   * Found by binding a UDP socket to port 0 on loopback and closing it again, so the responder can
   * bind the number it was given.
   */
  private static int licensePort;

  @TempDir
  File home;
  /**
   * The data directory under the temporary home, resolved only after user.home is switched.
   */
  private File data;
  private String userHome;
  /**
   * Set by google(); tests that never sign in leave it null, which restore checks before stopping
   * it.
   */
  private HttpServer google;
  /**
   * The window that find searches; page, open and the appearance test each set it.
   */
  private Window window;
  private final InputContext ic = InputContext.getInstance();

  // the license stand-in offering version 2.3.0, once it answers
  @BeforeAll
  static void licenseStandIn() throws Exception {
    offered = File.createTempFile("installer", ".pkg");
    offered.deleteOnExit();
    // "installer " is 10 characters, so 3000 repeats make a 30,000-byte file.
    Files.writeString(offered.toPath(), "installer ".repeat(3000));
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      licensePort = socket.getLocalPort();
    }
    // The responder's arguments are its port, the version it offers and the file it serves.
    final String[] args = {String.valueOf(licensePort), "2.3.0", offered.getPath()};
    final Thread standIn = new Thread(() -> {
      try {
        LicenseStandIn.main(args);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon thread, so the responder does not keep the JVM running after the tests.
    standIn.setDaemon(true);
    standIn.start();
    // Sends up to 50 probes, each given 200 ms for a reply, about 10 seconds in all. Any reply
    // ends the wait. If none comes, the method still returns and the tests that need the server
    // fail on their own.
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(200);
      // The probe is built with Utils.encrypt; what the reply says is never read.
      final byte[] query = Utils.encrypt("{\"userAccount\":\"probe\"}");
      for (int i = 0; i < 50; i++) {
        socket.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(),
            licensePort));
        try {
          socket.receive(new DatagramPacket(new byte[4096], 4096));
          return;
        } catch (SocketTimeoutException e) {
          // not yet listening
        }
      }
    }
  }

  /**
   * The order matters: user.home must change before dataDirectory and load so both see the temp
   * home. The server fields are static, so every test sets them again.
   */
  @BeforeEach
  void useTempHome() throws IOException {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
    data = TorrevexService.getInstance().dataDirectory();
    ic.load();
    SettingsApp.serverHost = "127.0.0.1";
    SettingsApp.serverUdpPortText = String.valueOf(licensePort);
  }

  @AfterEach
  void restore() throws Exception {
    // Windows are disposed on the event thread before the dictionary and preference data are
    // released, so nothing opened against this home carries into the next test.
    onEdt(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    if (Dictionary.instance != null) {
      Dictionary.instance.close();
    }
    InputPreferences.getInstance().releaseData();
    SettingsApp.settingsWindow = null;
    if (google != null) {
      google.stop(0);
    }
    GoogleAccount.browser = new AuthorizationCodeInstalledApp.DefaultBrowser();
    List.of("socksProxyHost", "socksProxyPort", "torrevex.google.root")
        .forEach(System::clearProperty);
    System.setProperty("user.home", userHome);
  }

  // start
  @Test
  void secondStartEndsAndAotTrainingBuildsTheWindowAndExits() throws Exception {
    gui();
    // With a settings window already set, isAlreadyRunning must report false. The port it leaves
    // in serverPort must still be the same after the second main call.
    SettingsApp.settingsWindow = SettingsWindow.create(null, new HashMap<>());
    assertEquals(false, call("isAlreadyRunning"));
    final int serverPort = field("serverPort").getInt(null);
    SettingsApp.main(new String[] {"1", "2"}); // the second start wakes the first and ends
    assertEquals(serverPort, field("serverPort").getInt(null));

    // A separate JVM with the same classpath, native library path and temporary home runs the
    // --aot-training path; its combined output goes to aot.log in that home.
    final Process aot = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + home, "-Dsqlite4java.library.path="
        + System.getProperty("sqlite4java.library.path"), "-cp",
        System.getProperty("java.class.path"), SettingsApp.class.getName(), "--aot-training")
        .redirectErrorStream(true).redirectOutput(new File(home, "aot.log")).start();
    try {
      assertTrue(aot.waitFor(60, TimeUnit.SECONDS)); // not shown: it waits for no one
      assertEquals(0, aot.exitValue());
      assertTrue(new File(data, "words.tab").exists()); // built as far as the account page
    } finally {
      // In finally so a hung child never outlives the test; after a normal exit it has nothing
      // left to kill.
      aot.destroyForcibly();
    }
  }

  // input settings
  @Test
  void inputSettingsShowWhatIsSavedOkSavesAllAndTellsCancelSavesNothing() throws Exception {
    gui();
    // Both ports are redirected to local listeners before the window opens, so the commands and
    // the server notice sent on OK can be captured.
    final BlockingQueue<String> imk = listen("imkPort");
    final BlockingQueue<String> server = listen("serverPort");
    // The sixteen values are saved first so the dialog opens showing them.
    ic.save("dark", 70, "Serif", 20, Font.BOLD, 3, 3, true, true, false, false, false, true,
        ModeSwitchingKey.CAPS_LOCK, true, LanguageMode.DEFAULT_ENGLISH);
    Thread run = open();
    final List<Object> shown = new ArrayList<>();
    onEdt(() -> {
      // Collected in tree order: the tab count, every combo's selection, every checkbox state, the
      // selected radio button's text and the slider value, and finally whether combo 5 is still
      // enabled once combo 6 has changed.
      shown.add(find(JTabbedPane.class, t -> true).getTabCount());
      all(window, JComboBox.class).forEach(c -> shown.add(c.getSelectedItem()));
      all(window, JCheckBox.class).forEach(c -> shown.add(c.isSelected()));
      shown.add(find(JRadioButton.class, JRadioButton::isSelected).getText());
      shown.add(find(JSlider.class, s -> true).getValue());
      // a full-form choice fixes the keyboard layout (both choices are the hidden "")
      final List<JComboBox> combos = all(window, JComboBox.class);
      combos.get(6).setSelectedIndex(1);
      shown.add(combos.get(5).isEnabled());
      find(JSlider.class, s -> true).setValue(45);
      // The OK button is found by the look and feel's own OK label, not by a fixed text.
      find(JButton.class, b -> b.getText().equals(UIManager.get("OptionPane.okButtonText")))
          .doClick();
    });
    // The thread ends when showSettingsWindow returns through invokeAndWait, that is, once the
    // dialog has closed.
    run.join(10_000);
    assertEquals(List.of(4, "dark", "Serif", 3, "預設英文模式", "Caps Lock", "倚天26鍵（忘形26鍵）", "",
        false, true, true, true, "[Shift]+[KJHL] 和 [Shift]+[EDSF]", 70, false), shown);
    final File preferences = new File(data, "preferences.json");
    final String saved = Files.readString(preferences.toPath());
    // all sixteen as shown, but 45; inputInFullForm true: both of its choices are the hidden ""
    ic.save("dark", 45, "Serif", 20, Font.BOLD, 3, 3, true, true, false, false, true, true,
        ModeSwitchingKey.CAPS_LOCK, true, LanguageMode.DEFAULT_ENGLISH);
    // Saving the expected values through ic rewrites the same file, so equal text shows that OK
    // wrote exactly those values.
    assertEquals(Files.readString(preferences.toPath()), saved);
    // mode icon shown and Caps Lock: two commands (their texts hidden), then the server told
    assertEquals(List.of("", "", ""), List.of(imk.poll(5, TimeUnit.SECONDS),
        imk.poll(5, TimeUnit.SECONDS), server.poll(5, TimeUnit.SECONDS)));

    // On reopening, the slider must show the 45 saved above. The change to 80 is then cancelled,
    // so the file and the command port stay untouched.
    run = open();
    final int[] next = new int[1];
    onEdt(() -> {
      next[0] = find(JSlider.class, s -> true).getValue();
      find(JSlider.class, s -> true).setValue(80);
      find(JButton.class, b -> b.getText().equals(UIManager.get("OptionPane.cancelButtonText")))
          .doClick();
    });
    run.join(10_000);
    assertEquals(45, next[0]);
    assertEquals(saved, Files.readString(preferences.toPath()));
    // No new connection within half a second stands for Cancel sending no command.
    assertNull(imk.poll(500, TimeUnit.MILLISECONDS));
  }

  // license check and update
  @Test
  void licenseQuerySavesTheRefusalAndItsOfferedUpdateDownloads() throws Exception {
    // The account starts at state 3; after queryLicense the second element of the result and the
    // saved state are both 2, and the account is kept.
    ic.saveLicenseState(EMAIL, null, 3);
    final UserInfo server = new UserInfo();
    server.userAccount = EMAIL;
    final List<?> result = (List<?>) call("queryLicense", ic, 3, server);
    ic.loadAccount();
    assertEquals(List.of(2, EMAIL, 2), List.of(result.get(1), ic.account(), ic.licenseState()));
    final ServerResponse response = (ServerResponse) result.get(0);
    assertEquals("2.3.0", response.latestVersionToDownload);
    // The download target in the temp home's Downloads folder, named after the offered version.
    final File file = new File(home, "Downloads/TorrevexInstaller2.3.0.pkg");
    // Size and URL come from the server's response; the progress callback ignores its percentages.
    assertTrue(Utils.download(response.getDownloadFileSize(), response.getDownloadURL(), file,
        percent -> { }));
    assertArrayEquals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(file.toPath()));
  }

  // sign-in
  @Test
  void signInShowsTheAccountAndForAnUnlicensedOneItsMachineIdAndActivation() throws Exception {
    gui();
    google();
    // showAccountSection runs the whole sign-in against the local HTTP server, whose user file
    // supplies the email. The page then shows the email, the machine id and an activation field.
    SettingsApp.showAccountSection(page());
    ic.loadAccount();
    assertEquals(List.of(EMAIL, 2), List.of(ic.account(), ic.licenseState()));
    // The label must match displayMachineId's formatting of the raw id, not the id itself.
    final String id = InputContext.displayMachineId(ic.machineId().toString());
    assertNotNull(find(JLabel.class, l -> l.getText().endsWith(EMAIL)));
    assertNotNull(find(JLabel.class, l -> id.equals(l.getText())));
    assertNotNull(find(JTextField.class, f -> true));
  }

  @Test
  void googleOutOfReachWarnsEnablesSignInAgainAndEndsTheContactImport() throws Exception {
    gui();
    // Port 9 on loopback gives a Google root with nothing useful behind it. The browser hook
    // throws as well, and the warning must quote its message.
    System.setProperty("torrevex.google.root", "http://127.0.0.1:9");
    GoogleAccount.browser = url -> {
      throw new IOException("no browser");
    };
    final SettingsPage page = page();
    onEdt(() -> SettingsApp.addSignInSection(page));
    final JButton signIn = find(JButton.class, b -> true);
    final boolean[] during = new boolean[1];
    onEdt(() -> {
      signIn.doClick();
      // Read on the event thread right after the click: the button must already be disabled while
      // sign-in runs.
      during[0] = signIn.isEnabled();
    });
    answer(p -> String.valueOf(p.getMessage()).startsWith("無法登入原因：no browser\n"));
    // Waits up to five seconds (100 × 50 ms) for the button to be enabled again.
    for (int i = 0; i < 100 && !signIn.isEnabled(); i++) {
      Thread.sleep(50);
    }
    assertEquals(List.of(false, true), List.of(during[0], signIn.isEnabled()));

    final MessageDialog dialog = new MessageDialog(null, MessageType.INFO, "contacts", "");
    // With no reachable browser, insertContactNames must end its dialog with a message quoting the
    // same error.
    new Thread(() -> SettingsApp.insertContactNames(dialog)).start();
    assertTrue(finished("contacts").contains("no browser)<br>若在大陸地區使用科學上網"));
  }

  // activation
  @Test
  void activationCodeIsRefusedWithAWarningAndTheStateSaved() throws Exception {
    gui();
    // The account starts at state 1 before the activation is tried.
    ic.saveLicenseState(EMAIL, null, 1);
    final UserInfo server = new UserInfo();
    server.userAccount = EMAIL;
    final SettingsPage page = page();
    onEdt(() -> {
      // ActivationItem is given the same UserInfo the test reads back, so its request shows in
      // licenseRegisterRequest and activationCode.
      page.add(new ActivationItem("", "activate", "ID", ic, new Userinfo().setEmail(EMAIL),
          server, page));
      // The code has spaces around it; the assertion expects it trimmed.
      find(JTextField.class, f -> true).setText(" CODE-1234 ");
      find(JButton.class, b -> true).doClick();
    });
    // The warning must be dismissed before the test reads what was saved.
    answer(p -> "啟用碼未被接受".equals(p.getMessage()));
    ic.loadAccount();
    assertEquals(List.of(EMAIL, 2, true, "CODE-1234"), List.of(ic.account(), ic.licenseState(),
        server.licenseRegisterRequest, server.activationCode));
  }

  // sign-out
  @Test
  void signOutForgetsTheAccountAndBringsBackTheSignIn() throws Exception {
    gui();
    google();
    // Cleared first so the later assertion proves that sign-out created a new sign-in button.
    SettingsApp.signInButton = null;
    SettingsApp.showAccountSection(page());
    // The credential file that sign-in writes into the data directory and sign-out must delete.
    final File credential = new File(data, "StoredCredential");
    assertTrue(credential.exists());
    assertNotNull(find(JLabel.class, l -> EMAIL.equals(l.getText())));
    onEdt(() -> find(JButton.class, b -> true).doClick());
    assertNull(find(JLabel.class, l -> EMAIL.equals(l.getText())));
    assertNotNull(SettingsApp.signInButton);
    assertFalse(credential.exists());
    // Reloading from disk shows the account was removed from the saved file, not only from memory.
    ic.load();
    assertNull(ic.account());
  }

  // contacts
  @Test
  void contactNamesGoIntoTheUserDictionaryAndContactsComeOut() throws Exception {
    gui();
    sqlite();
    google();
    Utils.prepareDataDirectory(data);
    // The import starts from the event thread; finished waits for its dialog and reads the count,
    // four.
    onEdt(() -> new ImportContactsAction().perform());
    assertEquals("<html>4</html>", finished("匯入Google聯絡人姓名"));
    // each name, and a three-character one's given name, typed with the hidden "" (not 'C')
    final Set<String> names =
        Set.of("陳美麗:", "美麗:", "林志明:", "志明:", "張雅婷:", "雅婷:", "李大同:", "大同:");
    // Compared as sets, so the order of insertion does not matter; user_phrase_3 gets only the
    // four full names.
    assertEquals(names, new HashSet<>(sql("SELECT phrase || ':' || type FROM user_phrase")));
    assertEquals(4, sql("SELECT phrase FROM user_phrase_3").size());
    // The first syllable's three columns, joined together, give the full reading of the first
    // character.
    assertEquals(List.of("ㄔㄣˊ"),
        sql("SELECT i1 || v1 || s1 FROM user_phrase_3 WHERE phrase = ?", "陳美麗"));

    // A row of type C is added by hand to both tables. Removal must take exactly that row and
    // leave the imported rows, whose type is empty.
    sql("INSERT INTO user_phrase VALUES (?, ?, ?, ?)", "王小明", "0", "1", "C");
    sql("INSERT INTO user_phrase_3 (phrase, type) VALUES (?, ?)", "王小明", "C");
    new RemoveContactsAction().perform();
    assertEquals(names, new HashSet<>(sql("SELECT phrase || ':' || type FROM user_phrase")));
    assertEquals(List.of(), sql("SELECT phrase FROM user_phrase_3 WHERE type = ?", "C"));
  }

  // user dictionary export and imports
  @Test
  void userDictionaryExportsAndTheImportsRunAsFarAsTheirHiddenStrings() throws Exception {
    gui();
    sqlite();
    Utils.prepareDataDirectory(data);
    sql("INSERT INTO user_phrase VALUES (?, ?, ?, ?)", "你好", "0", "1", "U");
    final File dir = new File(home, "out");
    dir.mkdirs();
    // Export waits on a file chooser and then a message box, so it runs on its own thread while
    // choose and answer drive them.
    final Thread export = new Thread(new ExportUserDbAction()::perform);
    export.start();
    choose(dir);
    answer(p -> String.valueOf(p.getMessage()).startsWith("已成功匯出至："));
    export.join(5000);
    assertEquals(List.of("你好"),
        sql(new File(dir, "user_words_phrases.db"), "SELECT phrase FROM user_phrase"));

    // the text import splits its lines with a hidden pattern: each is reported, none imported
    final File text = new File(home, "phrases.txt");
    // StandardCharsets.UTF_16 writes a byte-order mark ahead of the text.
    Files.writeString(text.toPath(), "你好 ㄋㄧˇ ㄏㄠˇ\n", StandardCharsets.UTF_16);
    new Thread(new UserPhrasesFileAction()::perform).start();
    choose(text);
    final String message = finished("匯入使用者詞彙");
    final String prefix = "<html>0請參閱匯入日誌: ";
    assertTrue(message.startsWith(prefix), message);
    // The report path lies between the prefix and the last seven characters, which are the closing
    // </html>.
    final File report = new File(message.substring(prefix.length(), message.length() - 7));
    assertTrue(Files.readString(report.toPath()).startsWith("你"));
    // The table still holds only the row inserted earlier.
    assertEquals(List.of("你好"), sql("SELECT phrase FROM user_phrase"));
  }

  // rebuild
  @Test
  void rebuildCompactsTheUserDictionaryFile() throws Exception {
    gui();
    sqlite();
    Utils.prepareDataDirectory(data);
    // Adds 500 random blobs of 4,000 bytes, about 2 MB, then drops the table. The freed pages stay
    // in the file until VACUUM gives them back.
    sql("CREATE TABLE junk AS WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n"
        + " WHERE i < 500) SELECT randomblob(4000) FROM n");
    sql("DROP TABLE junk");
    final File db = new File(data, "user_words_phrases.db");
    final long before = db.length();
    final Thread rebuild = new Thread(new RebuildAction()::perform);
    rebuild.start();
    answer(p -> "VACUUM OK".equals(p.getMessage()));
    rebuild.join(5000);
    // Under a tenth of the earlier size shows the free pages were returned.
    assertTrue(db.length() < before / 10, db.length() + " of " + before);
  }

  // SOCKS dialog
  @Test
  void socksDialogSavesAndAppliesItsValuesAndTheLicenseServerFollows() throws Exception {
    gui();
    // OpenSettingsAction blocks until its pane closes, so it runs on its own thread. The pane is
    // recognised as the one that holds a checkbox.
    final Thread open = new Thread(new OpenSettingsAction()::perform);
    open.start();
    final JOptionPane pane = await(JOptionPane.class, p -> !all(p, JCheckBox.class).isEmpty());
    onEdt(() -> {
      // The fields fill in tree order: proxy host, proxy port, server address, server UDP port.
      all(pane, JCheckBox.class).get(0).setSelected(true);
      final List<JTextField> fields = all(pane, JTextField.class);
      final List<String> values = List.of("127.0.0.1", "1080", "localhost", "8181");
      for (int i = 0; i < values.size(); i++) {
        fields.get(i).setText(values.get(i));
      }
      pane.setValue(JOptionPane.OK_OPTION);
    });
    open.join(5000);
    final SocksProxySettings saved = ic.socksProxySettings();
    assertEquals(List.of(true, "127.0.0.1", "1080", "localhost", "8181"),
        List.of(saved.isSocksProxyEnabled(), saved.getSocksProxyHost(), saved.getSocksProxyPort(),
            saved.getTorrevexServerAddress(), saved.getTorrevexServerUdpPort()));
    // The proxy is also applied to the JVM's socksProxyHost and socksProxyPort properties, which
    // restore clears.
    assertEquals("127.0.0.1:1080",
        System.getProperty("socksProxyHost") + ":" + System.getProperty("socksProxyPort"));
    // serverUdpPort turns the saved text into an int, here 8181.
    assertEquals(List.of("localhost", 8181), List.of(call("serverHost"), call("serverUdpPort")));
    // blank or unreadable: the license server's own address and port
    SettingsApp.serverHost = " ";
    SettingsApp.serverUdpPortText = "x";
    assertEquals(List.of("license-server.example", 81),
        List.of(call("serverHost"), call("serverUdpPort")));
  }

  // pages and appearance
  @Test
  void pagesShowTheirHtmlAndTheWindowFollowsTheSwitchToDark() throws Exception {
    gui();
    // The look and feel is set up first so the colours compared below are FlatLaf's.
    call("setupLookAndFeel");
    onEdt(() -> call("showSettingsWindow", true));
    window = SettingsApp.settingsWindow.getWindow();
    final JEditorPane revisions =
        find(JEditorPane.class, p -> p.getText().contains("macos_2.2.1"));
    final Color light = revisions.getForeground();
    // Appearance's private listener list is read by reflection; each listener is then called with
    // true, as a switch to dark would do.
    final Field field = Appearance.class.getDeclaredField("LISTENERS");
    field.setAccessible(true);
    @SuppressWarnings("unchecked")
    final List<Consumer<Boolean>> listeners = (List<Consumer<Boolean>>) field.get(null);
    try {
      onEdt(() -> listeners.forEach(listener -> listener.accept(true)));
      assertTrue(FlatLaf.isLafDark());
      assertEquals(UIManager.getColor("Label.foreground"), revisions.getForeground());
      assertFalse(light.equals(revisions.getForeground()));
    } finally {
      // Switching back and clearing defaultFont in finally keeps later tests from starting dark or
      // with this font.
      onEdt(() -> listeners.forEach(listener -> listener.accept(false)));
      UIManager.put("defaultFont", null);
    }
  }

  private static void gui() {
    assumeFalse(GraphicsEnvironment.isHeadless());
  }

  private static void sqlite() {
    try {
      SQLite.loadLibrary();
    } catch (Throwable e) {
      // assumeTrue(false) turns any load failure, UnsatisfiedLinkError included, into a skipped
      // test.
      assumeTrue(false, "sqlite4java's native library: " + e);
    }
  }

  private void google() throws IOException {
    // Starts the HTTP server on a free port with the user file from stubs and points the Google
    // root property at that port.
    google = GoogleStandIn.start(0, new File("stubs/google-user.json"));
    System.setProperty("torrevex.google.root", "http://127.0.0.1:" + google.getAddress().getPort());
    // the user's browser follows the address to the stand-in and its redirect back
    GoogleAccount.browser = url -> {
      try (InputStream in = URI.create(url).toURL().openStream()) {
        in.readAllBytes();
      }
    };
  }

  private SettingsPage page() {
    // A fresh settings window with one account page; window is set so that find searches it.
    final SettingsWindow settings = SettingsWindow.create(null, new HashMap<>());
    window = settings.getWindow();
    return settings.addPage(null, null, "account");
  }

  // a loopback socket for SettingsApp's port field: each connection's text, answered with a line
  private static BlockingQueue<String> listen(final String port) throws Exception {
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // The free port chosen is written into SettingsApp's static field, so the app connects here
    // instead.
    field(port).setInt(null, socket.getLocalPort());
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    final Thread thread = new Thread(() -> {
      while (true) {
        try (Socket so = socket.accept()) {
          // A newline goes out first, then the input is read until the client closes. Each
          // connection becomes one queue entry, so an empty command still arrives as "".
          so.getOutputStream().write('\n');
          got.add(new String(so.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
          // Any accept or stream failure ends the listener thread.
          return;
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return got;
  }

  // showSettingsWindow(false) on the event thread, as main runs it, until it shows
  private Thread open() throws Exception {
    final Thread run = new Thread(() -> {
      try {
        // invokeAndWait blocks until showSettingsWindow returns, so callers join this thread to
        // know the dialog has closed.
        SwingUtilities.invokeAndWait(() -> call("showSettingsWindow", false));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    run.start();
    // The slider shows only once the dialog is up, and its window becomes the one find searches.
    window = SwingUtilities.getWindowAncestor(await(JSlider.class, s -> true));
    return run;
  }

  private List<String> sql(final String sql, final String... values) throws Exception {
    return sql(new File(data, "user_words_phrases.db"), sql, values);
  }

  private static List<String> sql(final File file, final String sql, final String... values)
      throws Exception {
    // open(false) does not create the file. Values bind as strings from index 1, and the first
    // column of every row is returned, an empty list when no row comes back.
    final SQLiteConnection db = new SQLiteConnection(file).open(false);
    try {
      final SQLiteStatement statement = db.prepare(sql);
      for (int i = 0; i < values.length; i++) {
        statement.bind(i + 1, values[i]);
      }
      final List<String> rows = new ArrayList<>();
      while (statement.step()) {
        rows.add(statement.columnString(0));
      }
      return rows;
    } finally {
      // In finally, so the connection is released even when prepare or step throws.
      db.dispose();
    }
  }

  private static void choose(final File file) throws Exception {
    final JFileChooser chooser = await(JFileChooser.class, c -> true);
    onEdt(() -> {
      chooser.setSelectedFile(file);
      // approveSelection ends the chooser's dialog as if the user had pressed its approve button.
      chooser.approveSelection();
    });
  }

  // closes the message box the test waits for with OK
  private static void answer(final Predicate<JOptionPane> test) throws Exception {
    final JOptionPane pane = await(JOptionPane.class, test);
    onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
  }

  // a MessageDialog's last message once it is finished; closing it ends its wait
  private static String finished(final String title) throws Exception {
    // Matches the literal "OK" text of a showing button whose dialog has the given title.
    final JButton ok = await(JButton.class, b -> "OK".equals(b.getText()) && b.isShowing()
        && title.equals(((Dialog) SwingUtilities.getWindowAncestor(b)).getTitle()));
    final List<String> text = new ArrayList<>();
    onEdt(() -> {
      final Window w = SwingUtilities.getWindowAncestor(ok);
      all(w, JLabel.class).stream().map(JLabel::getText)
          .filter(t -> String.valueOf(t).startsWith("<html>")).forEach(text::add);
      w.dispose();
    });
    // Throws if no label in the dialog starts with <html>.
    return text.get(0);
  }

  private static <T extends Component> T await(final Class<T> type, final Predicate<T> test)
      throws Exception {
    final List<T> found = new ArrayList<>();
    // Up to 600 rounds of 50 ms, about 30 seconds. Each round scans the showing windows on the
    // event thread, and the first match found is returned.
    for (int i = 0; i < 600 && found.isEmpty(); i++) {
      Thread.sleep(50);
      onEdt(() -> List.of(Window.getWindows()).stream().filter(Window::isShowing)
          .forEach(w -> all(w, type).stream().filter(test).forEach(found::add)));
    }
    assertFalse(found.isEmpty(), type.getSimpleName() + " never shown");
    return found.get(0);
  }

  private <T extends Component> T find(final Class<T> type, final Predicate<T> test) {
    // Searches only the current window, returns null when nothing matches, and unlike await never
    // waits.
    return all(window, type).stream().filter(test).findFirst().orElse(null);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Component> List<T> all(final Component root, final Class<T> type) {
    final List<T> found = new ArrayList<>();
    // Depth-first with the root before its children, so indexes such as combos.get(6) follow the
    // order in which components were added.
    if (type.isInstance(root)) {
      found.add((T) root);
    }
    if (root instanceof Container) {
      for (final Component child : ((Container) root).getComponents()) {
        found.addAll(all(child, type));
      }
    }
    return found;
  }

  private static void onEdt(final Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  private static Field field(final String name) throws Exception {
    final Field field = SettingsApp.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  // a private static member of SettingsApp
  private static Object call(final String name, final Object... args) {
    // Takes the first declared method with a matching name and parameter count; parameter types
    // are not compared.
    for (final Method method : SettingsApp.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        try {
          method.setAccessible(true);
          return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
          // For an InvocationTargetException the cause is the method's own exception, so the
          // failure reports that exception.
          throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
      }
    }
    // No method had that name and parameter count.
    throw new IllegalArgumentException(name);
  }
}
