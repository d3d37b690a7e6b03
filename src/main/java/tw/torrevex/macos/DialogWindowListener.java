package tw.torrevex.macos;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Counts MessageDialog's latch down when the dialog is closed, which ends its finish().
 */
final class DialogWindowListener extends WindowAdapter {

  private final MessageDialog dialog;

  DialogWindowListener(final MessageDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void windowClosed(final WindowEvent e) {
    dialog.latch.countDown();
  }
}
