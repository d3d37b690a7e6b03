/*
 * Runs the macOS settings program for the input method. It copies stored preferences into a shared
 * value map, builds a tabbed settings window over that map, and, when the user confirms, converts
 * the edited values back, saves them, and notifies the local server and the IMK process over
 * loopback TCP. The account tab signs in with Google and checks the license over encrypted UDP;
 * other actions import and export user phrases and contact names through the shared Dictionary.
 * main allows one instance, applies the SOCKS proxy and server address, starts a background
 * license and update check, then shows the window modally on the EDT and exits when it closes.
 */
package tw.torrevex.macos;

import com.almworks.sqlite4java.SQLiteBackup;
import com.almworks.sqlite4java.SQLiteConnection;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.EncodeHintType;
import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import tw.torrevex.engine.composer.Composer;
import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.ResultCursor;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.InputState;
import tw.torrevex.macos.database.SqliteDatabase;
import tw.torrevex.macos.qrcode.QrCode;
import tw.torrevex.macos.qrcode.content.AccountCard;
import tw.torrevex.macos.qrcode.image.ImageFormat;
import tw.torrevex.ui.Appearance;
import tw.torrevex.ui.Themes;
import tw.torrevex.ui.settings.ButtonItem;
import tw.torrevex.ui.settings.CheckBoxItem;
import tw.torrevex.ui.settings.ComboBoxItem;
import tw.torrevex.ui.settings.Dialogs;
import tw.torrevex.ui.settings.FontItem;
import tw.torrevex.ui.settings.HtmlItem;
import tw.torrevex.ui.settings.ImageItem;
import tw.torrevex.ui.settings.LabelItem;
import tw.torrevex.ui.settings.RadioGroupItem;
import tw.torrevex.ui.settings.RowItem;
import tw.torrevex.ui.settings.SectionItem;
import tw.torrevex.ui.settings.SettingsPage;
import tw.torrevex.ui.settings.SettingsWindow;
import tw.torrevex.ui.settings.SliderItem;
import tw.torrevex.ui.settings.TabIcon;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SettingsApp {

  /**
   * TCP port for the settings-changed notification sent after a confirmed save. main replaces it
   * with args[0] when at least two arguments are given.
   */
  private static int serverPort = 60445;

  /**
   * TCP port that sendImkCommand connects to. main replaces it with args[1] when at least two
   * arguments are given.
   */
  private static int imkPort = 60444;

  /**
   * Null until showSettingsWindow creates the window. parentWindow and the single-instance message
   * handler both check for null before using it.
   */
  static SettingsWindow settingsWindow;

  /**
   * Holds the initial value for each settings item. Every key stored here is later passed to an
   * item's constructor, and window.getValue reads the edited value back under the same key.
   * showAccountSection adds one more entry after the window exists.
   */
  static final Map<String, Object> settingsValues = new HashMap<>();

  /**
   * Built on the first call to gson() and reused for every later license request and reply.
   */
  private static Gson gsonInstance;

  // sign-in button, enabled again after a failed sign-in
  static ButtonItem signInButton;

  /**
   * Set once in main from the SOCKS proxy settings, before the license thread starts; serverHost()
   * substitutes a default when it is null or blank.
   */
  static String serverHost;
  /**
   * Port kept as text from the proxy settings; serverUdpPort() parses it on each use and
   * substitutes 81 when it is unusable.
   */
  static String serverUdpPortText;

  /**
   * Each HTML page item is added here so that the appearance listener in setupLookAndFeel can call
   * updateTheme on it after a light or dark switch.
   */
  private static final List<HtmlItem> settingsItems = new ArrayList<>();

  /**
   * The first call builds the instance, with the JsonAdapters factory registered so that UserInfo
   * and ServerResponse serialise through it; later calls return the same object.
   */
  private static Gson gson() {
    if (gsonInstance == null) {
      gsonInstance = new GsonBuilder().setDateFormat("").registerTypeAdapterFactory(new JsonAdapters()).create();
    }
    return gsonInstance;
  }

  /**
   * Returns null while no window exists, so dialogs opened before the window is built, such as the
   * early update prompt, get no owner window.
   */
  static Window parentWindow() {
    if (settingsWindow == null) {
      return null;
    }
    return settingsWindow.getWindow();
  }

  /**
   * Returns null when the resource is missing or unreadable, so the page is added with no tab icon
   * rather than failing.
   */
  private static TabIcon loadTabIcon(final String resourceName) {
    final BufferedImage image = readImage(resourceName);
    if (image == null) {
      return null;
    }
    return new TabIcon(image);
  }

  /**
   * Loads a class-path resource as an image. Three cases give null: the resource is absent,
   * ImageIO finds no reader for its format, or reading throws; only the last one is logged.
   * try-with-resources accepts a null stream and closes a real one.
   */
  private static BufferedImage readImage(final String resourceName) {
    try (final InputStream in =
        SettingsApp.class.getClassLoader().getResourceAsStream(resourceName)) {
      if (in == null) {
        return null;
      }
      return ImageIO.read(in);
    } catch (IOException e) {
      log("Failed to load image " + resourceName + ": " + e);
      return null;
    }
  }

  /**
   * Queues the work on the EDT and returns at once; the import threads use it to show their
   * progress dialog without waiting.
   */
  private static void runLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /**
   * invokeAndWait cannot be called from the EDT itself, so code already on the EDT runs the task
   * directly. From other threads the caller blocks until the task finishes. An exception or
   * interruption is logged and swallowed, and the caller carries on as if the task had run.
   */
  private static void runOnEventThread(final Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (Exception e) {
      log("Failed to run on the EDT: " + e);
    }
  }

  /**
   * Prefers ~/Downloads when that folder exists, otherwise falls back to the home directory
   * itself.
   */
  private static String defaultDirectory() {
    final String userDownload =
        System.getProperty("user.home") + File.separator + "Downloads";
    if (new File(userDownload).exists()) {
      return userDownload;
    }
    return System.getProperty("user.home");
  }

  /**
   * Opens a files-only chooser with a single extension filter. The start directory is applied only
   * when defaultDir names an existing directory; a null or wrong path leaves the chooser's own
   * default. Returns the absolute path on approval, or null on cancel.
   */
  private static String chooseFile(
      String title, String extFilterName, String extFilter, String defaultDir) {
    final JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(title);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    final FileNameExtensionFilter filter =
        new FileNameExtensionFilter(extFilterName, extFilter);
    chooser.setFileFilter(filter);
    if (defaultDir != null) {
      final File dirFile = new File(defaultDir);
      if (dirFile.isDirectory()) {
        chooser.setCurrentDirectory(dirFile);
      }
    }
    final int result = chooser.showOpenDialog(parentWindow());
    if (result == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile().getAbsolutePath();
    }
    return null;
  }

  /**
   * Builds the whole window from the stored preferences. With prepareOnly true it lays the window
   * out and returns without showing or saving; main uses that for the --aot-training run.
   * Otherwise it blocks in showModal until the window closes, and only a confirmed close writes
   * settings back and sends notifications.
   */
  private static void showSettingsWindow(boolean prepareOnly) {
    final InputContext preferences = InputContext.getInstance();

    // load settings
    IOException settingsError = null;
    // A load failure does not stop the window from opening: the error is kept and shown as a
    // warning once the modal window is up, and the values below come from whatever the preferences
    // object still holds.
    try {
      preferences.load();
    } catch (IOException e) {
      settingsError = e;
    }

    settingsValues.put("themeName", preferences.themeName());

    // The three stored font fields are combined into one Font value for the font picker; on save
    // they are split again with getName, getSize and getStyle.
    settingsValues.put(
        "font",
        new Font(preferences.fontName(), preferences.fontStyle(), preferences.fontSize()));

    settingsValues.put("dimensionPercentage", preferences.dimensionPercentage());
    settingsValues.put("candidateLines", preferences.candidateLines());

    // Stored as the enum's toString text; the save step parses the chosen option with
    // ModeSwitchingKey.fromString, so the option strings and toString have to agree.
    settingsValues.put(
        "modeSwitchingKey", preferences.modeSwitchingKey().toString());
    settingsValues.put("languageMode",
        preferences.languageMode().toString());

    // Turns the stored layout number into the option text shown by the combo box. 1 and 3 each
    // have their own label; 2 and any other number take the remaining branches. The reverse
    // mapping in the save step compares these exact strings, so a stored 3 becomes "倚天26鍵（忘形26鍵）"
    // here and 3 again on save.
    final int layout = preferences.keyboardLayout();
    settingsValues.put(
        "keyboardLayout",
        layout == 1
            ? "標準式（大千式）"
            : (layout == 2 ? "" :
                layout == 3
                    ? "倚天26鍵（忘形26鍵）"
                    : ""));

    // shift
    settingsValues.put(
        Utils.text(""), "");
    // Plain Boolean value for the checkbox; the save step casts it straight back to Boolean.
    settingsValues.put(
        "shiftKeyToMoveSelectedCandidate",
        preferences.shiftKeyToMoveSelectedCandidate());
    // Two stored flags are merged into one radio-group choice. KJHL is tested first, so if both
    // flags are true the KJHL option is selected and saving writes KJHL true and IKJL false.
    settingsValues.put(
        "shiftViKeysLayout",
        preferences.shiftKjhlLayout()
            ? "[Shift]+[KJHL] 和 [Shift]+[EDSF]"
            : (preferences.shiftIkjlLayout()
                   ? "[Shift]+[IKJL] 和 [Shift]+[EDSF]"
                   : ""));

    // format of punctuation
    settingsValues.put(
        "outputFullShapePunctuation",
        preferences.outputFullShapePunctuation());

    // input in full form
    settingsValues.put(
        "inputInFullForm", preferences.inputInFullForm()
                               ? ""
                               : "");

    // mode icon and shift+space
    settingsValues.put("showModeIcon", preferences.showModeIcon());

    // Like the other checkbox values, this is a Boolean that is read back with a Boolean cast.
    settingsValues.put("disableShiftSpace", preferences.disableShiftSpace());

    // The window is built from the map filled above and kept in the static field, so parentWindow
    // and the second-instance handler can reach it from now on.
    settingsWindow = SettingsWindow.create(null, settingsValues);
    final SettingsWindow window = settingsWindow;
    // readImage may return null here, and the result is passed to setIcon unchanged.
    window.setIcon(readImage(""));

    // First tab: appearance, candidate window size and input behaviour. All of these items read
    // from and write to settingsValues keys.
    SettingsPage panel =
        window.addPage(
            loadTabIcon("settings.png"),
            loadTabIcon("settings_unselected.png"),
            Utils.text(""));
    // ==== interface customization
    panel.add(new SectionItem(""));
    // The options are theme names, and the labels function maps each one to its display text. The
    // saved value is therefore the name, which is what preferences.themeName() returned at load
    // time.
    panel.add(new ComboBoxItem(
                "", "themeName", (Object[]) Themes.names())
                .labels(Themes::displayName).margin(Utils.scale(10)));
    panel.add(new FontItem("", "font").margin(Utils.scale(10)));
    panel.add(new SectionItem("候選字詞視窗大小"));
    // The value stored for dimensionPercentage is an Integer, which the save step casts back to
    // int.
    panel.add(new SliderItem("", "dimensionPercentage", 30, 99, 5).width(
                Utils.scale(250)).margin(Utils.scale(10)));
    // The options are Integer objects 1 to 4, which matches the Integer cast on candidateLines
    // when saving.
    panel.add(
        new ComboBoxItem("", "candidateLines", 1, 2, 3, 4).width(
            Utils.scale(50)).margin(Utils.scale(10)));

    // ==== normal input behavior
    panel.add(new SectionItem(""));
    // The selected option text is parsed by LanguageMode.fromString on save, and the initial value
    // is the enum's toString, so these texts must match what the enum produces and accepts.
    panel.add(
        new ComboBoxItem("", "languageMode",
        "記住目前模式（共用）",
        "", "預設英文模式", "預設中文模式")
        .width(Utils.scale(220)).margin(Utils.scale(10)));

    // ==== other input method settings
    panel.add(new SectionItem("其他輸入法設定"));
    // The option texts are what ModeSwitchingKey.fromString receives on save. Choosing the option
    // that parses to CAPS_LOCK triggers an extra IMK command after saving.
    panel.add(
        new ComboBoxItem("中英切換按鍵: ", "modeSwitchingKey",
        "Shift", "左Shift", "右Shift", "Caps Lock", "Control").width(
            Utils.scale(180)).margin(Utils.scale(10)));
    // keyboard layout
    ComboBoxItem keyboardLayout = new ComboBoxItem("", "keyboardLayout",
        Utils.text(""), Utils.text(""),
        "倚天26鍵（忘形26鍵）", "");
    panel.add(
        keyboardLayout.width(Utils.scale(180)).margin(Utils.scale(10)));
    // in full form
    ComboBoxItem inputInFullForm = new ComboBoxItem("", "inputInFullForm",
        "", "");
    panel.add(
        inputInFullForm.width(Utils.scale(180)).margin(Utils.scale(10)));
    // The listener is registered on the full-form combo and is given the keyboardLayout key and
    // the window, so changes to this combo reach that listener together with access to the layout
    // value.
    inputInFullForm.addListener(new KeyboardLayoutListener(
        "keyboardLayout", window, inputInFullForm));
    // format of punctuation
    panel.add(new CheckBoxItem(
                "中文模式下輸出全形的中文標點",
                "outputFullShapePunctuation")
                .width(Utils.scale(280)).margin(Utils.scale(25)));
    panel.add(new CheckBoxItem(
                "顯示中英模式圖示",
                "showModeIcon")
                .width(Utils.scale(280)).margin(Utils.scale(25)));
    // disable shift+space
    panel.add(new CheckBoxItem(
        "",
        "disableShiftSpace").width(
        Utils.scale(280)).margin(Utils.scale(25)));
    // shift modifier
    panel.add(new LabelItem("移動候選詞：").width(
        Utils.scale(100)).margin(Utils.scale(25)));
    // Indented further than the heading above so that it reads as a sub-option of candidate
    // movement.
    panel.add(
        new CheckBoxItem(
            "",
            "shiftKeyToMoveSelectedCandidate")
            .width(Utils.scale(250)).margin(Utils.scale(40)));
    panel.add(new LabelItem("").width(
                Utils.scale(100)).margin(Utils.scale(40)));
    // The radio group has three choices. The save step tests only the two Shift texts, so the
    // first choice, or no choice at all, leaves both layout flags false.
    panel.add(
        new RadioGroupItem(null, "shiftViKeysLayout", "",
            "[Shift]+[KJHL] 和 [Shift]+[EDSF]",
            "[Shift]+[IKJL] 和 [Shift]+[EDSF]")
            .width(Utils.scale(350)).margin(
            Utils.scale(55)));

    // ==== account section
    panel = window.addPage(
        loadTabIcon("avatar.png"),
        loadTabIcon("avatar_unselected.png"), ""
    );
    final InputContext context = InputContext.getInstance();
    // A signed-in account sees its info and the contact and phrase tools; otherwise only the
    // sign-in controls are added, and the tools appear after a successful sign-in.
    if (context.isSignedIn()) {
      addAccountInfo(panel, context.account());
      panel.add(new LabelItem(Utils.text("")).margin(Utils.scale(5)));
      addContactSection(panel);
    } else {
      addSignInSection(panel);
    }
    // Runs on every build, including the prepareOnly run, so the data directory is prepared before
    // any phrase or backup action looks for files in it.
    Utils.prepareDataDirectory(TorrevexService.getInstance().dataDirectory());

    // version
    final String version = Utils.readPage("");
    // Third tab: a button that opens the installation video, followed by the version HTML page.
    panel = window.addPage(
        loadTabIcon("info.png"),
        loadTabIcon("info_unselected.png"),
        Utils.text(""));
    panel.add(new ButtonItem(
                "\uD83D\uDE0E觀看安裝說明影片",
                new OpenVideoAction()).width(
                Utils.scale(160)).margin(Utils.scale(5)).height(Utils.scale(35)));
    // Kept in settingsItems so that the HTML is restyled when the system appearance changes.
    final HtmlItem info = new HtmlItem(version).padding(2);
    settingsItems.add(info);
    panel.add(info);
    // revisions
    final String revisions =
        Utils.readPage("revisions.html");
    // Fourth tab: the revision history as an HTML page, also registered for theme updates.
    panel = window.addPage(
        loadTabIcon("revision.png"),
        loadTabIcon("revision_unselected.png"),
        Utils.decrypt(new byte[] {}));
    final HtmlItem revisionInfo = new HtmlItem(revisions).padding(2);
    settingsItems.add(revisionInfo);
    panel.add(revisionInfo);
    // 480×750 points, scaled to the screen through Utils.scale.
    final Dimension preferredSize = new Dimension(Utils.scale(480), Utils.scale(750));
    // The prepareOnly path stops here, so it never shows a window, warning or dialog and never
    // writes any settings.
    if (prepareOnly) {
      window.prepare(preferredSize);
      return;
    } else if (settingsError != null) {
      final IOException error = settingsError;
      Timer timer = new Timer(500, (e) -> {
        Dialogs.showWarning(parentWindow(), "", error.getMessage());
      });
      timer.setRepeats(false);
      timer.start();
    }

    // Returns true only when the user confirms. A cancelled close skips saving and sends no
    // notifications.
    if (window.showModal(preferredSize)) {
      // user confirmed to update settings
      final String theme = (String) window.getValue("themeName");
      final Font font = (Font) window.getValue("font");
      final int dimension =
          (Integer) window.getValue("dimensionPercentage");
      final int candidateLines =
          (Integer) window.getValue("candidateLines");
      final ModeSwitchingKey modeSwitchingKey = ModeSwitchingKey.fromString(
          (String) window.getValue("modeSwitchingKey"));
      final LanguageMode languageMode = LanguageMode.fromString(
          (String) window.getValue("languageMode"));
      final String keyboardLayoutItem =
          (String) window.getValue("keyboardLayout");
      // Reverses the load mapping by exact string comparison. The first label gives 1, the second
      // compared string gives 2, "倚天26鍵（忘形26鍵）" gives 3, and any other text gives 4.
      final int kblayout =
          keyboardLayoutItem.equals("標準式（大千式）")
              ? 1
              : (keyboardLayoutItem.equals("")
                     ? 2
                     : (keyboardLayoutItem.equals("倚天26鍵（忘形26鍵）")
                            ? 3
                            : 4));
      final boolean shiftKeyToMoveSelectedCandidate =
          (Boolean) window.getValue(
              "shiftKeyToMoveSelectedCandidate");
      // The literal comes first in each equals call, so a null selection yields false for both
      // flags instead of throwing.
      final String viLayout = (String) window.getValue("shiftViKeysLayout");
      final boolean shiftKjhlLayout =
          "[Shift]+[KJHL] 和 [Shift]+[EDSF]".equals(viLayout);
      final boolean shiftIkjlLayout =
          "[Shift]+[IKJL] 和 [Shift]+[EDSF]".equals(viLayout);
      final boolean outputFullShapePunctuation =
          (Boolean) window.getValue(
              "outputFullShapePunctuation");
      // The value is compared with a fixed option text; here the value is the receiver of equals,
      // so a null value would throw.
      final boolean inputInFullFormSelected =
          window.getValue("inputInFullForm")
              .equals("");
      final boolean showModeIcon =
          (Boolean) window.getValue("showModeIcon");
      final boolean disableShiftSpace =
          (Boolean) window.getValue("disableShiftSpace");
      // All settings are written in one call, in the argument order that InputContext.save
      // expects. The Font is split back into its name, size and style.
      preferences.save(
          theme, dimension, font.getName(), font.getSize(),
          font.getStyle(), candidateLines, kblayout,
          shiftKeyToMoveSelectedCandidate, shiftKjhlLayout,
          shiftIkjlLayout, outputFullShapePunctuation,
          inputInFullFormSelected, showModeIcon, modeSwitchingKey,
          disableShiftSpace, languageMode);
      // The IMK process is sent one of two commands depending on the mode-icon setting, so it
      // learns the change without restarting.
      if (showModeIcon) {
        sendImkCommand("");
      } else {
        sendImkCommand("");
      }
      // Caps Lock as the switching key gets one further command, sent after the mode-icon command.
      if (modeSwitchingKey == ModeSwitchingKey.CAPS_LOCK) {
        sendImkCommand("");
      }
      // notify the server of the new settings
      try (final Socket so = new Socket()) {
        so.connect(new InetSocketAddress(InetAddress.getByName(null),
                                        SettingsApp.serverPort),
                   2000);
        final BufferedWriter out =
            new BufferedWriter(new OutputStreamWriter(so.getOutputStream(),
                                                      StandardCharsets.UTF_8));
        final BufferedReader in =
            new BufferedReader(new InputStreamReader(so.getInputStream(),
                                                     StandardCharsets.UTF_8));
        out.write("");
        out.flush();
        in.readLine();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * One-way message to the IMK process on loopback with a 2000 ms connect limit. No reply is read;
   * closing the socket at the end of the try ends the message. Connection failures are ignored
   * after the log line.
   */
  private static void sendImkCommand(String cmd) {
    log("Send " + cmd + " to IMK server");
    try (final Socket so = new Socket()) {
      so.connect(new InetSocketAddress(InetAddress.getByName(null), imkPort),
                 2000);
      final BufferedWriter out =
          new BufferedWriter(new OutputStreamWriter(so.getOutputStream(),
                                                    StandardCharsets.UTF_8));
      out.write(cmd);
      out.flush();
    } catch (IOException e) {
      // ignore
    }
  }

  // scales a size for the screen
  private static int toPixels(int points) {
    return Utils.scale(points);
  }

  // sign-in section
  static void addSignInSection(final SettingsPage panel) {
    panel.add(new LabelItem(Utils.text("")).margin(
                Utils.scale(5)));
    signInButton =
        new ButtonItem(
            Utils.text(""),
            new SignInAction(panel),
            new SignInListener(panel));
    panel.add(signInButton.width(Utils.scale(130)).margin(
                Utils.scale(5)));

    // spacer
    panel.add(new LabelItem(""));

    panel.add(new ButtonItem("",
                      new SignInPageAction()).width(Utils.scale(180)).margin(Utils.scale(5)));
    panel.add(new ButtonItem("SOCKS代理",
                      new OpenSettingsAction()).width(Utils.scale(180)).margin(Utils.scale(5)));
  }

  // account info
  static void addAccountInfo(final SettingsPage panel, final String account) {
    String email = account;
    if (account.startsWith("win|")) {
      email = account.substring(4);
    }
    // A RowItem lays its items out side by side; the label is left-aligned and does not wrap.
    final RowItem horizontalGroup = new RowItem();
    horizontalGroup.add(new LabelItem(Utils.text("") + email,
                                  (byte) Font.PLAIN).margin(
        Utils.scale(5)).width(
        Utils.scale(220)).wrap(false).align(
        SwingConstants.LEFT));
    panel.add(horizontalGroup);
    // The sign-out button receives the panel so it can rebuild the page. The SOCKS proxy button is
    // repeated here so it stays reachable after sign-in.
    final RowItem bottomGroup = new RowItem();
    bottomGroup.add(new ButtonItem(
                "",
                new SignOutAction(panel)).width(
                Utils.scale(80)).margin(Utils.scale(5)));
    bottomGroup.add(new ButtonItem("SOCKS代理",
                new OpenSettingsAction()).width(Utils.scale(180)).margin(Utils.scale(5)));
    panel.add(bottomGroup);
  }

  // contact names and user dictionary
  static void addContactSection(final SettingsPage panel) {
    final int buttonWidth = toPixels(188);
    panel.add(new SectionItem());
    final RowItem contactsRow = new RowItem();
    contactsRow.add(new ButtonItem(
                "匯入Google聯絡人姓名",
                new ImportContactsAction(), (byte) Font.PLAIN).width(buttonWidth).margin(Utils.scale(10)));
    contactsRow.add(new ButtonItem(
                "從用戶詞庫中刪除聯絡人",
                new RemoveContactsAction(), (byte) Font.PLAIN).width(buttonWidth).margin(Utils.scale(10)));
    panel.add(contactsRow);
    final RowItem userPhrasesRow = new RowItem();
    userPhrasesRow.add(new ButtonItem("",
                       new UserPhrasesAction(), (byte) Font.PLAIN).width(
                       buttonWidth).margin(Utils.scale(10)));
    userPhrasesRow.add(new ButtonItem("",
                       new UserPhrasesFileAction(), (byte) Font.PLAIN).width(
                       buttonWidth).margin(Utils.scale(10)));
    panel.add(userPhrasesRow);
    final RowItem userDbRow = new RowItem();
    userDbRow.add(new ButtonItem("匯出用戶詞庫檔\nuser_words_phrases.db",
                       new ExportUserDbAction(), (byte) Font.PLAIN).width(
                       buttonWidth).margin(Utils.scale(10)));
    userDbRow.add(new ButtonItem("匯入用戶詞庫檔\nuser_words_phrases.db",
                       new ImportUserDbAction(), (byte) Font.PLAIN).width(
                       buttonWidth).margin(Utils.scale(10)));
    panel.add(userDbRow);
    panel.add(new LabelItem(""));
    final RowItem rebuildRow = new RowItem();
    rebuildRow.add(new ButtonItem("",
                             new RebuildAction(), (byte) Font.PLAIN).width(
                             buttonWidth).margin(Utils.scale(10)));
    panel.add(rebuildRow);
  }

  /**
   * Background import threads call this to open the dictionary on the EDT. They block until it is
   * done, so the open never overlaps UI work.
   */
  static void initDictionary() {
    runOnEventThread(SettingsApp::openDictionary);
  }

  /**
   * Gets the shared Dictionary, sets up the Composer, resets the input state and makes sure the
   * dictionary is open. The import methods and removeContacts repeat the same four steps before
   * writing phrases.
   */
  private static void openDictionary() {
    final InputPreferences prefs = InputPreferences.getInstance();
    final InputContext ic = InputContext.getInstance();
    final Dictionary dict = Dictionary.getInstance(ic, prefs);
    Composer.setup(null, ic, null);
    dict.setInputState(InputState.DEFAULT);
    dict.ensureOpen();
  }

  // ==== user phrases import ====
  static void importUserPhrasesText() {
    String selectedPath;
    try {
      // Only files with the txt extension are offered, and the chooser opens with no fixed start
      // directory.
      selectedPath = chooseFile("", "", "txt", null);
      if (selectedPath == null) {
        return;
      }
    } catch (Throwable th) {
      return;
    }
    final MessageDialog dialog = new MessageDialog(
            parentWindow(),
            MessageType.INFO,
            "匯入使用者詞彙",
            "讀取使用者詞彙...");
    final String filePath = selectedPath;
    // The dialog was created on the calling thread, but it is shown from here through runLater and
    // then updated with progress while phrases are added.
    Thread importingThread = new Thread(
        () -> {
          SettingsApp.initDictionary();
          runLater(dialog::show);
          try {
            // The short pause gives the queued show call time to put the dialog on screen before
            // the first progress message is set.
            Thread.sleep(50);
          } catch (InterruptedException ignore) {
          }

          // A path that vanished after being chosen ends the import with a message that includes
          // the path; no report file is created in this case.
          if (!new File(filePath).exists()) {
            dialog.setMessage("" + filePath);
            dialog.finish();
            return;
          }

          Dictionary dict = null;
          int successCount = 0;
          int errorCount = 0;
          BufferedReader srcFileReader = null;
          FileWriter reportFileWriter = null;
          String infoMessage = null;
          final File importReport = new File(
              System.getProperty("user.home"), "ImportLog" + Utils.timestamp() + ".txt");
          try {
            // If the report file cannot be created, the outer catch finds reportFileWriter still
            // null: the failure is neither counted nor added to infoMessage, so the final message
            // reports a success count of 0 with no log path.
            reportFileWriter = new FileWriter(importReport);
            final InputPreferences prefs =
                InputPreferences.getInstance();
            final InputContext ic = InputContext.getInstance();
            dict = Dictionary.getInstance(ic, prefs);
            Composer.setup(null, ic, null);
            dict.setInputState(InputState.DEFAULT);
            dict.ensureOpen();
            // Java's UTF-16 decoder picks the byte order from a leading byte-order mark and
            // assumes big-endian when there is none.
            srcFileReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(filePath), StandardCharsets.UTF_16));
            String line;
            String syllables = "";
            while ((line = srcFileReader.readLine()) != null) {
              try {
                // Field 0 is the phrase and fields 1 to n give one syllable for each of its n
                // characters. A line with too few fields throws ArrayIndexOutOfBoundsException
                // inside the inner try and is reported as a bad line.
                final String[] entries = line.split("");
                final String phrase = entries[0];
                final int length = phrase.length();
                final char[][] keys = new char[length][];
                // The keys are converted before the length check, so a 9-character phrase whose
                // syllables fail to convert is reported as a bad line, not as too long. syllables
                // keeps the last converted value only for the log line below.
                for (int i = 0; i < length; i++) {
                  syllables = entries[i + 1].replaceAll("", "");
                  keys[i] = InputState.toCells(syllables);
                }
                // Only phrases of 2 to 8 characters are added. A single character and anything
                // over 8 each get their own report text and count as errors, so a line for "天" is
                // logged and skipped.
                if (phrase.length() <= 1 || phrase.length() > 8) {
                  if (phrase.length() > 8) {
                    reportFileWriter.append("").append(phrase).append(
                        "\r\n");
                  } else {
                    reportFileWriter.append("").append(phrase).append(
                        "\r\n");
                  }
                  errorCount++;
                  continue;
                }
                // The dialog shows each phrase as it is added, so very large files update the
                // dialog on every line.
                dialog.setMessage("" + phrase);
                dict.addUserPhrase(phrase,
                                  keys,
                                  "");
                successCount++;

                log("Inserted: phrase=" + phrase +
                    ", syllables=" + syllables);
              } catch (Exception ex) {
                reportFileWriter.append("")
                    .append(line.substring(0, Math.min(100, line.length())))
                    .append("\r\n");
                errorCount++;
              }
            }
          } catch (Exception ex) {
            log(ex.getMessage());
            try {
              if (reportFileWriter != null) {
                infoMessage = "" +
                    filePath + " (" + ex.getMessage() + ")";
                reportFileWriter.append(infoMessage)
                    .append("\r\n");
                errorCount++;
              }
            } catch (IOException ignore) {
            }
          } finally {
            // Resources are closed in reverse order of use. The dictionary is closed only if
            // getInstance returned one.
            if (srcFileReader != null) {
              try {
                srcFileReader.close();
              } catch (IOException ignore) {
              }
            }
            if (reportFileWriter != null) {
              try {
                reportFileWriter.close();
              } catch (IOException ignore) {
              }
            }
            if (dict != null) {
              dict.close();
            }

            // A report with no errors is deleted, so the log file survives only when something
            // needs attention.
            if (errorCount == 0) {
              deleteFile(importReport);
            }

            // infoMessage is still null unless the outer catch ran, so the normal summary is built
            // from successCount here.
            if (infoMessage == null) {
              infoMessage = "" + successCount + "";
            }
            // When there were errors, the report path is appended to whichever message was chosen
            // above.
            if (errorCount > 0) {
              infoMessage = infoMessage +
                  "請參閱匯入日誌: " + importReport.getAbsolutePath();
            }
            dialog.setMessage(infoMessage);
            dialog.finish();
          }
        });
    importingThread.start();
  }

  // ==== user phrases export ====
  static void exportUserPhrases() {
    final String dirPath = defaultDirectory();
    final JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("選擇匯出目錄");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (dirPath != null) {
      final File dirFile = new File(dirPath);
      if (dirFile.isDirectory()) {
        chooser.setCurrentDirectory(dirFile);
      }
    }
    final int result = chooser.showOpenDialog(parentWindow());
    String exportDir;
    if (result == JFileChooser.APPROVE_OPTION) {
      exportDir = chooser.getSelectedFile().getAbsolutePath();
    } else {
      return;
    }
    final File dstFile = new File(exportDir, "user_words_phrases.db");
    // An existing target is replaced only when the user confirms; declining ends the export with
    // nothing written.
    if (dstFile.exists() && !Dialogs.confirm(
            parentWindow(),
            "匯出用戶詞庫檔",
            "" + dstFile.getAbsolutePath() +
                "」已存在，確定要覆蓋嗎？")) {
      return;
    }
    SQLiteConnection userDb = null;
    SQLiteBackup backup = null;
    try {
      final File srcFile = new File(
          TorrevexService.getInstance().dataDirectory(), "user_words_phrases.db");
      // open(false) does not create a missing database, so an absent source file throws and is
      // reported through the error dialog.
      userDb = new SQLiteConnection(srcFile);
      userDb.open(false);
      // open flags: read-write and create
      backup = userDb.initializeBackup(
          "main", dstFile, 6);
      // Each step copies 32 pages. The loop repeats steps until SQLite reports the backup
      // finished, which also covers databases smaller than one step.
      while (!backup.isFinished()) {
        backup.backupStep(32);
      }
      Dialogs.showInfo(parentWindow(),
                        "匯出用戶詞庫檔",
                        "已成功匯出至：\n" +
                             dstFile.getAbsolutePath());
    } catch (Exception e) {
      // Any failure of the open, the backup or the info dialog is shown as an error that includes
      // the exception message.
      Dialogs.showError(
          parentWindow(),
          "匯出用戶詞庫檔", "" + e.getMessage());
    } finally {
      // The backup is disposed before the connection it was started from, and each one only if it
      // was created.
      if (backup != null) {
        backup.dispose();
      }
      if (userDb != null) {
        userDb.dispose();
      }
    }
  }

  // import phrases from a user database file
  static void importUserPhrasesDb() {
    String selectedPath;
    try {
      // The chooser starts in the Downloads folder when it exists, otherwise the home directory.
      selectedPath = chooseFile("選擇用戶詞庫檔", "", "",
                                   defaultDirectory());
      if (selectedPath == null) {
        return;
      }
    } catch (Throwable th) {
      return;
    }
    final MessageDialog dialog = new MessageDialog(
            parentWindow(),
            MessageType.INFO,
            "匯入使用者詞彙",
            "讀取使用者詞彙...");
    final String filePath = selectedPath;
    Thread importingThread = new Thread(
        () -> {
          SettingsApp.initDictionary();
          runLater(dialog::show);
          try {
            Thread.sleep(50);
          } catch (InterruptedException ignore) {
          }

          final File importFile = new File(filePath);
          if (!importFile.exists()) {
            dialog.setMessage("" + importFile);
            dialog.finish();
            return;
          }

          Dictionary dict = null;
          int successCount = 0;
          int errorCount = 0;
          FileWriter reportFileWriter = null;
          SqliteDatabase sqliteDb = null;
          ResultCursor resultCursor = null;
          String infoMessage = null;
          final File importReport = new File(
              System.getProperty("user.home"), "ImportLog" + Utils.timestamp() + ".txt");
          try {
            reportFileWriter = new FileWriter(importReport);
            final InputPreferences prefs =
                InputPreferences.getInstance();
            final InputContext ic = InputContext.getInstance();
            dict = Dictionary.getInstance(ic, prefs);
            Composer.setup(null, ic, null);
            dict.setInputState(InputState.DEFAULT);
            dict.ensureOpen();
            sqliteDb = new SqliteDatabase(importFile);
            resultCursor = sqliteDb.prepareQuery("");
            // An empty result makes moveToFirst false, so the loop is skipped and the summary
            // reports a count of 0.
            if (resultCursor.moveToFirst()) {
              while (!resultCursor.isAfterLast()) {
                String phrase = "";
                try {
                  phrase = resultCursor.getString(0);
                  final int length = phrase.length();
                  // The same 2-to-8 character limit as the text import; rejected rows count as
                  // errors with a text that depends on whether the phrase is too short or too
                  // long.
                  if (length <= 1 || length > 8) {
                    if (phrase.length() > 8) {
                      reportFileWriter.append("")
                          .append(phrase)
                          .append("\r\n");
                    } else {
                      reportFileWriter.append("")
                          .append(phrase)
                          .append("\r\n");
                    }
                    errorCount++;
                  } else {
                    final char[][] keys = new char[length][];
                    for (int i = 0; i < length; i++) {
                      final String syllables = resultCursor.getString(i + 1);
                      keys[i] = InputState.toCells(syllables);
                    }
                    dict.addUserPhrase(phrase,
                                      keys,
                                      "");
                    successCount++;
                    // The dialog is updated only on every tenth added phrase (10, 20, 30…) to
                    // limit UI updates on large databases.
                    if (successCount % 10 == 0) {
                      dialog.setMessage("" + successCount + "): " + phrase);
                    }
                  }
                } catch (Exception ex) {
                  reportFileWriter.append("")
                      .append(phrase)
                      .append("(")
                      .append(ex.getMessage())
                      .append(")\r\n");
                  errorCount++;
                }
                // The cursor moves on even after a failed row, so a bad row cannot make the loop
                // repeat forever.
                resultCursor.moveToNext();
              }
            }
          } catch (Exception ex) {
            log(ex.getMessage());
            try {
              if (reportFileWriter != null) {
                infoMessage = "" +
                    importFile + " (" + ex.getMessage() + ")";
                reportFileWriter.append(infoMessage)
                    .append("\r\n");
                errorCount++;
              }
            } catch (IOException ignore) {
            }
          } finally {
            // The report, the dictionary, the cursor and the import database are each closed only
            // if they were opened before the failure.
            if (reportFileWriter != null) {
              try {
                reportFileWriter.close();
              } catch (IOException ignore) {
              }
            }
            if (dict != null) {
              dict.close();
            }
            if (resultCursor != null) {
              resultCursor.close();
            }
            if (sqliteDb != null) {
              sqliteDb.close();
            }

            if (errorCount == 0) {
              deleteFile(importReport);
            }

            if (infoMessage == null) {
              infoMessage = "" + successCount + "";
            }
            if (errorCount > 0) {
              infoMessage = infoMessage +
                  "請參閱匯入日誌: " + importReport.getAbsolutePath();
            }
            dialog.setMessage(infoMessage);
            dialog.finish();
          }
        });
    importingThread.start();
  }

  /**
   * A failed delete only logs the path; callers go on either way.
   */
  private static void deleteFile(final File file) {
    boolean deleted = file.delete();
    if (!deleted) {
      log("Cannot delete: " + file.getAbsolutePath());
    }
  }

  // ==== sqlite_userphrases import ====
  static void importUserPhrasesFromSqlite() {
    String selectedPath;
    try {
      selectedPath = chooseFile("選擇使用者詞庫檔",
                                   "", "", null);
      if (selectedPath == null) {
        return;
      }
    } catch (Throwable th) {
      return;
    }
    final MessageDialog dialog = new MessageDialog(
            parentWindow(),
            MessageType.INFO,
            "匯入使用者詞彙",
            "讀取使用者詞彙...");
    final String filePath = selectedPath;
    Thread importingThread = new Thread(
        () -> {
          SettingsApp.initDictionary();
          runLater(dialog::show);
          try {
            Thread.sleep(50);
          } catch (InterruptedException ignore) {
          }

          final File importFile = new File(filePath);
          if (!importFile.exists()) {
            dialog.setMessage("" + importFile);
            dialog.finish();
            return;
          }

          Dictionary dict = null;
          int successCount = 0;
          int errorCount = 0;
          FileWriter reportFileWriter = null;
          SqliteDatabase sqliteDb = null;
          ResultCursor resultCursor = null;
          String infoMessage = null;
          File dbFileCopy = null;
          final File importReport = new File(
              System.getProperty("user.home"), "ImportLog" + Utils.timestamp() + ".txt");
          try {
            reportFileWriter = new FileWriter(importReport);
            final InputPreferences prefs =
                InputPreferences.getInstance();
            final InputContext ic = InputContext.getInstance();
            dict = Dictionary.getInstance(ic, prefs);
            Composer.setup(null, ic, null);
            dict.setInputState(InputState.DEFAULT);
            dict.ensureOpen();
            dbFileCopy = new File(System.getProperty("user.home"),
                                  "android_user_words_phrases_" +
                                      Utils.timestamp() +
                                      "");
            // If copying fails the import stops inside the try. The finally block still runs and
            // replaces the dialog text with infoMessage, a summary for 0 phrases, and the report
            // is deleted because errorCount is still 0.
            if (!Utils.copyFile(importFile, dbFileCopy)) {
              deleteFile(dbFileCopy);
              dialog.setMessage("");
              dialog.finish();
              infoMessage = "" + 0 + "";
              return;
            }
            sqliteDb = new SqliteDatabase(dbFileCopy);
            resultCursor =
                sqliteDb.prepareQuery("");
            // The row loop is the same as in importUserPhrasesDb: the same column layout, the same
            // 2-to-8 limit and a progress update every tenth phrase.
            if (resultCursor.moveToFirst()) {
              while (!resultCursor.isAfterLast()) {
                String phrase = "";
                try {
                  phrase = resultCursor.getString(0);
                  final int length = phrase.length();
                  if (length <= 1 || length > 8) {
                    if (phrase.length() > 8) {
                      reportFileWriter.append("")
                          .append(phrase)
                          .append("\r\n");
                    } else {
                      reportFileWriter.append("")
                          .append(phrase)
                          .append("\r\n");
                    }
                    errorCount++;
                  } else {
                    final char[][] keys = new char[length][];
                    for (int i = 0; i < length; i++) {
                      final String syllables = resultCursor.getString(i + 1);
                      keys[i] = InputState.toCells(syllables);
                    }
                    dict.addUserPhrase(phrase,
                                      keys,
                                      "");
                    successCount++;
                    if (successCount % 10 == 0) {
                      dialog.setMessage("" + successCount + "): " + phrase);
                    }
                  }
                } catch (Exception ex) {
                  reportFileWriter.append("")
                      .append(phrase)
                      .append("(")
                      .append(ex.getMessage())
                      .append(")\r\n");
                  errorCount++;
                }
                resultCursor.moveToNext();
              }
            }
          } catch (Exception ex) {
            log(ex.getMessage());
            try {
              if (reportFileWriter != null) {
                infoMessage = "" +
                    importFile + " (" + ex.getMessage() + ")";
                reportFileWriter.append(infoMessage)
                    .append("\r\n");
                errorCount++;
              }
            } catch (IOException ignore) {
            }
          } finally {
            if (reportFileWriter != null) {
              try {
                reportFileWriter.close();
              } catch (IOException ignore) {
              }
            }
            if (dict != null) {
              dict.close();
            }
            if (resultCursor != null) {
              resultCursor.close();
            }
            if (sqliteDb != null) {
              sqliteDb.close();
            }

            // Deleting the copy happens after the database on it is closed, so the file is no
            // longer in use when it is removed.
            if (dbFileCopy != null) {
              deleteFile(dbFileCopy);
            }
            if (errorCount == 0) {
              deleteFile(importReport);
            }

            if (infoMessage == null) {
              infoMessage = "" + successCount + "";
            }
            if (errorCount > 0) {
              infoMessage = infoMessage +
                  "請參閱匯入日誌: " + importReport.getAbsolutePath();
            }
            dialog.setMessage(infoMessage);
            dialog.finish();
          }
        });
    importingThread.start();
  }

  /**
   * Deletes every row of type 'C' from user_phrase and from user_phrase_2 through user_phrase_8,
   * eight tables in all, logging each count. insertContactNames runs the same deletes before
   * inserting fresh names.
   */
  static void removeContacts() {
    final InputPreferences prefs =
        InputPreferences.getInstance();
    final InputContext ic = InputContext.getInstance();
    final Dictionary dict = Dictionary.getInstance(ic, prefs);
    Composer.setup(null, ic, null);
    dict.setInputState(InputState.DEFAULT);
    dict.ensureOpen();
    final Database db = prefs.getDatabase();
    int count =
        db.delete("user_phrase", "type='C'", null);
    log("Delete " + count + " contacts from user_phrase");
    for (int i = 2; i <= 8; i++) {
      count = db.delete("user_phrase_" + i, "type='C'", null);
      log("Delete " + count + " contacts from user_phrase_" + i);
    }
  }

  /**
   * Replaces all contact-name phrases with the current Google contact names. It deletes the old
   * rows, finds one reading per character, and adds each name as a user phrase. Three- and
   * four-character names also get their last two characters added as a given name. The finally
   * block always shows a message and finishes the dialog.
   */
  static void insertContactNames(
      final MessageDialog dialog) {
    int count = 0;
    Dictionary dict = null;
    String infoMessage = null;
    try {
      final Set<String> names = GoogleAccount.contactNames();
      // With no names there is nothing to replace, so the existing contact rows are left
      // untouched; finally still shows the message.
      if (names.size() == 0) {
        infoMessage = "";
        return;
      }
      final InputPreferences prefs =
          InputPreferences.getInstance();
      final InputContext ic = InputContext.getInstance();
      dict = Dictionary.getInstance(ic, prefs);
      Composer.setup(null, ic, null);
      dict.setInputState(InputState.DEFAULT);
      dict.ensureOpen();
      final Database db = prefs.getDatabase();
      dialog.setMessage("刪除現有聯絡人姓名");
      int removed = db.delete("user_phrase", "type='C'", null);
      log("Delete " + removed + " contacts from user_phrase");
      for (int i = 2; i <= 8; i++) {
        removed = db.delete("user_phrase_" + i, "type='C'", null);
        log("Delete " + removed + " contacts from user_phrase_" + i);
      }

      final StringBuilder name = new StringBuilder(8);
      final List<String> syllables = new ArrayList<>();
      // name and syllables are reused for every contact and cleared first, so the values of one
      // contact never carry over to the next.
      for (String origName : names) {
        if (origName == null) {
          continue;
        }
        name.setLength(0);
        syllables.clear();
        for (final char c : origName.toCharArray()) {
          // Characters up to 255, such as Latin letters, digits and spaces, are dropped, so a
          // mixed name keeps only its wider characters.
          if (c <= 255) {
            continue;
          }
          String syllable;
          // A few characters outside the looked-up range, or needing special handling, get a fixed
          // reading; every other character must be looked up in the dictionary table.
          switch (c) {
            case '\u25cb':
              syllable = "";
              break;
            case '\u5140':
              syllable = "";
              break;
            case '\u55c0':
              syllable = "";
              break;
            case '\u9f9f':
              syllable = "";
              break;
            case '\u9fa0':
              syllable = "";
              break;
            case '\u9fa2':
              syllable = "";
              break;
            case '\u9fa4':
              syllable = "";
              break;
            default: {
              // For characters U+4E00 to U+9F9C the table position is 6 + (c − 0x4E00) × 6 + 4, so
              // U+4E01 reads position 16. A character outside that range with no fixed case is
              // logged and dropped from the name.
              if (c >= 0x4E00 && c <= 0x9F9C) {
                // look up the reading in the character table
                final int mapping = dict.readSuggestedIndexShort(6 + (c - 0x4E00) * 6 + 4);
                syllable = Dictionary.decodePhonetic((short) mapping).toString();
              } else {
                log("Cannot find phonetic of " + c);
                continue;
              }
            }
          }
          name.append(c);
          syllables.add(syllable);
        }
        // A name with fewer than 2 or more than 8 kept characters is skipped, the same limit the
        // phrase imports use.
        if (name.length() <= 1 || name.length() > 8) {
          continue;
        }
        final String nameStr = name.toString();
        char[][] keys = new char[syllables.size()][];
        for (int i = 0; i < keys.length; i++) {
          keys[i] = InputState.toCells(syllables.get(i));
        }
        dialog.setMessage("" + nameStr);
        dict.addUserPhrase(nameStr, keys, "");
        // For a three-character name such as 王小明, the last two characters (小明) are also added with
        // their keys. A four-character name adds its last two, so a two-character surname is left
        // out.
        if (nameStr.length() == 3) {
          final String givenName = nameStr.substring(1);
          keys = new char[][] {keys[1], keys[2]};
          dict.addUserPhrase(givenName, keys, "");
        } else if (nameStr.length() == 4) {
          final String givenName = nameStr.substring(2);
          keys = new char[][] {keys[2], keys[3]};
          dict.addUserPhrase(givenName, keys, "");
        }
        count++;
        log("Inserted: name=" + nameStr +
            ", syllables=" + syllables);
      }
      log("Insert " + count + " names into user_pharse* totally.");
      infoMessage = "" + count + "";
    } catch (Exception e) {
      if (e.getMessage() != null && e.getMessage().contains("timed out")) {
        infoMessage = "" +
            e.getMessage() +
            ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
      } else {
        infoMessage = "" +
            e.getMessage() +
            ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
      }
    } finally {
      if (dict != null) {
        dict.close();
      }
      if (infoMessage == null) {
        infoMessage = "" + count + "";
      }
      dialog.setMessage(infoMessage);
      dialog.finish();
    }
  }

  // signs in with Google and shows the license state of the account
  static void showAccountSection(final SettingsPage panel) {
    try {
      final Userinfo info = GoogleAccount.signIn();
      // A missing user info or an unverified email counts as a failed sign-in, even without an
      // exception.
      if (info == null || !info.isVerifiedEmail()) {
        log("Failed to sign in");
        runOnEventThread(() -> {
          Dialogs.showWarning(parentWindow(),
                            Utils.text(""),
                            Utils.text(""));
          signInButton.setEnabled(true);
        });
        return;
      }
      log("Signed-in user:");
      log(info.toPrettyString());
      final InputContext ic = InputContext.getInstance();
      final Date now = new Date();
      // initLicenseState records the account at the current time and returns the state to start
      // from; queryLicense updates it when the server answers.
      int startDate = ic.initLicenseState(info.getEmail(), now);
      // The request carries the app version, CPU architecture, account, display name and machine
      // id; licenseRegisterRequest false marks it as a status query, not an activation.
      final UserInfo server = new UserInfo();
      server.torrevexVersion = "macos_2.2.1";
      server.arch = Utils.arch();
      server.userAccount = info.getEmail();
      server.name = info.getName();
      server.machineId = ic.machineId().toString();
      server.licenseRegisterRequest = false;
      List<Object> result = queryLicense(ic, startDate, server);
      final int validLicensed = (Integer) result.get(1);
      runOnEventThread(() -> {
        panel.clear();
        SettingsApp.addAccountInfo(panel, info.getEmail());
        // A licensed account gets the contact and phrase tools at once. Any other state falls
        // through to the trial, activation and QR code items.
        if (validLicensed == 3) {
          panel.add(new LabelItem(Utils.text("")).margin(
                      Utils.scale(5)));
          SettingsApp.addContactSection(panel);
        } else {
          String machineId;
          final String msg = ic.licenseMessage();
          // The tools are still offered in state 1 when the context has a license message to show;
          // otherwise only a notice is added.
          if (validLicensed == 1 &&
                  msg != null) {
            panel.add(new LabelItem(Utils.text("") +
                    msg).margin(
                    Utils.scale(5)));
            SettingsApp.addContactSection(panel);
          } else {
            panel.add(new LabelItem(Utils.text("")).margin(
                        Utils.scale(5)));
          }
          panel.add(new LabelItem(""));
          panel.add(new LabelItem(
                      Utils.decrypt(new byte[] {})).margin(
                      Utils.scale(5)));

          // The QR code encodes the display name, the account with the "macos|" prefix the server
          // uses, and the machine id, drawn as a 180-point PNG.
          AccountCard card = new AccountCard(info.getName())
                              .account("macos|" + info.getEmail());
          card.machineId(server.machineId);
          final BufferedImage qrImage =
              QrCode.of(card)
                  .hint(EncodeHintType.CHARACTER_SET, "")
                  .format(ImageFormat.PNG)
                  .size(toPixels(180), toPixels(180))
                  .toImage();
          panel.add(new ImageItem(qrImage));

          machineId = server.machineId;
          final String id = InputContext.displayMachineId(machineId);
          settingsValues.put(Utils.text(""), "");
          // The activation item gets the context, user info, request object and panel, so it has
          // what it needs to register a code and rebuild this page.
          panel.add(new ActivationItem(
                      Utils.text(""),
                      Utils.text(""),
                      id,
                      ic, info, server, panel).margin(
                      Utils.scale(5)));
        }
        // refresh runs after the page was cleared and refilled, so the new items are laid out in
        // one pass.
        panel.refresh();
      });
    } catch (Exception e) {
      log("Cannot login! " + e.getMessage());
      runOnEventThread(() -> {
        Dialogs.showWarning(parentWindow(),
                          Utils.text(""),
                          "無法登入原因：" + e.getMessage() +
                               "\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。");
        signInButton.setEnabled(true);
      });
    }
  }

  /**
   * A host that is null or only whitespace falls back to the built-in server name; otherwise the
   * configured value is used as given.
   */
  private static String serverHost() {
    if (serverHost == null || serverHost.trim().isEmpty()) {
      return "license-server.example";
    }
    return serverHost;
  }

  /**
   * Null, blank or unparsable text gives 81. parseInt does not trim, so " 82" also falls back to
   * 81.
   */
  private static int serverUdpPort() {
    try {
      if (serverUdpPortText == null ||
              serverUdpPortText.trim().isEmpty()) {
        return 81;
      }
      return Integer.parseInt(serverUdpPortText);
    } catch (NumberFormatException e) {
      return 81;
    }
  }

  /**
   * Sends the encrypted user info by UDP, up to three times with a 6000 ms receive timeout each.
   * The first reply ends the loop and is saved as state 3, 2 or 1. It returns a two-element list:
   * the reply, or null if all three timed out, and the resulting state. Only an IOException other
   * than a timeout reaches the caller.
   */
  private static List<Object> queryLicense(
      final InputContext ic,
      int startDate,
      final UserInfo server)
      throws IOException {
    final Gson gson = gson();
    final String userAccount = server.userAccount;
    // The "macos|" prefix goes only into the JSON sent to the server. The field is restored at
    // once, so callers and the saved license state keep the plain account.
    server.userAccount = "macos|" + server.userAccount;
    final String data = gson.toJson(server);
    server.userAccount = userAccount;
    final InetAddress address =
        InetAddress.getByName(serverHost());
    final DatagramSocket socket =
        new DatagramSocket();
    socket.setSoTimeout(3 * 2000);
    ServerResponse response = null;
    for (int i = 0; i < 3; i++) {
      // The same JSON is encrypted again on every attempt, so each retry sends a freshly encrypted
      // packet.
      final byte[] cipheredData = Utils.encrypt(data);
      final DatagramPacket request = new DatagramPacket(
          cipheredData, cipheredData.length,
          address, serverUdpPort());
      log("Send data to " + serverHost());
      log("data: " + data);
      log("Ciphered data len=" + cipheredData.length +
          ", " + Arrays.toString(cipheredData));
      socket.send(request);
      try {
        // A reply longer than 4096 bytes is cut off at the buffer size by DatagramSocket, and only
        // the received length is decrypted.
        final byte[] buffer = new byte[4096];
        final DatagramPacket packet =
            new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        final byte[] cipheredResponse = Arrays.copyOf(
            packet.getData(), packet.getLength());
        log("Ciphered data=" +
            Arrays.toString(cipheredResponse));
        final String responseString = Utils.decrypt(
            cipheredResponse);
        log("Server response: " + responseString);
        response = gson.fromJson(
            responseString, ServerResponse.class);
        log("Server response: " + response);
        // A valid license gives 3, an expired trial 2, anything else 1. The state and the server's
        // start date are saved before leaving the loop.
        startDate = response.validLicensed
                        ? 3
                        : (response.trialPeriodExpired
                               ? 2
                               : 1);
        ic.saveLicenseState(server.userAccount,
                                         response.startDate,
                                         startDate);
        break;
      } catch (SocketTimeoutException e) {
        log("Service response timeout");
      }
      // after the last timeout, an account without a state gets state 1
      if (i == 2 && startDate == 0) {
        startDate = 1;
        ic.saveLicenseState(server.userAccount, null, startDate);
      }
    }
    // The socket is closed here after the loop, once a reply arrived or all three attempts timed
    // out.
    socket.close();
    return Arrays.asList(response, startDate);
  }

  /**
   * Sends one activation request with the given code and a single 6000 ms wait. An accepted code
   * saves state 3 and returns true; a refusal saves 2 or 1 and returns false. Timeouts and other
   * failures return false without saving. The request flag and code stay set on info after the
   * call.
   */
  static boolean registerLicense(
      final InputContext prefs,
      final UserInfo info,
      final String activationCode) {
    info.licenseRegisterRequest = true;
    info.activationCode = activationCode;
    final Gson gson = gson();
    final String userAccount = info.userAccount;
    // As in queryLicense, the prefix appears only in the JSON. The account is restored before any
    // state is saved under it.
    info.userAccount =
        "macos|" + info.userAccount;
    final String data = gson.toJson(info);
    info.userAccount = userAccount;
    DatagramSocket socket = null;
    try {
      final InetAddress address =
          InetAddress.getByName(serverHost());
      final byte[] cipheredData = Utils.encrypt(data);
      socket = new DatagramSocket();
      socket.setSoTimeout(3 * 2000);
      log("Send license registration request");
      final DatagramPacket request = new DatagramPacket(
          cipheredData, cipheredData.length,
          address, serverUdpPort());
      socket.send(request);
      final byte[] buffer = new byte[4096];
      final DatagramPacket packet =
          new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      final String responseString = Utils.decrypt(
          Arrays.copyOf(packet.getData(), packet.getLength()));
      log("Server response: " + responseString);
      final ServerResponse response = gson.fromJson(
          responseString, ServerResponse.class);
      if (response.validLicensed) {
        prefs.saveLicenseState(userAccount,
                                       response.startDate,
                                       3);
        return true;
      }
      log("Activation refused by the server");
      prefs.saveLicenseState(userAccount,
                                     response.startDate,
                                     response.trialPeriodExpired
                                         ? 2
                                         : 1);
      return false;
    } catch (SocketTimeoutException e) {
      log("Activation response timeout");
    } catch (Exception e) {
      log("Cannot register license: " + e.getMessage());
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
    return false;
  }

  /**
   * Every log line of this class goes through the shared debug logger under the "SettingsApp" tag.
   */
  private static void log(String msg) {
    AppLog.logger.debug("SettingsApp", msg);
  }

  // returns true if there is another running instance
  private static boolean isAlreadyRunning() {
    boolean alreadyRunning = false;
    try {
      JUnique.acquireLock("", message -> {
        if (settingsWindow != null) {
          log("");
          settingsWindow.bringToFront();
        }
        return null;
      });
    } catch (AlreadyLockedException e) {
      alreadyRunning = true;
      log("I'm already running.");
    }
    if (!alreadyRunning) {
      return false;
    }
    JUnique.sendMessage("",
                                    "showUp");
    return true;
  }

  /**
   * Entry point. The --aot-training argument only builds the window for preparation and exits with
   * status 0 even if that fails. Otherwise it enforces one instance, applies port arguments and
   * proxy settings, starts the license thread, and shows the window on the EDT until it closes.
   */
  public static void main(final String[] args) {
    if (args.length > 0 && "--aot-training".equals(args[0])) {
      try {
        setupLookAndFeel();
        SwingUtilities.invokeAndWait(() -> showSettingsWindow(true));
      } catch (Throwable th) {
        final StringWriter writer = new StringWriter();
        th.printStackTrace(new PrintWriter(writer));
        log("AOT training run failed: " + writer.toString());
      }
      System.exit(0);
    }
    if (isAlreadyRunning()) {
      return;
    }
    // Both ports are replaced only when at least two arguments are present, and each must parse as
    // an int.
    if (args.length >= 2) {
      SettingsApp.serverPort = Integer.parseInt(args[0]);
      SettingsApp.imkPort = Integer.parseInt(args[1]);
    }
    try {
      // From here on, System.out and System.err go into a LogOutputStream; if redirecting fails,
      // the standard streams are left as they were.
      final PrintStream ps = new PrintStream(new LogOutputStream());
      System.setOut(ps);
      System.setErr(ps);
    } catch (Exception e) {
      // ignore
    }

    final InputContext ic =
        InputContext.getInstance();
    // The SOCKS proxy is applied before any network use, and the server host and port come from
    // the same settings. Both are set before the license thread below starts reading them.
    final SocksProxySettings settings = ic.socksProxySettings();
    InputContext.applySocksProxy(settings);
    // Prepare the server host and port
    serverHost = settings.getTorrevexServerAddress();
    serverUdpPortText = settings.getTorrevexServerUdpPort();
    setupLookAndFeel();
    final BufferedImage appIcon = readImage("");
    // The Dock icon is set only when the image loaded and the platform supports a taskbar icon.
    if (appIcon != null && Taskbar.isTaskbarSupported()) {
      final Taskbar taskbar = Taskbar.getTaskbar();
      if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
        taskbar.setIconImage(appIcon);
      }
    }
    // Validate license and download updates
    new Thread(
        () -> {
          final InputContext context =
              InputContext.getInstance();
          context.loadAccount();
          final UserInfo server = new UserInfo();
          server.torrevexVersion = "macos_2.2.1";
          server.arch = Utils.arch();
          server.userAccount = context.account();
          // This startup check sends an empty name and machine id, unlike the request built at
          // sign-in.
          server.name = "";
          server.machineId = "";
          server.licenseRegisterRequest = false;
          try {
            List<Object> result = queryLicense(
                context,
                context.licenseState(),
                server);
            final ServerResponse response = (ServerResponse) result.get(0);
            final int licensed = (Integer) result.get(1);
            // Only a stored 3 is downgraded here, and the start date passed is null. If all three
            // attempts time out, queryLicense returns the state it was given, 3, so no downgrade
            // happens.
            if (context.licenseState() == 3 &&
                licensed != 3) {
              context.saveLicenseState(server.userAccount,
                                                             null,
                                                             licensed);
            }
            // The prompt waits 1 second after the check and is then shown on the EDT, which gives
            // the settings window time to open first.
            if (response != null && response.latestVersionToDownload != null) {
              Utils.sleep(1000L);
              SwingUtilities.invokeLater(() -> {
                if (!Dialogs.askYesNo(parentWindow(),
                                      "",
                                      "" +
                                          response.latestVersionToDownload +
                                               "，是否下载？")) {
                  // cancelled
                  return;
                }
                final MessageDialog dialog = new MessageDialog(
                        parentWindow(),
                        MessageType.INFO,
                        "超注音下載進度",
                        "下載百分比：0%");
                final Thread downloadThread = new Thread(() -> {
                  try {
                    // The installer goes to ~/Downloads/TorrevexInstaller<version>.pkg, and
                    // download progress percentages are written to the dialog.
                    final File file = new File(System.getProperty("user.home"),
                                               "Downloads/TorrevexInstaller" +
                                                   response.latestVersionToDownload +
                                                        ".pkg");
                    final boolean success =
                        Utils.download(response.getDownloadFileSize(),
                                    response.getDownloadURL(),
                                    file,
                                    percent -> {
                                      dialog.setMessage(
                                          "下載百分比：" + percent + "%");
                                    });
                    if (success) {
                      // After a successful download the program exits 2 seconds later on its own
                      // thread, whether or not the installer could be opened, so the installer can
                      // take over.
                      Thread exitThread = new Thread(() -> {
                        Utils.sleep(2000L);
                        System.exit(0);
                      });
                      exitThread.start();
                      if (Desktop.isDesktopSupported()) {
                        final Desktop desktop = Desktop.getDesktop();
                        if (desktop.isSupported(Desktop.Action.OPEN)) {
                          desktop.open(file);
                          return;
                        }
                      }
                      // error
                      dialog.setMessage("");
                      dialog.finish();
                      return;
                    }
                    // error
                    dialog.setMessage("");
                    dialog.finish();
                  } catch (Exception e) {
                    dialog.setMessage("" +
                        e.getMessage());
                    dialog.finish();
                  }
                });
                downloadThread.start();
                dialog.show();
              });
            }
          } catch (IOException e) {
            log("Failed to query license, " + e.getMessage());
          }
        })
        .start();
    TorrevexService service =
        TorrevexService.getInstance();
    service.setHandler(new ServiceHandler());
    // A one-element array lets the lambda hand the EDT thread back to this method.
    // runOnEventThread waits, so the slot is filled before setUiThread reads it.
    Thread[] uiThread = new Thread[1];
    runOnEventThread(
        () -> { uiThread[0] = Thread.currentThread(); });
    service.setUiThread(uiThread[0]);
    AppLog.init(service.dataDirectory());
    try {
      // showSettingsWindow blocks inside showModal until the window closes, so this call returns
      // only at the end of the session.
      SwingUtilities.invokeAndWait(() -> showSettingsWindow(false));
    } catch (final Exception e) {
      Throwable th;
      // invokeAndWait wraps exceptions from the task in InvocationTargetException, so the cause is
      // unwrapped to log the real stack trace.
      if (e instanceof InvocationTargetException &&
          e.getCause() != null) {
        th = e.getCause();
      } else {
        th = e;
      }
      final StringWriter writer = new StringWriter();
      th.printStackTrace(new PrintWriter(writer));
      log("Failed to open the settings window: " + writer.toString());
    }

    // Appearance is shut down before System.exit ends the process, whether the window closed
    // normally or failed to open.
    Appearance.shutdown();
    System.exit(0);
  }

  /**
   * Makes the window follow the system's light or dark setting and applies the matching FlatLaf
   * theme now. On each later switch the listener applies the new theme, updates every component,
   * and restyles the registered HTML items.
   */
  private static void setupLookAndFeel() {
    // follow the system's light or dark appearance
    System.setProperty("apple.awt.application.appearance", "system");
    applyLookAndFeel(Appearance.isDark());
    Appearance.addListener((dark) -> {
      applyLookAndFeel(dark);
      FlatLaf.updateUI();
      for (HtmlItem item : settingsItems) {
        item.updateTheme();
      }
    });
  }

  private static void applyLookAndFeel(boolean dark) {
    // Clearing defaultFont first means the enlargement below starts from the theme's font each
    // time. Without it, each theme switch would add two more points, so 13 would become 15 and
    // then 17.
    UIManager.put("defaultFont", null);
    // FlatLaf asks for system colours by name; only "accent" is answered, with the system accent
    // colour, and null leaves every other colour to the theme.
    FlatLaf.setSystemColorGetter((name) -> {
      if ("accent".equals(name)) {
        return Appearance.accentColor();
      }
      return null;
    });
    if (dark) {
      FlatMacDarkLaf.setup();
    } else {
      FlatMacLightLaf.setup();
    }
    // Enlarge the default font size by two points.
    Font defaultFont = UIManager.getFont("defaultFont");
    // If the theme sets no defaultFont, the label font is used as the base instead. If neither
    // exists, the font size is left as it is.
    if (defaultFont == null) {
      defaultFont = UIManager.getFont("Label.font");
    }
    if (defaultFont != null) {
      UIManager.put("defaultFont",
                                defaultFont.deriveFont(defaultFont.getSize() +
                                    2.0f));
    }
  }
}
