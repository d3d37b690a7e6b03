package tw.torrevex.macos;

import java.io.File;

import tw.torrevex.ui.action.UiAction;
import tw.torrevex.ui.settings.SettingsPage;

/**
 * Clears the saved account and shows the sign-in section again.
 */
final class SignOutAction extends UiAction {
  private final SettingsPage panel;

  SignOutAction(final SettingsPage panel) {
    this.panel = panel;
  }

  @Override
  public void perform() {
    InputContext.getInstance().saveLicenseState(null, null, 0);
    // the Google credential kept from the sign-in goes with the account
    new File(TorrevexService.getInstance().dataDirectory(), "StoredCredential").delete();
    panel.clear();
    SettingsApp.addSignInSection(panel);
    panel.refresh();
  }
}
