/*
 * Subclasses only supply the address; perform hands it to the desktop browser, and a malformed
 * address or missing desktop support is logged instead of thrown.
 */
package tw.torrevex.macos;

import java.awt.Desktop;
import java.net.URI;

import tw.torrevex.ui.action.UiAction;

/**
 * Opens a web address in the browser.
 */
abstract class BrowseAction extends UiAction {
  private final String address;

  BrowseAction(final String address) {
    this.address = address;
  }

  @Override
  public final void perform() {
    try {
      Desktop.getDesktop().browse(new URI(address));
    } catch (Exception e) {
      AppLog.error("Cannot open " + address, e);
    }
  }
}
