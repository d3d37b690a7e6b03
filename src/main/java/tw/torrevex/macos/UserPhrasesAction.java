package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Imports user phrases from an Android user dictionary.
 */
final class UserPhrasesAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.importUserPhrasesFromSqlite();
  }
}
