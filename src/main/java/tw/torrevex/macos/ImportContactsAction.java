package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;

/**
 * Imports the Google contacts' names into the user dictionary off the event thread, with a
 * progress dialog.
 */
final class ImportContactsAction extends UiAction {
  @Override
  public void perform() {
    final MessageDialog dialog = new MessageDialog(SettingsApp.parentWindow(), MessageType.INFO,
        "匯入Google聯絡人姓名", "匯入Google聯絡人姓名...");
    dialog.show();
    new Thread(() -> {
      SettingsApp.initDictionary();
      SettingsApp.insertContactNames(dialog);
    }).start();
  }
}
