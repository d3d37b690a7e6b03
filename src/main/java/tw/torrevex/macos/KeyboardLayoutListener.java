package tw.torrevex.macos;

import tw.torrevex.ui.settings.Item;
import tw.torrevex.ui.settings.ItemListener;
import tw.torrevex.ui.settings.SettingsWindow;

/**
 * Rule: input in full form keeps the keyboard layout fixed, so the window's key item can be
 * changed only while the item's choice is not the full-form one (read as SettingsApp reads it when
 * it saves).
 */
final class KeyboardLayoutListener implements ItemListener {
  private final String key;
  private final SettingsWindow window;
  private final Item<?> item;

  KeyboardLayoutListener(final String key, final SettingsWindow window, final Item<?> item) {
    this.key = key;
    this.window = window;
    this.item = item;
  }

  @Override
  public void changed(final Item<?> changed, final Object value) {
    if (changed == item) {
      window.setEnabled(key, !"".equals(value));
    }
  }
}
