/*
 * Loads the dictionary, runs VACUUM on its database and reports the outcome in a dialog; the
 * finally block closes the dictionary whether VACUUM succeeded or failed.
 */
package tw.torrevex.macos;

import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.ui.action.UiAction;
import tw.torrevex.ui.settings.Dialogs;

/**
 * Rebuilds the user dictionary file with SQLite's VACUUM.
 */
final class RebuildAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.initDictionary();
    try {
      InputPreferences.getInstance().getDatabase().execute("VACUUM");
      Dialogs.showInfo(SettingsApp.parentWindow(), "user_words_phrases.db", "VACUUM OK");
    } catch (RuntimeException e) {
      // String.valueOf shows a null message as the text "null".
      Dialogs.showError(SettingsApp.parentWindow(), "user_words_phrases.db", String.valueOf(e.getMessage()));
    } finally {
      Dictionary.getInstance(InputContext.getInstance(), InputPreferences.getInstance()).close();
    }
  }
}
