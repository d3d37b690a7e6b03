package tw.torrevex.ui.settings;

import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Message boxes over a window; a "\n" in a message starts a new line.
 */
public final class Dialogs {

  private Dialogs() {
  }

  public static void showInfo(final Window owner, final String title, final String message) {
    JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showWarning(final Window owner, final String title, final String message) {
    JOptionPane.showMessageDialog(owner, message, title, JOptionPane.WARNING_MESSAGE);
  }

  public static void showError(final Window owner, final String title, final String message) {
    JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
  }

  /** True when the user presses OK. */
  public static boolean confirm(final Window owner, final String title, final String message) {
    return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION;
  }

  /** True when the user answers yes. */
  public static boolean askYesNo(final Window owner, final String title, final String message) {
    return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION;
  }
}
