package tw.torrevex.macos;

import tw.torrevex.ui.action.UiAction;
import tw.torrevex.ui.settings.SettingsPage;

/**
 * Signs in with Google off the event thread and shows the account on the page.
 */
final class SignInAction extends UiAction {
  private final SettingsPage panel;

  SignInAction(final SettingsPage panel) {
    this.panel = panel;
  }

  @Override
  public void perform() {
    new Thread(() -> SettingsApp.showAccountSection(panel)).start();
  }
}
