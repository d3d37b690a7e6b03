package tw.torrevex.macos;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modeless message box. show() displays it without blocking; finish() also reveals an OK
 * button and, off the event thread, blocks until the latch is counted down.
 */
public final class MessageDialog
{
    private final JDialog dialog;
    private final JLabel messageLabel;
    private final JButton okButton;
    /**
     * Package-visible and passed out through the window listener below. Nothing in this class
     * counts it down, so finish() waits on whoever does.
     */
    final CountDownLatch latch = new CountDownLatch(1);

    public MessageDialog(final Window owner, final MessageType type, final String title, final String message) {
        // Modeless so that setVisible(true) returns at once; blocking is done with the latch
        // instead.
        this.dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
        this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.messageLabel = new JLabel(toHtml(message));
        this.messageLabel.setVerticalAlignment(SwingConstants.TOP);
        final JPanel panel = new JPanel(new BorderLayout(Utils.scale(10), Utils.scale(10)));
        panel.setBorder(BorderFactory.createEmptyBorder(Utils.scale(15), Utils.scale(15), Utils.scale(10), Utils.scale(15)));
        Icon icon = null;
        // Keyed on ordinal: ordinal 0 and any value past 3 show no icon, and reordering
        // MessageType changes which icon appears.
        switch (type.ordinal()) {
            case 1: {
                icon = UIManager.getIcon("OptionPane.informationIcon");
                break;
            }
            case 2: {
                icon = UIManager.getIcon("OptionPane.warningIcon");
                break;
            }
            case 3: {
                icon = UIManager.getIcon("OptionPane.errorIcon");
                break;
            }
        }
        // The look and feel may supply no icon, in which case the message takes the whole width.
        if (icon != null) {
            final JLabel label;
            (label = new JLabel(icon)).setVerticalAlignment(SwingConstants.TOP);
            panel.add(label, "West");
        }
        panel.add(this.messageLabel, "Center");
        (this.okButton = new JButton("OK")).setVisible(false);
        this.okButton.addActionListener(event -> this.dialog.dispose());
        final JPanel buttonPanel;
        (buttonPanel = new JPanel()).setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, Utils.scale(10), Utils.scale(10), Utils.scale(10)));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(this.okButton);
        buttonPanel.add(Box.createHorizontalGlue());
        this.dialog.getContentPane().setLayout(new BorderLayout());
        this.dialog.getContentPane().add(panel, "Center");
        this.dialog.getContentPane().add(buttonPanel, "South");
        // pack() uses this fixed scaled size, not the size of the message text.
        this.dialog.getContentPane().setPreferredSize(new Dimension(Utils.scale(360), Utils.scale(160)));
        this.dialog.pack();
        this.dialog.setLocationRelativeTo(owner);
        this.dialog.addWindowListener(new DialogWindowListener(this));
    }

    /**
     * Null becomes an empty body. "&" is escaped first so that the entities added afterwards are
     * not escaped again. Example: "a<b\nc" gives "<html>a&lt;b<br>c</html>".
     */
    private static String toHtml(String text) {
        if (text == null) {
            text = "";
        }
        return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
    }

    public final void show() {
        runOnEventThread(() -> this.dialog.setVisible(true));
    }

    public final void setMessage(final String message) {
        runOnEventThread(() -> this.messageLabel.setText(toHtml(message)));
    }

    /**
     * On the event thread it returns right after showing, because waiting there would stop the
     * dialog from ever being painted or closed. An interrupt ends the wait early and keeps the
     * interrupt flag set.
     */
    public final void finish() {
        runOnEventThread(() -> {
            this.okButton.setVisible(true);
            if (!this.dialog.isVisible()) {
                this.dialog.setVisible(true);
            }
            this.dialog.getRootPane().setDefaultButton(this.okButton);
            this.okButton.requestFocusInWindow();
        });
        if (SwingUtilities.isEventDispatchThread()) {
            return;
        }
        try {
            this.latch.await();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs inline on the event thread, because invokeAndWait throws when called from it. An
     * interrupt keeps the interrupt flag set, and what the runnable throws reaches the caller.
     */
    private static void runOnEventThread(final Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }
}
