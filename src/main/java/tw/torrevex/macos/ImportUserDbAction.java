package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Imports the phrases of a user_words_phrases.db the user chooses.
 */
final class ImportUserDbAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.importUserPhrasesDb();
  }
}
