package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Imports user phrases from a text file.
 */
final class UserPhrasesFileAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.importUserPhrasesText();
  }
}
