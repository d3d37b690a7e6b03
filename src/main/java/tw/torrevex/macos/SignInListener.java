package tw.torrevex.macos;

import tw.torrevex.ui.settings.Item;
import tw.torrevex.ui.settings.ItemListener;
import tw.torrevex.ui.settings.SettingsPage;

/**
 * Disables the sign-in button while the sign-in runs; SettingsApp enables it again on failure.
 */
final class SignInListener implements ItemListener {

  SignInListener(final SettingsPage panel) {
  }

  @Override
  public void changed(final Item<?> item, final Object value) {
    item.setEnabled(false);
  }
}
