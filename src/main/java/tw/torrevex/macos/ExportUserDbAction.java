package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Exports user_words_phrases.db to a folder the user chooses.
 */
final class ExportUserDbAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.exportUserPhrases();
  }
}
