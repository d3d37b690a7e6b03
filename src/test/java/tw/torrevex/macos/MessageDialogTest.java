/*
 * Checks that MessageDialog.finish blocks its calling thread while the dialog is open and returns
 * once the window gets a close event. The test is skipped on headless machines.
 */
package tw.torrevex.macos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

final class MessageDialogTest {

  @Test
  void finishReturnsOnceTheDialogIsClosed() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    final MessageDialog dialog = new MessageDialog(null, MessageType.INFO, "Import", "Done");
    // finish blocks, so it runs off the event thread; after one second that thread must still be
    // waiting.
    final Thread waiting = new Thread(dialog::finish);
    waiting.start();
    waiting.join(1000);
    assertTrue(waiting.isAlive());
    // The test holds no reference to the dialog's window, so the closing event goes, on the event
    // thread, to every visible window.
    SwingUtilities.invokeAndWait(() -> {
      for (final Window window : Window.getWindows()) {
        if (window.isVisible()) {
          window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
      }
    });
    waiting.join(5000);
    assertFalse(waiting.isAlive());
  }
}
