package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Removes the contacts' names from the user dictionary.
 */
final class RemoveContactsAction extends UiAction {
  @Override
  public void perform() {
    SettingsApp.removeContacts();
  }
}
